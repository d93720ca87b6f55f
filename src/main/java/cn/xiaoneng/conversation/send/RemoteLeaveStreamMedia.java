/*
 * Request to leave a stream-media task, holding the conversation, task and description;
 * createMsg4Send sets the leave code and delegates to the base leaveStreamMedia.
 */
package cn.xiaoneng.conversation.send;

import cn.xiaoneng.conversation.msgutil.BaseMsg;
import cn.xiaoneng.conversation.msgutil.NMsgCode;

public class RemoteLeaveStreamMedia extends BaseMsg {
    public RemoteLeaveStreamMedia(String converid, String taskid,
                                  String description) {
        super();
        this.converid = converid;
        this.taskid = taskid;
        this.description = description;
    }

    @Override
    public String createMsg4Send() {
        this.m = NMsgCode.remoteLeaveStreamMedia;
        return super.leaveStreamMedia();
    }
}
