/*
 * Chat request with no inputs; each createMsg4Send call sets chatstatus to 1 before the base
 * requestChatMsg builds the text.
 */
package cn.xiaoneng.conversation.send;

import cn.xiaoneng.conversation.msgutil.BaseMsg;
import cn.xiaoneng.conversation.msgutil.NMsgCode;

public class RemoteRequestChat extends BaseMsg {
    public RemoteRequestChat() {
        super();
    }


    @Override
    public String createMsg4Send() {
        this.m = NMsgCode.remoteRequestChat;
        chatstatus = 1;
        return super.requestChatMsg();
    }
}
