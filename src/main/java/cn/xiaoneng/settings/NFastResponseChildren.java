/*
 * One fast-response entry within a group, filled by SettingsManager's children parser.
 */
package cn.xiaoneng.settings;

public class NFastResponseChildren {
	
	/**
	 * 常用话术内容
	 */
	public String response;
	
	int type;
	
	int level;
	
	/**
	 * 排序
	 */
	int rank;
	
	long createrTime;
	
	String groupId;
	
	String itemId;
	
	String siteid;
	
	String title;
	
	String remark;
}
