/*
 * Keeps a received group-list JSON object and returns its text, or an empty string for null.
 */
package cn.xiaoneng.conversation.receive;

import org.json.JSONObject;

/**
 * 获取分组列表信息
 * 
 */
public class RemoteNotifyGetGroupListResult {
	private JSONObject jo;

	public RemoteNotifyGetGroupListResult(JSONObject rs) {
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
