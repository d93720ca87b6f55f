/*
 * Holds one evaluation item parsed by NEvaluationConfig: its titles, rank, enable flag and option
 * type, plus per-option lists filled in the same order, so index i in each list describes the same
 * option.
 */
package cn.xiaoneng.settings;

import java.util.ArrayList;

/**
 * 评价项对象
 */
public class EvaluateInfo {
	
	/**
	 * 评价中的标题
	 */
	public String itemTitle;
	
	/**
	 * 评论的内容
	 */
	public String evaluateTitle;
	
	/**
	 * 评论的显示结果
	 */
	public String result;

	/**
	 * 排序的规则
	 */
	public int rank;
	
	/**
	 * 是否启用该选项
	 */
	public int usealbe;
	/**
	 * 显示的选项类型
	 */
	public int optionType;	
	
	/**
	 * 每个选项的JSON字符串
	 */
	public ArrayList<String> optionarr ; 
	
	/**
	 * 选项的内容
	 */
	public ArrayList<String> content = null;
	
	/**
	 * 选项的ID号
	 */
	public ArrayList<String> optionItemid = null;
	
	/**
	 * 评价Item 的Id
	 */
	public String itemId = null;
	
	/**
	 * 每个选项的Id
	 */
	public ArrayList<String> optionId  = null;
	
	/**
	 * Per-option default flag, read from "isDefault", with 0 when the key is absent.
	 */
	public ArrayList<Integer> isDefault = null;
	
	/**
	 * 每个选项是否可用
	 */
	public ArrayList<Integer> itemUseable = null;
	
}
