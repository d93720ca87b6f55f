/*
 * Holds an evaluation-invitation result JSON object and returns its text, or "" when the object is
 * null.
 */
package cn.xiaoneng.conversation.receive;

import org.json.JSONObject;

/**
 * 通知发起方用户邀请评价结果
 * 
 */
public class RemoteNotifyInviteConversationEvaluation {
	public String message = null;
	public int methodCode;
	private JSONObject jo;

	public RemoteNotifyInviteConversationEvaluation(JSONObject rs) {
		this.jo = rs;
	}

	/**
	 * 返回收到的json字符串
	 */
	public String parseInviteEvaluationJson() {
		// A null JSON yields "", so callers need no separate null check.
		if (jo == null) {
			return "";
		}
		return jo.toString();
	}
}
