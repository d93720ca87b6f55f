package cn.xiaoneng.tts;

import android.content.Context;

/**
 * the Text To Speech interface.
 */
public interface ITTS {
    /**
     * the TTS kernel type.
     */
    public static final int IFLY = 1;

    /**
     * TtsProxy.getProvider always returns IFLY, so BAIDU is never selected.
     */
    public static final int BAIDU = 2;

    public void init(Context context);

    public boolean isSpeaking();

    public void speak(String text);

    public void stop();

    void resume();

    void pause();
}
