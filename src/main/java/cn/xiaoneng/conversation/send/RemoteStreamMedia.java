/*
 * Request for a stream-media task in a conversation, carrying the task id, task type and
 * description; createMsg4Send sets the code for the base streamMedia builder.
 */
package cn.xiaoneng.conversation.send;

import cn.xiaoneng.conversation.msgutil.BaseMsg;
import cn.xiaoneng.conversation.msgutil.NMsgCode;

public class RemoteStreamMedia extends BaseMsg {
	public RemoteStreamMedia(String converid, String taskid,
			int tasktype, String description) {
		super();
		this.converid = converid;
		this.taskid = taskid;
		this.description = description;
		this.tasktype = tasktype;
	}

	@Override
	public String createMsg4Send() {
		this.m = NMsgCode.remoteStreamMedia;
		return super.streamMedia();
	}

}
