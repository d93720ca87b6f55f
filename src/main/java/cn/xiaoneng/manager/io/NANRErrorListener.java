package cn.xiaoneng.manager.io;

/**
 * Project：NtalkerCoreSdk-Android
 * Class：NANRErrorListener<p/>
 * Description：ANR超时异常监听接口
 */
public interface NANRErrorListener {
    /**
     * ANR超时异常接口回调方法
     */
    public void handleAnrError();
}
