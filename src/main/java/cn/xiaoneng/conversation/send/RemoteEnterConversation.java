/*
 * Request to enter a conversation by id; createMsg4Send sets the enter message code, and the base
 * enterConversation builder produces the text.
 */
package cn.xiaoneng.conversation.send;

import cn.xiaoneng.conversation.msgutil.BaseMsg;
import cn.xiaoneng.conversation.msgutil.NMsgCode;

public class RemoteEnterConversation extends BaseMsg {
    public RemoteEnterConversation(String converId) {
        super();
        this.converid = converId;
    }


    @Override
    public String createMsg4Send() {
        this.m = NMsgCode.remoteEnterConversation;
        return super.enterConversation();
    }
}
