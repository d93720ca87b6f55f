/*
 * Declares the core chat SDK contract: setup and teardown through init and destroy, listener
 * registration, login and logout, opening, saving and closing chat sessions, sending each kind of
 * message body, and setters and lookups keyed by settingid or customer-service name. Every typed
 * send method except sendLeaveMessage returns an int status code.
 */
package cn.xiaoneng.chatcore;

import android.content.Context;

import cn.xiaoneng.chatmsg.BaseMessage;
import cn.xiaoneng.chatsession.ChatSession;
import cn.xiaoneng.coreapi.ChatParamsBody;
import cn.xiaoneng.coreapi.FileMessageBody;
import cn.xiaoneng.coreapi.LeaveMessageBody;
import cn.xiaoneng.coreapi.PictureMessageBody;
import cn.xiaoneng.coreapi.PredictMessageBody;
import cn.xiaoneng.coreapi.SystemMessageBody;
import cn.xiaoneng.coreapi.TextMessageBody;
import cn.xiaoneng.coreapi.TrailActionBody;
import cn.xiaoneng.coreapi.VideoMessageBody;
import cn.xiaoneng.coreapi.VoiceMessageBody;
import cn.xiaoneng.coreapi.XNSDKCoreListener;
import cn.xiaoneng.utils.TransferActionData;

import java.util.List;
import java.util.Map;

/**
 * 小能SDK 核心功能 主接口
 * 说明： 封装发消息 创建会话  登录等功能
 */
public interface IXNSDKCore {
	/***005*****************SDK核心功能接口-初始化接口***************************************************/
	public int init(Context context,String pwd,String apiserver,int ischat,int scene,int type);//初始化 
	public int destroy();//释放
	public void addListener(XNSDKCoreListener listener);
	public void removeListener(XNSDKCoreListener listener);
	
	/***006*****************SDK核心功能接口-登录相关接口***********************************************/
	public int login(String uid,String pwd,int clientleave);//登录
	
	public int logout();//注销 释放所有请求网络对象
	
	/***007*****************SDK-IM核心功能接口-会话相关接口***********************************************/
	public String startChatBySettingid(String gostring,String uname,String ucompany,String ucontactway,ChatParamsBody paramsbody);//创建会话
	
	/**
	 * Takes the same user name, company and contact fields as startChatBySettingid, plus the
	 * sessionid and settingid the chat information is stored against.
	 */
	public void saveChatInfoToDB(String uname,String ucompany,String ucontactway,String sessionid,String settingid,ChatParamsBody paramsbody);
	
	public void destroyAllChatSession();//全部关闭
	
	/**
	 * Takes no argument; the overload at the end of the interface closes a session chosen by
	 * customer-service name instead.
	 */
	public void stopChatBySession();//关闭某个会话
	
	/***008*****************SDK-IM核心功能接口-会话中公共接口***********************************************/
	public int reSendMessage(BaseMessage msg);
	
	/**
	 * Each typed send method takes its own body class and returns an int, unlike sendLeaveMessage,
	 * which returns nothing.
	 */
	public int sendTextMessage(TextMessageBody msgbody);
	
	public int sendPredictMessage(PredictMessageBody msgbody);

	public int sendPictureMessage(PictureMessageBody msgbody);
	
	public int sendVoiceMessage(VoiceMessageBody msgbody);
	
	public int sendFileMessage(FileMessageBody msgbody);
	
	public int sendVideoMessage(VideoMessageBody msgbody);
	
	public int sendSystemMessage(SystemMessageBody msgbody);
	
	public void sendLeaveMessage(LeaveMessageBody msgbody);
	
	public void sendStatisticalData(int clientFinished);
	
	public void onTransferSessionToTChat(TransferActionData actionData);
	
	/**
	 * Two startAction overloads exist: this one takes visitor id, settingid, jump URL, skill
	 * group, page source and action as separate strings, and the next takes them bundled in a
	 * TrailActionBody.
	 */
	public int startAction(String xnuid,String settingid,String jumpUrl,String skillGroupId,String pageSource,String action);
	
	public int startAction(TrailActionBody trailbody);
    
    /**
     * Takes a Context and returns a two-level map, String keys to inner String-to-Object maps.
     */
    public Map<String, Map<String, Object>> isNeedToReInit(Context context);
    
    public void setChatWindowStatus(int status);
    
    /**
     * Takes settingid as an int, while getSessionid, findChatSessionBySettingid and
     * saveChatInfoToDB take it as a String.
     */
    public void selectMsgBySetNum(int settingid);
    
    public void notifyUserInputing(String text);
    
    public void getGoodsInfo(String view_goods_info_url,String view_goods_info_param,boolean hasGoodsList,boolean cangetRobot);
    
    public void setFlashServerURLfromWeb(String webjson);
    
    public void setIsSingle(int issingle);
    
    public void setShowCard(boolean showcard);
    
    public void setShowVideo(boolean showvideo);
    
    public void setReceiveUnReadMsgTime(int time);
    
    public void startChatSession(String kfname);
    
    public List<Map<String,Object>> getSettingInfoList();
    
    public String getSessionid(String settingid);
    
    public ChatSession findChatSessionBySettingid(String settingid);
    
    public void stopChatBySession(String kfname);
}
