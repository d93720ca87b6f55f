/*
 * Keeps a predictive-message JSON object and returns its text. The public fields are not filled
 * from that object by this class.
 */
package cn.xiaoneng.conversation.receive;

import org.json.JSONObject;

/**
 * 预测性消息
 * 
 */
public class RemoteNotifyOnPredictMessage {
	public String converId;// 会话id
	public String fromUser;// 消息发起用户id
	public String message;// 消息
	public int methodCode;
	private JSONObject jo;

	public RemoteNotifyOnPredictMessage(JSONObject rs) {
		this.jo = rs;
	}

	/**
	 * 返回收到的json字符串
	 */
	public String parsePredictMessageJson() {
		// A null JSON yields "" instead of an exception.
		if (jo == null) {
			return "";
		}
		return jo.toString();
	}
}
