/*
 * Requests a page of history conversations: rp, page and callbackid are stored on the base class,
 * and its getHistoryMsg formats them under this code.
 */
package cn.xiaoneng.conversation.send;

import cn.xiaoneng.conversation.msgutil.BaseMsg;
import cn.xiaoneng.conversation.msgutil.NMsgCode;

public class RemoteGetUserHistoryConversions extends BaseMsg {
    public RemoteGetUserHistoryConversions(int rp, int page, String callbackid) {
        super();
        this.rp = rp;
        this.page = page;
        this.callbackid = callbackid;
    }

    @Override
    public String createMsg4Send() {
        this.m = NMsgCode.remoteGetUserHistoryConversions;
        return super.getHistoryMsg();
    }
}
