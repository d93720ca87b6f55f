/*
 * Loads the speech recognition implementation by reflection, calling the static getInstance of
 * SttPresenterImpl, and caches it in a static field. Every ISttPresenter method here forwards to
 * that cached instance. Until kernal() has loaded it, each method does nothing, or reports not
 * listening.
 */
package cn.xiaoneng.stt;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * 语音识别代理类，用用反射实例化语音管理类
 *
 */
public class SttProxy implements ISttPresenter {
    private static ISttPresenter sKernel;
    private SttProxy(){}
    /**
     * @return ISttPresenter实例化对象
     */
    public static synchronized ISttPresenter kernal() {
        // If the class or method cannot be found or invoked, null is returned and sKernel stays
        // null, so the next call tries the lookup again.
        if (sKernel == null) {
            try {
                Class clazz = Class.forName("cn.xiaoneng.xiaonengchatstt.SttPresenterImpl");
                Method method = clazz.getMethod("getInstance");
                sKernel = (ISttPresenter)method.invoke(null);
            } catch (Exception e) {
                return null;
            }
        }
        return sKernel;
    }

    @Override
    public void init(Context context, String appId, ISttView listener) {
        if (sKernel != null) {
            sKernel.init(context, appId, listener);
        }
    }

    @Override
    public void destroy() {
        if (sKernel != null) {
            sKernel.destroy();
        }
    }

    @Override
    public void setViewListener(ISttView stt) {
        if (sKernel != null) {
            sKernel.setViewListener(stt);
        }
    }

    @Override
    public void cancel() {
        if (sKernel != null) {
            sKernel.cancel();
        }
    }

    @Override
    public boolean isListening() {
        // False both when nothing is loaded and when the loaded recognizer is idle.
        return sKernel != null && sKernel.isListening();
    }


    @Override
    public void startListening() {
        if (sKernel != null) {
            sKernel.startListening();
        }
    }

    @Override
    public void stopListening() {
        if (sKernel != null) {
            sKernel.stopListening();
        }
    }

    @Override
    public void notifyNetInvalid() {
        if (sKernel != null) {
            sKernel.notifyNetInvalid();
        }
    }
}
