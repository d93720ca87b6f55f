package cn.xiaoneng.stt;

/**
 * sdk stt returns view layer
 *
 */
public interface ISttView {
    /**
     * 语音销毁了
     */
    void onIFlyDestroy();
    /**
     * init result
     *
     * @param code
     *            errorCode
     */
    void onInit(int code);

    /**
     * show mircophone volume when recognizing
     *
     * @param volume
     *            volume level
     */
    void onVolumeChanged(int volume);

    /**
     * begin of speech
     */
    void onBeginOfSpeech();

    /**
     * end of speech
     */
    void onEndOfSpeech();

    /**
     * return result and last tag
     *
     * @param text
     *            result text
     * @param isLast
     *            last one or not
     */
    void onResult(String text, boolean isLast);

    /**
     * sdk error callback
     *
     * @param errorCode
     *            error code
     */
    void onError(int errorCode);

    /**
     * sdk lost connect callback
     *
     */
    void onLost();//没有网络
}
