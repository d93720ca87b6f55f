/*
 * Defines the fields, status codes and message-type codes shared by every chat message, and three
 * static helpers that read single fields out of a message's JSON text. Subclasses supply
 * conversion to and from JSON and copying through the abstract methods; sendstatus, sendcount and
 * lastsendtime track delivery of outgoing messages.
 */
package cn.xiaoneng.chatmsg;

import org.json.JSONObject;

/**
 * 消息基类 抽象类
 */
public abstract class BaseMessage {
	public static final int SS_TOSEND = 0;//发送状态 待发送
	public static final int SS_SENDING = 1;//发送状态 发送中
	public static final int SS_SENDSUCCESS = 2;//发送状态 发送成功
	public static final int SS_SENDFAILED = 3;//发送状态 发送失败
	/**
	 * Shares the value 2 with SS_SENDSUCCESS, so a sendstatus of 2 reads the same for a sent
	 * outgoing message and a received one.
	 */
	public static final int SS_RECEIVESUCCESS = 2;//接收状态 接收成功
	/**
	 * 消息类型 0未知 1文字消息 2图片消息
	 */
	public static final int MSG_TYPE_UNKNOWN = 0;
	/**
	 * Type codes are not contiguous: text 1, picture 2, file 4, system 5, voice 6, rich text 7,
	 * video 8, then custom types from 101 and system-related codes in the 500s and 600s.
	 */
	public static final int MSG_TYPE_TEXT = 1;
	public static final int MSG_TYPE_PICTURE = 2;
	public static final int MSG_TYPE_VOICE = 6;//语音(文件类型)
	public static final int MSG_TYPE_VIDEO = 8;// 视频(文件类型)
	public static final int MSG_TYPE_FILE = 4;//通用文件
	public static final int MSG_TYPE_RICHTEXT = 7; //混合消息类型;文字和图片分别显示
	public static final int MSG_TYPE_CUSTOMMSG = 101;//自定义类型消息
	public static final int MSG_TYPE_CUSTOMTITLEMSG = 102;//自定义标题类型消息
    public static final int MSG_TYPE_CUSTOMORDERMSG = 103;//自定义订单类型消息
	
	public static final int MSG_TYPE_SYSTEM = 5;//系统消息 
	public static final int MSG_TYPE_HISTORYOVER = 522;//历史消息结束消息
	public static final int MSG_TYPE_PREDICT = 533;//预测输入提示
	public static final int MSG_TYPE_QUEUE = 660;//传递用于自定义规则中的接入排队类型消息
	public static final int MSG_TYPE_OFFLINE = 661;//传递用于自定义规则中的不在线类型消息
	public static final int MSG_TYPE_ROBERTTOKEFU = 662;//转接到人工
	public static final int MSG_TYPE_SWIFTSUCCESS = 663;//通知转接转接成功
		
	
	
	public static final int MSG_TYPE_SYSTEM_REQUSET_EVALUATE_RESPONSE = 511;//返回客服的评价请求
	public static final int MSG_TYPE_SYSTEM_REQUSET_EVALUATE = 51;//客服申请评价
	public static final int MSG_TYPE_SYSTEM_REQUSET_EVALUATE_RECEIVE = 517;//申请客服评价回传成功
	public static final int MSG_TYPE_SYSTEM_EVALUATE = 53;//用户评价
	public static final int MSG_TYPE_SYSTEM_CONSULT_OR_LEAVEMSG_STARTPAGE = 58;//开场白
	public static final int MSG_TYPE_SYSTEM_PRODUCTINFO = 55;//返回点击访客平台卡片信息到web
	public static final int MSG_TYPE_SYSTEM_ERP = 57;//发送ERP到客服端
	public static final int MSG_TYPE_SYSTEM_PRODUCTINFO_RECEIVE = 59;//传递出去的信息到网页上 网页点击传递成功
	public static final int MSG_TYPE_SYSTEM_INVITE_OTHER = 52;//传递收到的邀请延期排队请求(是否延时或者排队等待)
	public static final int MSG_TYPE_SYSTEM_INVITE_OTHER_RESPONSE = 62;//传递收到的邀请延期排队请求回应(是否延时或者排队等待)
    public static final int MSG_TYPE_SYSTEM_OTHER_INVITATION = 54;//主动邀请其他客服类型消息
    public static final int MSG_TYPE_SYSTEM_OTHER_INVITATION_RESPONSE = 56;//主动邀请其他客服消息回传
    public static final int MSG_TYPE_SYSTEM_USERMANAGE = 513;//管理员收到用户状态回传
    
	
	public static final int MSG_SUBTYPE_SYSTEM_EVALUATE = 3; //评价
	/**
	 * 消息属性
	 */
	public int msgtype =0;//消息类型
	public int msgsubtype = 0;//消息子类型 一般用于系统消息类型具体划分
	public String msgid = null;//消息id
	public long msgtime = 0;//消息时间戳
    public String uid = null; //用户id
	public String uname = null; //用户昵称
	public String uicon = null; //用户头像 网络url地址
	public String uiconlocal = null; //用户头像 本地路径地址
	public String usignature = null; //用户自我介绍
	public String textmsg = null; //消息文字体
	public String sessionid = null; //会话id
	
	public String settingid = null;//技能组id
	public String settingname = null;//技能组名称
	public String settingicon = null;//技能组icon
	
	public boolean isSelfMsg = false; //用于区分自己消息和服务器消息 true(自己消息)/false(服务器消息)
	public boolean isHistoryMsg = false; //是否是历史消息(默认false)
	public boolean isHasRead = false;//是否已读(默认false)
	public boolean isReSend = false;//是否重发
	public boolean isonlyone = false;//只显示一条(默认false)
	public boolean isnottosend = false;//是否不发送
	public boolean isRobert = false;//是否是机器人消息(默认false)
	public boolean isCrashed = false;//是否崩溃消息(默认false)
	
	/**
	 * Each subclass implements these three; toJSONString and clone take the message to work on as
	 * an argument rather than using this.
	 */
	public abstract String toJSONString(BaseMessage msg);//转换成JSON字符串
	public abstract BaseMessage createByJSONString(String jsonstr);//字符串创建BaseMessage
	public abstract BaseMessage clone(BaseMessage msg);
	
	/**
	 * Holds one of the SS_ constants; the default 0 equals SS_TOSEND.
	 */
	public int sendstatus = 0;//发送状态
	public int sendcount = 0;	//发送次数
	public long lastsendtime = 0;//上次发送的时间
	public boolean isAutoReSend = false; //是否自动重发
	public boolean isGreet = false;//是否是缀文
	public boolean isnosavetodb = false;
    
	/**
	 * 获得消息类型从Json
	 * @param msgjsonstr
	 * @return
	 */
	public static int getMsgTypeFromJson(String msgjsonstr){
		// Returns 0, which is MSG_TYPE_UNKNOWN, for null or blank input, for text that is not a
		// JSON object, and for a missing or non-numeric msgtype key; for example {"msgtype":4}
		// gives 4 and {} gives 0.
		int msgtype = 0;
		try{
			if(msgjsonstr == null || msgjsonstr.trim().length() ==0 ){
				return msgtype;
			}
			
			JSONObject msgjson = new JSONObject(msgjsonstr);
			msgtype = msgjson.getInt("msgtype");
		}catch(Exception e){
			msgtype = 0;
		}
		return msgtype;
	}
	/**
	 * Returns the string at key matched, or null for null or blank input, unparsable JSON or an
	 * absent key; getMsgInfoFromJson(s, "uname") gives the same result as getkefunameFromJson(s).
	 */
	public static String getMsgInfoFromJson(String msgjsonstr,String matched){
		String textmsg = null;
		try{
			if(msgjsonstr == null || msgjsonstr.trim().length() ==0 ){
				return null;
			}
			
			JSONObject msgjson = new JSONObject(msgjsonstr);
			textmsg = msgjson.getString(matched);
		}catch(Exception e){
			textmsg = null;
		}
		return textmsg;
	}
	public static String getkefunameFromJson(String msgjsonstr){
		String uname = null;
		try{
			if(msgjsonstr == null || msgjsonstr.trim().length() ==0 ){
				return null;
			}
			
			JSONObject msgjson = new JSONObject(msgjsonstr);
			uname = msgjson.getString("uname");
		}catch(Exception e){
			uname = null;
		}
		return uname;
	}
}
