package cn.xiaoneng.manager.io;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import cn.xiaoneng.conversation.msgutil.LeaveMsgSettingBody;
import cn.xiaoneng.manager.inf.outer.NtalkerCoreCallback;
import cn.xiaoneng.push.PushType;
import cn.xiaoneng.trailcollector.TrailCollector;

import java.util.List;

/**
 * Project：NtalkerCoreSdk-Android
 * Class：NConverCoreListener<p/>
 * Description：会话核心监听接口
 */
public interface NConverCoreListener {

    /**
     * 收到消息回调
     *
     * @param jsonObj
     */
    public void onReceiveMsg(String jsonObj);

    /**
     * im连接状态
     *
     * @param state
     */
    public void onIMStatus(int state);

    /**
     * 会话信息回调
     *
     * @param jsonObj
     */
    public void onConversationInformation(String jsonObj);

    /**
     * 会话列表信息回调
     *
     * @param jsonObj
     */
    public void onConversationList(String jsonObj);

    /**
     * 会话成员信息回调
     *
     * @param jsonObj
     */
    public void onConversationMemberInfo(String jsonObj);

    /**
     * 会话关闭信息回调
     *
     * @param jsonobj
     */
    public void onConversationTerminated(String jsonobj);

    /**
     * 消息预测回调
     *
     * @param jsonobj
     */
    public void onPredictMessage(String jsonobj);

    /**
     * 设置信息的回调
     *
     * @param name
     * @param logo
     * @param autoconnect
     * @param enableEvaluate
     * @param settings
     */
    public void onSettingsInfo(String name, String logo, int autoconnect, int enableEvaluate, String settings);

    /**
     * 留言信息回调
     *
     * @param appkey
     * @param templateId
     * @param useable
     * @param isNotice
     * @param noticeContent
     * @param creater
     * @param settings
     */
    public void onLeaveMsgInfo(String appkey, String templateId, int useable, int isNotice, String noticeContent, String creater, List<LeaveMsgSettingBody> settings);

    /**
     * 排队信息相关回调
     *
     * @param jsonObj
     */
    public void onQueueInformation(String jsonObj);

    /**
     * 用户信息回调
     *
     * @param jsonObj
     */
    public void onUserInformation(String jsonObj);

    /**
     * 消息发送状态回调
     *
     * @param msgId
     * @param isSuccess
     */
    public void onSendStatus(String msgId, boolean isSuccess);

    /**
     * 快捷提问
     *
     * @param jsonObj
     */
    public void onFastQuestion(String jsonObj);

    /**
     * 用户邀请评价回调
     *
     * @param jsonObj
     */
    public void onInviteConversationEvaluation(String jsonObj);

    /**
     * 系统相关反馈
     *
     * @param jsonObj
     */
    public void onSystemMessage(String jsonObj);

    /**
     * 获取用户历史会话
     *
     * @param jsonObj
     */
    public void onUserHistoryConversations(String jsonObj);

    /**
     * 获取分组列表结果回调
     *
     * @param jsonObj
     */
    public void onGetGroupListResult(String jsonObj);

    /**
     * 获取分组用户结果回调
     *
     * @param jsonObj
     */
    public void onGetGroupUsersResult(String jsonObj);

    /**
     * 访客正被邀请加入协助
     *
     * @param jsonObj
     */
    public void onConversationCooperate(String jsonObj);

    /**
     * 邀请访客加入协助的结果
     *
     * @param jsonObj
     */
    public void onConversationCooperateResult(String jsonObj);

    /**
     * Called while a customer service agent is being requested.
     */
    public void onRequestingKf();

    /**
     * Starts the IM login and reports the result through the given callback.
     */
    void loginIM(NtalkerCoreCallback callback);

    /**
     * Takes any number of trail collectors, including none, and returns an int result code.
     */
    int startPushTrail(TrailCollector... collectors);

    /**
     * Passes a hypertext message string in for handling.
     */
    void getHyperMsg(String msg);

    /**
     * Passes a hypertext message that opens another page.
     */
    void setHyper4OpenOtherPage(String msg);

    /**
     * Sends the given text as hypertext.
     */
    void sendHyperText(String text);

    /**
     * Receives the result of switching to or from the robot, as a JSON string.
     */
    void onRobotSwitchResult(String jsonObj);

    /**
     * Push初始化
     *
     * @param context
     * @param pushType
     */
    public void initNtPush(Context context,PushType pushType);

    /**
     * Turns push delivery on or off.
     */
    public void setPushEnable(boolean flag);

    /**
     * Receives the bundle of an incoming push message.
     */
    public void onReceivePushMessage(Bundle bundle);

    /**
     * 发起视频结果
     *
     * @param operation
     * @param description
     */
    public void onChatVideoResult(int operation, String description);

    /**
     * 访客发起视频前回调
     *
     * @param jsonobj
     */
    public void onChatVideoLeave(String jsonobj);

    /**
     * 邀请访客开启视频
     *
     * @param tasktype
     * @param description
     */
    public void onNotifyChatVideo(int tasktype, String description);

    /**
     * 离开会话回调
     */
    public void onConversationLeaved();

    /**
     * Shows or hides the custom button with this id and sets its click listener.
     */
    void setCustomButton(int id, boolean visible, View.OnClickListener onClickListener);
}
