/*
 * Holds a user-information JSON object and returns its text. The public fields, with status and
 * type starting at -1, are not filled from that object by this class.
 */
package cn.xiaoneng.conversation.receive;

import org.json.JSONObject;

/**
 * 获取用户信息
 * 
 */
public class RemoteNotifyUserInformation {
	public String userId = null;
	public String userName = null;
	public String logo = null;
	public String nickName = null;
	public int status = -1;
	public int methodCode;
	public int type = -1;
	private JSONObject jo;

	public RemoteNotifyUserInformation(JSONObject rs) {
		this.jo = rs;
	}

	/**
	 * 返回收到的json字符串
	 */
	public String parseUserInformationJson() {
		// A null JSON yields "" rather than null.
		if (jo == null) {
			return "";
		}
		return jo.toString();
	}
}
