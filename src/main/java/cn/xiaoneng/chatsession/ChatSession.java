/*
 * Runs one customer-service chat as a state machine that a OneTimer polls through run() once a
 * second. Each tick moves _status through a sequence of steps: load the server list (from memory,
 * a 15-minute shared-preferences cache, or an HTTP fetch), request a kefu in mode 0, open the MQTT
 * connection through IAPPConnection, then log into the room. Results that arrive later come back
 * through the serverhandler and kefuhandler Handlers and through the IAPPListener callbacks
 * onConnectStatus, onPublish and onPublishACK. Those callbacks update _chatUsers, _chatScene and
 * MessageRouter. Every state change goes through updateStatus, which derives a UI status code and
 * sends it to the XNSDKCoreListener. sleepThisChat, resetThisTchat, clearThisTchat and destory
 * tear the connection down to different depths, and startToRequest restarts the cycle.
 */
package cn.xiaoneng.chatsession;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.xiaoneng.api.APPConnectionFactory;
import cn.xiaoneng.api.IAPPConnection;
import cn.xiaoneng.api.IAPPListener;
import cn.xiaoneng.chatcore.GlobalParam;
import cn.xiaoneng.chatcore.ServersURL;
import cn.xiaoneng.chatcore.XNSDKCore;
import cn.xiaoneng.chatmsg.BaseMessage;
import cn.xiaoneng.chatmsg.ChatFileMsg;
import cn.xiaoneng.chatmsg.ChatPictureMsg;
import cn.xiaoneng.chatmsg.ChatRichTextMsg;
import cn.xiaoneng.chatmsg.ChatSystemMsg;
import cn.xiaoneng.chatmsg.ChatTextMsg;
import cn.xiaoneng.chatmsg.ChatVideoMsg;
import cn.xiaoneng.chatmsg.ChatVoiceMsg;
import cn.xiaoneng.chatmsg.TChatCommandString;
import cn.xiaoneng.coreapi.ChatBaseUser;
import cn.xiaoneng.coreapi.ChatKFUser;
import cn.xiaoneng.coreapi.ChatVisitUser;
import cn.xiaoneng.coreapi.XNSDKCoreListener;
import cn.xiaoneng.utils.NtLog;
import cn.xiaoneng.utils.OneTimer;
import cn.xiaoneng.utils.XNCoreUtils;
import cn.xiaoneng.utils.XNHttpUitls;
import cn.xiaoneng.utils.XNSPHelper;
import cn.xiaoneng.utils.XmlParseUtil;
import cn.xiaoneng.utils.ZipUtils;
import cn.xiaoneng.xpush.XPush;
import cn.xiaoneng.xpush.manager.XPushRight;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts both as the timer task (Runnable) and as the connection callback target (IAPPListener), so
 * the fields below are read and written from the timer tick, from the two Handlers and from
 * connection callbacks.
 */
public class ChatSession implements Runnable, IAPPListener {

    /**
     * Values held in _status; run() checks them as a sequence of blocks each tick, and the failure
     * states 2, 5 and 8 fall back to an earlier state once their retry interval has passed.
     */
    private static final int CS_INIT = 0;
    private static final int CS_GETTINGSERVER = 1;
    private static final int CS_GETSERVERFAILED = 2;
    private static final int CS_GOTSERVER = 3;
    private static final int CS_REQUESTINGKEFU = 4;
    private static final int CS_REQUSETKEFUFAILED = 5;
    private static final int CS_REQUESTEDKEFU = 6;

    /**
     * Room-login states: roomConnect sets 7, the LoginResult handler sets 8 or 9, and run() turns
     * 7 into 8 after MAX_LOGININGTCHAT_TIMEOUT.
     */
    private static final int CS_LOGININGTCHAT = 7;
    private static final int CS_LOGINTCHATFAILED = 8;
    private static final int CS_LOGINTCHATSUCCESS = 9;

    /**
     * Values held only in _mqtt_status, which is written nowhere but onConnectStatus; it is
     * tracked apart from _status so the connection and the login step can differ.
     */
    private static final int CS_CONNECTTING_MQTT = 10;
    private static final int CS_DISCONNECT_MQTT = 11;
    private static final int CS_CONNECT_MQTT_SUCCESS = 12;

    private static final int CS_ROBERT = 13;

    /**
     * When true, updateStatus reports UI status 6 whatever updateUIstatus computed.
     */
    private boolean is_Robert = false;

    /** 当前的客服Id */
    private String _settingid = null;
    /** 当前的客服名字 */
    private String _settingname = null;
    /** 客服id的siteid */
    private String _thisSiteid = null;

    /** T2空闲客服 */
    private String _currentkfuid = null;
    /** 当前的客服名字 */
    private String _currentkfuname = null;

    /**
     * 固定指定的客服id
     */
    private String _kfuid = null;
    /**
     * 固定指定的客服名
     */
    private String _kfuname = null;

    /**
     * 聊天事件回调接口
     */
    private XNSDKCoreListener _listener = null;

    /** 内嵌的聊天用户列表 */
    private Map<String, ChatBaseUser> _chatUsers = null;
    /** 内嵌的会话场景 */
    private ChatScene _chatScene = null;
    /** 消息路由器 */
    private MessageRouter _msgrouter = null;

    /**
     * Used for sendStatisticalData counters and for getGoodsInfo in run().
     */
    public XNSDKCore _core = null;

    /** 本地的会话状态 */
    private int _status = CS_INIT;
    /** 本地的MQTT链接状态 */
    private int _mqtt_status = CS_DISCONNECT_MQTT;

    /* 状态变迁的时间戳 */
    private long _statusTimeStamp = 0;

    /* 发送消息的时间戳 */
    public long _sendMessageTimeStamp = 0;

    /* keepalive的时间戳 */
    private long _keepAliveTimeStamp = 0;
    /* 请求T2的时间戳 */
    private long _requestChatSessionTimeStamp = 0;

    /** 服务器请求地址 */
    public ServersURL _severUrl = null;
    /** MQTT 链接 */
    private IAPPConnection _appconn = null;

    /** 会话Id:创建会话时生成,recreat时沿用传入的id */
    private String _chatsessionid = null;

    /*  定时器 */
    private OneTimer _timer = null;

    /**
     * Retry counter for the failure branch of serverhandler. It starts at 1 and is incremented
     * before each delay of 5*getServerNum seconds, so the three retries wait 10, 15 and 20 seconds
     * before the cached-address fallback is used.
     */
    private int getServerNum = 1;

    /** 是否已经登陆进聊天服务 */
    private boolean _LoginTchatSuccess = false;
    /** 是否正在排队 */
    private boolean _isQuenuing = false;
    /**
     * 是否被唤醒：
     */
    private boolean _isWakeUp = true;
    // 是否被停止重新连接：如：被删除了账号的时候
    private boolean _isStopToRequest = false;
    // 当前服务的客服是否为T1或者T2客服
    public int _usertype = 0; ///0 T2,1 T1

    /** 最小的刷新间隔：1秒 */
    private static int TIMERINTERVAL = 1000;
    /** 90秒钟一个心跳 */
    private static int KEEPALIVE_TIME = 90000;
    /** 登录tchat超时：2秒 */
    private static int MAX_LOGININGTCHAT_TIMEOUT = 2 * 1000;

    /**
     * 调用server接口尝试时间间隔
     */
    private static int GET_SERVER_RETRY_TIMEOUT = 2 * 1000;

    /**
     * 调用T2接口尝试时间间隔
     */
    private static int REQUEST_KEFU_RETRY_TIMEOUT = 2 * 1000;
    /** 登录tchat失败后重试间隔：2秒 */
    private static int LOGIN_TCHAT_RETRY_TIMEOUT = 2 * 1000;
    /** 切换MQTT超时:30秒 */
    private static int MQTT_RETRY_TIMEOUT = 30 * 1000;
    /** 未登录成功时停止重新连接的超时：5分钟 */
    private static int NO_CHAT_VALID_TIMEOUT = 5 * 60 * 1000;
    // 房间链接接服务器重试次数
    private int _roomConnectRetryCount = 0;
    /** 是否进入聊天窗口 */
    public boolean justComingInChatWindow = false;
    //是否告知ui 进入聊天页面
    private boolean justComingInChatWindow2 = false;
    /**
     * The ChatKFUser most recently accepted by kefuhandler.
     */
    public ChatKFUser chatKefuUser = null;

    public String _remark_msgid = null;
    /**
     * Product URL passed to getGoodsInfo by the goods-info step of run().
     */
    public String _goodsShowUrl = null;
    public String _goodsinfojson = null;
    // 判断有图片消息的话就需要获取一次商品信息
    public boolean _toGetAgain = false;
    // 获取商品信息循环次数
    public int _toGetGoodsInfoTimes = 0;

    /**
     * Last UI status sent by notifyChatStaus2UI; starting at -1 makes the first report always go
     * out.
     */
    public int _lastStatus = -1;

    /**
     * Last queue count sent by notifyChatStaus2UI; -1 means none has been reported yet.
     */
    public int _lastQueuingmNum = -1;

    /**
     * When 0, startToRequest does nothing until the visitor has sent a message, and updateStatus
     * shows every UI status except 1 as 0.
     */
    public int autoconnect = 1;
    public int ifopen_greet = 1;
    public String greet_detail = null;

    /**
     * Set by sendMessage when a visitor message must wake the session. This lets startToRequest
     * pass its autoconnect guard. Every teardown path clears it again.
     */
    public boolean isVisitorSendMessageFlag = false;

    public boolean closeChat = false;
    /**
     * Becomes true on the first successful message ACK, so the XPushRight update in onPublishACK
     * runs once per instance; nothing here resets it.
     */
    public boolean thisTimeHasChat = false;

    /**
     * Idle limit read once at construction; run() compares it against the milliseconds since
     * _sendMessageTimeStamp to decide when to call sleepThisChat.
     */
    public long timeInMinuteForSleep = GlobalParam.getInstance().sessionOverTimeLength;

    /**
     * Ensures only one flash-server HTTP request is started while the session stays in CS_INIT
     * with a stale cache; it is set back to 0 on success and before a CS_GETSERVERFAILED retry.
     */
    private int getflashservercount = 0;

    /**
     * Sets up identifiers and empty containers only; no network work happens and no timer is
     * created, so startToRequest must be called before run() is driven. Any exception is
     * swallowed, which can leave later fields null.
     */
    public ChatSession(XNSDKCore core, boolean recreat, String appid, XNSDKCoreListener listener,
                       String settingid, String settingname, String kefuid, String kefuname) {
        try {
            this._core = core;
            this._settingid = settingid;
            this._settingname = settingname;
            this._kfuid = kefuid;
            this._kfuname = kefuname;
            this._listener = listener;

            // The site id is derived from the setting id and keys the server-list cache and the
            // shared-preferences entries.
            this._thisSiteid = XNCoreUtils.getSiteidFromSettingid(_settingid);

            this._severUrl = new ServersURL();
            //sdk app加载完成，第一次用chatsession，会调用ChatSession，不需要重新计算_chatsessionid，作为全局标识用
            if (!recreat)
            {
                Random r = new Random();
            //NOTE:生成会话Id
                this._chatsessionid = String.valueOf(r.nextInt());
            } else
                this._chatsessionid = appid;

            _appconn = null;
            this._chatUsers = new HashMap<String, ChatBaseUser>();
            this._chatScene = new ChatScene();
            this._msgrouter = new MessageRouter(this);
            // Called last because updateStatus reads _chatUsers, _severUrl and the listener. It
            // reports the initial UI status through notifyChatStaus2UI.
            updateStatus(CS_INIT, true, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the MQTT target. In mode 0 it is the current kefu id, but only when
     * XNCoreUtils.isKFID accepts it. In mode 1 it is the setting id. Any other case yields "".
     */
    private String getTargetId() {
        String targetid = "";

        if (GlobalParam.getInstance()._model == 0) {
            if (XNCoreUtils.isKFID(_currentkfuid)) {
                targetid = _currentkfuid;
            }
        } else if (GlobalParam.getInstance()._model == 1) {
            targetid = _settingid;
        }

        return targetid;
    }

    /**
     * Opens the connection only in CS_GOTSERVER or CS_REQUESTEDKEFU while none exists. run() calls
     * it every tick in those states, and the null check keeps that from creating a second
     * connection. A missing uid, client id or MQTT server returns without changing state, so the
     * next tick tries again.
     */
    private void creatOrWakeUpMqtt(int location) {

        if ((_status == CS_GOTSERVER || _status == CS_REQUESTEDKEFU) && _appconn == null) { // TODO:需要判断Token时间
            String myuid = GlobalParam.getInstance()._uid;
            String myclientid = GlobalParam.getInstance()._clientid;
            String mqttserver = _severUrl._tchatmqttsever;
            String targetid = getTargetId();

            //TODO 获取上次的历史login中会话ID
            String sessionid = getSessionid();

            if (myuid == null || myuid.trim().length() == 0)
                return;

            if (myclientid == null || myclientid.trim().length() == 0)
                return;

            if (mqttserver == null || mqttserver.trim().length() == 0)
                return;

            // TODO:网络异常处理
            _appconn = APPConnectionFactory.createAppConnection(myuid, myclientid, mqttserver, targetid, sessionid, this);
            // The outcome arrives through onConnectStatus, which triggers roomConnect once the
            // connection reports status 2.
            _appconn.connect();
        }
    }

    /**
     * 根据当前的客服列表和链接状态，计算UI上显示的会话状态
     */
    private int updateUIstatus(Map<String, ChatBaseUser> chatUsers) {
        try {

            // NOTE:无网络时，直接显示：1
            if (GlobalParam.getInstance()._netType == 0) {
                return 1;
            }

            if (GlobalParam.getInstance()._model == 0) { // T2D模式
                if (_isWakeUp == false) {
                    return 0;
                }

                /* 1.得到最新的客服 */
                if (chatUsers == null || chatUsers.size() == 0)
                    return 2;

                int kefunum = 0;
                int status = -1;
                int queuingmnum = -1;
                int usertype = _usertype;
                // Only users whose uid contains the T2D marker count. Status and queue length come
                // from the last such user, unless one is online (1 or 2), which stops the scan.
                // Example: marker users with statuses 3 then 1 leave status at 1.
                Iterator<ChatBaseUser> iter = chatUsers.values().iterator();
                while (iter.hasNext()) {
                    ChatBaseUser chatkfuser = iter.next();

                    if (!chatkfuser.uid.contains("_ISME9754_T2D_"))
                        continue;

                    kefunum++;
                    status = chatkfuser.status;
                    queuingmnum = ((ChatKFUser) chatkfuser).queuingmnum;
                    // 如果是online,我们就认为有在线客服，直接退出，使用在线客服逻辑
                    if (chatkfuser.status == 1 || chatkfuser.status == 2)
                        break;
                }

                // No kefu is left although hasUserEnter says the last user event was a join. When
                // logged in, this also puts the chat to sleep as a side effect and shows 0.
                if (kefunum == 0 && hasUserEnter) {
                    if (_LoginTchatSuccess) {
                        sleepThisChat(1);
                        return 0;
                    } else
                        return 2;
                }

                /* 2.看看当前客服的状态 */
                if (status == 3 && queuingmnum != -1 && _LoginTchatSuccess == false)// TODO:排队逻辑
                    return 4;
                if (status == 0 || status == 4 || status == 5) // TODO:离线，接入失败
                    return 3;
                // A T1 session shows 6 before any connection check, so connecting states are never
                // shown for it.
                if (usertype == 1) { // T1人工
                    return 6;
                }

                if (_isWakeUp == false) {
                    return 0;
                }

                /* 4.没连接进MQTT，则为接入中 */
                if (_appconn != null && _LoginTchatSuccess == false)
                    return 2;
                if (_appconn != null && _mqtt_status != CS_CONNECT_MQTT_SUCCESS)
                    return 2;
                if (_appconn == null && _LoginTchatSuccess == false)
                    return 2;

                /* 3.连接上MQTT，显示在线，热情接待 */
                return 0;

            } else if (GlobalParam.getInstance()._model == 1) { // T1模式

                if (_isWakeUp == false) {
                    return 0;
                }

                // Mode 1 uses the same connection checks but reports 5 instead of 2.
                if (_appconn != null && _LoginTchatSuccess == false)
                    return 5;
                if (_appconn != null && _mqtt_status != CS_CONNECT_MQTT_SUCCESS)
                    return 5;
                if (_appconn == null && _LoginTchatSuccess == false)
                    return 5;

                return 0;
            }

            return 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Central state setter. It stores the new state and, when refreshtime is true, restarts the
     * clock that all of run()'s timeouts measure from. It then recomputes the UI code, resets the
     * chat when the code and state disagree, and reports to the listener. The tick calls it with
     * refreshtime false so that pending timeouts keep running.
     */
    private void updateStatus(int status, boolean refreshtime, int location) {
        try {
            this._status = status;
            if (refreshtime)
                this._statusTimeStamp = System.currentTimeMillis();

            int result = 1;// 初始化失败
            int uiStatus = 0;
            uiStatus = updateUIstatus(this._chatUsers);

            if (GlobalParam.getInstance()._model == 0) {
                /* 更新的时候状态判断如果是CS_LOGINTCHATSUCCESS的时候，结果是接入失败、离线或者排队，直接reset */
                if ((uiStatus == 2 || uiStatus == 3) && this._status == CS_LOGINTCHATSUCCESS)
                    resetThisTchat(1);
                //停止重新连接时,显示状态3
                if (_isStopToRequest)
                    uiStatus = 3;
                // Keeps _LoginTchatSuccess and _status consistent: any move away from
                // CS_LOGINTCHATSUCCESS while the flag is still set forces a reset.
                if (this._status != CS_LOGINTCHATSUCCESS && _LoginTchatSuccess == true)
                    resetThisTchat(2);
                // While logged in, every update pushes this timestamp forward, so the 5-minute
                // give-up in run() counts from the last time the session was seen logged in.
                if (this._status == CS_LOGINTCHATSUCCESS && _LoginTchatSuccess == true)
                    _requestChatSessionTimeStamp = System.currentTimeMillis();
            }

            if (GlobalParam.getInstance()._model == 1 && uiStatus == 5) {
                if (this._status == CS_LOGINTCHATSUCCESS)
                    resetThisTchat(3);
            }

            //如果排队，则设置T2请求时间间隔为0，否则为常规的2000ms
            if (uiStatus == 4) {
                // The field is static, so this change affects every ChatSession. At 0, a failed
                // kefu request while queuing is retried on the next tick instead of after 2
                // seconds.
                REQUEST_KEFU_RETRY_TIMEOUT = 0;
            } else {
                REQUEST_KEFU_RETRY_TIMEOUT = 2000;
            }

            // Result stays 1 unless a server list exists, in which case its own _result is
            // reported.
            if (_severUrl != null)
                result = _severUrl._result;

            //机器人
            if (is_Robert)
                uiStatus = 6;

            // With autoconnect off and no visitor message yet, only "no network" (1) is shown as
            // is, and everything else shows as 0.
            if (autoconnect == 0 && !isVisitorSendMessageFlag) {
                if (uiStatus != 1) {
                    //未连接的情况下显示为0,防止出现接待状态
                    uiStatus = 0;
                }
            }

            notifyChatStaus2UI(result, uiStatus);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 用户获取用户客服地址的handler:请求失败时最多重试3次，之后使用本地缓存的地址，本地没有则报错
     */
    Handler serverhandler = new Handler() {
        // what 10 carries the server-list response in msg.obj; what 20 is the failure path, with
        // delayed retries and then a cached fallback.
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 10:
                    try {
                        // TODO:判断返回值
                        String serverinfoStr = msg.obj.toString();
                        if (serverinfoStr == null || serverinfoStr.trim().length() == 0)
                            return;

                        // saveServers parses and stores the response for this site. The list
                        // counts as valid only with a _t2dstatus and a positive update timestamp;
                        // otherwise the state becomes CS_GETSERVERFAILED, which run() retries
                        // after GET_SERVER_RETRY_TIMEOUT.
                        _severUrl = GlobalParam.getInstance().saveServers(_thisSiteid, serverinfoStr);

                        if (_severUrl == null || _severUrl._t2dstatus == null
                                || _severUrl._updateTimeStamp <= 0) {
                            NtLog.e_logic("获取服务器地址 Failed!  " + "msg = " + serverinfoStr);
                            updateStatus(CS_GETSERVERFAILED, true, 1);
                            // NOTE: 错误类型定义. 错误码由各个待平台约定
                            notifyError2UI(10001);
                            return;
                        } else {
                            updateStatus(CS_GOTSERVER, true, 2);
                        }

                        // Continues at once instead of waiting for the next tick: mode 0 asks for
                        // a kefu, and mode 1 goes straight to MQTT.
                        if (GlobalParam.getInstance()._model == 0) {
                            NtLog.i_logic("请求服务器地址成功！Request Servers! success!");
                            requestKefu(1);
                        } else if (GlobalParam.getInstance()._model == 1) {
                            creatOrWakeUpMqtt(1);
                        }

                        // Reset on success, and when a failure returns to CS_INIT, so the next
                        // CS_INIT with a stale stored list fetches again.
                        getflashservercount = 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                        updateStatus(CS_GETSERVERFAILED, true, 3);
                    }
                    break;
                case 20:
                    try {
                        // Each retry posts a delayed GET that reports back to this same handler.
                        // Trace: getServerNum 1→2 waits 10 s, 2→3 waits 15 s, 3→4 waits 20 s; the
                        // next failure finds 4 and takes the else branch.
                        if (getServerNum <= 3) {
                            getServerNum++;
                            this.postDelayed(new Runnable() {
                                public void run() {
                                    String flashServerURL = GlobalParam.getInstance().getFlashServerURL(_thisSiteid);
                                    XNHttpUitls.getInstance().doGet(flashServerURL, serverhandler);
                                    NtLog.e_ui("打开聊窗，请求服务器地址！请求失败，请求次数小于3次，请求间隔为5,10,15s");
                                }
                            }, 5*getServerNum * 1000);
                        } else {
                            // Falls back to the last server response stored in shared preferences
                            // under "flashserverurl" plus the site id. When none is stored, the
                            // state becomes CS_GETSERVERFAILED.
                            XNSPHelper sp = new XNSPHelper(GlobalParam.getInstance()._appContext, "getflashserver");
                            String lastflashserverurl = sp.getValue("flashserverurl" + _thisSiteid);
                            if (lastflashserverurl != null) {
                                _severUrl = GlobalParam.getInstance().saveServers(_thisSiteid, lastflashserverurl);
                                NtLog.e_ui("打开聊窗，请求服务器地址！请求失败，请求次数大于3次，使用本地server地址");
                            } else {
                                NtLog.e_ui("打开聊窗，请求服务器地址！请求失败，请求次数大于3次，本地没有存，则失败！");
                                updateStatus(CS_GETSERVERFAILED, true, 4);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * 用户获取用户客服信息的handler
     */
    Handler kefuhandler = new Handler() {
        // what 10 carries the kefu response. Any failure path sets CS_REQUSETKEFUFAILED, which
        // run() turns back into CS_GOTSERVER after REQUEST_KEFU_RETRY_TIMEOUT so the request is
        // repeated.
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 10:
                    try {
                        // TODO:T2客服重连错误：已经进入对话，再次重连同样的客服！
                        String kefuinfoStr = msg.obj.toString();
                        if (kefuinfoStr == null || kefuinfoStr.trim().length() == 0)
                            return;

                        NtLog.i_logic("请求T2D-->KFinfo= " + kefuinfoStr);
                        // Any response containing the text "error" anywhere counts as a failed
                        // request.
                        if (kefuinfoStr.contains("error")) {
                            updateStatus(CS_REQUSETKEFUFAILED, true, 5);
                            _core.sendStatisticalData(13);
                            return;
                        }

                        ChatKFUser kefu = ChatKFUser.createUser(kefuinfoStr);
                        if (kefu == null || kefu.uid.trim().length() == 0) {
                            NtLog.e_logic("请求客服 Failed!  " + "msg = " + kefuinfoStr);
                            updateStatus(CS_REQUSETKEFUFAILED, true, 6);
                            _core.sendStatisticalData(13);
                            return;
                        }

                        // The user map is replaced by the single returned kefu, so users left from
                        // an earlier kefu do not affect updateUIstatus.
                        _chatUsers.clear();
                        _core.sendStatisticalData(9);

                        chatKefuUser = kefu;
                        _currentkfuid = kefu.uid;
                        _currentkfuname = kefu.uname;

                        _usertype = kefu.usertype;

                        _chatUsers.put(kefu.uid, kefu);

                        if(kefu.status == 1){
                            _core.sendStatisticalData(10);
                        }

                        // Status 3 marks queuing. _isQuenuing exempts the session from the
                        // 5-minute give-up in run().
                        if(kefu.status == 3){
                            _core.sendStatisticalData(11);
                            _isQuenuing = true;
                        }else{
                            _isQuenuing = false;
                        }

                        // Statuses 0 to 4 are announced to the UI as a forced join; any other
                        // status is not announced.
                        if (kefu.status == 0 || kefu.status == 1 || kefu.status == 2 || kefu.status == 3 || kefu.status == 4) {
                            notifyUserChanged2UI(kefu, 1, true, 1);
                        }

                        // An offline kefu (0 or 4) stops reconnecting: run() returns early while
                        // _isStopToRequest is set, updateStatus shows 3, and only startToRequest
                        // clears the flag again.
                        if (kefu.status == 0 || kefu.status == 4) {
                            NtLog.e_logic("请求客服! failed! 客服不在线");
                            _isStopToRequest = true;
                            updateStatus(CS_REQUSETKEFUFAILED, true, 8);
                            _core.sendStatisticalData(12);
                        } else if (kefu.status == 1 || kefu.status == 2) {
                            updateStatus(CS_REQUESTEDKEFU, true, 32);
                            NtLog.i_logic("请求客服成功！Request KF! success!");

                            updateStatus(CS_REQUESTEDKEFU, true, 7);
                            creatOrWakeUpMqtt(2);

                        } else {
                            updateStatus(CS_REQUSETKEFUFAILED, true, 26);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        updateStatus(CS_REQUSETKEFUFAILED, true, 9);
                        _core.sendStatisticalData(13);
                    }
                    break;
                case 20:
                    NtLog.e_logic("请求客服  KF! failed!  " + "msg = " + msg.obj.toString());
                    updateStatus(CS_REQUSETKEFUFAILED, true, 10);

                    _core.sendStatisticalData(13);
                    break;
                default:
                    NtLog.e_logic("请求客服  KF! failed!");
                    updateStatus(CS_REQUSETKEFUFAILED, true, 11);
                    _core.sendStatisticalData(13);
                    break;
            }
        }
    };

    /**
     * 向客服管理系统进行请求，获得可以进行会话的客服id()
     */
    private void requestKefu(int location) {

        if (GlobalParam.getInstance()._model != 0)
            return;

        if (_status != CS_GOTSERVER)
            return;

        updateStatus(CS_REQUESTINGKEFU, true, 12);
        // The URL is built from the server list's _t2dstatus, the setting id and the fixed kefu
        // id, which may be null.
        String getKefuURL = GlobalParam.getInstance().getKefuURL(_severUrl._t2dstatus, _settingid, _kfuid);

        NtLog.i_logic("开始T2D!  url&params: " + getKefuURL + ",location=" + location);

        XNHttpUitls.getInstance().doGet(getKefuURL, kefuhandler);

    }

    /***
     * 房间链接
     */
    private void roomConnect() {
        if (_mqtt_status != CS_CONNECT_MQTT_SUCCESS) {
            return;
        }
        updateStatus(CS_LOGININGTCHAT, true, 13);
        String roomConnectStr = null;
        if (GlobalParam.getInstance()._model == 0) {
            roomConnectStr = TChatCommandString.command_roomConnect(GlobalParam.getInstance()._uid, "",
                    getSessionid(), _currentkfuid,
                    GlobalParam.getInstance()._machineid, 5, 0, 0,
                    GlobalParam.getInstance()._uname, GlobalParam.getInstance()._userlevel, _settingid);
        } else if (GlobalParam.getInstance()._model == 1) {

            roomConnectStr = TChatCommandString.command_roomConnect(GlobalParam.getInstance()._uid, "",
                    getSessionid(), _settingid,
                    GlobalParam.getInstance()._clientid, 5, getAPPChatType(), 0,
                    GlobalParam.getInstance()._uname, GlobalParam.getInstance()._userlevel, "");
        }

        NtLog.i_logic("Tchat--> roomconnect!   roomConnectStr= " + roomConnectStr);
        publishConnectMSGWithACK(roomConnectStr);
    }

    /**
     * One timer tick. The blocks check _status in sequence, and earlier blocks may change it, so
     * one tick can pass through several states. Example in mode 1 with a valid cached list:
     * CS_INIT becomes CS_GOTSERVER, then the next block sees CS_GOTSERVER and calls
     * creatOrWakeUpMqtt again, which does nothing once _appconn exists.
     */
    public void run() {

        try {
            NtLog.e_logic("_settingid=" + _settingid + ",_status=" + _status + ",_mqtt_status=" + _mqtt_status + ",_isStopToRequest=" + _isStopToRequest + ",_isWakeUp=" + _isWakeUp);
            // A negative state timestamp stops all tick work.
            if (_statusTimeStamp < 0) {
                return;
            }

            // TODO:得到最新的网络状态
            GlobalParam.getInstance()._netType = GlobalParam.getInstance().updateNetType();
            // Without network the session is cleared and restarted every tick, which shows UI
            // status 1 until the network returns.
            if (GlobalParam.getInstance()._netType == 0) {
                clearThisTchat();
                startToRequest(1);
                NtLog.i_logic(new String[]{"chatsessionfailed", "无网络连接"});
                return;
            }

            // TODO:初始化成功，关闭等待框
            notifyInitResult2UI();

            // TODO:被唤醒
            if (this._isWakeUp == false)
                return;
            // TODO:时刻判断ui需要
            updateStatus(_status, false, 14);

            // TODO:停止重新连接：一般在不客服不在线的时候，判断为被停止了
            if (this._isStopToRequest)
                return;

            /* 1.空闲状态，獲取客服分組地址： */
            if (this._status == CS_INIT) {
                updateStatus(CS_GETTINGSERVER, true, 15);
                // The in-memory list is used when valid. Otherwise the stored response is used if
                // it is younger than 15 minutes (900000 ms). Otherwise one HTTP fetch is started.
                // A missing stored time counts as 0, which always looks expired.
                _severUrl = GlobalParam.getInstance().getServersFromMap(_thisSiteid);
                // TODO:判断服务器列表时间是否超过15分钟,超过15分钟的话再次获取
                if (_severUrl == null || _severUrl._t2dstatus == null || _severUrl._updateTimeStamp <= 0) {
                    //无有效策略状态,则跟新策略状态

                    //关闭之后再次打开聊窗,
                    NtLog.i_logic("打开聊窗222============" + _severUrl);

                    XNSPHelper sp = new XNSPHelper(GlobalParam.getInstance()._appContext, "getflashserver");
                    String lastflashserverurl = sp.getValue("flashserverurl" + _thisSiteid);
                    String lasttime = sp.getValue("flashservertime" + _thisSiteid);
                    long lasttimelong = 0;
                    if (lasttime != null)
                        lasttimelong = Long.parseLong(lasttime);
                    long currenttime = System.currentTimeMillis();

                    //local存储的flashserverurl在15分钟内有效
                    if (currenttime - lasttimelong < 15 * 60 * 1000) {
                        // If the cache is fresh but empty, nothing is started and the state stays
                        // CS_GETTINGSERVER. The MQTT-timeout block below resets it to CS_INIT 30
                        // seconds later.
                        if (!TextUtils.isEmpty(lastflashserverurl)) {
                            _severUrl = GlobalParam.getInstance().saveServers(_thisSiteid, lastflashserverurl);

                            updateStatus(CS_GOTSERVER, true, 16);

                            // Mode 1 needs no call here, because the CS_GOTSERVER block further
                            // down in this same tick opens MQTT.
                            if (GlobalParam.getInstance()._model == 0) {
                                requestKefu(2);
                            }
                        }
                    } else {
                        //local存储的flashserverurl在本地保存时间超过15分钟，重新拿
                        if (getflashservercount == 0) {
                            getflashservercount++;
                            String flashServerURL = GlobalParam.getInstance().getFlashServerURL(_thisSiteid);
                            NtLog.i_logic("请求server!-->" + " flashServerURL & params: " + flashServerURL);
                            XNHttpUitls.getInstance().doGet(flashServerURL, serverhandler);
                        }

                    }
                } else {

                    /* good to go */
                    updateStatus(CS_GOTSERVER, true, 16);

                    if (GlobalParam.getInstance()._model == 0) {
                        NtLog.i_logic("请求服务器地址成功！Request Servers! success!");
                        requestKefu(2);
                    } else if (GlobalParam.getInstance()._model == 1) {
                        creatOrWakeUpMqtt(3);
                    }
                }
            }

            /* 2.接口成功，请求客服 */
            if (this._status == CS_GOTSERVER) {
                if (GlobalParam.getInstance()._model == 0) {
                    NtLog.i_logic("请求服务器地址成功！Request Servers! success!");
                    requestKefu(3);
                } else if (GlobalParam.getInstance()._model == 1) {
                    creatOrWakeUpMqtt(4);
                }
            }

            /* 3.请求客服成功，请求会话 */
            if (this._status == CS_REQUESTEDKEFU) {
                //TODO:Wake UP应该在这里再试一次
                creatOrWakeUpMqtt(5);
            }

            /* 4.已登入tchat：长时间没有消息则休眠，定时发送心跳 */
            if (this._status == CS_LOGINTCHATSUCCESS) {
                long now = System.currentTimeMillis();
                // TODO:如果长时间没活动，则主动断掉链接：直到下次有活动再链接
                if (_sendMessageTimeStamp != 0)
                    if (now - _sendMessageTimeStamp > timeInMinuteForSleep) {
                        sleepThisChat(2);
                    }


                if (now - _keepAliveTimeStamp > KEEPALIVE_TIME) {
                    NtLog.i_logic("Tchat --> keepalive!");

                    String remoteKeepAliveStr = TChatCommandString.command_remoteKeepAlive(
                            _chatScene.clientid, GlobalParam.getInstance()._uid);
                    publishConnectMSGWithACK(remoteKeepAliveStr);
                    _keepAliveTimeStamp = System.currentTimeMillis();
                }
            }
            /* 5.登入TCHAT超时了，则标记为登录失败并告诉UI */
            if (this._status == CS_LOGININGTCHAT) {
                long now = System.currentTimeMillis();
                // Login has no reply after 2 seconds: the session is marked failed and the UI gets
                // error 10003.
                if (_statusTimeStamp > 0 && now - _statusTimeStamp > MAX_LOGININGTCHAT_TIMEOUT) {
                    NtLog.i_logic("Tchat--> login tchat timeout!");

                    updateStatus(CS_LOGINTCHATFAILED, true, 17);
                    notifyError2UI(10003);
                }
            }
            /* 6.服务器地址请求失败，超过重试间隔后再次请求 */
            if (this._status == CS_GETSERVERFAILED) {
                long now = System.currentTimeMillis();
                // Clearing the counter lets the CS_INIT block start a new HTTP fetch.
                if (_statusTimeStamp > 0 && now - _statusTimeStamp > GET_SERVER_RETRY_TIMEOUT) {
                    getflashservercount = 0;
                    updateStatus(CS_INIT, true, 18);
                }
            }
            /* 7.请求客服失败，超过重试间隔后再次请求 */
            if (this._status == CS_REQUSETKEFUFAILED) {
                long now = System.currentTimeMillis();
                if (_statusTimeStamp > 0 && now - _statusTimeStamp > REQUEST_KEFU_RETRY_TIMEOUT) {
                    updateStatus(CS_GOTSERVER, true, 19);
                }
            }
            /* 8.TCHAT登陆失败，进行持续尝试登陆，尝试3次~~~ */
            if (this._status == CS_LOGINTCHATFAILED) {
                long now = System.currentTimeMillis();
                // Login failures are counted: the 1st and 2nd (counter 1 and 2) reconnect to the
                // same kefu via CS_REQUESTEDKEFU. The 3rd (counter 3) resets the counter and goes
                // back to CS_GOTSERVER, which requests a kefu again in mode 0.
                if (_statusTimeStamp > 0 && now - _statusTimeStamp > LOGIN_TCHAT_RETRY_TIMEOUT) {
                    _roomConnectRetryCount++;
                    if (_roomConnectRetryCount < 3) {
                        updateStatus(CS_REQUESTEDKEFU, true, 20);
                    } else {
                        _roomConnectRetryCount = 0;
                        updateStatus(CS_GOTSERVER, true, 21);
                    }

                }
            }
            /* 9.切换mqtt失败，主动断开导致的重新 ：更改为初始状态 */
            if (this._mqtt_status != CS_CONNECT_MQTT_SUCCESS) {
                long now = System.currentTimeMillis();
                if (_statusTimeStamp > 0 && now - _statusTimeStamp > MQTT_RETRY_TIMEOUT) {
                    resetThisTchat(4);
                }
            }
            /* 10.未登录成功且未排队，超时后停止重新连接 */
            if (this._status != CS_LOGINTCHATSUCCESS && this._isQuenuing == false && _isWakeUp) {
                long now = System.currentTimeMillis();
                if (_requestChatSessionTimeStamp > 0
                        && now - _requestChatSessionTimeStamp > NO_CHAT_VALID_TIMEOUT) {
                    _isStopToRequest = true;
                    resetThisTchat(5);
                }
            }

            /* 11.是否需要获取商品信息::判断商品信息获取是否有图片,如果有,循环获取*/
            if (_toGetAgain) {
                _toGetGoodsInfoTimes++;
                if (_toGetGoodsInfoTimes < 20) {
                    //每五次获取
                    if (_toGetGoodsInfoTimes % 5 == 0) {
                        // 获取商品链接信息
                        _core.getGoodsInfo(_settingid, _goodsShowUrl, true, false);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*******
     * 判断此客服id在会话中
     */
    public boolean findKefuid(String kefuid) {
        try {
            Iterator<ChatBaseUser> iter = _chatUsers.values().iterator();

            while (iter.hasNext()) {
                ChatBaseUser chatUser = iter.next();
                if (chatUser == null)
                    continue;
                if (chatUser.uid == null || chatUser.uid.trim().length() == 0)
                    continue;

                if (chatUser.uid.equals(kefuid))
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * NOTE:可供外部调用的聊天方法
     ******/

    public MessageRouter getMsgRouter() {
        return this._msgrouter;
    }

    public String getSettingid() {
         return this._settingid;
    }

    public String getSiteid() {
        return this._thisSiteid;
    }

    /** ____获取会话id */
    public String getChatSessionId() {
        return this._chatsessionid;
    }

    /** ____获取会话id */
    public String getSessionId() {
        // Null until a successful LoginResult, and null again after any teardown that had a
        // connection.
        return this._chatScene.sessionid;
    }

    /** ____获取当前因特客服id */
    public String getKfuid() {
        // Set only from a kefu response in kefuhandler.
        return this._currentkfuid;
    }

    public ServersURL getServersURL() {
        return _severUrl;
    }

    /** ____获取场景信息 */
    public ChatScene getChatScene() {
        return this._chatScene;
    }

    /** ____获取回调对象 */
    public XNSDKCoreListener getChatSessionListener() {
        return this._listener;
    }

    /* _LoginTchatSuccess=false的时候，状态可能是CS_LOGINTCHATFAILED，CS_CONNECTTING_MQTT~各个状态 */

    /*****
     * 是否在T上线
     */
    public boolean isConnected() {
        if (_status == CS_LOGINTCHATSUCCESS)
            return true;
        else
            return false;
    }

    /**
     * The second flag makes the next notifyChatStaus2UI report even an unchanged status. Before
     * the timer exists, the router is run once directly so that the window gets its data.
     */
    public void setJustComingInChatWindow(boolean isInChatWindow) {
        this.justComingInChatWindow = isInChatWindow;
        this.justComingInChatWindow2 = isInChatWindow;
        if (_timer == null) {
            _msgrouter.run();
        }
    }

    /**
     * 当前是否处于停止重新接入状态
     */
    public boolean isStopToRequest() {
        // Asleep also counts as stopped, so callers see one answer for both ways a session can be
        // idle.
        if (this._isStopToRequest || _isWakeUp == false)
            return true;
        else
            return false;
    }

    /**
     * Used for network loss. Unlike resetThisTchat it sends no end-connection command, and it goes
     * through updateStatus without refreshing the timestamp, so the UI is notified but timeouts
     * keep their start time.
     */
    private void clearThisTchat() {
        try {
            NtLog.i_logic("clearThisTchat!CS_INIT");
            if (_appconn != null) {
                _appconn.disconnect();
                _appconn = null;
                resetSessionAndClient();
            }

            this._isWakeUp = true;
            this._LoginTchatSuccess = false;
            this.isVisitorSendMessageFlag = false;

            updateStatus(CS_INIT, false, 22);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the end-connection command while clientid is still known, then drops the link. _status
     * is set directly, so there is no UI notification and no timestamp refresh; the caller or the
     * next tick reports the change.
     */
    private void resetThisTchat(int location) {
        try {
            NtLog.i_logic("resetThisTchat! status = CS_INIT");
            if (_appconn != null) {
                disconnectTChatServer();

                _appconn.disconnect();
                _appconn = null;
                resetSessionAndClient();
            }
            this._isWakeUp = true;
            this._LoginTchatSuccess = false;
            this.isVisitorSendMessageFlag = false;
            _status = CS_INIT;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 当前的聊天进入了休眠状态：location=1:客服离线；2:客户长时间不开说话；3:客服关闭会话
     */
    public void sleepThisChat(int location) {
        try {
            NtLog.i_logic(" sleepThisChat!location= " + location);

            if (_appconn != null) {
                disconnectTChatServer();

                _appconn.disconnect();
                _appconn = null;
                resetSessionAndClient();
            }

            this._isWakeUp = false;
            this._LoginTchatSuccess = false;
            this.isVisitorSendMessageFlag = false;

            XPush.loginXPush(GlobalParam.getInstance()._appContext,
                    GlobalParam.getInstance()._siteid,
                    GlobalParam.getInstance()._uid,
                    GlobalParam.getInstance()._clientid);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 当前的聊天进入了休眠状态：开始尝试接入Tchat服务器
     */
    public void startToRequest(int location) {
        try {
            if (autoconnect == 0 && !isVisitorSendMessageFlag) {
                return;
            }
            NtLog.i_logic("startToRequest location=" + location);
            this._status = CS_INIT;
            this._isWakeUp = true;
            this._isStopToRequest = false;
            this._LoginTchatSuccess = false;
            _requestChatSessionTimeStamp = System.currentTimeMillis();
            _statusTimeStamp = System.currentTimeMillis();
            if (_timer == null) {
                _timer = new OneTimer();
                _timer.addRunable(this, TIMERINTERVAL);
                _timer.addRunable(_msgrouter, TIMERINTERVAL);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 摧毁当前的chatsession */
    public void destory() {
        try {
            NtLog.i_logic("ChatSession destory!!!");
            if (_appconn != null) {
                disconnectTChatServer();

                _appconn.disconnect();
                _appconn = null;
                resetSessionAndClient();
            }
            this._isStopToRequest = true;
            this._LoginTchatSuccess = false;
            this.isVisitorSendMessageFlag = false;
            _status = CS_INIT;
            XPush.loginXPush(GlobalParam.getInstance()._appContext,
                    GlobalParam.getInstance()._siteid,
                    GlobalParam.getInstance()._uid,
                    GlobalParam.getInstance()._clientid);
            if (_timer != null) {
                _timer.removeRunable(this);

                _timer.removeRunable(_msgrouter);

                _timer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 清除Session ID和client ID
    private void resetSessionAndClient() {
        _chatScene.clientid = null;
        _chatScene.sessionid = null;
    }

    // 断开链接mqtt链接
    private void disconnectTChatServer() {
        try {
            if (_chatScene == null || _chatScene.clientid == null) {
                return;
            }
            String diconnectMsgStr = TChatCommandString.command_remoteEndConnection(_chatScene.clientid, GlobalParam.getInstance()._uid);
            publishConnectMSGWithACK(diconnectMsgStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps connection status 0, 1 and 2 to the MQTT states. Status 2 starts the room login at
     * once, so roomConnect's own connected check passes.
     */
    public void onConnectStatus(int status) {
        if (status == 0) {
            _mqtt_status = CS_DISCONNECT_MQTT;
            this._core.sendStatisticalData(15);
        }
        if (status == 1) {
            _mqtt_status = CS_CONNECTTING_MQTT;
        }
        if (status == 2) {
            _mqtt_status = CS_CONNECT_MQTT_SUCCESS;
            roomConnect();
            this._core.sendStatisticalData(14);
        }

    }

    // == loginResult
    private void onPublish_LoginResult(JSONArray params) {
        try {

            if (params == null)
                return;
            NtLog.i_logic(" Tchat-->LoginResult, params = " + params);

            boolean loginresult = false;
            boolean connectable = false;
            String connectableStr = null;
            JSONObject connectablejson = null;
            try {
                loginresult = (Boolean) params.get(0);
                connectableStr = params.get(2).toString();
                connectablejson = new JSONObject(connectableStr);
                if (connectablejson != null && connectablejson.has("connectable")) {
                    connectable = connectablejson.getBoolean("connectable");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Failure resets the link, then sets CS_LOGINTCHATFAILED directly without refreshing
            // the timestamp. run()'s 2-second retry therefore counts from the previous state
            // change.
            if (loginresult == false || connectable == false) {
                this._LoginTchatSuccess = false;
                resetThisTchat(6);
                this._status = CS_LOGINTCHATFAILED;
                this._core.sendStatisticalData(17);
                return;
            }

            String tchatclientid = params.get(1).toString();
            String sessionid = params.get(3).toString();
            long servertimestamp = params.getLong(5);
            if (servertimestamp > 0) {
                long now = System.currentTimeMillis();
                // Stores server time minus local time. Example: server at 1,000,500 ms and local
                // at 1,000,000 ms gives +500, which is later added to System.currentTimeMillis()
                // when system messages are stamped.
                GlobalParam.getInstance()._servertimecorrect = servertimestamp - now;
            }

            if (tchatclientid == null || sessionid == null) {
                this._LoginTchatSuccess = false;
                updateStatus(CS_LOGINTCHATFAILED, true, 23);
                this._core.sendStatisticalData(17);
                return;
            }
            this._LoginTchatSuccess = true;
            updateStatus(CS_LOGINTCHATSUCCESS, true, 24);
            _chatScene.clientid = tchatclientid;
            _chatScene.sessionid = sessionid;
            this._core.sendStatisticalData(16);

        } catch (Exception e) {
            e.printStackTrace();
            updateStatus(CS_LOGINTCHATFAILED, true, 25);
            this._core.sendStatisticalData(17);
        }
    }

    // == remoteHistroyMessage
    private void onPublish_remoteHistoryMessage(String zipparams) {
        try {
            if (zipparams == null)
                return;
            String params = ZipUtils.uncompress(zipparams);
            if (params == null || params.length() <= 0)
                return;

            NtLog.i_logic("Tchat-->历史消息  " + "msg = " + params);
            JSONArray historymsgarray = new JSONArray(params);

            int historymsgcount = historymsgarray.getInt(0);
            for (int i = 0; i < historymsgcount; i++) {
                long msgtime = historymsgarray.getLong(1 + i * 4 + 0);
                String fromuid = historymsgarray.getString(1 + i * 4 + 1);
                String fromuserjson = historymsgarray.getString(1 + i * 4 + 2);
                String msgxml = historymsgarray.getString(1 + i * 4 + 3);
                // NOTE: 过滤错误消息
                if (msgtime <= 0 || fromuid == null || !XNCoreUtils.isUID(fromuid))
                    continue;
                onReceiveMsg(true, msgtime, fromuid, fromuserjson, msgxml);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // nofify a ChatBaseMessage received from the others,Could respond for remoteNotifyMessage,remoteSendMessage,remoteHistroyMessage
    private void onReceiveMsg(boolean isHistoryMsg, long msgtime,
                              String userid, String userinfo, String msgxml) {
        try {

            JSONObject userinfojson = new JSONObject(userinfo);
            // 消息时间
            if (msgtime <= 0)
                return;

            if (userid == null || userid.trim().length() == 0)
                return;

            if (msgxml == null || msgxml.trim().length() == 0)
                return;
            NtLog.i_logic("Tchat--> 下行原始消息  " + "msg= " + msgxml);
            // TODO:为了判断是哪种消息
            Map<String, String> msgValueMap = XmlParseUtil.pullFromXMLToMap(msgxml, null);
            /* 根据消息类型,创建消息 */

            if (_sendMessageTimeStamp != 0)
                _sendMessageTimeStamp = System.currentTimeMillis();

            // Setting id and name go into the parsed map so that every message factory receives
            // them.
            msgValueMap.put("settingid", _settingid);
            msgValueMap.put("settingname", _settingname);

            String maintype = null;
            int type = 0;

            if (msgValueMap != null) {
                maintype = msgValueMap.get("type");
            }

            if (maintype == null) {
                return;
            }

            // A non-numeric type stays 0, matches no branch below, and is logged as unknown.
            try {
                type = Integer.valueOf(maintype);
            } catch (Exception e) {
                e.printStackTrace();
            }

            BaseMessage basemessage = null;

            // Type codes pick the factory: 1 ChatTextMsg, 7 ChatRichTextMsg, 2 ChatPictureMsg, 6
            // ChatVoiceMsg, 4 ChatFileMsg, 8 ChatVideoMsg, 5 ChatSystemMsg. A null result ends
            // processing.
            if (type == 1) { // 普通文本消息
                basemessage = ChatTextMsg.createFromNET(userid, userinfojson, msgtime, msgValueMap, _msgrouter,
                        isHistoryMsg);
                if (basemessage == null)
                    return;
            }

            if (type == 7) { // 图文消息
                basemessage = ChatRichTextMsg.createFromNET(userid, userinfojson, msgtime, msgValueMap, isHistoryMsg);
                if (basemessage == null)
                    return;
            }

            if (type == 2) {
                basemessage = ChatPictureMsg.createFromNET(userid, userinfojson, msgtime, msgValueMap);
                if (basemessage == null)
                    return;
            }

            if (type == 6) {
                basemessage = ChatVoiceMsg.createFromNET(userid, userinfojson, msgtime, msgValueMap);
                if (basemessage == null)
                    return;
            }

            if (type == 4) {
                basemessage = ChatFileMsg.createFromNET(userid, userinfojson, msgtime, msgValueMap);
                if (basemessage == null)
                    return;
            }

            if (type == 8) {
                basemessage = ChatVideoMsg.createFromNET(userid, userinfojson, msgtime, msgValueMap);
                if (basemessage == null)
                    return;
            }

            if (type == 5) {
                basemessage = ChatSystemMsg.createFromNET(userid, userinfojson, msgtime, msgValueMap);
                if (basemessage == null)
                    return;
            }

            // 加入消息路由器
            if (basemessage != null) {
                basemessage.isHistoryMsg = isHistoryMsg;
                // 如果是历史消息,则设置为已读
                if (basemessage.isHistoryMsg)
                    if (msgValueMap.get("sendstatus") != null
                            && msgValueMap.get("sendstatus").equals("1"))
                        basemessage.isHasRead = true;

                // Messages whose msgtype is 1 are not passed to receiveMessage here;
                // ChatTextMsg.createFromNET is the only factory that is given the router.
                if (basemessage.msgtype != 1) {
                    _msgrouter.receiveMessage(basemessage);
                }
            } else {
                NtLog.e_logic("未知类型消息!");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ==remoteSendMessage
    private void onPublish_remoteSendMessage(JSONArray params) {
        try {
            if (params == null)
                return;

            int len = params.length();
            if (len < 4)
                return;

            // for the string contains '\\n' replace it '\n'
            if (params.toString().contains("\\n")) {
                String temp = params.toString().replace("\\n", "\n");
                params = new JSONArray(temp);
            }
            // TODO:判断是否自己发送的消息
            long msgtime = params.getLong(0);
            String uid = params.getString(1);
            String userinfojson = params.getString(2);

            String msgxml = params.getString(3);

            onReceiveMsg(false, msgtime, uid, userinfojson, msgxml);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // == userChanged
    private ChatBaseUser onChatBaseUserChanged(JSONObject userinfojson) {
        try {
            if (userinfojson == null)
                return null;

            NtLog.i_logic("Tchat-->userChange " + " msg = " + userinfojson.toString());

            String uid = userinfojson.getString("userid");
            /* 该消息是客服的更新 */
            ChatBaseUser buser = null;
            boolean update = false;
            ChatBaseUser olduser = null;

            if (XNCoreUtils.isKFID(uid)) {
                buser = ChatKFUser.createUser(userinfojson.toString());
                olduser = _chatUsers.get(uid);

                if (olduser == null) {
                    update = true;
                    olduser = buser;
                } else {
                    update = ChatKFUser.mergeUser((ChatKFUser) olduser, (ChatKFUser) buser);
                }
            }

            if (XNCoreUtils.isVisitID(uid)) {
                buser = ChatVisitUser.createUser(userinfojson.toString());
                olduser = _chatUsers.get(uid);

                if (olduser == null) {
                    update = true;
                    olduser = buser;
                } else {
                    update = ChatVisitUser.mergeUser((ChatVisitUser) olduser, (ChatVisitUser) buser);
                }
            }

            if (update) {
                return olduser;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // == remoteNotifyUserInformation
    private void onPublish_remoteNotifyUserInformation(JSONArray params, int location) { // remoteNotifyUserInformation

        try {

            if (params == null)
                return;

            NtLog.i_logic("Tchat--> userInfo " + " msg = " + params.toString());

            String userinfo = params.getString(1);
            JSONObject userinfojson = new JSONObject(userinfo);

            ChatBaseUser updateuser = onChatBaseUserChanged(userinfojson);
            if (updateuser == null)
                return;

            /* 客服已经下线 */
            if (GlobalParam.getInstance()._model == 0) {
                if (updateuser.status == 0 || updateuser.status == 4 || updateuser.status == 5) {
                    notifyUserChanged2UI(updateuser, 0, true, 2);
                    _chatUsers.remove(updateuser.uid);
                }
            }

            _msgrouter.updateUserInfoToDB(updateuser);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Written only by notifyUserChanged2UI and read by updateUIstatus. It is true only when the
     * most recent user notification was a join.
     */
    private boolean hasUserEnter = false;

    // == remoteNotifyUserEnter
    private void onPublish_remoteNotifyUserEnter(JSONArray params) {
        try {
            if (params == null)
                return;

            NtLog.i_logic("Tchat-->userEnter" + " msg = " + params.toString());

            String userinfo = params.getString(1);
            JSONObject usersjsonobject = new JSONObject(userinfo);
            String uid = usersjsonobject.getString("userid");

            String username = usersjsonobject.getString("externalname");

            ChatBaseUser updateuser = onChatBaseUserChanged(usersjsonobject);
            if (_chatUsers.get(uid) == null) {
                //新进入的用户，使用获取到的昵称
                if (updateuser != null) {
                    updateuser.uname = username;
                    _chatUsers.put(uid, updateuser);
                }
            }

            ChatBaseUser tempuser = _chatUsers.get(uid);
            if (tempuser != null) {
                boolean refresh = false;

                if (_usertype == 1) {
                    refresh = true;
                }

                notifyUserChanged2UI(_chatUsers.get(uid), 1, refresh, 3);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ==remoteNotifyUserLeave
    private void onPublish_remoteNotifyUserLeave(JSONArray params) {
        try {

            if (params == null)
                return;

            NtLog.i_logic("Tchat--> userLeave " + " msg = " + params.toString());
            String uid = params.getString(0);
            if (uid == null)
                return;

            if (_chatUsers.get(uid) != null) {
                notifyUserChanged2UI(_chatUsers.get(uid), 0, true, 4);
            }

            _chatUsers.remove(uid);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ==remoteNotifyUserClose
    private void onPublish_remoteNotifyUserClose(JSONArray params) {
        try {

            if (params == null)
                return;

            NtLog.i_logic("Tchat--> userClose  " + " msg = " + params.toString());
            String uid = params.getString(1);
            if (uid == null)
                return;

            if (_chatUsers.get(uid) != null) {
                notifyUserChanged2UI(_chatUsers.get(uid), 0, true, 5);
            }

            _chatUsers.remove(uid);
            sleepThisChat(3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // == remoteNotifySessionScene
    private void onPublish_remoteNotifySessionScene(JSONArray zipparams) { // remoteNotifySessionScene
        try {
            if (zipparams == null)
                return;
            String zipparamsstr = zipparams.getString(0);
            String paramsStr = ZipUtils.uncompress(zipparamsstr);
            NtLog.i_logic("Tchat-->SessionScene  " + " msg = " + paramsStr.toString());
            if (paramsStr == null || paramsStr.length() <= 0)
                return;

            JSONObject obj = new JSONObject(paramsStr);

            if (obj.has("scenemode")) {
                _usertype = obj.getInt("scenemode");
            }

            boolean bupdate = _chatScene.update(paramsStr);
            if (bupdate == false)
                return;

            if (GlobalParam.getInstance()._model == 0) {
                notifyChatSceneChanged2UI(_chatScene);
                return;
            }

            notifyDeviceType2UI(_chatScene.source, _chatScene.devicetype);
            if (_chatScene.productinfo.has("productInfoURL")) {
                ChatSystemMsg chatSystemMsg = new ChatSystemMsg();
                // The system message (type 5, subtype 59) is timestamped with the server clock
                // offset from LoginResult applied.
                chatSystemMsg.msgtime = GlobalParam.getInstance()._servertimecorrect + System.currentTimeMillis();
                chatSystemMsg.msgtype = 5;
                chatSystemMsg.msgsubtype = 59;
                chatSystemMsg.productInfoURL = _chatScene.productinfo.getString("productInfoURL");
                if (chatSystemMsg != null) {
                    _msgrouter.receiveMessage(chatSystemMsg);
                }
            }

            notifyChatSceneChanged2UI(_chatScene);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ==remoteRequestEvalute
    private void onPublish_remoteRequestEvalute(JSONArray params) {
        try {

            if (params == null)
                return;

            NtLog.i_logic("Tchat --> RequsetEvalute " + " msg = " + params.toString());
            // sessionid,Fromid
            int len = params.length();
            if (len < 2)
                return;

            String sessionid = params.getString(0);
            String fromkfid = params.getString(1);
            if (sessionid == null || sessionid.trim().length() == 0)
                return;
            if (sessionid.equals(_chatScene.sessionid) == false)
                return;

            if (fromkfid == null || fromkfid.trim().length() == 0)
                return;
            if (_chatUsers.containsKey(fromkfid) == false)
                return;

            notifyRequestEvaluate2UI(fromkfid);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ==remoteNotifyUserInputing
    private void onPublish_remoteNotifyUserInputing(JSONArray params) {
        try {

            if (params == null)
                return;

            // sessionid,Fromid
            int len = params.length();
            if (len < 2)
                return;

            String sessionid = params.getString(0);
            String fromkfid = params.getString(1);
            if (sessionid == null || sessionid.trim().length() == 0)
                return;
            if (sessionid.equals(_chatScene.sessionid) == false)
                return;

            if (fromkfid == null || fromkfid.trim().length() == 0)
                return;
            if (_chatUsers.containsKey(fromkfid) == false)
                return;

            notifyUserInputing2UI(fromkfid);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ==remoteNotifyUserList
    private void onPublish_remoteNotifyUserList(JSONArray params) { // NotifyUserList
        try {

            if (params == null)
                return;
            NtLog.i_logic("Tchat--> userList " + " msg = " + params.toString());
            if (params.length() <= 0)
                return;

            String usersjsonarraystr = params.getString(0);
            JSONArray usersjsonarray = new JSONArray(usersjsonarraystr);

            for (int i = 0; i < usersjsonarray.length(); i++) {
                String usersinfo = usersjsonarray.getString(i);
                JSONObject usersjsonobject = new JSONObject(usersinfo);
                String uid = usersjsonobject.getString("userid");

                if (usersinfo == null)
                    continue;

                ChatBaseUser updateuser = onChatBaseUserChanged(usersjsonobject);

                if (_chatUsers.get(uid) == null) {
                    if (updateuser != null) {
                        _chatUsers.put(uid, updateuser);
                    }
                }

                ChatBaseUser tempuser = _chatUsers.get(uid);
                if (tempuser != null) {
                    if (XNCoreUtils.isKFID(uid)) {
                        notifyUserChanged2UI(_chatUsers.get(uid), 1, false, 6);
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches by the "method" field; unknown methods are ignored. The unread count for this
     * setting is cleared after every LoginResult, whether the login succeeded or failed.
     */
    public void onPublish(String message) {
        try {
            JSONObject msgJson = new JSONObject(message);
            String method = msgJson.getString("method");

            NtLog.i_ui("tchat-->下行消息==" + msgJson);

            if (method.equals("LoginResult")) {
                JSONArray params = (JSONArray) msgJson.get("params");
                onPublish_LoginResult(params);

                //清除当前设置id下的未读消息
                XPush.clearSettingUnReadMsgCount(GlobalParam.getInstance()._appContext,
                        _settingid
                );
                return;
            }

            if (method.equals("remoteHistroyMessage")) {
                JSONArray params = (JSONArray) msgJson.get("params");
                // 二次解压缩
                String paramsstr = params.getString(0);
                onPublish_remoteHistoryMessage(paramsstr);
                return;
            }
            if (method.equals("remoteSendMessage")) { // 发送消息
                JSONArray params = (JSONArray) msgJson.get("params");
                onPublish_remoteSendMessage(params);
                return;
            }
            if (method.equals("remoteSearchWaiter")) {
                JSONArray params = (JSONArray) msgJson.get("params");
                // A remoteSearchWaiter is handled exactly like a user-information update; the
                // location argument is not read.
                onPublish_remoteNotifyUserInformation(params, 1);
                return;
            }
            if (method.equals("remoteNotifyUserInformation")) {
                JSONArray params = (JSONArray) msgJson.get("params");
                onPublish_remoteNotifyUserInformation(params, 2);
                return;
            }
            if (method.equals("remoteNotifyUserEnter")) {
                JSONArray params = (JSONArray) msgJson.get("params");
                onPublish_remoteNotifyUserEnter(params);
                return;
            }
            if (method.equals("remoteNotifyUserLeave")) {
                JSONArray params = (JSONArray) msgJson.get("params");
                onPublish_remoteNotifyUserLeave(params);
                return;
            }
            if (method.equals("remoteNotifyUserClose")) {
                JSONArray params = (JSONArray) msgJson.get("params");
                onPublish_remoteNotifyUserClose(params);
                return;
            }
            if (method.equals("remoteNotifySessionScene")) {
                JSONArray params = (JSONArray) msgJson.get("params");
                onPublish_remoteNotifySessionScene(params);
                return;
            }
            if (method.equals("remoteRequestEvalute")) {
                JSONArray params = (JSONArray) msgJson.get("params");
                onPublish_remoteRequestEvalute(params);
                return;
            }
            if (method.equals("remoteNotifyUserInputing")) {
                JSONArray params = (JSONArray) msgJson.get("params");
                onPublish_remoteNotifyUserInputing(params);
                return;
            }
            if (method.equals("remoteNotifyUserList")) {
                JSONArray params = (JSONArray) msgJson.get("params");
                onPublish_remoteNotifyUserList(params);
                return;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For a sent-message ACK, the first success updates the XPush user right once, then msgid,
     * type and msgtype from the XML go to the router. An evaluation ACK is handled with the same
     * method as an incoming evaluation request.
     */
    public void onPublishACK(boolean success, String message) {
        try {
            JSONObject msgJson = new JSONObject(message);
            String method = msgJson.getString("method");

            if (method.equals("remoteSendMessage")) { // push发送消息
                JSONArray params = (JSONArray) msgJson.get("params");
                if (params == null)
                    return;
                NtLog.i_logic("onPublish_remoteSendMessage, params =" + params.toString());
                int len = params.length();
                if (len < 4)
                    return;

                String msgxml = params.getString(3);
                NtLog.i_logic("onPublish_remoteSendMessage, msgxml =" + msgxml);
                if (msgxml == null || msgxml.trim().length() == 0)
                    return;

                if (success) {
                    NtLog.i_logic("loginXPush, thisTimeHasChat=" + thisTimeHasChat);
                    if (!thisTimeHasChat) {
                        thisTimeHasChat = true;
                        //更新用户权限
                        XPushRight.changeUserRight(GlobalParam.getInstance()._appContext,true);
                        //刷新有效期时间
                        XPushRight.refreshUserRightExpirationTime(GlobalParam.getInstance()._appContext);
                    }
                }

                Map<String, String> msgValueMap = XmlParseUtil.pullFromXMLToMap(msgxml, null);
                String msgidsuccess = msgValueMap.get("msgid");
                String msgtype = msgValueMap.get("type");
                String msgsubtype = msgValueMap.get("msgtype");
                NtLog.i_logic("Tchat-->上行确认消息" + "   result = " + success + " msgid= "
                        + msgidsuccess);
                if (msgidsuccess == null || msgidsuccess.trim().length() == 0)
                    return;

                _msgrouter.onSendMessageACK(success, msgidsuccess, msgtype, msgsubtype);
            }
            if (method.equals("remoteRequestEvalute")) { // 请求评价
                JSONArray params = (JSONArray) msgJson.get("params");
                onPublish_remoteRequestEvalute(params);
                NtLog.i_logic("Tchat-->评价确认消息" + "   result = " + success);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 從服務器獲取的到sessionid
     **/
    private String getSessionid() {
        String sessionid = "";
        if (getAPPChatType() != 0) {
            sessionid = GlobalParam.getInstance()._transferActionData.sessionid;
            NtLog.i_logic("sessionid_", "sessionid2=" + sessionid);
        }

        if (_appconn != null)
            sessionid = _appconn.getSessionid();

        if (sessionid == null)
            sessionid = "";
        return sessionid;
    }

    /**
     * 判斷是否是轉接消息
     **/
    private int getAPPChatType() {
        int chattype = 0;
        if (GlobalParam.getInstance()._transferActionData == null) {
            return chattype;
        }
        if (!_settingid.equals(GlobalParam.getInstance()._transferActionData.transferUserId)) {
            chattype = 10000;
        }

        return chattype;
    }

    /**
     * Fills the sender fields from the global user and the current scene. If the global user name
     * is blank, it is taken from the entry in _chatUsers with the sender's uid. Returns false only
     * for null input or an exception.
     */
    public boolean makeupBaseMessage(BaseMessage msg) {
        try {
            if (msg == null)
                return false;

            msg.uid = GlobalParam.getInstance()._uid;
            msg.uname = GlobalParam.getInstance()._uname;
            msg.uicon = "";
            msg.usignature = "";
            msg.sessionid = _chatScene.sessionid;
            msg.settingid = _settingid;
            msg.settingname = _settingname;

            if (GlobalParam.getInstance()._uname == null || GlobalParam.getInstance()._uname.trim().length() == 0) {
                Iterator<ChatBaseUser> iter = _chatUsers.values().iterator();
                while (iter.hasNext()) {
                    ChatBaseUser chatuser = iter.next();
                    if (msg.uid.equals(chatuser.uid)) {
                        GlobalParam.getInstance()._uname = chatuser.uname;
                    }
                }

                return true;
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /** 发送消息之前检查 */
    public void sendMessage(BaseMessage bmsg) {
        try {
            if (bmsg.msgtype == 533) {
                _msgrouter.sendMessage(bmsg);
            } else {
                if (bmsg.msgtype != 5 && bmsg.isGreet == false) {
                    NtLog.i_logic("startToRequest _isWakeUp=" + _isWakeUp + ",_isStopToRequest=" + _isStopToRequest + ",isVisitorSendMessageFlag=" + isVisitorSendMessageFlag);
                    //发布消息时唤醒
                    if (!_isWakeUp || _isStopToRequest || (autoconnect != 1 && !isVisitorSendMessageFlag)) {
                        this.isVisitorSendMessageFlag = true;
                        startToRequest(2);
                    }
                }

                _msgrouter.sendMessage(bmsg);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 發送的消息需要 ACK
     **/
    public void publishVisitorMSGWithACK(String message) {
        try {
            if (_appconn != null) {
                if (_status == CS_LOGINTCHATSUCCESS)
                    _appconn.publishWithACK(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*******
     * 链接的消息需要ack
     */
    public void publishConnectMSGWithACK(String message) {
        try {
            if (_appconn != null) {
                _appconn.publishWithACK(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 通知UI SDK初始化完成 */
    private void notifyInitResult2UI() {
        try {
            if (this._listener != null) {
                this._listener.onInitResult(GlobalParam.getInstance()._version, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 通知UI 当前用户信息进行改变 */
    public void notifyUserChanged2UI(ChatBaseUser user, int updateflag, boolean force, int location) {
        try {
            if (_listener == null || _chatUsers == null)
                return;
            hasUserEnter = false;
            if (updateflag == 0) {
                _listener.onUserLeaveChat(_settingid, user.uid, user);
            }

            if (updateflag == 1) {
                _listener.onUserJoinChat(_settingid, user.uid,
                        user, force);
                hasUserEnter = true;
            }

            if (updateflag == 2) { // userChanged TODO:更新用户资料偶尔回调成离线
                _listener.onUserInfoChanged(_settingid, user.uid, user);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 通知UI 本次会话信息改变 */
    private void notifyChatSceneChanged2UI(ChatScene scene) {
        try {
            if (_listener != null)
                _listener.onChatSceneChanged(_settingid, scene);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * NOTE:通知UI客服请求用户进行评价
     *
     * @param uid 证明当前用户依然在线
     */

    private void notifyRequestEvaluate2UI(String uid) {
        try {
            if (_listener != null)
                _listener.onInvitedEvaluate(_settingid, uid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 通知UI 对方正在输入 */
    private void notifyUserInputing2UI(String uid) {
        try {
            if (_listener != null)
                _listener.onUserInputing(_settingid, uid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 1.消息类型（1：聊天消息；2：发送状态更新；3：新消息条数） 2.更新类型
     */
    public void notifyChatMessage2UI(List<BaseMessage> bmsglist, BaseMessage bmsg, int msgstatus) {
        try {
            if (bmsg != null && GlobalParam.getInstance()._uid.equals(bmsg.uid))
                bmsg.isSelfMsg = true;
            if (_listener != null) {
                _listener.onChatShowMessage(_settingid, bmsglist, bmsg, msgstatus);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * NOTE:通知UI当前聊天窗口的状态，状态或排队人数变化时才通知
     *
     * @param status UI状态，由updateUIstatus计算
     */
    public void notifyChatStaus2UI(int result, int status) {
        try {
            if (_listener == null)
                return;

            int queuingmnum = -1;
            boolean isNeedToNotify = false;
            if (_chatUsers != null && _chatUsers.get(_currentkfuid) != null) {
                queuingmnum = ((ChatKFUser) _chatUsers.get(_currentkfuid)).queuingmnum;
                if (_lastQueuingmNum != queuingmnum) {
                    isNeedToNotify = true;
                    _lastQueuingmNum = queuingmnum;
                }
            }

            if (_lastStatus != status) {
                isNeedToNotify = true;
                _lastStatus = status;
            }

            if (isNeedToNotify || justComingInChatWindow2) {
                justComingInChatWindow2 = false;
                _listener.onConnectResult(_settingid, result, status,
                        queuingmnum);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 通知UI 收到对端的设备类型
     */
    public void notifyDeviceType2UI(String source, int deviceType) {
        try {
            if (_listener != null)
                _listener.onNotifyDeviceType(_chatsessionid, _settingid, _settingname, source, deviceType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * NOTE:通过回调：通知UI错误信息
     *
     * @param errcode 错误信息
     */

    public void notifyError2UI(int errcode) {
        try {
            if (_listener != null)
                _listener.onError(errcode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
