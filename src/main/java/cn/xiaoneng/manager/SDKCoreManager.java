/*
 * Singleton hub of a chat SDK that ties the UI listener, the IM connection, the account layer and
 * local storage together. Outgoing requests become message objects that getDocMsg wraps into one
 * IM message and send2IM publishes through NIMManager; incoming JSON enters receiveMessage, which
 * dispatches on its method code to the listener and updates shared state. The flags
 * imConnectionAvailable and isConversationAvailable gate many sends: sendMsg queues into
 * sendingMsgList while either is false, and recieveConversationInfo replays that queue once a
 * conversation notice arrives. GlobalTimer runnables watch background time, idle conversations and
 * delayed typing previews. init or init4app must run first so GlobalUtilFactory holds a config,
 * and login then sets up the account, database and connection.
 */
package cn.xiaoneng.manager;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.xiaoneng.account.XNAccountManager;
import cn.xiaoneng.conversation.NConversationManager;
import cn.xiaoneng.conversation.cManager.ConversationInfo;
import cn.xiaoneng.conversation.msgutil.BaseMsg;
import cn.xiaoneng.conversation.msgutil.MsgUtils;
import cn.xiaoneng.conversation.msgutil.NMsgCode;
import cn.xiaoneng.conversation.receive.RemoteNotifyConversationInformation;
import cn.xiaoneng.conversation.receive.RemoteNotifyConversationList;
import cn.xiaoneng.conversation.receive.RemoteNotifyConversationMemberInfo;
import cn.xiaoneng.conversation.receive.RemoteNotifyConversationTerminated;
import cn.xiaoneng.conversation.receive.RemoteNotifyCooperate;
import cn.xiaoneng.conversation.receive.RemoteNotifyCooperateResult;
import cn.xiaoneng.conversation.receive.RemoteNotifyGetGroupListResult;
import cn.xiaoneng.conversation.receive.RemoteNotifyGetGroupUsersResult;
import cn.xiaoneng.conversation.receive.RemoteNotifyInviteConversationEvaluation;
import cn.xiaoneng.conversation.receive.RemoteNotifyOnPredictMessage;
import cn.xiaoneng.conversation.receive.RemoteNotifyPendingConversation;
import cn.xiaoneng.conversation.receive.RemoteNotifyQueueInformation;
import cn.xiaoneng.conversation.receive.RemoteNotifyRobotSwitchArtiFail;
import cn.xiaoneng.conversation.receive.RemoteNotifySendMessage;
import cn.xiaoneng.conversation.receive.RemoteNotifySystemMessage;
import cn.xiaoneng.conversation.receive.RemoteNotifyUserHistoryConversations;
import cn.xiaoneng.conversation.receive.RemoteNotifyUserInformation;
import cn.xiaoneng.conversation.receive.RemoteReceiveSendMessage;
import cn.xiaoneng.conversation.restful.NRestfulManager;
import cn.xiaoneng.conversation.restful.templateid.TemplateIdInfo;
import cn.xiaoneng.conversation.send.NConversationAssociate;
import cn.xiaoneng.conversation.send.NConversationAssociateSendResult;
import cn.xiaoneng.conversation.send.RemoteCallBackStreamMedia;
import cn.xiaoneng.conversation.send.RemoteChangeUserStatus;
import cn.xiaoneng.conversation.send.RemoteEnterConversation;
import cn.xiaoneng.conversation.send.RemoteEvaluationConversion;
import cn.xiaoneng.conversation.send.RemoteExitConversation;
import cn.xiaoneng.conversation.send.RemoteExitQueue;
import cn.xiaoneng.conversation.send.RemoteGetPendingConversation;
import cn.xiaoneng.conversation.send.RemoteGetUser;
import cn.xiaoneng.conversation.send.RemoteGetUserConversation;
import cn.xiaoneng.conversation.send.RemoteGetUserHistoryConversions;
import cn.xiaoneng.conversation.send.RemoteInviteEvaluationConverstion;
import cn.xiaoneng.conversation.send.RemoteJoinConversation;
import cn.xiaoneng.conversation.send.RemoteLeaveConversation;
import cn.xiaoneng.conversation.send.RemoteLeaveStreamMedia;
import cn.xiaoneng.conversation.send.RemoteOnPredictMessage;
import cn.xiaoneng.conversation.send.RemoteRequestChat;
import cn.xiaoneng.conversation.send.RemoteRobotSwitchArtificial;
import cn.xiaoneng.conversation.send.RemoteSendMessage;
import cn.xiaoneng.conversation.send.RemoteStreamMedia;
import cn.xiaoneng.conversation.send.RemoteSummaryConversation;
import cn.xiaoneng.dbcenter.NDbManger;
import cn.xiaoneng.dbcenter.configdb.ConfigDBKeyName;
import cn.xiaoneng.dbcenter.configdb.NtConfigDbHelper;
import cn.xiaoneng.filecenter.NtUploadFileManager;
import cn.xiaoneng.goods.GoodsInfoManager;
import cn.xiaoneng.http.NtThreadPools;
import cn.xiaoneng.imcloud.NIMManager;
import cn.xiaoneng.manager.inf.outer.NtalkerCoreCallback;
import cn.xiaoneng.manager.inf.outer.NtalkerGetTemplateIdsCallbak;
import cn.xiaoneng.manager.io.NANRErrorListener;
import cn.xiaoneng.manager.io.NConverCoreListener;
import cn.xiaoneng.manager.io.NWaiterListener;
import cn.xiaoneng.manager.io.OnIMCallback;
import cn.xiaoneng.manager.io.OnNSDKListener;
import cn.xiaoneng.network.NIMClient;
import cn.xiaoneng.network.message.NIMMessage;
import cn.xiaoneng.network.utils.GlobalTimer;
import cn.xiaoneng.network.utils.NLogger.NLogger;
import cn.xiaoneng.push.IPushManager;
import cn.xiaoneng.push.PushManagerFactory;
import cn.xiaoneng.servercenter.NServersManager;
import cn.xiaoneng.settings.SettingsManager;
import cn.xiaoneng.settings.WaiterSettingManager;
import cn.xiaoneng.trailcollector.TrailCollector;
import cn.xiaoneng.trailcollector.TrailManager;
import cn.xiaoneng.trailcollector.TrailType;
import cn.xiaoneng.utils.ANRService;
import cn.xiaoneng.utils.LifecycleHandler;
import cn.xiaoneng.utils.NErrorCode;
import cn.xiaoneng.utils.base.GlobalConfig;
import cn.xiaoneng.utils.base.GlobalUtil;
import cn.xiaoneng.utils.base.GlobalUtilFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能 : sdk管理类
 */
public class SDKCoreManager implements OnNSDKListener, OnIMCallback {

    /**
     * The one shared instance, built lazily by getInstance; destroyNSDK sets it back to null so
     * the next getInstance builds a fresh object.
     */
    private static SDKCoreManager manager = null;
    /**
     * UI listener that receives parsed notifications; removeListener can clear it at any time, so
     * each dispatch checks it for null first.
     */
    private NConverCoreListener callbackListener = null;
    /**
     * Messages held while IM or the conversation is unavailable; saveUnsendMsg adds to it and
     * recieveConversationInfo replays and clears it, both while holding this list's lock.
     */
    private List<BaseMsg> sendingMsgList = new ArrayList<>();

    /**
     * Written only by onLoginStatus, and true only while the IM client reports the connected
     * status.
     */
    private boolean imConnectionAvailable = false;
    /**
     * Whether the current conversation accepts messages; recieveConversationInfo sets it true,
     * member and user notices set it from their status, and exit, leave, termination, login,
     * login4app and logout clear it.
     */
    private boolean isConversationAvailable = false;
    /**
     * One shared runnable, so each predicMsg call replaces the text that the next run sends.
     */
    private PredictRunnable predictRun = new PredictRunnable();
    /**
     * 1000 * 120 = 120000 ms; checkProgressActives compares the counted background time against it
     * before dropping the connection.
     */
    private static final int activeTimeout = 1000 * 120;

    /**
     * Receives every raw incoming string on the client type 1 side, before any parsing.
     */
    private NWaiterListener waiterListener;
    /**
     * Handler invoked by handleANR; it has to be set through setNANRErrorListener before handleANR
     * runs.
     */
    private NANRErrorListener anr = null;
    /**
     * Set by init and init4app; init reads null here as its first run and only then starts the
     * background checker, so repeated init calls do not add more checkers.
     */
    public KeyguardManager keyguardManager = null;
    /**
     * 1000 * 60 * 3 = 180000 ms; ConverRunnable leaves a conversation whose last message is older
     * than this.
     */
    private int conversationTimeout = 1000 * 60 * 3;

    /**
     * Fetches the server list on a pool thread; the returned map is discarded, so only the side
     * effects inside NServersManager remain.
     */
    public void updateTime() {
        NtThreadPools.getInstance().getThread().execute(new Runnable() {
            @Override
            public void run() {
                NServersManager.getInstance().getServer("更新服务器时间");
            }
        });
    }

    /**
     * Sends a typing preview; the "pre" suffix keeps its message id apart from a normal send, and
     * the runnable removes itself from the timer after one run, so each predicMsg call leads to at
     * most one send.
     */
    private class PredictRunnable implements Runnable {

        private String msg;

        private void setMsg(String msg) {
            this.msg = msg;
        }

        @Override
        public void run() {
            // Reads the text set most recently through setMsg, not the text at the time of
            // scheduling.
            RemoteOnPredictMessage predicMsg = new RemoteOnPredictMessage(msg);
            send2IM(predicMsg, MsgUtils.getMsgId() + "pre");
            GlobalTimer.getInstance().removeRunable(predictRun);
        }
    }

    /**
     * Registering as the IM callback at construction lets connection status and send receipts
     * reach this object before any login runs.
     */
    private SDKCoreManager() {
        NIMManager.getInstance().setIMCallback(this);
    }

    /**
     * Creates the instance on first call and returns the same object until destroyNSDK clears it.
     */
    public static SDKCoreManager getInstance() {
        if (manager == null) {
            manager = new SDKCoreManager();
        }
        return manager;
    }

    private boolean isRequestchat = false;
    /**
     * Last visitor chat status that triggered an enterConversation; it starts at 0 and lets
     * sendMsg send the enter request once per status change instead of on every message.
     */
    private int lastVistorStatus;

    /**
     * 发送消息
     */
    public void sendMsg(final int msgType, String msg, int userType, String msgId, String converID,
                        final String fromUser) {
        // Without an initialized config nothing is built, sent or queued.
        final GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (globalUtil == null) {
            return;
        }
        // The message object is built on the caller thread so that both the send path and the
        // queue path below use the same instance.
        final RemoteSendMessage sendMsg = new RemoteSendMessage(converID, msgType, msg, userType, msgId);
        // All state checks and the send run on a pool thread, so the flags read here may change
        // between this call and the run.
        NtThreadPools.getInstance().getThread().execute(new Runnable() {
            @Override
            public void run() {

                NLogger.t("发送消息").i("IM连接状态: %s; 待客云状态: %s", imConnectionAvailable, isConversationAvailable);
                // 如果IM连接不可用,则重连
                if (!imConnectionAvailable) {
                    // The reconnect is asynchronous: imConnectionAvailable changes only when
                    // onLoginStatus fires later, so in this run it usually stays false and the
                    // message ends up in the queue below.
                    autoLoginIM(3);
                }

                // 访客状态下如果待客云为空, 则请求客服
                if (globalUtil.clientType == 2 && imConnectionAvailable
                        && !isConversationAvailable) {

                    // Only a visitor (client type 2) with a live connection and no conversation
                    // asks for service; requestChat itself drops repeated requests made within
                    // five seconds.
                    NLogger.t("发送消息").i("待客云状态不可用, 准备请求客服");
                    // The argument 1 only tags the log line; recieveConversationInfo later sends
                    // the messages queued below.
                    requestChat(1);

                }

                // Both flags must hold to send now; otherwise the message goes to sendingMsgList
                // for replay.
                if (imConnectionAvailable && isConversationAvailable) {
                    // Example: status 2 with lastVistorStatus 0 sends enterConversation and
                    // records 2; the next message with status 2 skips it; status 1 never triggers
                    // it.
                    int visitor_chatStatus = getConversationManager().visitor_chatStatus;
                    if (visitor_chatStatus != 1 && lastVistorStatus != visitor_chatStatus) {
                        lastVistorStatus = visitor_chatStatus;
                        // 发送消息-加入会话
                        enterConversation(globalUtil.converId);
                    }

                    // 保存消息
                    String savemsg = sendMsg.getMsg4DB();
                    // 发送消息
                    send2IM(sendMsg, msgId);
                    // 保存消息时, 该消息不是文档消息, 发送者是自己
                    if (!TextUtils.isEmpty(savemsg) && getNtid().equals(fromUser)) {
                        // Stored only when getMsg4DB returns text and the sender matches the
                        // current ntid, so messages sent on behalf of someone else are published
                        // but not saved.
                        saveMsg2DB(savemsg);
                    }

                    // 访客会话过期检测
                    if (globalUtil.clientType == 2 && !TextUtils.isEmpty(globalUtil.converId)) {
                        // Only the visitor side stamps conversation activity, and only when a
                        // conversation id is known.
                        ConversationInfo conversationInfo = getConversationManager().getConversationInfo
                                (globalUtil.converId);
                        if (conversationInfo != null) {
                            // Sending counts as activity, which pushes back the three-minute idle
                            // leave in ConverRunnable.
                            conversationInfo.setLastMsgTime(System.currentTimeMillis());
                            // Starts the idle checker if it is not already registered.
                            checkCoversationTimeout();
                        }
                    }

                } else {
                    // Duplicate message ids are dropped inside saveUnsendMsg, so resending the
                    // same message while offline queues it once.
                    saveUnsendMsg(sendMsg);
                }
            }
        });
    }

    /**
     * Stores a message locally without sending it; a message whose getMsg4DB text is empty is
     * skipped.
     */
    public void saveMsg(int msgType, String msg, int userType, String msgId, String converID) {
        RemoteSendMessage sendMsg = new RemoteSendMessage(converID, msgType, msg, userType, msgId);
        String savemsg = sendMsg.getMsg4DB();
        if (!TextUtils.isEmpty(savemsg)) {
            saveMsg2DB(savemsg);
        }
    }

    /**
     * Same as the overload above, but the stored message also carries a template id.
     */
    public void saveMsg(int msgType, String msg, int userType, String msgId, String converID, String
        templeteId) {
        RemoteSendMessage sendMsg = new RemoteSendMessage(converID, msgType, msg, userType, msgId, templeteId);
        String savemsg = sendMsg.getMsg4DB();
        if (!TextUtils.isEmpty(savemsg)) {
            saveMsg2DB(savemsg);
        }
    }

    /**
     * Stores only when userId equals the current account's user id; any other user id leaves the
     * database untouched.
     */
    public void saveMsg(int msgType, String msg, int userType, String msgId, String converID,
                        String templeteId, String userId) {
        if (getUserId().equals(userId)) {
            RemoteSendMessage sendMsg = new RemoteSendMessage(converID, msgType, msg, userType, msgId, templeteId);
            String savemsg = sendMsg.getMsg4DB();
            if (!TextUtils.isEmpty(savemsg)) {
                saveMsg2DB(savemsg);
            }
        }
    }

    /**
     * Delegates to the upload manager and returns its result string unchanged.
     */
    public String uploadFile(String path, NtUploadFileManager.FileType type) {
        return NtUploadFileManager.getInstance().upLoadFile(path, type);
    }

    /**
     * One conversation manager per site id, created on demand by getConversationManager.
     */
    private Map<String, NConversationManager> nConversationManagerMap = new ConcurrentHashMap<>();

    /**
     * Keyed by the current GlobalUtilFactory.siteId; returns null while no site id is set, and
     * otherwise creates and stores a manager the first time that site is seen.
     */
    public NConversationManager getConversationManager() {
        String siteid = GlobalUtilFactory.siteId;
        if (TextUtils.isEmpty(siteid)) {
            return null;
        }
        NConversationManager nConversationManager = nConversationManagerMap.get(siteid);
        if (nConversationManager == null) {
            nConversationManager = new NConversationManager();
            nConversationManagerMap.put(siteid, nConversationManager);
        }
        return nConversationManager;
    }


    /**
     * Sends the status change regardless of the connection and conversation flags; send2IM still
     * drops it when there is no network.
     */
    public void changeUserStatus(int status) {

        NLogger.i("用户改变状态 : " + status);

        RemoteChangeUserStatus changeStatus = new RemoteChangeUserStatus(status);
        send2IM(changeStatus);
    }

    /**
     * Clears the flag before sending, so a second call finds it false and sends nothing.
     */
    public void exitConversation(String converId) {
        if (isConversationAvailable) {
            isConversationAvailable = false;
            RemoteExitConversation exitConversation = new RemoteExitConversation(converId);
            send2IM(exitConversation);
        }
    }

    /**
     * Needs an initialized config only for the log line; the exit request carries just headto.
     */
    public void exitQueue(int headto) {
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (globalUtil == null) {
            return;
        }
        NLogger.t("发送消息").i("用户退出排队,templateid: " + globalUtil.templateId + "   headto = " + headto);
        RemoteExitQueue exitQueue = new RemoteExitQueue(headto);
        send2IM(exitQueue);
    }

    /**
     * Set when a transfer to a human is asked for without a conversation; recieveConversationInfo
     * resends the transfer and clears it.
     */
    private boolean isRobotSwitchArtificial = false;

    /**
     * With a live conversation the transfer goes out now; otherwise a new conversation is
     * requested and the transfer is resent from recieveConversationInfo once the conversation
     * notice arrives.
     */
    public void sendRobotSwitchArtificial(String converid, String customerId, String templateId) {
        NLogger.t("发送消息-转人工").i("发送转人工请求converId：%s；访客Id：%s；templateId：%s", converid, customerId, templateId);
        if (isConversationAvailable) {
            RemoteRobotSwitchArtificial result = new RemoteRobotSwitchArtificial(converid, customerId, templateId);
            send2IM(result);
        } else {
            // 如果会话过期断开,在断开情况下重新请求客服
            isRobotSwitchArtificial = true;
            // The argument 2 only tags the log line in requestChat.
            requestChat(2);
        }
    }

    /**
     * The leave request goes out only when both flags hold, but isRequestingChat is always reset
     * and the listener always hears onConversationLeaved, even when nothing was sent.
     */
    public void leaveConversation(String converId) {
        if (imConnectionAvailable && isConversationAvailable) {
            NLogger.t("离开会话").i("离开会话converId: %s", converId);
            isConversationAvailable = false;
            isLeaveConversation = true;
            RemoteLeaveConversation leaveConversation = new RemoteLeaveConversation(converId);
            send2IM(leaveConversation);
            // Clearing the stored id makes the next visitor send ask for service again instead of
            // reusing this conversation.
            GlobalUtilFactory.getGlobalUtil().converId = null;
        }
        isRequestingChat = false;
        if (callbackListener != null) {
            callbackListener.onConversationLeaved();
        }
    }

    /**
     * Sends the join only while both the connection and the conversation are available.
     */
    public void joinConversation(String converId, int joinType) {

        NLogger.t("加入会话").i("加入会话请求的converId: %s；joinType：%s", converId, joinType);

        if (imConnectionAvailable && isConversationAvailable) {
            isConversationAvailable = true;
            RemoteJoinConversation joinConversation = new RemoteJoinConversation(converId, joinType);
            send2IM(joinConversation);
        }
    }

    /**
     * Used by sendMsg when the visitor chat status changes; sends only while both flags hold.
     */
    public void enterConversation(String converId) {

        NLogger.t("加入会话").i("加入会话请求的converId: %s", converId);

        if (imConnectionAvailable && isConversationAvailable) {
            RemoteEnterConversation enterConversation = new RemoteEnterConversation(converId);
            send2IM(enterConversation);
        }
    }

    /**
     * 流媒体请求
     */
    public void remoteStreamMedia(String converid, int tasktype, String description) {
        // The task id derived from tasktype is stored on the global config, and the callback and
        // leave requests below reuse it.
        if (imConnectionAvailable && isConversationAvailable) {
            GlobalUtilFactory.getGlobalUtil().videoTaskId = GlobalUtilFactory.getGlobalUtil().getVideoTaskId(tasktype);
            RemoteStreamMedia remoteStreamMedia = new RemoteStreamMedia(converid, GlobalUtilFactory.getGlobalUtil().videoTaskId, tasktype, description);
            send2IM(remoteStreamMedia);
        }
    }


    /**
     * 回调流媒体请求
     */
    public void remoteCallBackStreamMedia(String converid, int operation, String description) {
        if (imConnectionAvailable && isConversationAvailable) {
            // Reuses the task id stored by remoteStreamMedia or by an incoming stream-media
            // notice.
            RemoteCallBackStreamMedia remoteStreamMedia = new RemoteCallBackStreamMedia(converid, GlobalUtilFactory.getGlobalUtil().videoTaskId, operation, description);
            send2IM(remoteStreamMedia);
        }
    }


    /**
     * 离开视频会话
     */
    public void remoteLeaveStreamMedia(String converid, String description) {
        if (imConnectionAvailable && isConversationAvailable) {
            // Leaving the video task also marks the conversation unavailable, so the next sendMsg
            // queues or requests service.
            isConversationAvailable = false;
            RemoteLeaveStreamMedia remoteStreamMedia = new RemoteLeaveStreamMedia(converid, GlobalUtilFactory.getGlobalUtil().videoTaskId, description);
            send2IM(remoteStreamMedia);
        }
    }

    /**
     * Schedules the typing preview 3000 ms later; nothing is scheduled without a connection and a
     * conversation.
     */
    public void predicMsg(String msg) {
        if (imConnectionAvailable && isConversationAvailable) {
            predictRun.setMsg(msg);
            GlobalTimer.getInstance().addRunable(predictRun, 3000L);
        }
    }

    /**
     * The request below goes out whatever the conversation flags are; the answers arrive later
     * through receiveMessage.
     */
    public void getUser() {
        RemoteGetUser getUser = new RemoteGetUser();
        send2IM(getUser);
    }

    public void getUserConversation(String target) {
        RemoteGetUserConversation getUserList = new RemoteGetUserConversation(target);
        send2IM(getUserList);
    }

    /**
     * rp, page and callbackid are passed through to the request; the result comes back as a
     * user-history notice in receiveMessage.
     */
    public void getUserHistoryConversions(int rp, int page, String callbackid) {
        RemoteGetUserHistoryConversions history = new RemoteGetUserHistoryConversions(rp, page, callbackid);
        send2IM(history);
    }

    /**
     * Runs the fetch on a pool thread and returns at once; the settings manager handles the
     * result.
     */
    public void getWaiterWindowFunction(final String appkey) {
        NtThreadPools.getInstance().getThread().execute(new Runnable() {
            @Override
            public void run() {
                WaiterSettingManager.getInstance().getChatWindowSettings(appkey);
            }
        });
    }

    private long lastSendLeaveConversation = 0;
    private boolean isLeaveConversation = true;

    /**
     * Raw text of the most recent conversation notice, kept by recieveConversationInfo.
     */
    private String lastConversationInfo;

    /**
     * 接收消息
     */
    public void receiveMessage(String infoStr) {

        NLogger.t("接收消息core层").json(infoStr);

        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (globalUtil == null) {
            return;
        }

        // The client type 1 listener sees every raw string, even when no UI listener is set.
        if (globalUtil.clientType == 1 && waiterListener != null) {
            waiterListener.onReceiveMsg(infoStr);
        }

        // With no UI listener the message is not parsed at all, so none of the flags below are
        // updated.
        if (callbackListener == null) {
            return;
        }

        try {
            JSONObject njso = new JSONObject(infoStr);
            // A missing "m" becomes -1, which matches no code and falls through to the last
            // branch.
            int method = njso.optInt("m", -1);

            if (method == NMsgCode.remoteNotifySendMessage) {
                RemoteNotifySendMessage receiveMsg = new RemoteNotifySendMessage(njso, false);
                String str = receiveMsg.parseSendMessageJson();

                // An empty parse result is neither shown nor stored.
                if (TextUtils.isEmpty(str)) {
                    return;
                }

                if (callbackListener != null) {
                    callbackListener.onReceiveMsg(str);
                }

                // 添加到数据库
                if (receiveMsg.sys != 1 && receiveMsg.sys != 2 && receiveMsg.sys != 5) {
                    // Messages with sys 1, 2 or 5 go to the listener but are not stored and do not
                    // restart the idle check.
                    if (NDbManger.getInstance().getNDBHelper() != null) {
                        NDbManger.getInstance().getNDBHelper().saveMsg(str);
                    }
                    // A received message starts the idle checker if it is not registered yet.
                    checkCoversationTimeout();
                }

            } else if (method == NMsgCode.remoteNotifyConversationInformation) {
                String str = new RemoteNotifyConversationInformation(njso).parseConversationInformationJson();
                // A conversation notice answers the pending service request, so a new request is
                // allowed again.
                isRequestingChat = false;
                recieveConversationInfo(str);
            } else if (method == NMsgCode.remoteNotifyConversationList) {
                String str = new RemoteNotifyConversationList(njso).parseConversationListJson();
                if (callbackListener != null) {
                    callbackListener.onConversationList(str);
                }

            } else if (method == NMsgCode.remoteNotifyConversationMemberInfo) {
                // The parsed string is parsed again below to read body.converid and body.member;
                // getJSONObject throws if either is missing, and the catch at the end swallows
                // that.
                String str = new RemoteNotifyConversationMemberInfo(njso).parseConversationMemberInfoJson();

                if (callbackListener != null) {
                    callbackListener.onConversationMemberInfo(str);
                    JSONObject json = new JSONObject(str);
                    json = json.getJSONObject("body");
                    String converid = json.optString("converid", "");
                    json = json.getJSONObject("member");
                    int chatstatus = json.optInt("chatstatus");
                    int type = json.optInt("type");
                    if (GlobalUtilFactory.getGlobalUtil().clientType == 2 && (type == 1 || type == 3)) {
                        // Example: on the visitor side a member of type 1 or 3 with chatstatus 1
                        // makes the conversation available; chatstatus 0 makes it unavailable and
                        // clears the stored conversation id.
                        isConversationAvailable = chatstatus == 1;

                        // 会话结束, 把云id置空
                        if (!isConversationAvailable) {
                            GlobalUtilFactory.getGlobalUtil().converId = null;
                        }

                    } else if (GlobalUtilFactory.getGlobalUtil().clientType == 2 &&
                            type == 2) {

                    }

                }

            } else if (method == NMsgCode.remoteNotifyConversationTerminated) {
                String str = new RemoteNotifyConversationTerminated(njso).parseConversationTerminatedParse();
                if (callbackListener != null) {
                    callbackListener.onConversationTerminated(str);
                }
                // A terminated conversation clears both availability and the stored converId, so
                // the next send asks for service again, and drops its entry so that the timeout
                // checker never leaves it later.
                isConversationAvailable = false;
                isRequestingChat = false;
                GlobalUtilFactory.getGlobalUtil().converId = null;
                // Removing the entry by the notice's body.converid keeps ConverRunnable from
                // sending a leave for a conversation that has already ended.
                getConversationManager().conversationInfoMap.remove(njso.getJSONObject("body").optString("converid"));

            } else if (method == NMsgCode.remoteNotifyOnPredictMessage) {
                String str = new RemoteNotifyOnPredictMessage(njso).parsePredictMessageJson();
                if (callbackListener != null) {
                    callbackListener.onPredictMessage(str);
                }
            } else if (method == NMsgCode.remoteNotifyQueueInformation) {
                String str = new RemoteNotifyQueueInformation(njso).parseQueueInformationJson();
                if (callbackListener != null) {
                    callbackListener.onQueueInformation(str);
                }
            } else if (method == NMsgCode.remoteNotifyUserInformation) {
                // The parsed user notice is read again for body.status (default -1) and body.type
                // (default 1).
                String str = new RemoteNotifyUserInformation(njso).parseUserInformationJson();
                if (callbackListener != null) {
                    callbackListener.onUserInformation(str);
                    JSONObject json = new JSONObject(str);
                    json = json.getJSONObject("body");
                    int status = json.optInt("status", -1);
                    int type = json.optInt("type", 1);
                    if (globalUtil.clientType == 2 && type == 1) {
                        // Example: a visitor receiving type 1 with status 1 becomes available; any
                        // other status, including a missing one that defaults to -1, clears
                        // availability and the conversation id.
                        isConversationAvailable = status == 1;

                        if (!isConversationAvailable) {
                            GlobalUtilFactory.getGlobalUtil().converId = null;
                        }
                    }
                }
            } else if (method == NMsgCode.remoteNotifyInviteConversationEvaluation) {
                String str = new RemoteNotifyInviteConversationEvaluation(njso).parseInviteEvaluationJson();
                if (callbackListener != null) {
                    callbackListener.onInviteConversationEvaluation(str);
                }
            } else if (method == NMsgCode.remoteNotifySystemMessage) {
                String str = new RemoteNotifySystemMessage(njso).parseSystemInformationJson();
                if (callbackListener != null) {
                    callbackListener.onSystemMessage(str);
                }
            } else if (method == NMsgCode.remoteNotifyUserHistoryConversations) {
                String str = new RemoteNotifyUserHistoryConversations(njso).parseJson();
                if (callbackListener != null) {
                    callbackListener.onUserHistoryConversations(str);
                }
            } else if (method == NMsgCode.remoteNotifyGetGroupListResult) {
                String str = new RemoteNotifyGetGroupListResult(njso).parseJson();
                if (callbackListener != null) {
                    callbackListener.onGetGroupListResult(str);
                }
            } else if (method == NMsgCode.remoteNotifyGetGroupUsersResult) {
                String str = new RemoteNotifyGetGroupUsersResult(njso).parseJson();
                if (callbackListener != null) {
                    callbackListener.onGetGroupUsersResult(str);
                }
            } else if (method == NMsgCode.remoteNotifyCooperate) {
                String str = new RemoteNotifyCooperate(njso).parseJson();
                if (callbackListener != null) {
                    callbackListener.onConversationCooperate(str);
                }
            } else if (method == NMsgCode.remoteNotifyCooperateResult) {
                String str = new RemoteNotifyCooperateResult(njso).parseJson();
                if (callbackListener != null) {
                    callbackListener.onConversationCooperateResult(str);
                }
            } else if (method == NMsgCode.remoteNotifyPendingConversation) {
                // Pending-conversation results reach the listener through the same
                // onConversationCooperateResult callback as cooperate results.
                String str = new RemoteNotifyPendingConversation(njso).parseJson();
                if (callbackListener != null) {
                    callbackListener.onConversationCooperateResult(str);
                }
            } else if (method == NMsgCode.remoteNotifyRobotSwitchArtiFail) {
                String str = new RemoteNotifyRobotSwitchArtiFail(njso).parseJson();
                if (callbackListener != null) {
                    callbackListener.onRobotSwitchResult(str);
                }

            } else if (method == NMsgCode.remoteNotifyStreamMedia) {
                JSONObject body = njso.getJSONObject("body");
                String description = body.optString("description");
                int tasktype = body.optInt("tasktype");
                // The server's task id replaces the stored one, so later callback and leave
                // requests answer this task.
                GlobalUtilFactory.getGlobalUtil().videoTaskId = body.optString("taskid");

                if (callbackListener != null) {
                    callbackListener.onNotifyChatVideo(tasktype, description);
                }

            } else if (method == NMsgCode.remoteNotifyCallBackStreamMedia) {
                JSONObject body = njso.getJSONObject("body");
                String description = body.optString("description");
                GlobalUtilFactory.getGlobalUtil().videoTaskId = body.optString("taskid");
                int operation = body.optInt("operation");
                if (callbackListener != null) {
                    callbackListener.onChatVideoResult(operation, description);
                }
            } else if (method == NMsgCode.remoteNotifyLeaveStreamMedia) {
                JSONObject body = njso.getJSONObject("body");
                String description = body.optString("description");
                // A leave notice goes to the same onChatVideoResult callback as a callback notice,
                // with its operation value.
                GlobalUtilFactory.getGlobalUtil().videoTaskId = body.optString("taskid");
                int operation = body.optInt("operation");
                if (callbackListener != null) {
                    callbackListener.onChatVideoResult(operation, description);
                }
            } else {
                // Fallback for strings without a known top-level method: only a "head" whose m is
                // the send-message code is handled, by parsing its "body" into a received message;
                // anything else is dropped.
                JSONObject json = new JSONObject(infoStr);
                if (json.has("head")) {
                    JSONObject head = json.optJSONObject("head");
                    int m = head.optInt("m");
                    if (m == NMsgCode.remoteSendMessage) {
                        JSONObject body = json.optJSONObject("body");
                        RemoteReceiveSendMessage history = new RemoteReceiveSendMessage();
                        String str = history.parseSendMessageJson(body);
                        if (callbackListener != null) {
                            callbackListener.onReceiveMsg(str);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any parse failure drops the rest of the handling for this message after printing the
            // trace.
            e.printStackTrace();
        }
    }

    /**
     * 客服会话/访客云id the converId
     */
    public void recieveConversationInfo(String str) {

        // Kept before any parsing, so it holds the raw notice even when the JSON below fails.
        lastConversationInfo = str;
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        try {
            // optString falls back to the current converId, so a notice without converid keeps the
            // old id; a missing body throws, is caught, and leaves it unchanged.
            globalUtil.converId = new JSONObject(str).getJSONObject("body").optString("converid", globalUtil.converId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The listener hears the notice before the queue replay and the availability change below.
        if (callbackListener != null) {
            callbackListener.onConversationInformation(str);
        }

        // Only the visitor side runs the idle checker.
        if (globalUtil.clientType == 2) {
            // 访客会话过期检测
            checkCoversationTimeout();
        }

        // 如果会话过期断开,那么在收到会话信息后发送消息
        if (sendingMsgList != null && sendingMsgList.size() != 0) {
            if (isConversationAvailable) {
                // 如果发送缓存消息时,云id还没有过期,则不执行
            } else {
                // Held against saveUnsendMsg, so no message is added while the list is replayed.
                synchronized (sendingMsgList) {
                    // Each queued message is stored and then published in the order it was queued.
                    for (BaseMsg msg : sendingMsgList) {

                        if (TextUtils.isEmpty(msg.converid)) {
                            // Messages queued before any conversation existed take the id from
                            // this notice.
                            msg.converid = globalUtil.converId;
                        }
                        // 保存消息
                        saveMsg2DB(msg.getMsg4DB());
                        // 发送消息
                        send2IM(msg, msg.messageid);
                    }
                    // Cleared inside the lock, so a message queued during the replay cannot be
                    // lost between send and clear.
                    sendingMsgList.clear();
                }
            }
        }

        // This is set after the replay check, so that check still sees the state from before this
        // notice, and before the transfer retry, which needs the conversation available.
        isConversationAvailable = true;

        // eg 会话已经断开了，发送转人工，这样会重新分配会话，将状态标识为可用状态
        NLogger.i("会话超时断开以后, 如果发送的是转人工,需要重新发送 " + isRobotSwitchArtificial);
        if (isRobotSwitchArtificial) {
            isRobotSwitchArtificial = false;
            // The flag is cleared before the call, and the conversation is now available, so the
            // call sends the transfer directly instead of requesting service again.
            sendRobotSwitchArtificial(globalUtil.converId, getNtid(), globalUtil.templateId);
        }
    }

    /**
     * 注册回调
     */
    public void setNSDKCoreListener(NConverCoreListener chatListener) {
        // A null argument leaves the current listener in place; removeListener is the way to clear
        // it.
        if (chatListener != null) {
            NLogger.i("设置UI的callback: %s", chatListener.getClass().getName());
            callbackListener = chatListener;
        } else {
            NLogger.i("设置UI的callback为空");
        }

    }

    /**=====================================================================================================
     * 初始化sdk
     *
     * @return 203 初始化配置信息问题 <br>
     */
    @Override
    public int init(final Context context, GlobalConfig config, final NtalkerCoreCallback result) {

        ((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(LifecycleHandler.get());

        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(LifecycleHandler.get());
        // Everything after the lifecycle registration runs inside this try, so an exception here
        // is printed and init still returns 0.
        try {
            // Marks the app as initialized through the core entry point.
            GlobalUtilFactory.appStatus = 1;

            GlobalUtilFactory.appContext = context.getApplicationContext();

            // 初始化配置信息
            if (context == null || config == null) {
                // Failure is reported both through the callback and through the return value.
                if (result != null) {
                    result.failed(NErrorCode.ERROR_INIT_SDK);
                }
                return NErrorCode.ERROR_INIT_SDK;
            }

            // GlobalUtilFactory.init must succeed before getGlobalUtil returns a config for the
            // rest of the SDK.
            boolean init = GlobalUtilFactory.init(config);
            if (!init) {
                if (result != null) {
                    result.failed(NErrorCode.ERROR_INIT_SDK);
                }
                return NErrorCode.ERROR_INIT_SDK;
            }

            // The rest runs on a pool thread; init returns 0 right away and the final outcome
            // reaches result later.
            NtThreadPools.getInstance().getThread().execute(new Runnable() {
                @Override
                public void run() {
                    final GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
                    if (globalUtil == null) {
                        return;
                    }

                    // This entry point always sets up the visitor side (client type 2); init4app
                    // sets client type 1.
                    globalUtil.clientType = 2;

                    if (keyguardManager == null) {
                        // Only on the first init call, while keyguardManager is still null, is the
                        // background and push checker started.
                        checkProgressActives();
                    }
                    keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                    // 创建本地资源目录
                    globalUtil.createFileDirs(globalUtil.picdir, globalUtil.picthumbdir, globalUtil.audiodir, globalUtil.filedir,
                            globalUtil.videodir);

                    // 获取保存的账号信息
                    JSONObject userinfo = getLoginUserInfo(GlobalUtilFactory.siteId);
                    // With a stored account, the server list is fetched and the saved user logs in
                    // again; result then hears that login's outcome, once. Without one, init
                    // reports success.
                    if (userinfo != null) {
                        // The stored account is read from the config entry written by
                        // saveLoginUserInfo for this site id.
                        NLogger.t("sdk初始化").i("获取已存账号信息 : %s", userinfo);
                        String uname = userinfo.optString("uname");
                        // optString returns an empty string for a missing field, so a stored entry
                        // without userId logs in with an empty id.
                        String userId = userinfo.optString("userId");
                        // 获取服务器
                        NServersManager.getInstance().getServer("sdk初始化");

                        // 自动登录
                        login(userId, uname, result);
                    } else {
                        // Without a stored account no connection is opened; only success is
                        // reported.
                        if (result != null) {
                            result.successed();
                        }
                    }

                }

            });
        } catch (Exception e) {
            e.printStackTrace();

        }

        // 0 means the work was started, not that it succeeded.
        return 0;
    }

    /**
     * Set by autoLoginIM and consumed by login, which opens the IM connection only when it is true
     * and then resets it.
     */
    private boolean isAutoLogin = false;
    /**
     * The ntid of the previous successful login; login compares it with the new ntid to clear the
     * old account's push device status.
     */
    private String lastNtId;

    /**
     * 自动登录
     */
    public void autoLoginIM(int location) {
        // location only tags the log line so the caller can be told apart.
        NLogger.t("IMCC-client").i("autoLoginIM,location:" + location);
        String userId = null;
        String uname = null;

        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (globalUtil == null) {
            return;
        }

        // Without network nothing happens, and isAutoLogin is left unchanged.
        if (!globalUtil.checkNetState()) {
            return;
        }
        // isAutoLogin tells login to open the IM connection after the account is set up. A plain
        // login call leaves it false and does not connect.
        isAutoLogin = true;
        // The visitor side reconnects by logging in again, which opens the IM connection because
        // isAutoLogin is now true.
        if (globalUtil.clientType == 2) {
            // 获取当前访客登陆用户
            userId = getUserId();
            uname = getUserName();
            NLogger.t("IMCC-IM连接").i("autoLoginIM 内存 获取,uname: %s; userId: %s ", uname, userId);
            // The account held in memory is preferred; the stored entry is used only when it has
            // no user id.
            if (TextUtils.isEmpty(userId)) {
                JSONObject loginUserInfo = getLoginUserInfo(GlobalUtilFactory.siteId);
                if (loginUserInfo != null) {
                    uname = loginUserInfo.optString("uname");
                    userId = loginUserInfo.optString("userId");
                    NLogger.t("IMCC-IM连接").i("autoLoginIM,uname: %s; userId: %s ", uname, userId);
                } else {
                    NLogger.t("IMCC-IM连接").i("autoLoginIM,获取本地用户信息失败  登录游客");
                }
            }
            // A null userId here becomes an empty string inside login.
            login(userId, uname, null);
        } else {
            // 如果是客服,直接初始化im连接
            NIMManager.getInstance().setIMCallback(this);
            // The client type 1 side has no login step: it registers the callback again and opens
            // the IM connection directly.
            NIMManager.getInstance().init();
        }
    }

    /**
     * True only while LifecycleHandler reports the application in the foreground.
     */
    public boolean checkAPPAlive() {
        return LifecycleHandler.isApplicationInForeground();
    }

    /**
     * Setup for the client type 1 side; a null context or config, or a failed config init, returns
     * silently with nothing set.
     */
    public void init4app(Context context, GlobalConfig config) {
        if (context == null || config == null) {
            return;
        }

        boolean init = GlobalUtilFactory.init(config);
        if (!init) {
            return;
        }

        final GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (globalUtil == null) {
            return;
        }

        GlobalUtilFactory.appContext = context.getApplicationContext();

        // Site id and server header are copied from the config onto the shared global state.
        GlobalUtilFactory.siteId = config.siteId;
        globalUtil.serverHeader = config.serverHeader;

        // Client type 1 makes receiveMessage forward raw strings to the waiter listener, and makes
        // the background checker change user status instead of leaving conversations.
        globalUtil.clientType = 1;

        keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        Intent in = new Intent(context, ANRService.class);
        // Starts the ANR service with the application's context.
        context.startService(in);

        NtThreadPools.getInstance().getThread().execute(new Runnable() {
            @Override
            public void run() {

                globalUtil.createFileDirs(globalUtil.picdir, globalUtil.picthumbdir, globalUtil.audiodir,
                        globalUtil.filedir, globalUtil.videodir);

                // The server list is fetched only with network; an empty or null list stops the
                // work before the user source is requested.
                if (globalUtil.checkNetState()) {
                    Map<String, String> servermap = NServersManager.getInstance().getServer("APP初始化");
                    if (servermap == null || servermap.size() == 0) {
                        return;
                    }
                    XNAccountManager.getInstance().getUsersource();
                }
            }
        });

        // Marked initialized at once, before the background fetch has finished.
        globalUtil.initSuccess = 1;
    }

    @Override
    public int destroyNSDK() {
        NLogger.t("销毁").i("用户调用 destroyNSDK！");
        // Teardown order: IM connection first, then account, trail, server and database
        // singletons.
        NIMManager.getInstance().disconnectXNIMCC();
        XNAccountManager.getInstance().destroyInstance();
        TrailManager.getInstance().destroyInstance();
        NServersManager.getInstance().destroyInstatnce();
        NDbManger.getInstance().destroyInstance();
        NServersManager.getInstance().destroyInstatnce();

        if (PushManagerFactory.getInstance() != null) {
        }

        if (manager != null) {
            // Dropping the static instance makes the next getInstance build a new object; fields
            // such as the queue and flags are not carried over.
            manager = null;
        }
        return 0;
    }

    public void destroyIMCC() {
        // Drops only the IM connection; account, database and this instance stay in place.
        NIMManager.getInstance().disconnectXNIMCC();
    }

    @Override
    public void removeListener() {
        NLogger.t("销毁").i("移除UI层的callback");
        if (callbackListener != null) {
            callbackListener = null;
        }
    }

    /**
     * The user id of the last login attempt; a default trail is sent only when the id changes.
     */
    String lastuserid = null;

    /**=====================================================================================================
     * 登录
     *
     * @param uid      用户ID
     * @param uname    用户昵称
     * @return -2-未初始化<br>
     *                 0-网络不可用<br>
     *                 1-代表正常访问<br>
     */
    @Override
    public int login(String uid, final String uname, final NtalkerCoreCallback loginResult) {

        final GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();

        // Any earlier pending service request is forgotten, so the next requestChat can send at
        // once.
        isRequestingChat = false;

        if (globalUtil == null) {
            return -2;
        }

        // The conversation id is reset to empty even when the login below fails.
        globalUtil.converId = "";

        // Without network the callback gets 0 and the method returns 0.
        if (!globalUtil.checkNetState()) {
            if (loginResult != null) {
                loginResult.failed(0);
            }
            return 0;
        }

        // A null id is stored and compared as the empty string.
        if (uid == null) {
            uid = "";
        }
        final String userid = uid;

        // The account setup below may block, so it runs on a pool thread and the method returns 1
        // right away.
        NtThreadPools.getInstance().getThread().execute(new Runnable() {
            @Override
            public void run() {

                // Cleared on the worker thread, so a sendMsg arriving during login queues its
                // message.
                isConversationAvailable = false;
                boolean initresult = XNAccountManager.getInstance().initNAcc(userid, uname);

                if (!initresult && loginResult != null) {
                    loginResult.failed(NErrorCode.ERROR_USERID);
                    return;
                }

                final String token = XNAccountManager.getInstance().getToken();
                final String ntid = XNAccountManager.getInstance().getNtid();

                // Example: logging in as "a" twice sends one trail; switching to "b" sends
                // another. sendDefaultTrail sends nothing while the ntid is still empty.
                if (!userid.equals(lastuserid)) {
                    sendDefaultTrail("登录账号" + userid);
                    lastuserid = userid;
                }

                // A token equal to the machine id counts as missing; the callback hears the ntid
                // error first, else the token error, and initSuccess is set to 0.
                if (TextUtils.isEmpty(ntid) || TextUtils.isEmpty(token) || token.equals(globalUtil.getMachineId())) {
                    if (loginResult != null) {
                        if (TextUtils.isEmpty(ntid)) {
                            loginResult.failed(NErrorCode.ERROR_NTID);
                            return;
                        } else if (TextUtils.isEmpty(token) || token.equals(globalUtil.getMachineId())) {
                            loginResult.failed(NErrorCode.ERROR_TOKEN);
                            return;
                        }
                    }
                    globalUtil.initSuccess = 0;
                    return;
                }

                // 创建数据库
                String userId = getInstance().getUserId();
                // One database per user id, created before the IM connection so incoming messages
                // can be stored.
                createDB(userId);

                NIMManager.getInstance().setIMCallback(SDKCoreManager.this);

                // Only the autoLoginIM path opens the connection here; a plain login call sets up
                // the account without connecting.
                if (isAutoLogin) {
                    NLogger.t("销毁").i("AutoLogin 连接了IM");

                    // 设置自动登录状态
                    isAutoLogin = false;
                    // 连接im
                    NIMManager.getInstance().init();
                }

                globalUtil.initSuccess = 1;

                // Saved under the site id, which init and autoLoginIM read back through
                // getLoginUserInfo.
                saveLoginUserInfo(GlobalUtilFactory.siteId, userid, uname);

                if (loginResult != null) {
                    loginResult.successed();
                }

                // 账号切换后移除上一个账号的推送设备状态
                IPushManager instance = PushManagerFactory.getInstance();
                // Example: a previous ntid "A" and a new ntid "B" remove "A"'s push device status;
                // the first login, with lastNtId empty, removes nothing.
                if (instance != null && GlobalUtilFactory.pushEnable
                        && !TextUtils.isEmpty(lastNtId) && !ntid.equals(lastNtId)) {
                    instance.removeDeviceStatus(lastNtId, GlobalUtilFactory.siteId);
                }
                lastNtId = ntid;

            }
        });

        NLogger.t("登录").i("autoLoginIM 登录后 : " + uid);
        try {
            // Runs on the caller thread, so it resets the stored callback content before the
            // background login completes.
            saveConfig("content", "", ConfigDBKeyName.callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 1 means the login was started; the result arrives through loginResult.
        return 1;
    }

    /**
     * Empties the current site's conversation map after walking its entries, then discards all
     * per-site conversation managers, so getConversationManager creates fresh ones.
     */
    private void clearLastUserConversation() {
        Map<String, ConversationInfo> conversationInfoMap = getConversationManager().conversationInfoMap;

        NLogger.t("登录").i("清除上一一个账号的会话信息 存在会话个数: " + conversationInfoMap.size());

        if (conversationInfoMap != null && conversationInfoMap.size() != 0) {
            // 遍历所有会话,断开会话
            for (Map.Entry<String, ConversationInfo> entry : conversationInfoMap.entrySet()) {
                ConversationInfo value = entry.getValue();
                String converId = value.getConverid();
                if (TextUtils.isEmpty(converId)) {
                    leaveConversation(converId);
                }
            }
            conversationInfoMap.clear();
        }

        nConversationManagerMap.clear();
    }

    /**
     * 发送默认轨迹
     *
     * @param title 轨迹标题
     */
    public void sendDefaultTrail(String title) {
        NLogger.t("轨迹").i("发送默认轨迹: %s", title);
        // Needs a non-empty title and a logged-in ntid; otherwise no trail is built.
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(getNtid())) {
            TrailCollector page0 = new TrailCollector();
            page0.title = title;
            page0.pagelevel = "1";
            // The page id is this class's simple name, marking the trail as coming from the SDK
            // core.
            page0.pageid = this.getClass().getSimpleName();
            startAction(TrailType.none, page0);
        }
    }

    /**
     * 【登录 针对APP】
     *
     * @param uid   用户ntid（用户ID）
     * @param uname 用户昵称
     * @param token 用户token
     */
    public void login4app(String uid, String uname, String token) {
        // Both uid and uname must be non-empty; token is saved as given.
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(uname)) {
            return;
        }
        final GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (globalUtil == null) {
            return;
        }

        // APP自动登录保存用户信息
        try {
            JSONObject json = new JSONObject();
            json.put("siteId", GlobalUtilFactory.siteId);
            json.put("ntid", uid);
            json.put("token", token);
            json.put("uname", uname);

            // The account is saved before the network check, so it persists even when no
            // connection follows.
            XNAccountManager.getInstance().saveAPPAccountInfo(json);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!globalUtil.checkNetState()) {
            return;
        }

        // Cleared on the caller thread, before the background connection starts.
        isConversationAvailable = false;

        NtThreadPools.getInstance().getThread().execute(new Runnable() {
            @Override
            public void run() {

                // 创建数据库
                String userId = getUserId();
                createDB(userId);

                NIMManager.getInstance().setIMCallback(SDKCoreManager.this);
                // Unlike login, this path always opens the IM connection.
                NIMManager.getInstance().init();
            }
        });

    }

    /**============================================================
     * 登出
     *
     * @return -3 未初始化, 1 网络不可用, 0 正常
     */
    @Override
    public int logout() {

        // Return codes: -3 without config, 1 without network, 0 once the background reset has been
        // started.
        NLogger.t("登录").i("用户调用 logout！");

        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (globalUtil == null) {
            return -3;
        }

        if (!globalUtil.checkNetState()) {
            return 1;
        }

        NtThreadPools.getInstance().getThread().execute(new Runnable() {
            @Override
            public void run() {
                // Both flags drop at once, so every later send queues until the connection and a
                // conversation come back.
                isConversationAvailable = false;
                imConnectionAvailable = false;
                if (globalUtil.clientType == 2) {
                    // The visitor side then logs in again with an empty id and name.
                    login("", "", null);
                }
            }
        });
        return 0;
    }

    @Override
    public int startChat() {
        // Service is requested only when the conversation manager's autoconnect value is 0; the
        // return value is 0 in every case.
        if (getConversationManager().autoconnect == 0) {
            NLogger.t("请求客服").i("请求客服 444444");
            requestChat(3);
        }
        return 0;
    }


    /**
     * 获取商品信息
     *
     * @param goodsId 商品id
     */
    public String getGoodInfo(String goodsId) {
        // Returns an empty string without config or network; otherwise the goods manager's result.
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (globalUtil == null) {
            return "";
        }
        if (!globalUtil.checkNetState()) {
            return "";
        }
        return GoodsInfoManager.getInstance().getGoodsInfo(goodsId);
    }

    /**
     * Trails held while offline, keyed by trail type, so a later trail of the same type replaces
     * an earlier one; requestChat flushes them.
     */
    private Map<TrailType, TrailCollector[]> unSendTrailMap = new ConcurrentHashMap<>();

    @Override
    public int startAction(TrailType trailType, TrailCollector... trailbody) {
        NLogger.t("轨迹").i("trailType: %s; trailCollectors: %s", trailType, Arrays.toString(trailbody));
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        // Offline trails are kept for later and 0 is still returned.
        if (globalUtil == null || !globalUtil.checkNetState()) {
            unSendTrailMap.put(trailType, trailbody);
            return 0;
        }
        TrailManager.getInstance().upLoadTrail(trailType, trailbody);
        return 0;
    }

    @Override
    public void onLoginStatus(int status) {
        // Both the UI listener and the waiter listener hear every status before the flag is
        // updated.
        if (callbackListener != null) {
            callbackListener.onIMStatus(status);
        }
        if (waiterListener != null) {
            waiterListener.onIMConnectStatus(status);
        }

        // Only STATUS_CONNECTED counts as connected. Every other status marks IM unavailable and
        // sends new messages to the cache.
        imConnectionAvailable = status == NIMClient.STATUS_CONNECTED;
    }

    @Override
    public void onSendMsgStatus(String msgId, boolean isSuccess) {

        NLogger.t("消息回执").i("发送消息回执msgId: %s", msgId);

        // Receipts are only forwarded; the stored message status changes through updateMsgStatus.
        if (callbackListener != null) {
            callbackListener.onSendStatus(msgId, isSuccess);
        }
    }

    public void updateMsgStatus(String msgId, int status) {
        try {
            // Exceptions, including a database helper that does not exist yet, are printed and
            // ignored.
            NDbManger.getInstance().getNDBHelper().upDateMsg(msgId, status);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 获取应用设置参数
     *
     * @param appkey 应用key
     */
    public void getChatWinSettings(final String appkey) {
        NtThreadPools.getInstance().getThread().execute(new Runnable() {
            @Override
            public void run() {
                // The listener current when the pool thread runs receives the settings.
                SettingsManager.getInstance().getChatWindowSettings(appkey, callbackListener);
            }
        });
    }

    public String getChatWinSettingsForLocal(final String appkey) {
        // Reads settings already stored on the device, with no network request.
        return SettingsManager.getInstance().getChatWindowSettingsForLocal(appkey);
    }

    /**
     * 发送评价
     */
    public void sendEvaluation(String converid, int type, String remark,
                               RemoteEvaluationConversion.NtEvaluation... evaluation) {
        // Sent regardless of the conversation flags; send2IM still needs network.
        RemoteEvaluationConversion eva = new RemoteEvaluationConversion(converid, type, remark, evaluation);
        send2IM(eva);
    }

    /**
     * 发送会话小结
     */
    public void sendSummary(String converid, RemoteSummaryConversation.NtSummary... summary) {
        NLogger.t("发送消息").i("converid: " + converid + "; summary: " + Arrays.toString(summary));
        // The summary items are passed through unchanged into the request.
        RemoteSummaryConversation sum = new RemoteSummaryConversation(converid, summary);
        send2IM(sum);
    }

    public void sendConversationAssociateResult(String converid, int opetation, String taskid, int cooptype, String
        description) {
        NLogger.t("发送消息").i("converid: " + converid + "; opetation: " + opetation + "; taskid: " + taskid + "; cooptype:" +
                " " +
                         cooptype + "; description: " + description);
        // Builds the same result message as sendConversationCooperateResult.
        NConversationAssociateSendResult result = new NConversationAssociateSendResult(converid, opetation, taskid,
                cooptype, description);
        send2IM(result);
    }

    /**
     * 发送会话关联
     */
    public void sendConversationAssociate(String converid, String taskid, String vistorname, int cooptype, String
        description, NConversationAssociate.NCooperateTargets... targets) {
        NLogger.t("发送消息-协同会话").i("converid: " + converid + "; taskid: " + taskid + "; vistorname: " + vistorname + ";" +
                " " + "cooptype: " +

                cooptype + "; description: " + description + "; targets: " + Arrays.toString(targets));
        // targets lists the cooperation targets included in the request.
        NConversationAssociate ass = new NConversationAssociate(converid, taskid, vistorname, cooptype, description,
                targets);
        send2IM(ass);
    }

    /**
     * 留言
     *
     * @param leaveinfos 留言信息
     */
    public void sendLeaveMsg(final String leaveinfos) {

        NLogger.t("发送消息-留言").json(leaveinfos);

        // Sending runs on a pool thread; no result is reported here.
        NtThreadPools.getInstance().getThread().execute(new Runnable() {
            @Override
            public void run() {
                SettingsManager.getInstance().sendLeaveMsg(leaveinfos);
            }
        });
    }

    public void getFastQuestion(final String templateid, final String etype) {
        NtThreadPools.getInstance().getThread().execute(new Runnable() {
            @Override
            public void run() {
                String fastQuestion = SettingsManager.getInstance().getFastQuestion(templateid, etype);
                // An empty answer or a missing listener means the callback is skipped.
                if (!TextUtils.isEmpty(fastQuestion) && callbackListener != null) {
                    callbackListener.onFastQuestion(fastQuestion);
                }
            }
        });
    }

    public JSONArray getCoversationListByUserid(String siteid, String userid) {
        // Delegates to the REST manager on the caller thread.
        return NRestfulManager.getInstance().getCoversationListByUserid(siteid, userid);
    }

    public List<String> getHistoryMsgByConverId(String siteid, String converId, int page, int per_page, int order) {
        // Runs on the caller thread; page, per_page and order are passed through unchanged.
        return NRestfulManager.getInstance().getHistoryMsgByConverId(siteid, converId, page, per_page, order);
    }

    public void setWaiterListener(NWaiterListener waiterListener) {
        // The listener that receives raw incoming strings and IM status on the client type 1 side.
        this.waiterListener = waiterListener;
    }

    public void removerWaiterListener() {
        if (waiterListener != null) {
            waiterListener = null;
        }
    }

    public void getPendingConversationList(int rp, int page) {
        // The result returns as a pending-conversation notice in receiveMessage.
        RemoteGetPendingConversation pending = new RemoteGetPendingConversation(rp, page);
        send2IM(pending);
    }

    public void sendInviteEvaluationConverstion(String converid) {
        // Sent regardless of the conversation flags.
        RemoteInviteEvaluationConverstion eva = new RemoteInviteEvaluationConverstion(converid);
        send2IM(eva);
    }

    public void sendConversationCooperateResult(String converid, int opetation, String taskid, int cooptype, String
        description) {
        NLogger.t("协同请求").i(
                "converid: "+converid+"; " +
                "opetation: "+opetation+"; " +
                "taskid: "+taskid+"; " +
                "cooptype: "+ cooptype +"; " +
                "description: "+description);
        NConversationAssociateSendResult result = new NConversationAssociateSendResult(converid, opetation, taskid,
                                                                                       cooptype, description);
        send2IM(result);
    }

    public void getTemplateInfoList(final NtalkerGetTemplateIdsCallbak callback) {
        NtThreadPools.getInstance().getThread().execute(new Runnable() {
            @Override
            public void run() {
                // The fetch runs first; the callback hears it only when a config exists and the
                // list is non-null.
                List<TemplateIdInfo> templateInfoList = NRestfulManager.getInstance().getTemplateInfoList();
                GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
                if (globalUtil == null) {
                    return;
                }

                if (templateInfoList != null && callback != null) {
                    callback.onGetTemplateIdInfos(templateInfoList);
                }
            }
        });

    }

    public void setNANRErrorListener(NANRErrorListener anr) {
        this.anr = anr;
    }

    public void handleANR() {
        // Requires a handler set earlier through setNANRErrorListener.
        anr.handleAnrError();
    }

    private void createDB(String dbName) {
        NDbManger.getInstance().createDb(dbName);
    }

    private void saveMsg2DB(final String msg) {
        // The helper is checked on the caller thread; the save itself runs on a pool thread.
        if (NDbManger.getInstance().getNDBHelper() != null) {
            NtThreadPools.getInstance().getThread().execute(new Runnable() {
                @Override
                public void run() {
                    NDbManger.getInstance().getNDBHelper().saveMsg(msg);
                }
            });
        }
    }

    /**
     * True once the background timeout has dropped the connection; coming back to the foreground
     * reconnects and clears it.
     */
    private boolean backgroundFlag = false;
    /**
     * Checks counted while the app is in the background, each standing for 2 seconds.
     */
    private int bgCount = 0;

    private void checkProgressActives() {
        final GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (globalUtil == null) {
            return;
        }
        // Registered with GlobalTimer at 2000 ms; each run checks foreground state, then the push
        // state.
        GlobalTimer.getInstance().addRunable(new Runnable() {
            @Override
            public void run() {
                if (!checkAPPAlive()) {
                    // Example: bgCount grows while bgCount * 2000 <= 120000, through 60 to 61; at
                    // 61, 122000 > 120000 runs the disconnect once, about two minutes after going
                    // to the background.
                    if ((bgCount * 2 * 1000) > activeTimeout && !backgroundFlag) {
                        if (globalUtil.clientType == 2) {
                            // 遍历所有会话,断开会话
                            for (Map.Entry<String, ConversationInfo> entry : getConversationManager().conversationInfoMap.entrySet()) {
                                ConversationInfo value = entry.getValue();
                                // The visitor side leaves every known conversation and forgets
                                // them all.
                                leaveConversation(value.getConverid());
                            }
                            getConversationManager().conversationInfoMap.clear();
                        } else if (globalUtil.clientType == 1) {
                            // The client type 1 side reports status 0 instead of leaving
                            // conversations.
                            changeUserStatus(0);
                        }
                        NIMManager.getInstance().disconnectXNIMCC();
                        // Set so the disconnect runs once, while bgCount stays past the limit.
                        backgroundFlag = true;
                        NLogger.t("后台逻辑").i("120秒进入后台,关闭连接！");
                    } else if ((bgCount * 2 * 1000) <= activeTimeout) {
                        NLogger.t("后台逻辑").i("进入后台计时！");
                        bgCount++;
                        backgroundFlag = false;
                    }
                } else {
                    // Any foreground check resets the count, so the two minutes start over on the
                    // next background period.
                    bgCount = 0;
                    if (backgroundFlag) {
                        NLogger.t("后台逻辑").i("进入前台, 恢复连接！");
                        // The reconnect uses location 5 in the log.
                        autoLoginIM(5);
                        backgroundFlag = false;
                    }
                }

                IPushManager instance = PushManagerFactory.getInstance();
                // With a live connection push is reported off, unless push is already marked
                // stopped; without one, push is reported on while the app is in the background.
                if (imConnectionAvailable) {
                    if (GlobalUtilFactory.checkPushEnable() && instance != null && !GlobalUtilFactory.isStopPush) {
                        NLogger.t("推送").i("关闭推送");
                        instance.reportDeviceStatus(0, getNtid(), GlobalUtilFactory.siteId);
                    }
                } else {
                    if (GlobalUtilFactory.checkPushEnable() && PushManagerFactory.getInstance() != null
                            && GlobalUtilFactory.isStopPush && !LifecycleHandler.isApplicationInForeground()) {
                        NLogger.t("推送").i("打开推送");
                        instance.reportDeviceStatus(1, getNtid(), GlobalUtilFactory.siteId);
                    }
                }
            }
        }, 2 * 1000);
    }

    private JSONObject getLoginUserInfo(String siteid) {
        // An empty site id, a missing entry and unparsable JSON all return null.
        if (TextUtils.isEmpty(siteid)) {
            return null;
        }
        // The entry for this site id in the login-info config, as written by saveLoginUserInfo and
        // setLoginFlag.
        String uidinfo = getConfig(siteid, "", ConfigDBKeyName.ntloginuserinfo);
        if (!TextUtils.isEmpty(uidinfo)) {
            try {
                return new JSONObject(uidinfo);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    private void saveLoginUserInfo(String appKey, String userId, String uname) {
        // Callers pass the site id as appKey, which keeps the write under the same key the read
        // uses.
        saveLoginUserInfo(appKey, userId, uname, "");
    }

    /**
     * Reads the stored JSON and adds the flag, so userId, uname and token stay as they were.
     */
    public void setLoginFlag(boolean isLogin) {
        try {
            String info = getConfig(GlobalUtilFactory.siteId, "", ConfigDBKeyName.ntloginuserinfo);
            JSONObject json = null;
            if (!TextUtils.isEmpty(info)) {
                json = new JSONObject(info);
            } else {
                json = new JSONObject();
            }
            json.put("login", isLogin);
            saveConfig(GlobalUtilFactory.siteId, json.toString(), ConfigDBKeyName.ntloginuserinfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * False when nothing is stored, when "login" is missing, or when the JSON cannot be parsed.
     */
    public boolean getLoginFlag() {
        String info = getConfig(GlobalUtilFactory.siteId, "", ConfigDBKeyName.ntloginuserinfo);
        if (TextUtils.isEmpty(info)) {
            return false;
        } else {
            try {
                JSONObject json = new JSONObject(info);
                return json.optBoolean("login", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Reads under GlobalUtilFactory.siteId and writes under appKey, merging into existing fields
     * such as "login".
     */
    private void saveLoginUserInfo(String appKey, String userId, String uname, String token) {
        try {
            String info = getConfig(GlobalUtilFactory.siteId, "", ConfigDBKeyName.ntloginuserinfo);
            JSONObject json = null;
            if (!TextUtils.isEmpty(info)) {
                json = new JSONObject(info);
            } else {
                json = new JSONObject();
            }
            json.put("userId", userId);
            json.put("uname", uname);
            json.put("token", token);
            saveConfig(appKey, json.toString(), ConfigDBKeyName.ntloginuserinfo);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-null while the idle checker is registered; checkCoversationTimeout and ConverRunnable
     * use it so at most one checker runs at a time.
     */
    private ConverRunnable cRun;

    /**
     * Registers the idle checker only when none is registered.
     */
    private void checkCoversationTimeout() {

        NLogger.w("检查会话是否过期  3分钟");

        if (cRun == null) {
            cRun = new ConverRunnable();
            GlobalTimer.getInstance().addRunable(cRun, 2 * 1000);
        }
    }

    /**
     * Leaves conversations idle for over three minutes and removes itself once none remain or IM
     * is down.
     */
    private class ConverRunnable implements Runnable {

        @Override
        public void run() {
            long now = System.currentTimeMillis();
            for (Map.Entry<String, ConversationInfo> entry : getConversationManager().conversationInfoMap.entrySet()) {
                ConversationInfo value = entry.getValue();
                long lastMsgTime = value.getLastMsgTime();
                // Example: a lastMsgTime of 0 means never stamped and is skipped; now -
                // lastMsgTime = 200000 exceeds 180000, so the conversation is left.
                if (lastMsgTime != 0 && (now - lastMsgTime) > conversationTimeout) {
                    if (TextUtils.isEmpty(value.getConverid())) {

                        // An entry without a conversation id cannot be left on the server, so it
                        // is only removed locally.
                        getConversationManager().conversationInfoMap.remove(entry.getKey());
                        NLogger.w("会话 Converid 为 null 移除!");

                    } else {
                        // leaveConversation sends only while both flags hold, but the entry is
                        // removed either way.
                        leaveConversation(value.getConverid());
                        getConversationManager().conversationInfoMap.remove(value.getConverid());
                        NLogger.w("检查会话已过期 !");
                    }
                }
            }

            // With no conversations left there is nothing to watch; a later send or received
            // message registers a new checker.
            if (getConversationManager().conversationInfoMap.size() == 0) {
                GlobalTimer.getInstance().removeRunable(this);
                cRun = null;
            }

            // eg 如果im连接不可用, 那么也将会话检测中移除
            if (!imConnectionAvailable) {
                // Without IM the checker also stops, so conversations are not timed out while
                // disconnected.
                GlobalTimer.getInstance().removeRunable(this);
                cRun = null;
            }
        }
    }

    private NIMMessage getDocMsg(BaseMsg msg, String msgId) {
        try {

            GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
            if (globalUtil == null) {
                return null;
            }

            // Every outgoing request uses the same fixed type and subtype values, an empty sender
            // and the given message id.
            NIMMessage docMsg = new NIMMessage();
            docMsg.setSubType(11);
            docMsg.setType(6);
            docMsg.setFromUser("");
            // The recipient is built from the current site id.
            docMsg.setToUser(GlobalUtilFactory.siteId + ":NDolphin");
            docMsg.setMessageid(msgId);

            // The globally stored conversation id wins; the message's own converid is used only
            // while the global one is empty.
            if (!TextUtils.isEmpty(globalUtil.converId)) {
                docMsg.setToConversation(globalUtil.converId);
            } else {
                docMsg.setToConversation(msg.converid);
            }

            // The payload is the message's own send format.
            docMsg.setContentString(msg.createMsg4Send());
            return docMsg;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception yields null, which send2IM skips without sending.
        return null;
    }

    /**
     * 在IM或者待客云不可用的情况下,缓存消息
     *
     * @param msg 待发送的消息
     */
    private void saveUnsendMsg(BaseMsg msg) {
        NLogger.t("存消息").i("IM或者待客云不能用,保存消息 = " + msg.messageid);
        // The lock is shared with the replay in recieveConversationInfo, so adding and replaying
        // never overlap.
        synchronized (sendingMsgList) {
            if (sendingMsgList.size() != 0) {
                for (BaseMsg msgs : sendingMsgList) {
                    // Example: queueing id "x" twice keeps one copy; messageid must not be null
                    // for the queued message.
                    if (msgs.messageid.equals(msg.messageid)) {
                        return;
                    }
                }
            }
            sendingMsgList.add(msg);
        }
    }

    private void requestChat(int location) {
        // Without network the pending flag is cleared and nothing is sent.
        if (!GlobalUtilFactory.getGlobalUtil().checkNetState()) {
            isRequestingChat = false;
            return;
        }

        if (unSendTrailMap.size() != 0) {
            // Trails kept while offline go out before the service request, and the map is cleared.
            for (Map.Entry<TrailType, TrailCollector[]> entry : unSendTrailMap.entrySet()) {
                startAction(entry.getKey(), entry.getValue());
            }
            unSendTrailMap.clear();
        }

        long now = System.currentTimeMillis();
        // Example: a request at time t blocks another at t + 3 s; at t + 6 s the flag is reset and
        // a new request goes out if there is still no conversation.
        if (now - lastRequestchatTime > 5 * 1000) {
            isRequestingChat = false;
        }
        NLogger.t("发送消息").i("请求客服,是否有正在请求客服 " + isRequestingChat);

        // A request goes out only when none is pending and no conversation is available.
        if (!isRequestingChat && !isConversationAvailable) {
            isRequestingChat = true;
            lastRequestchatTime = now;
            NLogger.t("请求客服").i("请求客服requestChat，location：%s", location);
            RemoteRequestChat requestChat = new RemoteRequestChat();
            send2IM(requestChat);
        }
    }

    /**
     * Time of the last service request sent, used for the five-second window in requestChat.
     */
    private long lastRequestchatTime = 0;
    /**
     * True from a sent service request until a conversation notice, termination, leave, login, a
     * failed network check or the five-second window clears it.
     */
    private boolean isRequestingChat = false;

    private void send2IM(BaseMsg msg) {
        // Each call without an id gets a new one from MsgUtils.
        send2IM(msg, MsgUtils.getMsgId());
    }

    private void send2IM(BaseMsg msg, String msgId) {
        final GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (globalUtil == null) {
            return;
        }
        // Without network the message is dropped, not queued; only sendMsg queues.
        if (!globalUtil.checkNetState()) {
            return;
        }
        // Wrapping fails to null without a config or on an exception, and then nothing is
        // published.
        final NIMMessage docMsg = getDocMsg(msg, msgId);
        if (docMsg != null) {
            NLogger.t("发送消息").i("发送消息的内容：%s", docMsg);
            NIMManager.getInstance().publishMessage(docMsg);
        }
    }

    public String getToken() {
        // The getters in this group delegate to the account manager's current values.
        return XNAccountManager.getInstance().getToken();
    }

    public String getNtid() {
        return XNAccountManager.getInstance().getNtid();
    }

    public String getUserId() {
        return XNAccountManager.getInstance().getUserId();
    }

    public String getUserName() {
        return XNAccountManager.getInstance().getUserName();
    }

    public void setHyperMsg(String url) {
        if (callbackListener != null) {
            // Forwards the url to the UI listener when one is set.
            callbackListener.getHyperMsg(url);
        }
    }

    public void setHyper4OpenOtherPage(String jsonStr) {
        if (callbackListener != null) {
            callbackListener.setHyper4OpenOtherPage(jsonStr);
        }
    }

    public void getHyperMediaParams() {

    }

    public void sendHyperText(String content) {
        // Forwards the content to the UI listener, which handles sending it.
        if (callbackListener != null) {
            callbackListener.sendHyperText(content);
        }
    }

    public int getLoginType() {
        // Returns the account manager's login type unchanged.
        return XNAccountManager.getInstance().getLogintype();
    }

    public boolean isImConnectionAvailable() {
        // Reports the flag set by onLoginStatus.
        return imConnectionAvailable;
    }

    public void saveConfig(String key, Object value, ConfigDBKeyName configDBKey) {
        // A new helper per call, pointed at the given config key.
        NtConfigDbHelper sp = new NtConfigDbHelper();
        sp.setConfigDBKeyName(configDBKey);
        // Only String, Integer and Boolean are stored; any other value type is ignored.
        if (value instanceof String) {
            sp.putString(key, value.toString());
        } else if (value instanceof Integer) {
            sp.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            sp.putBoolean(key, (Boolean) value);
        }
    }

    public <T> T getConfig(String key, Object defaultValue, ConfigDBKeyName configDBKey) {
        NtConfigDbHelper sp = new NtConfigDbHelper();
        sp.setConfigDBKeyName(configDBKey);
        Object value = null;
        // The default value's type picks the getter: getConfig(siteid, "", key) returns a String.
        // A default of any other type returns null.
        if (defaultValue instanceof String) {
            value = sp.getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Integer) {
            value = sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            value = sp.getBoolean(key, (Boolean) defaultValue);
        }
        // Unchecked cast, so the caller's expected type must match the default value's type.
        return (T) value;
    }

}
