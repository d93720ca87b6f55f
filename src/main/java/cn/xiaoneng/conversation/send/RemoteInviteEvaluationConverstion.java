/*
 * Asks for an evaluation of the given conversation; only converid is set, and the base
 * operatorConversation builder formats it under this code.
 */
package cn.xiaoneng.conversation.send;

import cn.xiaoneng.conversation.msgutil.BaseMsg;
import cn.xiaoneng.conversation.msgutil.NMsgCode;

public class RemoteInviteEvaluationConverstion extends BaseMsg {
    public RemoteInviteEvaluationConverstion(String converId) {
        super();
        this.converid = converId;
    }


    @Override
    public String createMsg4Send() {
        this.m = NMsgCode.remoteInviteEvaluationConverstion;
        return super.operatorConversation();
    }
}
