/*
 * Plain holder for one leave-message form's values. Every field starts as an empty string, so none
 * is null unless someone assigns null.
 */
package cn.xiaoneng.conversation.msgutil;

public class LeaveMessageBody {
	/**
	 * 姓名
	 */
	public String leavename = "";
	/**
	 * 手机号码
	 */
	public String phonenumber = "";
	/**
	 * 邮件
	 */
	public String email = "";
	/**
	 * 留言内容
	 */
	public String leavetext = "";
	/**
	 * 页面名称
	 */
	public String parentpagetitle = "";
	/**
	 * 页面url
	 */
	public String parentpageurl = "";
	public String sences = "";
}
