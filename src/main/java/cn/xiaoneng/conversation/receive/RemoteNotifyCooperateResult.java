/*
 * Stores a cooperate-result JSON object and returns it as text, or "" for null.
 */
package cn.xiaoneng.conversation.receive;

import org.json.JSONObject;

public class RemoteNotifyCooperateResult {
	private JSONObject jo;

	public RemoteNotifyCooperateResult(JSONObject rs) {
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
