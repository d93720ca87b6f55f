/*
 * Holds the SDK's conversation-wide state: enterprise details, feature switches, leave-message
 * settings, the current waiter's details, queue and voice flags and an unread-message marker, plus
 * a ConcurrentHashMap of ConversationInfo objects keyed by target. Most members are public fields
 * that other code reads and writes directly. BaseMsg, for example, reads goodsId when a message
 * object is constructed and waiterId when a message is prepared for the database.
 * getConversationInfo creates a map entry the first time a target is requested, so callers can use
 * the result without a null check. Only isQueuing and isTouchVoice are volatile, so writes to them
 * become visible to other threads without extra locking.
 */
package cn.xiaoneng.conversation;

import android.text.TextUtils;

import cn.xiaoneng.account.WaiterInfo;
import cn.xiaoneng.conversation.cManager.ConversationInfo;
import cn.xiaoneng.conversation.msgutil.LeaveMsgSettingBody;
import cn.xiaoneng.settings.EvaluateInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NConversationManager implements Serializable {

    /**
     * Fixes the version of the serialized form; changing it makes previously serialized instances
     * fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 9029265721178841898L;

    /**
     * Set and read only through setChatWindowStatus and getChatWindowStatus. It is separate from
     * the public chatWindowOpen field, and nothing shown here keeps the two in step.
     */
    private boolean isOpenedChatWindow;

    /**
     * 设置是否打开聊天窗口
     *
     * @param isOpenedChatWindow
     */
    public void setChatWindowStatus(boolean isOpenedChatWindow) {
        this.isOpenedChatWindow = isOpenedChatWindow;
    }

    /**
     * 获取是否开启聊天窗口
     *
     * @return
     */
    public boolean getChatWindowStatus() {
        return isOpenedChatWindow;
    }


    /**
     * 根据会话id获取模板id
     * @param converId
     * @return
     */
    public String getTemplateIdByConverId(String converId) {
        String templateId = "";
        // Null or empty input returns "" rather than null.
        if (TextUtils.isEmpty(converId)) {
            return templateId;
        }
        // Keeps everything before the last underscore, so "abc_12_345" gives "abc_12". converId
        // must contain an underscore; otherwise lastIndexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
        templateId = converId.substring(0, converId.lastIndexOf("_"));
        return templateId;
    }

    /**
     * <br>企业id
     */
    public String siteId;

    /**
     * <br>企业logo
     */
    public String enterpriseLogo;

    /**
     * <br>企业名字
     */
    public String enterpriseName;

    /**
     * 多会话信息
     */
    public Map<String, ConversationInfo> conversationInfoMap = new ConcurrentHashMap<>();

    /**
     * Never returns null: an unknown target gets a fresh ConversationInfo with that converid,
     * stored under it. Two threads asking for the same new target both get the instance stored
     * first.
     */
    public ConversationInfo getConversationInfo(String target) {
        ConversationInfo conversationInfo;
        // ConcurrentHashMap rejects null keys, so a null target throws NullPointerException here.
        conversationInfo = conversationInfoMap.get(target);
        // Fast path: an existing entry is returned without allocating a new object.
        if (conversationInfo == null) {
            conversationInfo = new ConversationInfo();
            conversationInfo.setConverid(target);
            ConversationInfo stored = conversationInfoMap.putIfAbsent(target, conversationInfo);
            if (stored != null) {
                conversationInfo = stored;
            }
        }
        return conversationInfo;
    }

    /**
     * <br>离线留言是否可用
     */
    public boolean isAvailableLeavemsg = true;

    /**
     * 留言方案
     */
    public int leaveMsgPlan = 0;

    /**
     * 外链离线留言地址
     */
    public String leaveMsgURL = "";

    /**
     * 客服评价功能是否可用，0为不可用，1为可用(默认是1)
     */
    public int enable_evaluate = 1;

    /**
     * 发送图片信息
     */
    public int enable_picture = 1;

    /**
     * 使用表情功能
     */
    public int enable_face = 1;

    /**
     * 使用语音聊天功能
     */
    public int enable_voiceInfo = 1;

    /**
     * 发送短视频功能
     */
    public int enable_smallVideo = 1;

    /**
     * 常见问题（联想）
     */
    public int common_problems = 1;

    /**
     * 轻服务语音转人工
     */
    public int enable_staffservice = 1;
    /**
     * 轻服务语音识别
     */
    public int enable_voice_recognition = 1;

    /**
     * 轻服务语音识别sdk
     */
    public int voice_recognition_position = 1;

    /**
     * 输入引导
     */
    public int enable_input_guide = 1;

    /**
     * 访客端在聊天窗口时聊天现在的状态，1拖动到窗口(顺畅), 0退出窗口
     */
    public int visitor_chatStatus;

    /**
     * <br>商品id
     */
    public String goodsId;

    /**
     * <br>模板id
     */
    public String templateid;

    /**
     * 直接访问（0）和通过邀请进入（1）
     */
    public int newconver = 1;

    /**
     * <br>当前商户id（企业id）
     */
    public String toUser;

    /**
     * 主界面设置图标
     */
    public String settingicon = null;

    /**
     * 机器人(kefuid)
     */
    public String kfid = null;

    /**
     * 机器人(nickname)
     */
    public String kfname = null;

    /**
     * 客服状态
     */
    public int kefustatus = -1;

    /**
     * 聊天窗口打开状态,true表示打开状态
     */
    public boolean chatWindowOpen = false;

    /**
     * <br>未读消息
     */
    public int unReadMsgNum = 0;

    public int autoconnect = 0;

    /**
     * 离线留言配置list
     */
    public List<LeaveMsgSettingBody> leaveMsgSettingList = null;

    /**
     * <br>是否可以进行离线留言,0表示可以,1表示不可以
     */
    public int leaveuseable;

    /**
     * <br>离线留言公告提醒,0表示不提醒,1表示提醒
     */
    public int isNotice;

    /**
     * <br>离线留言公告提醒的内容
     */
    public String noticeContent;

    /**
     * <br>留言框提示语
     */
    public String leaveContentValueTips;

    public int comeToChatWindowNum = 0;

    /**
     * Starts as null rather than an empty list, so code that reads it must test for null before
     * iterating.
     */
    public ArrayList<EvaluateInfo> evaluateInfos = null;

    /**
     * <br>当前模板名称
     */
    public String templateName = "";

    /**
     * <br>当前客服签名
     */
    public String waiterSignature = "";

    /**
     * <br>当前客服头像
     */
    public String waiterIconUrl = "";

    /**
     * <br>当前客服ID
     */
    public String waiterId = "";

    /**
     * <br>当前客服名字
     */
    public String waitername = "";

    /**
     * <br>当前客服类别
     */
    public int waiterType = 1;


    /**
     * <br>客服列表
     */
    public List<WaiterInfo> waiterList = new ArrayList<>();

    /**
     * 是否在排队中,true标识在排队中
     */
    public volatile boolean isQueuing = false;

    /**
     * 是否触摸了语音类按钮
     */
    public volatile boolean isTouchVoice;

    /**
     * 设置未读消息显示
     *
     * @param newMsgId
     * @param newMsgTime
     */
    public void setUnReadNewMsg(String newMsgId, Long newMsgTime) {
        // Both values are replaced together. newMsgTime is a boxed Long, so null can be stored.
        this.newMsgId = newMsgId;
        this.newMsgTime = newMsgTime;
    }

    /**
     * 未读消息id
     */
    public String newMsgId;
    /**
     * 未读消息时间
     */
    public Long newMsgTime;


}
