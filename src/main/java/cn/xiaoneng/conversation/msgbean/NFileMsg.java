/*
 * Builds the JSON string for an uploaded file with the keys url, name and size. Because the
 * arguments are Strings, NJSONObject's overload leaves out any key whose value is null or empty;
 * on failure the method returns "".
 */
package cn.xiaoneng.conversation.msgbean;

import cn.xiaoneng.conversation.msgutil.NJSONObject;

public class NFileMsg {

	public NFileMsg() {
	}

	/**
	 * 组装上传文件信息
	 *
	 * @param url
	 * @param fileName
	 * @param fileSize
	 * @return
	 */
	public String createFileMsg(String url, String fileName, String fileSize) {
		try {
			NJSONObject jso = new NJSONObject();
			jso.put("url", url);
			jso.put("name", fileName);
			jso.put("size", fileSize);
			return jso.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
