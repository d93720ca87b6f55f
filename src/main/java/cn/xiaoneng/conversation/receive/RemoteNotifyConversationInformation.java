/*
 * Holds a received conversation-information JSON object and hands it back as text. The public
 * fields are separate from that object and keep their defaults unless callers set them.
 */
package cn.xiaoneng.conversation.receive;

import org.json.JSONObject;

/**
 * 获取会话信息
 * 
 */
public class RemoteNotifyConversationInformation {
	public String siteId = null;
	public String logo = null;
	public int methodCode;
	public int status = -1;
	public String creater = null;
	public String converId;
	public String customerId = null;
	public String createdTime = null;
	public String startTime = null;
	public String templateId = null;
	public String templateName = null;
	public String name;
	public int type;
	JSONObject conversationInfo;
	private JSONObject jo;

	public RemoteNotifyConversationInformation(JSONObject rs) {
		this.jo = rs;
	}

	/**
	 * 返回收到的json字符串
	 */
	public String parseConversationInformationJson() {
		// A null JSON gives an empty string instead of an exception, so callers always receive a
		// String.
		if (jo == null) {
			return "";
		}
		return jo.toString();
	}
}
