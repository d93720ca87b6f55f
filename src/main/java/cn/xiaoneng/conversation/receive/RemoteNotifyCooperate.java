/*
 * Stores a received cooperate JSON object and returns its text, or "" for null.
 */
package cn.xiaoneng.conversation.receive;

import org.json.JSONObject;

/**
 * 协同浏览
 * 
 */
public class RemoteNotifyCooperate {
	private JSONObject jo;

	public RemoteNotifyCooperate(JSONObject rs) {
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
