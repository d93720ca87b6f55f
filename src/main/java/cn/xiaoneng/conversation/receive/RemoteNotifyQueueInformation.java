/*
 * Stores a queue-information JSON object and returns its text, or an empty string for null.
 */
package cn.xiaoneng.conversation.receive;

import org.json.JSONObject;

/**
 * 排队情况信息
 */
public class RemoteNotifyQueueInformation {
	public String message = null;
	public int methodCode;
	private JSONObject jo;

	public RemoteNotifyQueueInformation(JSONObject rs) {
		this.jo = rs;
	}

	/**
	 * 返回收到的json字符串
	 */
	public String parseQueueInformationJson() {
		// A null JSON gives "" rather than null.
		if (jo == null) {
			return "";
		}
		return jo.toString();
	}
}
