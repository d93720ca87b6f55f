package cn.xiaoneng.manager.io;

import android.content.Context;

import cn.xiaoneng.manager.inf.outer.NtalkerCoreCallback;
import cn.xiaoneng.trailcollector.TrailCollector;
import cn.xiaoneng.trailcollector.TrailType;
import cn.xiaoneng.utils.base.GlobalConfig;

/**
 * Project：NtalkerCoreSdk-Android
 * Class：OnNSDKListener<p/>
 * Description：SDK运行主接口
 */
public interface OnNSDKListener {
    /**
     * 初始化sdk
     *
     * @param context
     * @param cfg
     * @param callback
     */
    public int init(Context context, GlobalConfig cfg, NtalkerCoreCallback callback);

    /**
     * 退出sdk
     */
    public int destroyNSDK();

    /**
     * 移除sdk监听者，SDK层内部会解除持有当前监听接口的引用
     */
    public void removeListener();

    /**
     * 登录
     *
     * @param uniqueID
     * @param nickName
     * @param callback
     */
    public int login(String uniqueID, String nickName, NtalkerCoreCallback callback);

    /**
     * 退出登录，sdk会恢复原来状态
     */
    public int logout();

    /**
     * 开始会话，会打开会话界面
     */
    public int startChat();

    /**
     * 行为记录接口
     *
     * @param type
     * @param data
     */
    public int startAction(TrailType type, TrailCollector... data);
}
