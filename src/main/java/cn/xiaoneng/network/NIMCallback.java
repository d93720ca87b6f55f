package cn.xiaoneng.network;

import cn.xiaoneng.network.message.NIMMessage;

/**
 * What NIMClient reports: its connection status (10 = connected), arriving messages and the
 * outcome of each publish.
 */
public interface NIMCallback {

    /**
     * Receives NIMClient's STATUS_ constants, 10 to 13.
     */
    void onLoginStatus(int status);

    void onMessageArrived(NIMMessage message);

    void onMessageSendStatus(String messageId, boolean success);
}
