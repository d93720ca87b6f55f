/*
 * Outgoing request to bring further targets into a conversation. The constructor copies the
 * conversation, task, visitor name, cooperation type, description and targets into base-class
 * fields, and createMsg4Send sets the message code before the base ntCooperate builder serializes
 * them.
 */
package cn.xiaoneng.conversation.send;

import cn.xiaoneng.conversation.msgutil.BaseMsg;
import cn.xiaoneng.conversation.msgutil.NMsgCode;

public class NConversationAssociate extends BaseMsg {
    public NConversationAssociate(String converid, String taskid, String vistorname, int cooptype, String description, NCooperateTargets... targets) {
        this.converid = converid;
        this.taskid = taskid;
        this.vistorname = vistorname;
        this.cooptype = cooptype;
        this.description = description;
        this.targets_cooperate = targets;
    }

    @Override
    public String createMsg4Send() {
        this.m = NMsgCode.remoteConversationCooperate;
        return super.ntCooperate();
    }


    /**
     * One cooperation target: an id plus its kind, which is a person unless changed.
     */
    public static class NCooperateTargets {
        public String targetid;
        public int type = 1;//类型，1-人；2-AI
    }
}
