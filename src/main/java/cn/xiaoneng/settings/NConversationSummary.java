package cn.xiaoneng.settings;

/**
 * One node of the conversation summary tree; children holds the raw JSON array text of the next
 * level, not parsed objects.
 */
public class NConversationSummary {
	
	/**
	 * 内容
	 */
	public String content;
	
	/**
	 * 创建时间
	 */
	long createdTime;
	
	/**
	 * 创建者
	 */
	String creater;
	
	/**
	 * 是否常用
	 */
	boolean isCommon;
	
	/**
	 * 站点id
	 */
	String siteid;
	
	/**
	 * 类型
	 */
	int type;
	
	/**
	 * 下一个节点数据（JSON数组字符串）
	 */
	public String children;
	
	/**
	 * 父节点id
	 */
	String parentid;
	
	/**
	 * 更新者
	 */
	String updater;
	
	/**
	 * 总结id
	 */
	public String summaryid;
	
	/**
	 * 排序所用的
	 */
	int rank;
	
	/**
	 * 开始时间
	 */
	long startTime;
	
	/**
	 * 结束时间
	 */
	long stopTime;
	/**
	 * 更新时间
	 */
	long updatedTime;
}
