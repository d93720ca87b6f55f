package cn.xiaoneng.conversation.receive;

import org.json.JSONObject;

/**
 * Holds a received system-message JSON object and returns its text, or "" when it is null.
 */
public class RemoteNotifySystemMessage {
	public String message = null;
	public int methodCode;
	private JSONObject jo;

	public RemoteNotifySystemMessage(JSONObject rs) {
		this.jo = rs;
	}

	/**
	 * 返回收到的系统消息json字符串
	 */
	public String parseSystemInformationJson() {
		// A null JSON gives an empty string instead of an exception.
		if (jo == null) {
			return "";
		}
		return jo.toString();
	}
}
