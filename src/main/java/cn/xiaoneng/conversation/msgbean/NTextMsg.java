/*
 * Normalizes outgoing text: null or empty input becomes "", and anything else passes through
 * unchanged.
 */
package cn.xiaoneng.conversation.msgbean;

import android.text.TextUtils;

public class NTextMsg {
	
	public NTextMsg() {
		
	}
	
	public String createTextMsg(String msg){
		if (TextUtils.isEmpty(msg)) {
			return "";
		}
		return msg;
	}
}
