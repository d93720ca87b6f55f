package cn.xiaoneng.conversation.msgutil;

/**
 * One offline-message form field setting. The comments on value and title read key and value
 * respectively.
 */
public class LeaveMsgSettingBody {
	/**
	 * 键
	 */
	public String value;
	/**
	 * 值
	 */
	public String title;
	/**
	 * 消息
	 */
	public String message;
	/**
	 * 是否显示
	 */
	public int show;
	/**
	 * 是否必填
	 */
	public int required;
}
