/*
 * Stores a history-conversation ID list JSON object and returns its text, or an empty string for
 * null.
 */
package cn.xiaoneng.conversation.receive;

import org.json.JSONObject;

/**
 * 
 * 历史会话ID列表
 */
public class RemoteNotifyUserHistoryConversations {

	private JSONObject jo;

	public RemoteNotifyUserHistoryConversations(JSONObject rs) {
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
