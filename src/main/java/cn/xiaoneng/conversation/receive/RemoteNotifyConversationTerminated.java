/*
 * Keeps a conversation-terminated JSON object and returns its text, or "" when it is missing.
 */
package cn.xiaoneng.conversation.receive;

import org.json.JSONObject;

/**
 * 会话终止
 */
public class RemoteNotifyConversationTerminated {

	String converId;
	String fromUser;
	JSONObject reason;
	String method;
	private JSONObject jo;

	public RemoteNotifyConversationTerminated(JSONObject rs) {
		this.jo = rs;
	}

	/**
	 * 返回收到的json字符串
	 */
	public String parseConversationTerminatedParse() {
		// A null JSON gives "" rather than throwing.
		if (jo == null) {
			return "";
		}
		return jo.toString();
	}
}
