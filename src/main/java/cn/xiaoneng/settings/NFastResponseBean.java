/*
 * A fast-response group parsed by SettingsManager, holding its NFastResponseChildren entries.
 */
package cn.xiaoneng.settings;

import java.util.List;

public class NFastResponseBean {
	
	int level;
	
	/**
	 * 分组名称
	 */
	public String groupName;
	
	String updater;
	
	String groupId;
	
	public List<NFastResponseChildren> fastResponses;
	
	long updateTime;
	
	String remark;
	
	String userid;
	
	String templateid;
	
	/**
	 * 创建时间
	 */
	long createrTime;
}
