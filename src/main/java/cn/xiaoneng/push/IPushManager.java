package cn.xiaoneng.push;

import android.content.Context;
import android.os.Bundle;

/**
 * description：push控制接口
 */
public interface IPushManager {
    /**
     * 初始化推送服务
     *
     * @param context
     */
    void initPush(Context context);

    /**
     * 上传userid和deviceToken给xiaoneng，用于后端触发push消息
     *
     * @param code   code.success:上传成功。fail：上传失败
     * @param userId
     * @param token  设备号段
     */
    void reportDeviceStatus(int code, String userId, String token);

    // 删除当前设备的相关信息
    void removeDeviceStatus(String userId, String token);

    /**
     * 停止推送
     *
     * @param context
     */
    void stopPush(Context context);

    /**
     * 恢复推送
     *
     * @param context
     */
    void resumePush(Context context);

    /**
     * onReceiveMessage收到push通知消息解析方法
     *
     * @param bundle
     */
    void onReceivePushMessage(Bundle bundle);

    /**
     * 得到当前的设备号段
     *
     * @param context
     * @return
     */
    String getDeviceToken(Context context);

    /**
     * 上报用户信息
     *
     * @param appKey
     * @param type
     * @param userId
     */
    void reportPushInfo(String appKey, PushType type, String userId);

    /**
     * 上报用户信息
     *
     * @param appKey
     * @param type
     * @param siteId
     */
    void reportPushInfo(String appKey, PushType type, int siteId);

    /**
     * @param title
     * @param content
     * @param extra
     * @param notify_id
     */
    void showNotify(String title, String content, String extra, int notify_id);

    /**
     * Asks for the app secret matching the given key.
     */
    void queryAppSecret(String secretKey);

    // 设置，回话结束后间隔一定时间启动一次，反馈设备状态
    void reportDeviceStatus(final int onLineStatus, final long intervalTime);

    // 暂停反馈
    void clearReportDeviceStatus();
}
