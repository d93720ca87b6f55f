/*
 * Requests the conversations of a given target: target is stored on the base class, and
 * getuserConversation builds the text under this message code.
 */
package cn.xiaoneng.conversation.send;

import cn.xiaoneng.conversation.msgutil.BaseMsg;
import cn.xiaoneng.conversation.msgutil.NMsgCode;

public class RemoteGetUserConversation extends BaseMsg {
    public RemoteGetUserConversation(String target) {
        super();
        this.target = target;
    }


    @Override
    public String createMsg4Send() {
        this.m = NMsgCode.remoteGetUserConversation;
        return super.getuserConversation();
    }
}
