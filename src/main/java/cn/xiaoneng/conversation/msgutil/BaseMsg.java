/*
 * Builds the JSON strings sent for chat protocol messages, plus a row string for local storage. A
 * caller creates a BaseMsg, sets the public fields a given message needs, then calls one builder.
 * Every builder except getMsg4DB returns an object with a head from getHeader and a body. Some
 * fields take their values when the object is constructed (messageid, createat, requestid, target,
 * prid), while builders read GlobalUtilFactory and SDKCoreManager at call time. A builder that
 * fails, or that finds no GlobalUtil where it checks for one, returns an empty string instead of
 * throwing.
 */
package cn.xiaoneng.conversation.msgutil;

import android.text.TextUtils;

import cn.xiaoneng.conversation.msgbean.NMsgType;
import cn.xiaoneng.conversation.send.NConversationAssociate;
import cn.xiaoneng.manager.SDKCoreManager;
import cn.xiaoneng.network.utils.NLogger.NLogger;
import cn.xiaoneng.utils.base.GlobalUtil;
import cn.xiaoneng.utils.base.GlobalUtilFactory;
import cn.xiaoneng.version.XNSDKVersion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseMsg {

    /**
     * 0请求上一次会话 1请求新会话
     */
    public int m = 0;
    /**
     * sdk版本
     */
    public String v = XNSDKVersion.XNSDK_VERSION;
    /**
     * 发送消息时用户服务状态 1表示未到聊天窗口（顺畅） 0表示已退出聊天窗口
     */
    public int chatstatus = 1;
    /**
     * 用户上线状态，1表示用户上线 0表示用户下线
     */
    public int status_user = 1;
    /**
     * 消息主类型标识，为0时不入库
     */
    public int superMsgType = -1;
    /**
     * 企业ID
     */
    public String target = GlobalUtilFactory.siteId;
    /**
     * 扩展信息
     */
    public String exterinfo = "";
    /**
     * 请求id，由随机数和当前时间拼接
     */
    public String requestid = (int) (Math.random() * 100000) + "" + System.currentTimeMillis();
    /**
     * 系统消息标识
     */
    public int sys = -1;
    /**
     * 加入会话类型
     */
    public int joinConversationType = 0;
    /**
     * 会话ID
     */
    public String converid = "";
    /**
     * 消息ID
     */
    public String messageid = MsgUtils.getMsgId();
    /**
     * 消息类型
     */
    public int msgtype = NMsgType.msg_text;
    /**
     * 消息体
     */
    public String message = "";
    /**
     * 接收方
     */
    public String touser = "";
    /**
     * 消息创建时间
     */
    public long createat = System.currentTimeMillis();
    /**
     * 消息状态
     */
    public int status_msg = 0;
    /**
     * 地址
     */
    public String url = "";
    /**
     * 地址
     */
    public String sourceurl = "";
    /**
     * 大小
     */
    public String size = "";
    /**
     * 持续时间
     */
    public int duration = 0;
    /**
     * 模板ID
     */
    public String templateId;

    /**
     * 退出排队标识
     */
    public int headto = 0;

    /**
     * 会话关联类型
     */
    public int type_associate = 0;

    /**
     * 会话关联任务ID/转接任务
     */
    public String taskid = "";

    /**
     * 转接类型
     */
    public int cooptype = 1;

    /**
     * 会话关联描述/转接描述
     */
    public String description = "";

    /**
     * 转接客户名称
     */
    public String vistorname = "";


    /**
     * 会话关联目标组，转接目标
     */
    public String targetid;

    /**
     * 目标名称
     */
    public String targetname;

    /**
     * 转接操作
     */
    public int operation_cooperate;


    /**
     * 转接目标组
     */
    public NConversationAssociate.NCooperateTargets targets_cooperate[];

    /**
     * Sent as operation only by callBackStreamMedia; ntCooperateResult sends operation_cooperate
     * under the same key instead.
     */
    public int operation;

    /**
     * 流媒体通知任务类型
     */
    public int tasktype;

    /**
     * Copied from the conversation manager's goodsId when the object is built, so a later change
     * to goodsId doesn't reach this message. getConversationManager() must return an object at
     * that point, or construction throws NullPointerException.
     */
    private String prid = SDKCoreManager.getInstance().getConversationManager().goodsId;

    /**
     * Private with no accessor here. requestChatMsg copies it and levelname into startpage, and
     * org.json drops a key whose value is null.
     */
    private String level;

    private String levelname;

    /**
     * Field initializers do the work: each new instance draws a fresh messageid from
     * MsgUtils.getMsgId, stamps createat and requestid with the current time, and copies siteId
     * and goodsId.
     */
    public BaseMsg() {
    }

    /**
     * 生成消息体
     *
     * @return
     */
    public String createMsg4Send() {

        JSONObject msg;
        JSONObject body;
        JSONObject header;
        JSONObject fromuser;
        try {
            msg = new JSONObject();
            body = new JSONObject();
            fromuser = new JSONObject();
            header = getHeader();
            msg.put("head", header);
            // An empty or null converid falls back to the global converId, read when this method
            // runs.
            if(TextUtils.isEmpty(converid)){
                body.put("converid", GlobalUtilFactory.getGlobalUtil().converId);
            }else{
                body.put("converid", converid);
            }
            body.put("messageid", messageid);
            body.put("message", message);
            body.put("msgtype", msgtype);
            // sys is always sent as 0; the sys field is not used here.
            body.put("sys", 0);
            body.put("createat", createat);
            body.put("status", status_msg);
            body.put("url", url);
            body.put("sourceurl", sourceurl);
            body.put("size", size);
            body.put("duration", duration);
            // The sender id and, a few lines down, the client type come from global state rather
            // than from fields; status_user is the only fromuser value taken from this object.
            fromuser.put("userid", SDKCoreManager.getInstance().getNtid());
            fromuser.put("status", status_user);
            // There is no early null check here. If getGlobalUtil() returns null, the resulting
            // NullPointerException is caught below and "" is returned.
            GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
            fromuser.put("type", globalUtil.clientType);
            body.put("fromuser", fromuser);
            msg.put("body", body);
            return msg.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 构建0x01消息体 进入接口
     *
     * @return
     */
    public String requestChatMsg() {
        JSONObject msg;
        JSONObject body;
        JSONObject userinfo;
        JSONObject fromuser;
        JSONObject startpage;
        JSONObject exterinfo;
        JSONObject header;
        try {
            msg = new JSONObject();
            body = new JSONObject();
            header = getHeader();
            msg.put("head", header);

            GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
            // With no GlobalUtil, no request is built at all and "" is returned.
            if (globalUtil == null)
                return "";
            // clientType 2 sends body type 1 with the full visitor profile; clientType 1 sends
            // type 2 with ids only. Any other clientType sends the header with an empty body.
            if (globalUtil.clientType == 2) {//访客
                fromuser = new JSONObject();
                startpage = new JSONObject();
                userinfo = new JSONObject();
                exterinfo = new JSONObject();
                body.put("type", 1);
                userinfo.put("username", SDKCoreManager.getInstance().getUserName());
                userinfo.put("loginid", SDKCoreManager.getInstance().getUserId());
                fromuser.put("userinfo", userinfo);

                // startPageUrl and startPageTitle come from GlobalUtil; prid is the goodsId
                // captured at construction.
                startpage.put("url", globalUtil.startPageUrl);
                startpage.put("pagetitle", globalUtil.startPageTitle);
                startpage.put("level",level);
                startpage.put("levelname",levelname);
                startpage.put("prid",prid);
                fromuser.put("startpage", startpage);

                // requestid was fixed at construction: a random int from 0 to 99999 followed by
                // the millisecond clock with no separator. For example, 4821 and 1000 give
                // "48211000", so its length varies.
                body.put("requestid", requestid);

                //获取全局sid
                body.put("sid", GlobalUtilFactory.getGlobalUtil().getTrail_sid());

                fromuser.put("userid", SDKCoreManager.getInstance().getNtid());
                fromuser.put("chatstatus", chatstatus);
                fromuser.put("type", globalUtil.clientType);

                body.put("fromuser", fromuser);

                // toUser takes priority: when it is set, templateid is not sent even if templateId
                // is also set. When both are empty, neither key is sent.
                if (!TextUtils.isEmpty(globalUtil.toUser)) {//企业id 或者 模板id
                    body.put("userid", globalUtil.toUser);
                } else if (!TextUtils.isEmpty(globalUtil.templateId)) {
                    body.put("templateid", globalUtil.templateId);
                }

                // exterinfo here is a local JSONObject that shadows the exterinfo string field;
                // the field itself is not sent.
                exterinfo.put("sdk", XNSDKVersion.XNSDK_VERSION);
                exterinfo.put("imei", globalUtil.getImei());
                exterinfo.put("devicetype", "android");

                body.put("exterinfo", exterinfo);

            } else if (globalUtil.clientType == 1) {//客服
                body.put("type", 2);
                body.put("userid", globalUtil.toUser);
                body.put("converid", globalUtil.converId);
                body.put("templateid", globalUtil.templateId);
            }

            msg.put("body", body);
            return msg.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * 生成消息体
     *
     * @return
     */
    public String changeUserStatus() {
        JSONObject msg;
        JSONObject body;
        JSONObject header;
        try {
            msg = new JSONObject();
            body = new JSONObject();
            header = getHeader();
            // The body carries only status_user, which is 1 by default.
            body.put("status", status_user);
            msg.put("head", header);
            msg.put("body", body);
            return msg.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取 supermsgType 02
     *
     * @return
     */
    public String operatorConversation() {
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        // Checks GlobalUtil before building anything, because the converid comes from it.
        if (globalUtil == null)
            return "";
        JSONObject msg;
        JSONObject body;
        JSONObject header;
        try {
            msg = new JSONObject();
            body = new JSONObject();
            header = getHeader();
            msg.put("head", header);
            body.put("converid", globalUtil.converId);
            msg.put("body", body);
            return msg.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 加入会话 监控员/系统消息
     *
     * @return
     */
    public String joinConversation() {
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (globalUtil == null)
            return "";
        JSONObject msg;
        JSONObject body;
        JSONObject header;
        try {
            msg = new JSONObject();
            body = new JSONObject();
            header = getHeader();
            msg.put("head", header);
            body.put("converid", globalUtil.converId);
            // joinConversationType defaults to 0, so set it before calling for any other join
            // type.
            body.put("type", joinConversationType);
            msg.put("body", body);
            return msg.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 进入对话消息体 07协议
     *
     * @return
     */
    public String enterConversation() {
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (globalUtil == null)
            return "";
        JSONObject msg;
        JSONObject body;
        JSONObject header;
        JSONObject fromuser;
        try {
            msg = new JSONObject();
            body = new JSONObject();
            fromuser = new JSONObject();
            header = getHeader();
            body.put("converid", globalUtil.converId);
            // clientType is sent twice, as usertype in the body and as type in fromuser;
            // chatstatus comes from the field, which is 1 by default.
            body.put("usertype", globalUtil.clientType);//2是客户 ， 1是monitor
            fromuser.put("userid", SDKCoreManager.getInstance().getNtid());
            fromuser.put("chatstatus", chatstatus);
            fromuser.put("type", globalUtil.clientType);
            body.put("fromuser", fromuser);

            msg.put("head", header);
            msg.put("body", body);
            return msg.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 退出or坐席离开对话 08消息 , 高级监控员 01协议
     *
     * @return
     */
    public String exitORleaveConversation() {
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (globalUtil == null)
            return "";
        JSONObject msg;
        JSONObject body;
        JSONObject header;
        try {
            msg = new JSONObject();
            body = new JSONObject();
            header = getHeader();
            // Unlike operatorConversation and joinConversation, this sends the converid field,
            // with no fallback to the global converId; GlobalUtil is only checked for null. Set
            // converid first, or "" is sent.
            body.put("converid", converid);
            msg.put("head", header);
            msg.put("body", body);
            return msg.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 离开排队 03 协议
     *
     * @return
     */
    public String exitQueue() {
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (globalUtil == null)
            return "";
        JSONObject msg;
        JSONObject body;
        JSONObject header;
        try {
            msg = new JSONObject();
            body = new JSONObject();
            header = getHeader();
            //模板id
            body.put("templateid", globalUtil.templateId);
            //1不退出排队 0退出排队
            body.put("headto", headto);
            msg.put("head", header);
            msg.put("body", body);
            return msg.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取用户会话  41主协议
     *
     * @return
     */
    public String getuserConversation() {
        JSONObject msg;
        JSONObject body;
        JSONObject header;
        try {
            msg = new JSONObject();
            body = new JSONObject();
            header = getHeader();
            // target holds siteId as it was when this object was constructed, while the header's e
            // reads siteId again now; the two differ only if siteId changed in between.
            body.put("target", target);
            msg.put("head", header);
            msg.put("body", body);
            return msg.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * 消息预测 30协议
     *
     * @return
     */
    public String predictMsg() {
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (globalUtil == null)
            return "";
        JSONObject msg;
        JSONObject body;
        JSONObject header;
        JSONObject fromuser;
        try {
            msg = new JSONObject();
            body = new JSONObject();
            fromuser = new JSONObject();
            header = getHeader();
            //fromuser:用户id, 用户状态, 类型。
            fromuser.put("userid", SDKCoreManager.getInstance().getNtid());
            // status_user is 1 by default; set message before calling, because "" is sent
            // otherwise.
            fromuser.put("status", status_user);
            fromuser.put("type", globalUtil.clientType);
            body.put("fromuser", fromuser);
            //converid: 会话id。
            body.put("converid", globalUtil.converId);
            //message: 消息。
            body.put("message", message);

            msg.put("head", header);
            msg.put("body", body);
            return msg.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * 获取消息体存数据库
     *
     * @return
     */
    public String getMsg4DB() {
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (globalUtil == null)
            return "";
        /**
         * 此类消息不入库
         */
        if (0 == superMsgType) {
            return "";
        }
        // Reaching here means superMsgType is not 0. Its default of -1 means messages are stored
        // unless a caller sets 0.
        try {
            JSONObject jso = new JSONObject();
            jso.put("msgType", msgtype);
            jso.put("msgContent", message);
            jso.put("userId", SDKCoreManager.getInstance().getNtid());
            // A client of type 1 records touser as the recipient; other clients record templateId,
            // and a null templateId leaves toUsers out.
            if (globalUtil.clientType == 1) {
                jso.put("toUsers", touser);
            } else {
                jso.put("toUsers", templateId);
            }
            jso.put("converId", converid);
            jso.put("msgTime", createat);
            jso.put("msgId", messageid);
            jso.put("fromUser", SDKCoreManager.getInstance().getNtid());
            // Stored as a string, so -1 becomes "-1"; msgStatus below is always "1".
            jso.put("superMsgType", superMsgType + "");
            jso.put("msgStatus", String.valueOf(1));
            // The conversation manager's waiterId at call time, "" by default.
            jso.put("waiterId", SDKCoreManager.getInstance().getConversationManager().waiterId);
            NLogger.t("存消息").json(jso.toString());
            return jso.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 回调标识
     */
    public String callbackid = "ntsdk";

    /**
     * 页码
     */
    public int page = 0;
    /**
     * 获取条数
     */
    public int rp = 0;

    /**
     * 拼接消息体获取历史消息（11）
     *
     * @return
     */
    public String getHistoryMsg() {
        JSONObject msg;
        JSONObject body;
        JSONObject header;
        try {
            msg = new JSONObject();
            body = new JSONObject();
            header = getHeader();
            // Three cases: page 2 with rp 20 sends both; page 0 with rp 20 sends only rp; rp 0
            // sends an empty body whatever page is. A negative value counts as non-zero.
            if (page != 0 && rp != 0) {
                body.put("page", page);
                body.put("rp", rp);
            }
            if (page == 0 && rp != 0) {
                body.put("rp", rp);
            }

            msg.put("head", header);
            msg.put("body", body);
            return msg.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 消息head部分
     *
     * @return
     * @throws JSONException
     */
    private JSONObject getHeader() throws JSONException {
        // Each call reads the user id, token and siteId afresh, so a header reflects the session
        // when the builder runs, not when the object was constructed. m and v are the only fields
        // it uses.
        JSONObject head = new JSONObject();
        head.put("m", m);
        head.put("u", SDKCoreManager.getInstance().getNtid());
        head.put("t", SDKCoreManager.getInstance().getToken());
        head.put("e", GlobalUtilFactory.siteId);
        // v defaults to the SDK version constant and can be overridden per message.
        head.put("v", v);
        return head;
    }

    /**
     * Wraps a body built by the caller in the standard head. The body is sent as given, and a null
     * body leaves the body key out.
     */
    public String ntEvaluation(JSONObject body) {
        JSONObject msg;
        JSONObject header;
        try {
            msg = new JSONObject();
            header = getHeader();
            msg.put("head", header);
            msg.put("body", body);
            return msg.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Sends a transfer request: each entry of targets_cooperate becomes an object with targetid
     * and type, in order, and a null array still sends an empty targets array. Unlike the other
     * builders, its catch prints nothing before returning "".
     */
    public String ntCooperate() {
        JSONObject msg;
        JSONObject body;
        JSONArray jsa;
        JSONObject header;
        try {
            msg = new JSONObject();
            body = new JSONObject();
            jsa = new JSONArray();
            header = getHeader();
            msg.put("head", header);
            body.put("converid", converid);
            body.put("taskid", taskid);
            body.put("vistorname", vistorname);
            body.put("cooptype", cooptype);
            body.put("description", description);
            if (targets_cooperate != null) {
                for (NConversationAssociate.NCooperateTargets target : targets_cooperate) {
                    JSONObject targ = new JSONObject();
                    // The loop variable target shadows the target field inside the loop.
                    targ.put("targetid", target.targetid);
                    targ.put("type", target.type);
                    jsa.put(targ);
                }
            }
            body.put("targets", jsa);
            msg.put("body", body);
            return msg.toString();
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Sends the answer to a transfer; operation_cooperate goes out under the key operation and
     * defaults to 0.
     */
    public String ntCooperateResult() {
        JSONObject msg;
        JSONObject body;
        JSONObject header;
        try {
            msg = new JSONObject();
            body = new JSONObject();
            header = getHeader();
            msg.put("head", header);
            body.put("converid", converid);
            body.put("cooptype", cooptype);
            body.put("taskid", taskid);
            body.put("operation", operation_cooperate);
            body.put("description", description);
            msg.put("body", body);
            return msg.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The rp and page parameters shadow the fields of the same names, and only the parameters are
     * sent. Unlike getHistoryMsg, both keys always appear, even when 0.
     */
    public String ntGetPengdingConversation(int rp, int page) {
        JSONObject msg;
        JSONObject body;
        JSONObject header;
        try {
            msg = new JSONObject();
            body = new JSONObject();
            header = getHeader();
            msg.put("head", header);
            body.put("rp", rp);
            body.put("page", page);
            msg.put("body", body);
            return msg.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Same wrapping as ntEvaluation: the caller's body is placed under the standard head
     * unchanged.
     */
    public String ntRobotSwitch(JSONObject body) {
        JSONObject msg;
        JSONObject header;
        try {
            msg = new JSONObject();
            header = getHeader();
            msg.put("head", header);
            msg.put("body", body);
            return msg.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The three stream-media builders share converid, taskid and description. This one adds
     * nothing, callBackStreamMedia adds operation, and streamMedia adds tasktype.
     */
    public String leaveStreamMedia() {
        JSONObject msg;
        JSONObject body;
        JSONObject header;
        try {
            msg = new JSONObject();
            body = new JSONObject();
            header = getHeader();
            msg.put("head", header);
            body.put("converid", converid);
            body.put("taskid", taskid);
            body.put("description", description);
            msg.put("body", body);
            return msg.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Carries the operation field, which defaults to 0.
     */
    public String callBackStreamMedia() {
        JSONObject msg;
        JSONObject body;
        JSONObject header;
        try {
            msg = new JSONObject();
            body = new JSONObject();
            header = getHeader();
            msg.put("head", header);
            body.put("converid", converid);
            body.put("taskid", taskid);
            body.put("operation", operation);
            body.put("description", description);
            msg.put("body", body);
            return msg.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * tasktype defaults to 0 and is sent even when unset.
     */
    public String streamMedia() {
        JSONObject msg;
        JSONObject body;
        JSONObject header;
        try {
            msg = new JSONObject();
            body = new JSONObject();
            header = getHeader();
            msg.put("head", header);
            body.put("converid", converid);
            body.put("taskid", taskid);
            body.put("tasktype", tasktype);
            body.put("description", description);
            msg.put("body", body);
            return msg.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
