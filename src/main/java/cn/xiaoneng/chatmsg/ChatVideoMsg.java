/*
 * Models a video chat message (type 8) and converts it between three forms. createFromNET builds
 * it from a server parameter map, creatFromDB builds it from a stored JSON string, and createJson
 * writes that JSON string back out. createJson and creatFromDB share key names for the video and
 * sender fields, so a written message can be read back. msgid, uid, settingid, sessionid and the
 * time come from creatFromDB's arguments rather than from the JSON. Local video and picture paths
 * are built from the configured "xn_audio_dir" plus the message id. The converters catch their own
 * exceptions and signal failure by returning null.
 */
package cn.xiaoneng.chatmsg;

import cn.xiaoneng.chatcore.GlobalParam;
import cn.xiaoneng.utils.NtLog;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

/**
 * Adds the video fields on top of BaseMessage; all are public and filled directly by the factory
 * methods below rather than through setters.
 */
public class ChatVideoMsg extends BaseMessage{
	public String videoname = null;// 视频名称
	public String videotype = null;// 视频类型
	public String videourl = null;// 视频在线路径

	public String pictureurl = null;//图片网络路径
    public String picturelocal = null;//图片本地路径
	public String videolocal = null;// 视频本地路径
	/**
	 * Parsed from the "length" parameter; 0 when that is absent or not a whole number.
	 */
	public int videolength = 0;//视频长度
	/**
	 * Kept as the raw string from the "size" parameter and never parsed into a number.
	 */
	public String filesize = null;// 视频文件大小
	/**
	 * Set only from stored JSON in creatFromDB and written back by createJson; createFromNET and
	 * clone leave it false.
	 */
	public boolean morelength = false;//视频超长
	/**
	 * uploadpic and uploadreturntype are neither written by createJson nor read by creatFromDB, so
	 * they do not survive a store and reload.
	 */
	public int uploadpic=0;//是否进行上传操作
	public String uploadreturntype=null;//上传错误代码
	/**
	 * Fixes msgtype at 8, the same value createFromNET demands in the "type" parameter and
	 * creatFromDB assigns again.
	 */
	public ChatVideoMsg(){
		super();
		msgtype = 8;
		videoname = null;
		videotype = null;
		videourl = null;
		videolocal = null;
		this.pictureurl = null;
        this.picturelocal = null;
		this.videolength = 0;
		this.filesize = null;
		this.morelength = false;
		this.uploadpic = 0;//是否进行上传操作
		this.uploadreturntype=null;// 上传错误代码
	}
	
	/**
	 * Copies the sender, session and video fields of chatmsg into a new message; msgid, msgtime,
	 * textmsg and morelength are not copied. The argument must really be a ChatVideoMsg: any other
	 * subclass makes the cast throw, which is caught and gives null, as a null argument does.
	 */
	public BaseMessage clone(BaseMessage chatmsg) {
		try {
			if (chatmsg == null) {
				return null;
			}
			ChatVideoMsg msg = new ChatVideoMsg();
			// 基类赋值
			msg.uid = chatmsg.uid;// 用户id，本地用于识别消息发送者
			msg.uname = chatmsg.uname;// 用户昵称
			msg.usignature = chatmsg.usignature;// 用户个性签名
			msg.sessionid = chatmsg.sessionid;// 会话id
			// 视频消息赋值
			msg.videoname = ((ChatVideoMsg) chatmsg).videoname;// 视频名称
			msg.videotype = ((ChatVideoMsg) chatmsg).videotype;// 视频类型
			msg.videourl = ((ChatVideoMsg) chatmsg).videourl;// 视频在线路径
		
			msg.videolocal = ((ChatVideoMsg) chatmsg).videolocal;// 视频本地路径
            msg.pictureurl =((ChatVideoMsg) chatmsg).pictureurl;
            msg.picturelocal = ((ChatVideoMsg) chatmsg).picturelocal;
			msg.videolength = ((ChatVideoMsg) chatmsg).videolength;//视频长度
			msg.filesize = ((ChatVideoMsg) chatmsg).filesize;// 视频文件大小
			
			return msg;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;

	}

	/**
	 * 根据网络接口的消息信息创建ChatVideoMsg;
	 * 
	 * @return ChatVideoMsg
	 */
	public static ChatVideoMsg createFromNET(String uid, JSONObject userinfojson, long msgtime, Map<String, String> paramsmap) {
		try {
			ChatVideoMsg msg = new ChatVideoMsg();
			if (paramsmap == null || paramsmap.size() <= 0) {
				return null;
			}
			// 消息类型
			int type = Integer.valueOf(paramsmap.get("type"));
			if (type != 8) {
				return null;
			}
			// 基类赋值
			msg.uid = uid;// 用户id，本地用于识别消息发送者
			msg.msgtime = msgtime;// 服务器时间
			msg.msgtype = type;// 消息类型
			msg.msgid = paramsmap.get("msgid");// 消息id
			// settingid is assigned only when the key exists, while settingname is assigned
			// unconditionally and becomes null when absent.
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
			// 视频消息赋值
			//设置长度
			String strtemp0 = paramsmap.get("length");
			if (strtemp0 == null) {
				msg.videolength = 0;
			} else {
				try {
					msg.videolength = Integer.parseInt(strtemp0);
				} catch (Exception e) {
					msg.videolength = 0;
				}
			}
			// "&amp;" is turned back into "&" so the query string is usable, e.g. "v?x=1&amp;y=2"
			// becomes "v?x=1&y=2".
			msg.videourl = paramsmap.get("url").replace("&amp;", "&");// 视频在线路径
			msg.pictureurl= paramsmap.get("pictureurl").replace("&amp;","&");

			msg.videotype = paramsmap.get("extension");// 视频类型

			//设置视频大小
			msg.filesize = paramsmap.get("size");// 视频文件大小

			//本地地址
			msg.videolocal = GlobalParam.getInstance().getXNSDKconfigs().get("xn_audio_dir") + localFileName(msg.msgid) + ".mp4";// 视频本地路径
            msg.picturelocal = GlobalParam.getInstance().getXNSDKconfigs().get("xn_audio_dir") + localFileName(msg.msgid) + ".jpg";
			// 基类 发送者数据赋值
			if (userinfojson != null) {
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
			// The local icon name is the part of uicon after the last "/", e.g. "x/y/icon.png"
			// gives "icon.png". With no icon, the current time in milliseconds plus "_kf_icon" is
			// used, so the name differs per call.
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
	 * 从数据库数据创建ChatVideoMsg
	 * 
	 * @param msgtext
	 *            消息数据
	 * @return ChatVideoMsg
	 */
	public static ChatVideoMsg creatFromDB(String msgid, String uid, String settingid, String sessionid, String msgtext, long msgTime) {
		// Base fields come from the arguments and the message is flagged as history; only the
		// remaining fields are read from msgtext.
		try {
			ChatVideoMsg msg = new ChatVideoMsg();

			// 基类赋值
			msg.msgid = msgid;
			msg.msgtype = 8;
			msg.uid = uid;// 用户id，本地用于识别消息发送者
			msg.settingid = settingid;
			msg.sessionid = sessionid;
			msg.msgtime = msgTime;// 服务器时间
			msg.isHistoryMsg = true;

			// 消息数据条，这是textContent里的“消息属性部分”
			try {
				// The inner catch keeps a partly filled message: if msgtext is not valid JSON or a
				// value has the wrong type, fields read before the failure stay set and the
				// message is still returned rather than null.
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
					msg.textmsg = msgjson.getString("textmsg");// 视频描述
				}

				if (msgjson.has("videoname")) {
					msg.videoname = msgjson.getString("videoname");// 视频名称
				}
				if (msgjson.has("videotype")) {
					msg.videotype = msgjson.getString("videotype");// 视频类型
				}
				if (msgjson.has("videolocal")) {
					msg.videolocal = msgjson.getString("videolocal");// 视频本地路径
				}
				if (msgjson.has("videourl")) {
					msg.videourl = msgjson.getString("videourl");// 视频在线路径
				}

                if (msgjson.has("pictureurl")) {
                    msg.pictureurl = msgjson.getString("pictureurl");// 视频图片网络路径
                }

                if (msgjson.has("picturelocal")) {
                    msg.picturelocal = msgjson.getString("picturelocal");// 视频图片本地路径
                }
				if (msgjson.has("filesize")) {
					msg.filesize = msgjson.getString("filesize");// 视频大小
				}
				if (msgjson.has("videolength")) {
					msg.videolength = msgjson.getInt("videolength");// 视频时长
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
					msg.morelength = msgjson.getBoolean("morelength");// 视频超长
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
			// Keys mirror those read in creatFromDB. org.json's put removes a key when given a
			// null value, so unset fields are left out rather than written as JSON null, and
			// creatFromDB's has checks then skip them.
			JSONObject msg = new JSONObject();
			msg.put("msgid", this.msgid);// 消息标记
			msg.put("sendstatus", this.sendstatus);// 收发状态
			msg.put("msgtype", this.msgtype);// 消息类型
			msg.put("uid", this.uid);// 用户id，本地用于识别消息发送者
			msg.put("uname", this.uname);// 用户昵称
			msg.put("uicon", this.uicon);// 用户头像
			msg.put("uiconlocal", this.uiconlocal);// 用户本地头像路径
			msg.put("usignature", this.usignature);// 用户签名
			msg.put("textmsg", this.textmsg);// 视频消息描述
			msg.put("sessionid", this.sessionid);// 会话id
			msg.put("settingid", this.settingid);// 设置id
			msg.put("settingname", this.settingname);// 设置名称
			msg.put("settingicon", this.settingicon);// 客服头像

			// 视频消息赋值
			msg.put("videoname", this.videoname);//视频名称
			msg.put("videotype", this.videotype);// 视频类型
			msg.put("videourl", this.videourl);// 视频在线路径
            msg.put("pictureurl", this.pictureurl);
            msg.put("picturelocal", this.picturelocal);
			msg.put("videolocal", this.videolocal);// 视频本地路径
			msg.put("videolength", this.videolength);// 视频长度
			msg.put("filesize", this.filesize);// 视频文件大小

			msg.put("morelength", this.morelength);// 视频超长

			NtLog.i_logic("视频消息   msg = " + msg.toString());

			return msg.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns the last name component as File parses it, e.g. "a/b/42" gives "42"; for null it
	 * returns null, which the string concatenation in createFromNET renders as "null".
	 */
	private static String localFileName(String name) {
		if (name == null) {
			return null;
		}
		return new File(name).getName();
	}

	/**
	 * Returns null for any input; JSON conversion for this type goes through createJson and
	 * creatFromDB instead.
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
