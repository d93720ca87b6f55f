/*
 * Integer message codes, one public static field per operation, with request codes first and
 * notification codes after. Request codes lie between 2001 and 4002, and notification codes
 * between 5000 and 6305, grouped loosely by hundreds. Every value here is distinct, so a new code
 * needs a number that no other field uses. The fields are static but not final, so an assignment
 * anywhere changes the value that every later reader sees.
 */
package cn.xiaoneng.conversation.msgutil;

/**
 * 
 * 消息体数字命名
 */
public class NMsgCode {
	// 请求MsgCode
	public static int remoteGetUser = 2001;// 获取用户信息
	public static int remoteChangeUserStatus = 2002;// 改变用户状态

	/**
	 * Conversation request codes start at 3000, but the fields are not declared in numeric order,
	 * so find a code by its value rather than by its position.
	 */
	public static int remoteGetUserHistoryConversions = 3000;// 获取历史会话
	public static int remoteGetUserConversation = 3001;// 获取会话信息
	public static int remoteGetConversationInfo = 3002;// 获取会话信息
	public static int remoteRequestChat = 3003;// 请求会话
	public static int remoteJoinConversation = 3004;// 加入会话
	public static int remoteEnterConversation = 3005;// 进入会话
	public static int remoteSendMessage = 3006;// 发送消息
	public static int remoteLeaveConversation = 3007;// 离开会话
	public static int remoteExitConversation = 3008;// 退出会话
	public static int remoteGetEvaluationInfo = 3009;// 获取评价信息
	/**
	 * 3106 sits outside the 3000–3018 run around it, and no field here takes 3010 or 3011.
	 */
	public static int remoteRobotSwitchArtificial = 3106;// 机器人转人工
	public static int remoteTerminateConversation = 3012;// 终止会话
	public static int remoteAddConversationMember = 3013;// 添加会话成员
	public static int remoteRemoveConversationMember = 3014;// 移除会话成员
	public static int remoteCommitConclusionResult = 3015;// 提交小结信息
	public static int remoteOnPredictMessage = 3016;// 预测性消息
	public static int remoteDisableSendMsg = 3017;
	public static int remoteExitQueue = 3018;

	/**
	 * 3202 is declared after 3203 and 3204, but the three form one block in the 3200s.
	 */
	public static int remoteInviteEvaluationConverstion = 3203;// 邀请会话评价
	public static int remoteEvaluationConverstion = 3204;// 会话评价
	public static int remoteSummaryConversation = 3202;// 会话结束前会话小结

	// 协同浏览
	public static int remoteConversationCooperate = 3101;// 协同浏览
	public static int remoteConversationCooperateResult = 3102;// 协同浏览结果

	/**
	 * Stream media requests take 3301–3304. The notify fields with matching names take 6301–6303
	 * and 6305, and 6304 is the stop notification.
	 */
	public static int remoteStreamMedia = 3301;
	public static int remoteCallBackStreamMedia = 3302;
	public static int remoteLeaveStreamMedia = 3303;
	public static int remoteGetStreamMedia = 3304;
	/**
	 * 4002 is the only request code in the 4000s.
	 */
	public static int remoteGetPendingConversation = 4002;// 请求监听会话

	// 通知MsgCode
	public static int remoteNotifyConversationList = 5000;// 通知历史会话列表
	public static int remoteNotifyConversationInformation = 5001;// 通知会话信息
	public static int remoteNotifyUserHistoryConversations = 5002;// 历史会话ID列表
	public static int remoteNotifySendMessage = 5003;// 收到消息
	public static int remoteNotifyOnPredictMessage = 5004;// 用户正在输入
	public static int remoteNotifyEvaluationInfo = 5005;// 评价信息
	public static int remoteNotifyConversationMemberInfo = 5006;// 会话成员信息
	public static int remoteNotifyConversationTerminated = 5007;// 会话终止发起来的会话ID的信息
	public static int remoteNotifyUserInformation = 5008;// 用户信息
	public static int remoteNotifyNotification = 5009;// 通知消息
	public static int remoteNotifyQueueInformation = 5010;// 排队信息
	/**
	 * No field takes a value from 5011 to 5019, so these two codes follow 5010 after a gap.
	 */
	public static int remoteNotifyCooperate = 5020;// 协同浏览
	public static int remoteNotifyCooperateResult = 5021;// 协同浏览结果
	public static int remoteNotifyRobotSwitchArtiFail = 5026;// Notify通知：机器人转人工失败。
	public static int remoteNotifyInviteConversationEvaluation = 5031;// 通知发起方用户邀请评价结果
	public static int remoteNotifyGetGroupListResult = 6000;// 获取分组列表所有信息
	public static int remoteNotifyGetGroupUsersResult = 6001;// 获取分组下所有成员信息
	public static int remoteNotifySystemMessage = 6201;// 收到系统消息

	/**
	 * 6002 is declared after 6201, although by number it follows 6000 and 6001.
	 */
	public static int remoteNotifyPendingConversation = 6002;// 监听
	public static int remoteNotifyStreamMedia = 6301;
	public static int remoteNotifyCallBackStreamMedia = 6302;
	public static int remoteNotifyLeaveStreamMedia = 6303;
	public static int remoteNotifyStopStreamMedia = 6304;
	public static int remoteNotifyGetStreamMedia = 6305;
}
