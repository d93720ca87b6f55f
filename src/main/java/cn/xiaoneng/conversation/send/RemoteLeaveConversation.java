/*
 * Request to leave a conversation by id; it shares the base exitORleaveConversation builder with
 * the exit request and uses the leave message code.
 */
package cn.xiaoneng.conversation.send;

import cn.xiaoneng.conversation.msgutil.BaseMsg;
import cn.xiaoneng.conversation.msgutil.NMsgCode;

public class RemoteLeaveConversation extends BaseMsg {
    public RemoteLeaveConversation(String converId) {
        super();
        this.converid = converId;
    }


    @Override
    public String createMsg4Send() {
        this.m = NMsgCode.remoteLeaveConversation;
        return super.exitORleaveConversation();
    }
}
