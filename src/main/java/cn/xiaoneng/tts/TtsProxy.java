/*
 * Lazily builds one process-wide ITTS kernel by loading a helper class by name and calling its
 * public no-argument constructor, then forwards speech calls to it. kernal() is the only place
 * sKernel is set, so it must run before the forwarding methods do anything. Each forwarding method
 * checks sKernel for null and does nothing when no kernel has loaded. The kernel type comes from
 * getProvider.
 */
package cn.xiaoneng.tts;

import android.content.Context;

import java.lang.reflect.Constructor;

/**
 * the wrapper of ITTS.
 *
 * @see ITTS
 */

public class TtsProxy implements ITTS {

    /**
     * Shared by all callers. It stays null after a failed load, so the next kernal() call tries to
     * load it again.
     */
    private static ITTS sKernel;

    private TtsProxy() {

    }

    /**
     * get instance of the TTS kernel.
     *
     * @see TtsProxy#getProvider()
     */
    public static synchronized ITTS kernal() {
        // The method is synchronized on the class, so two threads cannot both see null here and
        // build two kernels.
        if (null == sKernel) {
            try {
                int kernelType = getProvider();
                if (kernelType == IFLY) {
                    Class<? extends ITTS> cls = (Class<? extends ITTS>) Class
                            .forName("cn.xiaoneng.xiaonengchattts.IFlyTtsHelper");
                    Constructor<? extends ITTS> cstr = cls.getConstructor();
                    sKernel = cstr.newInstance();
                }else if(kernelType == BAIDU){
                    Class<? extends ITTS> cls = (Class<? extends ITTS>) Class
                            .forName("cn.xiaoneng.xiaonengchattts.BaiduTtsHelper");
                    Constructor<? extends ITTS> cstr = cls.getConstructor();
                    sKernel = cstr.newInstance();
                }
            } catch (Exception e) {
                // A missing class, a missing public no-argument constructor or a throwing
                // constructor all return null without caching anything.
                return null;
            }
        }
        return sKernel;
    }

    /**
     * the default kernel.
     */
    private static int getProvider() {
        // Returns IFLY, so kernal() takes the first branch.
        return IFLY;
    }

    @Override
    public void init(Context context) {
    }

    @Override
    public boolean isSpeaking() {
        // Reports false when no kernel has been loaded.
        return sKernel != null && sKernel.isSpeaking();
    }

    @Override
    public void speak(String text) {
        if (sKernel != null) {
            sKernel.speak(text);
        }
    }

    @Override
    public void stop() {
        if (sKernel != null) {
            sKernel.stop();
        }
    }

    @Override
    public void resume() {
        if (sKernel != null) {
            sKernel.resume();
        }
    }

    @Override
    public void pause() {
        if (sKernel != null) {
            sKernel.pause();
        }
    }
}
