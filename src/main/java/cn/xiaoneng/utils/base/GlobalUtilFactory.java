/*
 * Keeps process-wide SDK settings in static fields and hands out one GlobalUtil per site id. init
 * must succeed first: it stores the GlobalConfig, copies its siteId and sets appStatus to 1, and
 * only after that does getGlobalUtil return non-null. GlobalUtil's helpers read appContext from
 * here. The push fields are plain switches, and checkPushEnable combines pushEnable with
 * PushManagerFactory.
 */
package cn.xiaoneng.utils.base;

import android.content.Context;
import android.text.TextUtils;

import cn.xiaoneng.push.PushManagerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * GlobalUtil工厂
 */
public class GlobalUtilFactory {

    /**
     * appContext
     */
    public static Context appContext;

    /**
     * 获客通中网站id,同一appkey下id不同
     */
    public static String siteId;

    /**
     * app处于前后台/关闭标识(0-后台运行,1-前台运行,-1-app已退出)
     */
    public static int appStatus = -1;

    /**
     * 设置配置信息
     * @param globalConfig
     */
    public static boolean init(GlobalConfig globalConfig) {
        // A null config, or one with an empty serverHeader or siteId, is rejected without changing
        // any existing state.
        if (globalConfig == null) {
            return false;
        } else if (TextUtils.isEmpty(globalConfig.serverHeader) || TextUtils.isEmpty(globalConfig.siteId)) {
            return false;
        }
        configs = globalConfig;
        GlobalUtilFactory.siteId = globalConfig.siteId;
        appStatus = 1;
        return true;

    }

    private static GlobalConfig configs;

    private static Map<String, GlobalUtil> GlobalUtilMap = new HashMap<String, GlobalUtil>();

    /**
     * 获取helper实例
     */
    public static GlobalUtil getGlobalUtil() {
        if (configs == null)
            return null;

        if (TextUtils.isEmpty(siteId))
            return null;

        // Each site's GlobalUtil is created once and cached. serverHeader and clientType are
        // copied only at creation, so a later init with new values does not reach an instance
        // already cached for the same siteId.
        GlobalUtil globalUtil = GlobalUtilMap.get(siteId);
        if (globalUtil == null) {
            globalUtil = new GlobalUtil();
            globalUtil.serverHeader = configs.serverHeader;
            globalUtil.clientType = configs.clientType;
            GlobalUtilMap.put(siteId, globalUtil);
        }
        return globalUtil;
    }


    /************************************************************************
     *                                                                        *
     *                                  推送服务                            *
     *                                                                    *
     ************************************************************************/

    /**
     * 0无 1小能 2极光
     */
    public static int PUSH_CHANNEL = 0;

    /**
     * 科大讯飞appkey
     */
    public static String xfyunAppKey = "YOUR_XFYUN_APP_KEY";

    /**
     * 推送服务开气标识
     */
    public static boolean pushEnable = false;

    /**
     * 推送方式
     */
    public static String pushType;


    /**
     * 推送总开关
     */
    public static boolean isStopPush = false;

    /**
     * 判断推送开关是否打开
     *
     * @return
     */
    public static boolean checkPushEnable() {
        // Both conditions must hold: a PushManagerFactory instance exists and pushEnable is true.
        return PushManagerFactory.getInstance() != null && pushEnable;
    }

}
