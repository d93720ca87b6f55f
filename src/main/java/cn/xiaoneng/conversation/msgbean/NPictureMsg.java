/*
 * Holds picture-message fields and turns four strings into a picture payload JSON. createPicMsg
 * reads none of the fields and returns "" if building fails.
 */
package cn.xiaoneng.conversation.msgbean;

import org.json.JSONObject;

public class NPictureMsg {
	public String picturename;
	public String picturethumb;
	public String picturesource;
	public String picturelocal;
	public String filesize;
	public String basemessage;
	public String picturetype;
	public String picturethumblocal;
	public int isemotion;
	
	public NPictureMsg() {
		
	}

	public String createPicMsg(String thumbName,String sourceName,String picType,String fileSize){
		try {
			// A plain JSONObject, unlike NJSONObject in NFileMsg, keeps empty strings; only a null
			// argument drops its key.
			JSONObject jso = new JSONObject();
			jso.put("url", thumbName);
			jso.put("sourceurl", sourceName);
			// picType is stored under the key name, not under a type key.
			jso.put("name",picType);
			jso.put("size", fileSize);
			return jso.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
}
