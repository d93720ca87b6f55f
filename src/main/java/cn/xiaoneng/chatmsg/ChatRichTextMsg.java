/*
 * Represents a rich-text message carrying a title, description, image and URL. It is built from a
 * network parameter map or a stored JSON blob, and serialized by createJson or toJSONString. On
 * network input the description is also copied into textmsg. Unlike the picture message,
 * creatFromDB reads with optString/optInt, so absent keys become "" or 0. createJson and
 * creatFromDB share the same key names, including "msg" for textmsg.
 */
package cn.xiaoneng.chatmsg;

import android.text.TextUtils;

import cn.xiaoneng.chatcore.GlobalParam;
import cn.xiaoneng.utils.NtLog;

import java.util.Map;

import org.json.JSONObject;

public class ChatRichTextMsg extends BaseMessage {

	/**
	 * These fields start as "" so that parameters createFromNET skips leave empty strings rather
	 * than null.
	 */
	public String desc="";
	public String image="";
	public String url="";
	public String title="";

	public ChatRichTextMsg() {
		// 7 is the only type createFromNET accepts and the value creatFromDB assigns.
		msgtype = 7;
	}

	@Override
	public BaseMessage clone(BaseMessage msg) {
		try {
			if (msg == null)
				return null;
			ChatRichTextMsg tempmsg = new ChatRichTextMsg();
			tempmsg.uid = msg.uid;
			tempmsg.uname = msg.uname;
			tempmsg.usignature = msg.usignature;
			tempmsg.sessionid = msg.sessionid;
			return tempmsg;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	/**
	 * 通过网络返回的消息创建一个
	 */
	public static ChatRichTextMsg createFromNET(String uid, JSONObject userinfojson,
									  long msgtime, Map<String, String> paramsmap, boolean isHistoryMsg) {
		try {
			ChatRichTextMsg msg = new ChatRichTextMsg();
			// A null or empty map yields null. A missing or non-numeric "type" throws in
			// Integer.valueOf and also ends in null through the outer catch.
			if (paramsmap == null || paramsmap.size() <= 0)
				return null;
			NtLog.i_logic("richtext_paramsmap="+paramsmap);
			int tempmsgtype = Integer.valueOf(paramsmap.get("type"));
			if (tempmsgtype != 7)
				return null;

			// The history flag is supplied by the caller here, while creatFromDB always sets it to
			// true.
			msg.isHistoryMsg = isHistoryMsg;
			//消息类型
			msg.uid = uid;
			msg.msgtime = msgtime;
			msg.msgtype = tempmsgtype;
			//其他信息
			msg.msgid = paramsmap.get("msgid");

			if (paramsmap.containsKey("settingid"))
				msg.settingid = paramsmap.get("settingid");

			msg.settingname = paramsmap.get("settingname");
			msg.sessionid = paramsmap.get("sessionid");

			// Entities are decoded in this order, so "&quot;Hi&quot;" gives "\"Hi\"". Because
			// "&amp;" is replaced first, "&amp;lt;" also ends up as "<". Null or empty values
			// leave the "" default.
			if(!TextUtils.isEmpty(paramsmap.get("desc")))
				msg.desc = paramsmap.get("desc").replace("&amp;","&").replace("&apos;","'").replace("&quot;","\"").replace("&lt;","<").replace("&gt;",">");
			if(!TextUtils.isEmpty(paramsmap.get("image")))
				msg.image = paramsmap.get("image").replace("&amp;","&").replace("&apos;","'").replace("&quot;","\"").replace("&lt;","<").replace("&gt;",">");
			if(!TextUtils.isEmpty(paramsmap.get("url")))
				msg.url = paramsmap.get("url").replace("&amp;","&").replace("&apos;","'").replace("&quot;","\"").replace("&lt;","<").replace("&gt;",">");

			// textmsg mirrors the decoded desc, so it is "" when no description was sent.
			msg.textmsg= msg.desc;
			// Title decoding has its own try block, so a failure here resets title to "" instead
			// of discarding the whole message.
			try{
				if(!TextUtils.isEmpty(paramsmap.get("title"))){
					msg.title= paramsmap.get("title").replace("&amp;","&").replace("&apos;","'").replace("&quot;","\"").replace("&lt;","<").replace("&gt;",">");
				}

			}catch (Exception ex3){
				msg.title="";
			}

			// The display name falls back from externalname to nickname to username, the same way
			// as in the picture message.
			if (userinfojson != null) {
				if (userinfojson.has("externalname"))
					msg.uname = userinfojson.getString("externalname");
				if (msg.uname == null || msg.uname.trim().length() == 0) {
					if (userinfojson.has("nickname"))
						msg.uname = userinfojson.getString("nickname");
				}
				if (msg.uname == null || msg.uname.trim().length() == 0) {
					if (userinfojson.has("username"))
						msg.uname = userinfojson.getString("username");
				}
				if (userinfojson.has("signature"))
					msg.usignature = userinfojson.getString("signature");
				if (userinfojson.has("usericon"))
					msg.uicon = userinfojson.getString("usericon");
			}
			String uiconlocalname = null;
			// Any exception while building the icon path leaves uiconlocal as "", and the message
			// is still returned. An icon URL ".../a/head.png" gives "head.png" under xn_pic_dir.
			try {
				if (msg.uicon == null || msg.uicon.trim().length() == 0) {
					uiconlocalname = System.currentTimeMillis() + "_kf_icon";
				} else {
					uiconlocalname = msg.uicon.substring(msg.uicon.lastIndexOf("/") + 1);
				}
				msg.uiconlocal = GlobalParam.getInstance().getXNSDKconfigs().get("xn_pic_dir") + uiconlocalname;
			}catch (Exception ex2){
				msg.uiconlocal = "";
				ex2.printStackTrace();
			}
			return msg;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * optString turns absent keys into "" and optInt turns an absent sendstatus into 0. If msgjson
	 * cannot be parsed, the fields keep their defaults and the message is still returned with its
	 * ids and time.
	 */
	public static ChatRichTextMsg creatFromDB(String msgid, String uid, String settingid, String sessionid,String msgjson,long msgtime) {
		try {
			ChatRichTextMsg chatTextMsg = new ChatRichTextMsg();
			chatTextMsg.msgid = msgid;
			chatTextMsg.msgtype = 7;
			chatTextMsg.uid = uid;
			chatTextMsg.settingid = settingid;
			chatTextMsg.sessionid = sessionid;
			chatTextMsg.msgtime = msgtime;
			chatTextMsg.isHistoryMsg = true;
			try {
				JSONObject textmsgjson = new JSONObject(msgjson);
				chatTextMsg.sendstatus = textmsgjson.optInt("sendstatus");
				chatTextMsg.settingname = textmsgjson.optString("settingname");
				chatTextMsg.settingicon = textmsgjson.optString("settingicon");
				chatTextMsg.title = textmsgjson.optString("title");
				chatTextMsg.desc = textmsgjson.optString("desc");
				chatTextMsg.image = textmsgjson.optString("image");
				chatTextMsg.url = textmsgjson.optString("url");
				chatTextMsg.textmsg = textmsgjson.optString("msg");
				chatTextMsg.uname = textmsgjson.optString("uname");
				chatTextMsg.uicon= textmsgjson.optString("uicon");
				chatTextMsg.uiconlocal = textmsgjson.optString("uiconlocal");
				chatTextMsg.usignature = textmsgjson.optString("usignature");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return chatTextMsg;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * The key names match what creatFromDB reads. Null fields such as an unset uname are dropped
	 * by put rather than written as null.
	 */
	public String createJson() {
		try {
			JSONObject textmsgjson = new JSONObject();
			textmsgjson.put("sendstatus", sendstatus);
			textmsgjson.put("msgtype", msgtype);
			textmsgjson.put("uid", uid);
			textmsgjson.put("uname", uname);
			textmsgjson.put("usignature", usignature);
			textmsgjson.put("uicon",uicon);
			textmsgjson.put("uiconlocal", uiconlocal);
			textmsgjson.put("sessionid", sessionid);
			textmsgjson.put("settingid", settingid);
			textmsgjson.put("settingname", settingname);
			textmsgjson.put("settingicon", settingicon);
			textmsgjson.put("msg", textmsg);
			textmsgjson.put("desc", desc);
			textmsgjson.put("image", image);
			textmsgjson.put("url", url);
			textmsgjson.put("title", title);
			NtLog.i_logic("富文本消息   msg = " + textmsgjson.toString());
			return textmsgjson.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	@Override
	public String toJSONString(BaseMessage msg) {
		try {
			JSONObject textmsgjson = new JSONObject();
			textmsgjson.put("uid", msg.uid);
			textmsgjson.put("uname", msg.uname);
			textmsgjson.put("usignature", msg.usignature);
			textmsgjson.put("uicon", msg.uicon);
			textmsgjson.put("sessionid", msg.sessionid);
			textmsgjson.put("settingid",msg.settingid);
			textmsgjson.put("settingname",msg.settingname);
			textmsgjson.put("settingicon",msg.settingicon);
			textmsgjson.put("msgtype",msg.msgtype);
			textmsgjson.put("msg", ((ChatRichTextMsg)msg).textmsg);
			textmsgjson.put("desc", ((ChatRichTextMsg)msg).desc);
			textmsgjson.put("image", ((ChatRichTextMsg)msg).image);
			textmsgjson.put("url", ((ChatRichTextMsg)msg).url);
			textmsgjson.put("title", ((ChatRichTextMsg)msg).title);
			return textmsgjson.toString();
		}catch(Exception ex){
			ex.printStackTrace();
			return null;
		}
	}

	@Override
	public BaseMessage createByJSONString(String jsonstr) {
		return null;
	}
}
