/*
 * Answer to a stream-media invitation. The constructor stores the conversation, task, description
 * and one of the operation codes below, and createMsg4Send sets the callback message code before
 * the base callBackStreamMedia formats them.
 */
package cn.xiaoneng.conversation.send;

import cn.xiaoneng.conversation.msgutil.BaseMsg;
import cn.xiaoneng.conversation.msgutil.NMsgCode;

public class RemoteCallBackStreamMedia extends BaseMsg {


	public RemoteCallBackStreamMedia(String converid, String taskid,
									 int operation, String description) {
		super();
		this.converid = converid;
		this.taskid = taskid;
		this.description = description;
		this.operation = operation;
	}

	@Override
	public String createMsg4Send() {
		this.m = NMsgCode.remoteCallBackStreamMedia;
		return super.callBackStreamMedia();
	}

	/**
	 * Values for the operation constructor argument.
	 */
	public static int CANCEL = 1;// 取消，只有发起方才能执行
	public static int ACCEPT = 2;// 接受
	public static int REFUSE = 3;// 拒绝
	public static int TIMEOUT = 4;// 超时
}
