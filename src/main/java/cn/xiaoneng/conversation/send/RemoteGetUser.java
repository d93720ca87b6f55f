/*
 * Request with no parameters that sets the get-user code and reuses the base getuserConversation
 * builder.
 */
package cn.xiaoneng.conversation.send;

import cn.xiaoneng.conversation.msgutil.BaseMsg;
import cn.xiaoneng.conversation.msgutil.NMsgCode;

public class RemoteGetUser extends BaseMsg {
    public RemoteGetUser() {
        super();
    }

    @Override
    public String createMsg4Send() {
        this.m = NMsgCode.remoteGetUser;
        return super.getuserConversation();
    }
}
