/*
 * Two package-private boolean evaluation flags; both default to false, and the class has no
 * methods.
 */
package cn.xiaoneng.conversation.cManager;

public class EvaluationStatus {
	/**
	 * 主动评价
	 */
	boolean initiativeEvaluate;
	
	/**
	 * 强制评价
	 */
	boolean enforcementEvaluate;
}
