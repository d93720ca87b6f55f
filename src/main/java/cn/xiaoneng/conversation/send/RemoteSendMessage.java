/*
 * Wraps a chat message for sending, where message holds a JSON string with the content and its
 * metadata. Both constructors store the conversation, type, message id and user message type, and
 * read createTime into createat. The first takes templateId from the global utility, the second
 * from the caller. createMsg4Send parses the JSON again, replaces message with its text and copies
 * the fields the type needs, then the base createMsg4Send formats everything.
 */
package cn.xiaoneng.conversation.send;

import cn.xiaoneng.conversation.msgbean.NMsgType;
import cn.xiaoneng.conversation.msgutil.BaseMsg;
import cn.xiaoneng.conversation.msgutil.NMsgCode;
import cn.xiaoneng.utils.base.GlobalUtil;
import cn.xiaoneng.utils.base.GlobalUtilFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteSendMessage extends BaseMsg {
    public RemoteSendMessage(String converid, int msgType, String msg, int userMsgType, String msgId) {
        super();
        this.converid = converid;
        this.msgtype = msgType;
        this.message = msg;
        this.messageid = msgId;
        this.superMsgType = userMsgType;
        JSONObject jso = null;
        // If message is not JSON or has no numeric createTime, the error is printed and createat
        // stays unset.
        try {
            jso = new JSONObject(message);
            this.createat = jso.getLong("createTime");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        // With no global utility, templateId keeps whatever value the base class gave it.
        if (globalUtil != null) {
            this.templateId = globalUtil.templateId;
        }
    }

    public RemoteSendMessage(String converid, int msgType, String msg, int userMsgType, String msgId, String templeteId) {
        super();
        this.converid = converid;
        this.msgtype = msgType;
        this.message = msg;
        this.messageid = msgId;
        this.superMsgType = userMsgType;
        JSONObject jso = null;
        try {
            jso = new JSONObject(message);
            this.createat = jso.getLong("createTime");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.templateId = templeteId;
    }

    @Override
    public String createMsg4Send() {
        this.m = NMsgCode.remoteSendMessage;
        try {
            JSONObject jso = new JSONObject(message);
            // The has check means a JSON without createTime keeps the value read at construction.
            if (jso.has("createTime")) {
                this.createat = jso.getLong("createTime");
            }
            // Only these four types are unpacked; any other type sends message as the raw JSON
            // text.
            if (NMsgType.msg_text == msgtype) {
                this.message = jso.optString("message");
            } else if (NMsgType.msg_picture == msgtype) {
                this.message = jso.optString("message");
                this.url = jso.optString("url");
                this.sourceurl = jso.optString("sourceurl");
                this.size = jso.optString("size");
            } else if (NMsgType.msg_voice == msgtype) {
                this.message = jso.optString("message");
                this.sourceurl = jso.optString("sourceurl");
                this.url = jso.optString("url");
                this.duration = jso.optInt("duration");
            } else if (NMsgType.msg_video == msgtype) {
                this.message = jso.optString("message");
                this.url = jso.optString("url");
                this.sourceurl = jso.optString("sourceurl");
                this.duration = jso.optInt("duration");
            }

        } catch (Exception e) {
        }
        return super.createMsg4Send();
    }


}
