/*
 * Models a voice chat message (type 6) in the same three forms as the other message types.
 * createFromNET builds it from a server parameter map, creatFromDB builds it from stored JSON, and
 * createJson writes that JSON back out. The voice fields keep the same key names in createJson and
 * creatFromDB, so stored messages read back. Two remote addresses are kept: voiceurl from the
 * "sourceurl" parameter and voicemp3 from "url". The local copy path is the configured
 * "xn_audio_dir" plus the message id and ".amr". The converters catch their own exceptions and
 * return null on failure.
 */
package cn.xiaoneng.chatmsg;

import cn.xiaoneng.chatcore.GlobalParam;
import cn.xiaoneng.utils.NtLog;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

/**
 * Adds the voice fields on top of BaseMessage; all are public and filled directly by the factory
 * methods.
 */
public class ChatVoiceMsg extends BaseMessage{
	public String voicename = null;// 语音名称
	public String voicetype = null;// 语音类型
	public String voiceurl = null;// 语音在线路径
	public String voicemp3 = null;//语音mp3路径
	public String voicelocal = null;// 语音本地路径
	/**
	 * Parsed from the "length" parameter; 0 when absent or not a whole number.
	 */
	public int voicelength = 0;//语音长度
	public String filesize = null;// 语音文件大小
	/**
	 * Read only from stored JSON and written back by createJson; createFromNET and clone leave it
	 * false.
	 */
	public boolean morelength = false;//语音超长
	/**
	 * Fixes msgtype at 6, the value createFromNET requires in "type".
	 */
	public ChatVoiceMsg(){
		super();
		msgtype = 6;
		voicename = null;
		voicetype = null;
		voiceurl = null;
		voicemp3=null;
		voicelocal = null;
		this.voicelength = 0;
		this.filesize = null;
		this.morelength = false;
	}
	
	/**
	 * Copies the sender, session and voice fields, including voicemp3, into a new message; msgid,
	 * msgtime, textmsg and morelength are not copied. A null argument or one that is not a
	 * ChatVoiceMsg (the cast throws and is caught) gives null.
	 */
	public BaseMessage clone(BaseMessage chatmsg) {
		try {
			if (chatmsg == null) {
				return null;
			}
			ChatVoiceMsg msg = new ChatVoiceMsg();
			// 基类赋值
			msg.uid = chatmsg.uid;// 用户id，本地用于识别消息发送者
			msg.uname = chatmsg.uname;// 用户昵称
			msg.usignature = chatmsg.usignature;// 用户个性签名
			msg.sessionid = chatmsg.sessionid;// 会话id
			// 语音消息赋值
			msg.voicename = ((ChatVoiceMsg) chatmsg).voicename;// 语音名称
			msg.voicetype = ((ChatVoiceMsg) chatmsg).voicetype;// 语音类型
			msg.voiceurl = ((ChatVoiceMsg) chatmsg).voiceurl;// 语音在线路径
			msg.voicemp3= ((ChatVoiceMsg) chatmsg).voicemp3;
			msg.voicelocal = ((ChatVoiceMsg) chatmsg).voicelocal;// 语音本地路径
			msg.voicelength = ((ChatVoiceMsg) chatmsg).voicelength;//语音长度
			msg.filesize = ((ChatVoiceMsg) chatmsg).filesize;// 语音文件大小
			
			return msg;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;

	}

	/**
	 * 根据网络接口的消息信息创建ChatVoiceMsg;
	 * 
	 * @return ChatVoiceMsg
	 */
	public static ChatVoiceMsg createFromNET(String uid, JSONObject userinfojson, long msgtime, Map<String, String> paramsmap) {
		try {
			ChatVoiceMsg msg = new ChatVoiceMsg();
			if (paramsmap == null || paramsmap.size() <= 0) {
				return null;
			}
			// 消息类型
			int type = Integer.valueOf(paramsmap.get("type"));
			if (type != 6) {
				return null;
			}
			// 基类赋值
			msg.uid = uid;// 用户id，本地用于识别消息发送者
			msg.msgtime = msgtime;// 服务器时间
			msg.msgtype = type;// 消息类型
			msg.msgid = paramsmap.get("msgid");// 消息id
			// settingid is set only when the key exists, while settingname is set unconditionally
			// and may become null.
			if (paramsmap.containsKey("settingid")) {
				msg.settingid = paramsmap.get("settingid");// 设置id
			}
			msg.settingname = paramsmap.get("settingname");// 设置名字

			msg.sessionid = paramsmap.get("sessionid");// 会话id
			// A missing or whitespace-only "msg" leaves textmsg unset; otherwise the untrimmed
			// text is kept.
			if (paramsmap.get("msg") != null) {
				if (paramsmap.get("msg").trim().length() != 0) {
					msg.textmsg = paramsmap.get("msg");
				}
			}
			// 语音消息赋值
			//设置长度
			String strtemp0 = paramsmap.get("length");
			if (strtemp0 == null) {
				msg.voicelength = 0;
			} else {
				try {
					msg.voicelength = Integer.parseInt(strtemp0);
				} catch (Exception e) {
					msg.voicelength = 0;
				}
			}
			// voiceurl comes from "sourceurl" and voicemp3 from "url". "&amp;" is turned back into
			// "&", e.g. "s?x=1&amp;y=2" becomes "s?x=1&y=2".
			msg.voiceurl = paramsmap.get("sourceurl").replace("&amp;", "&");// 语音在线路径
			msg.voicemp3 = paramsmap.get("url").replace("&amp;", "&");//MP3路径

			msg.voicetype = paramsmap.get("extension");// 语音类型

			//设置语音大小
			msg.filesize = paramsmap.get("size");// 语音文件大小

			//本地地址
			msg.voicelocal = GlobalParam.getInstance().getXNSDKconfigs().get("xn_audio_dir") + localFileName(msg.msgid) + ".amr";// 语音本地路径
			// 基类 发送者数据赋值
			
			if (userinfojson != null) {
				// The sender name falls back in order externalname, nickname, username, each tried
				// only while the name so far is null or blank.
				if (userinfojson.has("externalname")) {
					msg.uname = userinfojson.getString("externalname");// 用户昵称,优先用externalname
				}
				if (msg.uname == null || msg.uname.trim().length() == 0) {
					// 如果externalname为空，使用nickname
					if (userinfojson.has("nickname")) {
						msg.uname = userinfojson.getString("nickname");
					}
				}
				if (msg.uname == null || msg.uname.trim().length() == 0) {
					// 如果nickname为空，使用username
					if (userinfojson.has("username")) {
						msg.uname = userinfojson.getString("username");
					}
				}

				if (userinfojson.has("signature")) {
					msg.usignature = userinfojson.getString("signature");// 用户个性签名
				}
				if (userinfojson.has("usericon")) {
					msg.uicon = userinfojson.getString("usericon");// 用户头像图片地址也就是网络路径
				}
			}
			String uiconlocalname = null;
			// The icon file name is the text after the last "/" of uicon, e.g. "x/y/icon.png"
			// gives "icon.png". With no icon, the current time in milliseconds plus "_kf_icon" is
			// used.
			if (msg.uicon == null || msg.uicon.trim().length() == 0) {
				uiconlocalname = System.currentTimeMillis() + "_kf_icon";
			} else {
				uiconlocalname = msg.uicon.substring(msg.uicon.lastIndexOf("/") + 1);
			}
			//客服图标
			msg.uiconlocal = GlobalParam.getInstance().getXNSDKconfigs().get("xn_pic_dir") + uiconlocalname;// 用户本地头像
																													

			return msg;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 从数据库数据创建ChatVoiceMsg
	 * 
	 * @param msgtext
	 *            消息数据
	 * @return ChatVoiceMsg
	 */
	public static ChatVoiceMsg creatFromDB(String msgid, String uid, String settingid, String sessionid, String msgtext, long msgTime) {
		try {
			// Base fields come from the arguments and the message is marked as history; only the
			// rest is read from msgtext.
			ChatVoiceMsg msg = new ChatVoiceMsg();

			// 基类赋值
			msg.msgid = msgid;
			msg.msgtype = 6;
			msg.uid = uid;// 用户id，本地用于识别消息发送者
			msg.settingid = settingid;
			msg.sessionid = sessionid;
			msg.msgtime = msgTime;// 服务器时间
			msg.isHistoryMsg = true;

			// 消息数据条，这是textContent里的“消息属性部分”
			try {
				// If msgtext is not valid JSON or a value has the wrong type, the inner catch
				// keeps the fields read so far and the message is still returned.
				JSONObject msgjson = new JSONObject(msgtext);

				if (msgjson.has("sendstatus")) {
					msg.sendstatus = msgjson.getInt("sendstatus");// 发送状态
				}
				if (msgjson.has("settingname")) {
					msg.settingname = msgjson.getString("settingname");// 设置名字
				}
				if (msgjson.has("settingicon")) {
					msg.settingicon = msgjson.getString("settingicon");// 客服图标
				}
				if (msgjson.has("textmsg")) {
					msg.textmsg = msgjson.getString("textmsg");// 语音描述
				}

				if (msgjson.has("voicename")) {
					msg.voicename = msgjson.getString("voicename");// 语音名称
				}
				if (msgjson.has("voicetype")) {
					msg.voicetype = msgjson.getString("voicetype");// 语音类型
				}
				if (msgjson.has("voicelocal")) {
					msg.voicelocal = msgjson.getString("voicelocal");// 语音本地路径
				}
				if (msgjson.has("voiceurl")) {
					msg.voiceurl = msgjson.getString("voiceurl");// 语音在线路径
				}
				if (msgjson.has("voicemp3")) {
					msg.voicemp3 = msgjson.getString("voicemp3");// 语音mp3路径
				}

				if (msgjson.has("filesize")) {
					msg.filesize = msgjson.getString("filesize");// 语音大小
				}
				if (msgjson.has("voicelength")) {
					msg.voicelength = msgjson.getInt("voicelength");// 语音时长
				}

				if (msgjson.has("uname")) {
					msg.uname = msgjson.getString("uname");// 用户昵称
				}
				if (msgjson.has("uicon")) {
					msg.uicon = msgjson.getString("uicon");// 用户头像图片路径
				}
				if (msgjson.has("uiconlocal")) {
					msg.uiconlocal = msgjson.getString("uiconlocal");// 用户头像本地路径
				}
				if (msgjson.has("usignature")) {
					msg.usignature = msgjson.getString("usignature");// 用户签名
				}
				if (msgjson.has("morelength")) {
					msg.morelength = msgjson.getBoolean("morelength");// 语音超长
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return msg;
		} catch (Exception ee) {
			ee.printStackTrace();
		}

		return null;
	}

	/**
	 * 创建导入消息 数据库消息
	 * 
	 * @return String
	 */
	public String createJson() {
		try {
			// Keys match creatFromDB. Null fields are dropped by org.json's put instead of being
			// written as JSON null.
			JSONObject msg = new JSONObject();
			msg.put("msgid", this.msgid);// 消息标记
			msg.put("sendstatus", this.sendstatus);// 收发状态
			msg.put("msgtype", this.msgtype);// 消息类型
			msg.put("uid", this.uid);// 用户id，本地用于识别消息发送者
			msg.put("uname", this.uname);// 用户昵称
			msg.put("uicon", this.uicon);// 用户头像
			msg.put("uiconlocal", this.uiconlocal);// 用户本地头像路径
			msg.put("usignature", this.usignature);// 用户签名
			msg.put("textmsg", this.textmsg);// 语音消息描述
			msg.put("sessionid", this.sessionid);// 会话id
			msg.put("settingid", this.settingid);// 设置id
			msg.put("settingname", this.settingname);// 设置名称
			msg.put("settingicon", this.settingicon);// 客服头像

			// 语音消息赋值
			msg.put("voicename", this.voicename);// 语音名称
			msg.put("voicetype", this.voicetype);// 语音类型
			msg.put("voiceurl", this.voiceurl);// 语音在线路径
			msg.put("voicemp3", this.voicemp3);//语音文件MP3路径
			msg.put("voicelocal", this.voicelocal);// 语音本地路径
			msg.put("voicelength", this.voicelength);// 语音长度
			msg.put("filesize", this.filesize);// 语音文件大小

			msg.put("morelength", this.morelength);// 语音超长

			NtLog.i_logic("语音消息   msg = " + msg.toString());

			return msg.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}



	/**
	 * Returns the last name component of name, e.g. "a/b/42" gives "42"; null stays null and is
	 * concatenated as "null" by createFromNET.
	 */
	private static String localFileName(String name) {
		if (name == null) {
			return null;
		}
		return new File(name).getName();
	}

	/**
	 * Returns null for any input; createJson and creatFromDB handle conversion instead.
	 */
	public String toJSONString(BaseMessage basemsg){
		return null;
	}
	/**
	 * Likewise returns null whatever jsonstr holds.
	 */
	public BaseMessage createByJSONString(String jsonstr){
		return null;
	}
	
}
