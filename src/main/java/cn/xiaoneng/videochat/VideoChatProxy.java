/*
 * Forwards the video-chat calls to an implementation found at runtime by class name, so the SDK
 * runs without that implementation present. getInstance builds the singleton with double-checked
 * locking and calls kernal once. kernal loads the class, calls its static getInstance and caches
 * the result in sKernel. Every delegating method does nothing while sKernel is null.
 */
package cn.xiaoneng.videochat;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import java.lang.reflect.Method;

/**
 * 视频接口代理
 *
 */

public class VideoChatProxy implements IVideoChatPresenter {

    /**
     * Volatile so that the unlocked first check in getInstance sees a fully built instance.
     */
    private static volatile VideoChatProxy instance = null;
    private static IVideoChatPresenter sKernel;


    public static VideoChatProxy getInstance() {
        if (instance == null) {
            synchronized (VideoChatProxy.class) {
                if (instance == null) {
                    instance = new VideoChatProxy();
                    // kernal's return value is ignored here; its result is kept in sKernel.
                    kernal();
                }
            }
        }
        return instance;
    }

    private VideoChatProxy() {

    }

    /**
     * Any failure (class absent, method missing, wrong type) returns null and leaves sKernel null,
     * so a later call tries loading again; once set, the cached instance is returned.
     */
    public static synchronized IVideoChatPresenter kernal() {
        if (sKernel == null) {
            try {
                Class mClass = Class.forName("cn.xiaoneng.xiaonengchatagora.NtChatAgora");
                Method method = mClass.getMethod("getInstance");
                sKernel = (IVideoChatPresenter) method.invoke(null);
            } catch (Exception e) {
                return null;
            }
        }

        return sKernel;
    }

    @Override
    public void init(Context context, IChatVideoStatusChangeListener iChatVideoStatusChangeListener) {
        if (sKernel != null)
            sKernel.init(context, iChatVideoStatusChangeListener);
    }

    @Override
    public void joinChannel(String talkID) {
        if (sKernel != null)
            sKernel.joinChannel(talkID);
    }

    @Override
    public void setupLocalVideo(Activity context, ViewGroup parent) {
        if (sKernel != null)
            sKernel.setupLocalVideo(context, parent);
    }

    @Override
    public void setupRemoteVideo(Context context, ViewGroup parent) {
        if (sKernel != null)
            sKernel.setupRemoteVideo(context, parent);
    }

    @Override
    public void switchCamera() {
        if (sKernel != null)
            sKernel.switchCamera();
    }

    @Override
    public void muteLocalAudioStream(boolean mute) {
        if (sKernel != null)
            sKernel.muteLocalAudioStream(mute);
    }

    @Override
    public void muteLocalVideoStream(boolean mute) {
        if (sKernel != null)
            sKernel.muteLocalVideoStream(mute);
    }

    @Override
    public void levelChannel() {
        if (sKernel != null)
            sKernel.levelChannel();
    }

    @Override
    public void showNotify(String taskId, String id, String nick, int status) {
        if (sKernel != null)
            sKernel.showNotify(taskId, id, nick, status);
    }

    @Override
    public void destroy() {
        if (sKernel != null)
            sKernel.destroy();
    }
}
