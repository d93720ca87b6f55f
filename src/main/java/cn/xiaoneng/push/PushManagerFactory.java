/*
 * Loads the push implementation by reflection, calling that class's static getInstance, and caches
 * the result. Any failure, such as the class being absent, returns null. The next call then tries
 * again.
 */
package cn.xiaoneng.push;

import cn.xiaoneng.network.utils.NLogger.NLogger;

import java.lang.reflect.Method;

/**
 * Description：Push管理类工厂
 */
public class PushManagerFactory {

    private static IPushManager iPushManager = null;

    public static IPushManager getInstance() {
        try {
            if (iPushManager == null) {
                NLogger.i("PushManagerFactory", "创建push对象");
                Class pushClass = Class.forName("cn.xiaoneng.xiaonengchatpush.PushManager");
                Method method = pushClass.getMethod("getInstance");
                iPushManager = (IPushManager) method.invoke(null);
            }
            return iPushManager;
        } catch (Exception e) {
            return null;
        }
    }
}
