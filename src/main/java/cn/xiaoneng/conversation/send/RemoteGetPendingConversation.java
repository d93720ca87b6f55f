/*
 * Requests page number page of pending conversations, passing rp along with it.
 */
package cn.xiaoneng.conversation.send;

import cn.xiaoneng.conversation.msgutil.BaseMsg;
import cn.xiaoneng.conversation.msgutil.NMsgCode;

public class RemoteGetPendingConversation extends BaseMsg {
    int rp;
    int page;

    public RemoteGetPendingConversation(int rp, int page) {
        super();
        this.rp = rp;
        this.page = page;
    }


    @Override
    public String createMsg4Send() {
        this.m = NMsgCode.remoteGetPendingConversation;
        // If either value is zero, no message is built and an empty string is returned.
        if (rp != 0 && page != 0) {
            return super.ntGetPengdingConversation(rp, page);
        }
        return "";
    }
}
