/*
 * Stores a member-information JSON object and returns its text, or "" when it is null.
 */
package cn.xiaoneng.conversation.receive;

import org.json.JSONObject;

public class RemoteNotifyConversationMemberInfo {

	public String converId;
	public int status;
	public String userId;
	public int type = -1;
	private JSONObject jo;

	public RemoteNotifyConversationMemberInfo(JSONObject rs) {
		this.jo = rs;
	}

	/**
	 * 返回收到的json字符串
	 */
	public String parseConversationMemberInfoJson() {
		// A null JSON gives "", so callers need no separate null check.
		if (jo == null) {
			return "";
		}
		return jo.toString();
	}
}
