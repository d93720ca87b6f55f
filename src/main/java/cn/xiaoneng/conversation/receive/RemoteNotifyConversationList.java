/*
 * Wraps a received conversation-list JSON object and returns it as text through a single method.
 * It also carries public fields, including a nested list of the same type.
 */
package cn.xiaoneng.conversation.receive;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 
 * 历史会话列表
 */
public class RemoteNotifyConversationList {
	public String converId;
	public String name;
	public String logo;
	public int status = -1;
	public long startTime = 0;
	public String customerId = null;
	public String userId;
	public int methodCode;
	public ArrayList<RemoteNotifyConversationList> converListArray = null;
	private JSONObject jo;

	public RemoteNotifyConversationList(JSONObject rs) {
		this.jo = rs;
	}

	/**
	 * 返回收到的json字符串
	 */
	public String parseConversationListJson() {
		// When the stored JSON is null, the method returns "" rather than null.
		if (jo == null) {
			return "";
		}
		return jo.toString();
	}
}
