/*
 * Represents a file message and builds it from three sources: the server's key-value data in
 * createFromNET, a stored JSON string in creatFromDB, and another message in clone. createJson
 * writes the fields as a JSON string whose keys are the ones creatFromDB reads back; msgid, uid,
 * settingid and sessionid come into creatFromDB as separate arguments and are not read from that
 * JSON.
 */
package cn.xiaoneng.chatmsg;

import cn.xiaoneng.chatcore.GlobalParam;
import cn.xiaoneng.utils.NtLog;

import java.util.Map;

import org.json.JSONObject;

/**
 * 
 * @ClassName: ChatFileMsg
 * @Description: 文件消息
 */	
public class ChatFileMsg extends BaseMessage {
	public String filename = null;//文件原名
	public String filetype = null;	//文件结尾类型 比如xls
	public String fileurl = null;//文件在服务器上的地址
	public String filelocal = null;	//文件在本地的路径
	public String filesize = null;//文件大小
	
	@Override
	public String toJSONString(BaseMessage msg) {
		return null;
	}

	@Override
	public BaseMessage createByJSONString(String jsonstr) {
		return null;
	}
	
	/**
	 * Copies only the five file fields; base fields such as msgid, uid and sessionid stay at their
	 * defaults, and msgtype is 4 from the constructor. A msg that is not a ChatFileMsg throws a
	 * ClassCastException, which is caught, giving null.
	 */
	@Override
	public BaseMessage clone(BaseMessage msg) {
		try{
			if(msg == null){
				return null;
			}
			ChatFileMsg tempmsg = new ChatFileMsg();

			tempmsg.filename = ((ChatFileMsg)msg).filename;
			tempmsg.filetype = ((ChatFileMsg)msg).filetype;
			tempmsg.fileurl = ((ChatFileMsg)msg).fileurl;
			tempmsg.filelocal = ((ChatFileMsg)msg).filelocal;
			tempmsg.filesize = ((ChatFileMsg)msg).filesize;

			return tempmsg;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	public ChatFileMsg(){
		super();
		// Sets type code 4 so every instance, however built, starts as a file message.
		msgtype = BaseMessage.MSG_TYPE_FILE;
		filename = null;
		filetype = null;
		fileurl = null;
		filelocal = null;
		filesize = null;
	}

	/**
	 * 根据网络文本数据创建文件消息
	 * @param uid				用户id
	 * @param userinfojson		用户信息
	 * @param msgtime			消息时间
	 * @param paramsmap			消息网络数据库MAP
	 * @return BaseMessage
	 */
	public static ChatFileMsg createFromNET(String uid,JSONObject userinfojson,long msgtime,Map<String, String> paramsmap) {
		try{
			ChatFileMsg tempmsg = new ChatFileMsg();
			
			if(paramsmap == null || paramsmap.size() <=0){
				return null;
			}
			
			// A null or empty map returns null above; a missing or non-numeric type makes
			// Integer.valueOf throw and the catch returns null, so only type 1 yields a message.
			int type = Integer.valueOf(paramsmap.get("type"));
			
			if(type != 1)
			{
				return null;
			}
			
			tempmsg.uid = uid;
			tempmsg.msgtime = msgtime;
			
			tempmsg.msgid = paramsmap.get("msgid");
			
			// settingid is kept only when the key exists, while settingname and sessionid are
			// copied even when absent, leaving null.
			if(paramsmap.containsKey("settingid")){
				tempmsg.settingid = paramsmap.get("settingid");
			}
			
			tempmsg.settingname = paramsmap.get("settingname");
			
			tempmsg.sessionid = paramsmap.get("sessionid");
			
			if(paramsmap.get("msg") != null && paramsmap.get("msg").trim().length()!=0){
				tempmsg.textmsg = paramsmap.get("msg");
			}
			
			// Unescapes HTML ampersands: "a?x=1&amp;y=2" becomes "a?x=1&y=2".
			tempmsg.fileurl = paramsmap.get("url").replace("&amp;", "&");
			// Unlike url above, which must be present or the call ends in the catch with null,
			// these three keys may be absent and leave null.
			tempmsg.filename = paramsmap.get("oldfile");
			tempmsg.filetype = paramsmap.get("extension");
			tempmsg.filesize = paramsmap.get("size");
			
			if(userinfojson != null)
			{
				if(userinfojson.has("externalname")){
					tempmsg.uname = userinfojson.getString("externalname");
				}
				
				// The name falls back in order externalname, nickname, username, each tried only
				// while the name is still null or blank.
				if(tempmsg.uname ==null || tempmsg.uname.trim().length() == 0){
					if(userinfojson.has("nickname")){
						tempmsg.uname = userinfojson.getString("nickname");
					}
				}
				
				if(tempmsg.uname ==null || tempmsg.uname.trim().length() == 0){
					if(userinfojson.has("username")){
						tempmsg.uname = userinfojson.getString("username");
					}
				}

				if(userinfojson.has("signature")){
					tempmsg.usignature = userinfojson.getString("signature");
				}
				if(userinfojson.has("usericon")){
					tempmsg.uicon = userinfojson.getString("usericon");
				}
			}
			
			String uiconlocalname = null;
			// The local icon name is the text after the last slash of uicon, so icons/kf7.png
			// gives kf7.png; with no uicon it is the current millisecond count plus _kf_icon.
			// Either way it is appended to the xn_pic_dir config value.
			if(tempmsg.uicon != null && tempmsg.uicon.trim().length() !=0){
				uiconlocalname = tempmsg.uicon.substring(tempmsg.uicon.lastIndexOf("/")+1);
			}else{
				uiconlocalname = System.currentTimeMillis()+"_kf_icon";
			}
			
			tempmsg.uiconlocal = GlobalParam.getInstance().getXNSDKconfigs().get("xn_pic_dir")+uiconlocalname;
			return tempmsg;
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * 从数据库数据创建文件消息
	 * @param msgid 消息id
	 * @param uid 用户id
	 * @param settingid 技能组id
	 * @param sessionid 会话id
	 * @param msgcontent 消息json数据
	 * @param messagetime 消息时间戳
	 * @return BaseMessage
	 */
	public static ChatFileMsg creatFromDB(String msgid,String uid,String settingid,String sessionid,String msgcontent,long messagetime){
		try{
			ChatFileMsg tempmsg = new ChatFileMsg();
			tempmsg.msgid = msgid;
			tempmsg.msgtype = BaseMessage.MSG_TYPE_FILE;
			tempmsg.uid = uid;
			tempmsg.settingid = settingid;
			tempmsg.sessionid = sessionid;
			tempmsg.msgtime = messagetime;
			tempmsg.isHistoryMsg = true;
			// A parse failure is caught here rather than by the outer catch, so a message is still
			// returned with the arguments and isHistoryMsg set but no content fields.
			try{
				JSONObject filemsgjson = new JSONObject(msgcontent);
				// Each key is read only if present, so absent keys keep the constructor's nulls
				// and sendstatus keeps 0.
				if(filemsgjson.has("sendstatus")){
					tempmsg.sendstatus = filemsgjson.getInt("sendstatus");
				}
				
				if(filemsgjson.has("settingname")){
					tempmsg.settingname = filemsgjson.getString("settingname");
				}
				if(filemsgjson.has("settingicon")){
					tempmsg.settingicon = filemsgjson.getString("settingicon");
				}
				
				if(filemsgjson.has("textmsg")){
					tempmsg.textmsg = filemsgjson.getString("textmsg");
				}
				
				if(filemsgjson.has("filename")){
					tempmsg.filename = filemsgjson.getString("filename");
				}

				if(filemsgjson.has("filetype")){
					tempmsg.filetype = filemsgjson.getString("filetype");
				}

				if(filemsgjson.has("filelocal")){
					tempmsg.filelocal = filemsgjson.getString("filelocal");
				}
				
				if(filemsgjson.has("fileurl")){
					tempmsg.fileurl = filemsgjson.getString("fileurl");
				}
				
				if(filemsgjson.has("filesize")){
					tempmsg.filesize = filemsgjson.getString("filesize");
				}
				
				if(filemsgjson.has("uname")){
					tempmsg.uname = filemsgjson.getString("uname");
				}
				if(filemsgjson.has("uiconlocal")){
					tempmsg.uiconlocal = filemsgjson.getString("uiconlocal");
				}
				
				if(filemsgjson.has("uicon")){
					tempmsg.uicon = filemsgjson.getString("uicon");
				}
				
				if(filemsgjson.has("usignature")){
					tempmsg.usignature = filemsgjson.getString("usignature");
				}
				
			}catch(Exception e){
				e.printStackTrace();
			}
			
			return tempmsg;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	public String createJson(){
		try {
			JSONObject filemsgjson = new JSONObject();
			// put with a null value stores no key, so null fields are absent from the output, and
			// creatFromDB then leaves them null.
			filemsgjson.put("msgid", msgid);
			filemsgjson.put("sendstatus", sendstatus);
			filemsgjson.put("msgtype", msgtype);
			filemsgjson.put("uid", uid);
			filemsgjson.put("uname", uname);
			filemsgjson.put("uicon", uicon);
			filemsgjson.put("uiconlocal", uiconlocal);
			filemsgjson.put("usignature", usignature);
			filemsgjson.put("textmsg", textmsg);
			filemsgjson.put("sessionid", sessionid);
			filemsgjson.put("settingid", settingid);
			filemsgjson.put("settingname", settingname);
			filemsgjson.put("settingicon", settingicon);
			filemsgjson.put("filename", filename);
			filemsgjson.put("filetype", filetype);
			filemsgjson.put("fileurl", fileurl);
			filemsgjson.put("filelocal", filelocal);
			filemsgjson.put("filesize", filesize);
			
			// Logs the full JSON through NtLog before returning it.
			NtLog.i_logic(new String[] {"文件消息   msg = "+filemsgjson.toString() });
			return filemsgjson.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
