/*
 * Keeps a failed robot-to-agent switch notification as JSON and returns its text. The documented
 * public fields are not filled from that object by this class.
 */
package cn.xiaoneng.conversation.receive;

import org.json.JSONObject;

/**
 * 机器人转人工失败通知
 */
public class RemoteNotifyRobotSwitchArtiFail {
	/**
	 * 会话ID
	 */
	public String converid = null;
	/**
	 *  对接客服ID
	 */
	public String waiter = null;
	/**
	 * 错误原因
	 */
	public String reason = null;
	private JSONObject jo;

	public RemoteNotifyRobotSwitchArtiFail(JSONObject rs) {
		this.jo = rs;
	}

	/**
	 * 返回收到的json字符串
	 */
	public String parseJson() {
		// A null JSON returns "", so callers always get a String.
		if (jo == null) {
			return "";
		}
		return jo.toString();
	}
}
