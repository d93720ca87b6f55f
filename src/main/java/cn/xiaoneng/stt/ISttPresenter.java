package cn.xiaoneng.stt;

import android.content.Context;

/**
 * 视图层提供返回接口
 *
 */
public interface ISttPresenter {
    /**
     * 初始化sdk
     */
    void init(Context context, String appId, ISttView listener);

    /**
     * Releases the recognizer held by the implementation.
     */
    void destroy();
    /**
     * set view layer listener
     *
     * @param stt ISttView listener
     */
    void setViewListener(ISttView stt);

    /**
     * cancel speech recognition
     */
    void cancel();

    /**
     * whether speech is recognizing
     *
     * @return true if speech is recognizing
     */
    boolean isListening();

    /**
     * start speech recognition,use auto end pointer
     */
    void startListening();

    /**
     * stop speech recognition
     */
    void stopListening();

    /**
     * 网络丢失
     */
    void notifyNetInvalid();
}
