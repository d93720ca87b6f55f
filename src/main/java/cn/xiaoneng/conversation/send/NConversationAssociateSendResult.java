/*
 * Outgoing reply to a cooperation request, carrying the conversation, task, cooperation type,
 * description and the chosen operation; createMsg4Send sets the result message code, and the base
 * ntCooperateResult builds the text.
 */
package cn.xiaoneng.conversation.send;

import cn.xiaoneng.conversation.msgutil.BaseMsg;
import cn.xiaoneng.conversation.msgutil.NMsgCode;

public class NConversationAssociateSendResult extends BaseMsg {
    public NConversationAssociateSendResult(String converid, int opetation, String taskid, int cooptype, String description) {
        this.converid = converid;
        this.taskid = taskid;
        this.cooptype = cooptype;
        this.description = description;
        this.operation_cooperate = opetation;
    }

    @Override
    public String createMsg4Send() {
        this.m = NMsgCode.remoteConversationCooperateResult;
        return super.ntCooperateResult();
    }

}
