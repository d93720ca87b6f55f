/*
 * Requests a change of user status: the given value goes into status_user, and createMsg4Send sets
 * the code and delegates to changeUserStatus.
 */
package cn.xiaoneng.conversation.send;

import cn.xiaoneng.conversation.msgutil.BaseMsg;
import cn.xiaoneng.conversation.msgutil.NMsgCode;

public class RemoteChangeUserStatus extends BaseMsg {
    public RemoteChangeUserStatus(int userstatus) {
        super();
        this.status_user = userstatus;
    }


    @Override
    public String createMsg4Send() {
        this.m = NMsgCode.remoteChangeUserStatus;
        return super.changeUserStatus();
    }
}
