/*
 * Request to exit a conversation by id; it uses the same base exitORleaveConversation builder as
 * the leave request and differs from it only in message code.
 */
package cn.xiaoneng.conversation.send;

import cn.xiaoneng.conversation.msgutil.BaseMsg;
import cn.xiaoneng.conversation.msgutil.NMsgCode;

public class RemoteExitConversation extends BaseMsg {
    public RemoteExitConversation(String converId) {
        super();
        this.converid = converId;
    }


    @Override
    public String createMsg4Send() {
        this.m = NMsgCode.remoteExitConversation;
        return super.exitORleaveConversation();
    }
}
