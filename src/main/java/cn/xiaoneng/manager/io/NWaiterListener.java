package cn.xiaoneng.manager.io;

/**
 * Project：NtalkerCoreSdk-Android
 * Class：NWaiterListener<p/>
 * Description：访客监听接口
 */
public interface NWaiterListener {
    /**
     * 收到消息回调接口
     *
     * @param jsonMsg
     */
    public void onReceiveMsg(String jsonMsg);

    /**
     * IM连接回调接口
     *
     * @param code
     */
    public void onIMConnectStatus(int code);
}
