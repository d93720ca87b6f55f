/*
 * Holds a pending-conversation JSON object and returns it as text, or "" when it is null.
 */
package cn.xiaoneng.conversation.receive;

import org.json.JSONObject;

/**
 * 通知坐席有人请求会话 onNotifyPendingConversation
 * 
 */
public class RemoteNotifyPendingConversation {

	private JSONObject jo;

	public RemoteNotifyPendingConversation(JSONObject rs) {
		this.jo = rs;
	}

	/**
	 * 返回收到的json字符串
	 */
	public String parseJson() {
		if (jo == null) {
			return "";
		}
		return jo.toString();
	}
}
