/*
 * A JSONObject whose put overload for String values skips null or empty values, so those keys
 * never appear.
 */
package cn.xiaoneng.conversation.msgutil;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NJSONObject extends JSONObject {
	
	/**
	 * Chosen only when both arguments are statically String. It returns void, so calls to it
	 * cannot be chained.
	 */
	public void put(String key,String value){
		if (!TextUtils.isEmpty(value)) {
			try {
				super.put(key, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
