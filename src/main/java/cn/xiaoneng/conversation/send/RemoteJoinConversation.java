/*
 * Request to join a conversation, carrying its id and a join type; createMsg4Send sets the code,
 * and the base joinConversation builder does the formatting.
 */
package cn.xiaoneng.conversation.send;

import cn.xiaoneng.conversation.msgutil.BaseMsg;
import cn.xiaoneng.conversation.msgutil.NMsgCode;

public class RemoteJoinConversation extends BaseMsg {
    public RemoteJoinConversation(String converId, int joinType) {
        super();
        this.converid = converId;
        this.joinConversationType = joinType;
    }

    @Override
    public String createMsg4Send() {
        this.m = NMsgCode.remoteJoinConversation;
        return super.joinConversation();
    }
}
