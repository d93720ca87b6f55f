/*
 * Converts one incoming message body into the record string stored in the database. The base
 * fields are copied from the body and a per-type JSON string is built into message, then
 * templateId is derived from converid and getMsg4DB() serializes the result. Hypermedia messages
 * also get a magicbox URL built from params, with several keys overridden by SDK values, and the
 * HTML fetched over HTTP for it. That HTML is cached per xn_cmtid in a static map shared by every
 * instance. A null GlobalUtil or any exception yields an empty string.
 */
package cn.xiaoneng.conversation.receive;

import android.text.TextUtils;

import cn.xiaoneng.conversation.NConversationManager;
import cn.xiaoneng.conversation.msgbean.NMsgType;
import cn.xiaoneng.conversation.msgutil.BaseMsg;
import cn.xiaoneng.http.NHttpUitls;
import cn.xiaoneng.manager.SDKCoreManager;
import cn.xiaoneng.servercenter.NServersManager;
import cn.xiaoneng.utils.base.GlobalUtil;
import cn.xiaoneng.utils.base.GlobalUtilFactory;
import cn.xiaoneng.version.XNSDKVersion;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 类名：<code>RemoteReceiveSendMessage</code><br>
 * 功能：将收到的消息体（converid、messageid、createat、msgtype、message、params 等字段）解析为入库格式
 */
public class RemoteReceiveSendMessage extends BaseMsg {
    private JSONObject jo;
    private boolean isHistoryMsg;

    /**
     * Hypermedia HTML cache keyed by the xn_cmtid param value; shared by all instances, and the
     * shown code only adds or overwrites entries.
     */
    private static Map<String, String> htmlmap = new HashMap<String, String>();

    /**
     * Fills this object's inherited fields as a side effect, so the same instance should not parse
     * two bodies at once. It returns the getMsg4DB() string, or "" on failure.
     */
    public String parseSendMessageJson(JSONObject body) {
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        NConversationManager conversationManager = SDKCoreManager.getInstance().getConversationManager();
        if (globalUtil == null) {
            return "";
        }
        try {
            this.converid = body.optString("converid", "");
            this.messageid = body.optString("messageid", "");
            this.createat = body.optLong("createat", 0L);
            // A body without msgtype is treated as a text message.
            this.msgtype = body.optInt("msgtype", NMsgType.msg_text);
            // sys is fixed at 0 here, so every branch that tests sys == 0 below adds sendstatus =
            // 1.
            this.status_msg = 1;
            this.sys = 0;

            // usertype in the record is the local client type, not a value from the body.
            int type = globalUtil.clientType;

            if (this.msgtype == NMsgType.msg_text) {
                JSONObject jso = new JSONObject();
                String mes = body.optString("message", "");
                jso.put("message", mes);
                jso.put("sys", this.sys);
                jso.put("usertype", type);
                // The complete original body is embedded as a string inside the record JSON.
                jso.put("body", body.toString());
                if (this.sys == 0) {
                    jso.put("sendstatus", 1);
                }
                this.message = jso.toString();
            } else if (this.msgtype == NMsgType.msg_picture) {
                JSONObject jso = new JSONObject();
                jso.put("message", body.optString("message", ""));
                jso.put("url", body.optString("url"));
                // Local paths are the configured directory plus the message text used as a file
                // name, e.g. picthumbdir "/t/" and message "a.jpg" give "/t/a.jpg".
                jso.put("picthumbpath", globalUtil.picthumbdir + body.optString("message", ""));
                jso.put("sourceurl", body.optString("sourceurl"));
                jso.put("picpath", globalUtil.picdir + body.optString("message", ""));
                jso.put("size", body.optString("size"));
                jso.put("extension", body.opt("extension"));
                jso.put("sys", this.sys);
                if (this.sys == 0) {
                    jso.put("sendstatus", 1);
                }
                jso.put("body", body.toString());
                jso.put("usertype", type);
                this.message = jso.toString();
            } else if (this.msgtype == NMsgType.msg_voice) {
                JSONObject jso = new JSONObject();
                jso.put("message", body.optString("message", ""));
                // For voice, the record's url comes from the body's sourceurl field.
                jso.put("url", body.optString("sourceurl"));
                jso.put("path", globalUtil.audiodir + body.optString("message", ""));
                jso.put("size", body.optString("size"));
                jso.put("duration", body.optInt("duration"));
                jso.put("sys", this.sys);
                if (this.sys == 0) {
                    jso.put("sendstatus", 1);
                }
                jso.put("body", body.toString());
                jso.put("usertype", type);
                this.message = jso.toString();

            } else if (this.msgtype == NMsgType.msg_video) {
                // 此类型不生成消息内容
            } else if (this.msgtype == NMsgType.msg_hypermedia) {
                String flashserver_hyperurl = "", hyperhtml = "";
                Map<String, String> mapdata;
                StringBuilder paramsb = new StringBuilder();
                JSONObject jso = new JSONObject();
                jso.put("message", body.optString("message", ""));

                // getJSONObject throws when params is absent, which sends control to the outer
                // catch and returns "".
                JSONObject params = body.getJSONObject("params");
                // 获取活动的请求url
                Iterator<?> keys = params.keys();
                String cmtid = "";
                while (keys.hasNext()) {

                    // If params has no keys this loop never runs, flashserver_hyperurl stays ""
                    // and the URL starts with "/magicbox".
                    Map<String, String> servers = NServersManager.getInstance().getServer("推送");
                    flashserver_hyperurl = servers.get("magicServer");

                    String key = String.valueOf(keys.next());
                    String value = params.getString(key);
                    // These keys keep their position in the query, but the body's values are
                    // replaced with the SDK's own site id, version, device type, role, waiter id,
                    // ntid and user id.
                    if (key.equals("xn_siteid")) {
                        value = GlobalUtilFactory.siteId;
                    } else if (key.equals("xn_version")) {
                        value = XNSDKVersion.XNSDK_VERSION;
                    } else if (key.equals("xn_devicetype")) {
                        value = "AndroidApp";
                    } else if (key.equals("xn_userrole")) {
                        value = "1";
                    } else if (key.equals("xn_waiterid")) {
                        value = conversationManager.waiterId;
                    } else if (key.equals("xn_ntid")) {
                        value = SDKCoreManager.getInstance().getNtid();
                    } else if (key.equals("xn_cmtid")) {
                        // The xn_cmtid value is kept unchanged and later used as the HTML cache
                        // key.
                        cmtid = value;
                    } else if (key.equals("userid")) {
                        value = SDKCoreManager.getInstance().getUserId();
                    }
                    // Each pair is written as key=value& in params iteration order, so paramsb
                    // always ends with "&" and hmparams can be appended directly.
                    paramsb.append(key);
                    //----------------------- "custome"
                    if (key.equals("custome") && value.contains("token=")) {
                        // A value without "token=" is encoded whole like any other value.
                        String s = value.substring(value.lastIndexOf("token=") + 6);
                        // Everything up to and including the last "token=" is dropped and only the
                        // rest is encoded. For example "x=1&token=a b=c" gives s "a b=c", then
                        // "a+b%3Dc", and finally "token=a%20b=c".
                        String newvalue = "token=" + URLEncoder.encode(s);
                        newvalue = newvalue.replace("+", "%20");
                        newvalue = newvalue.replace("%3D", "=");
                        newvalue = newvalue.replace("%26", "&");

                        paramsb.append("=").append(newvalue).append("&");
                    } else {
                        paramsb.append("=").append(URLEncoder.encode(value)).append("&");
                    }
                }
                // 用户的自定义数据
                mapdata = globalUtil.hyperdata;
                // The user's hyperdata map is sent as URL-encoded JSON; when it is null or empty,
                // hmparams is left with an empty value.
                JSONObject json = new JSONObject();
                if (mapdata != null) {
                    for (String key : mapdata.keySet()) {
                        json.put(key, mapdata.get(key));
                    }
                }

                String hyperurl = flashserver_hyperurl + "/magicbox/index?" + paramsb + "hmparams=" +
                        (json.length() == 0 ? "" : URLEncoder.encode(json.toString()));

                hyperhtml = "";
                if (htmlmap != null && htmlmap.size() > 0) {
                    for (String key : htmlmap.keySet()) {
                        if (key.equals(cmtid)) {
                            hyperhtml = htmlmap.get(key);
                        }
                    }
                }

                // On a cache miss a blocking GET runs and its value under key "10" is stored, even
                // when empty, so an empty entry triggers a new request the next time. Messages
                // without xn_cmtid all share the "" key.
                if (TextUtils.isEmpty(hyperhtml)) {
                    Map<String, String> map = NHttpUitls.getInstance().doGet(hyperurl);
                    hyperhtml = map.get("10");
                    htmlmap.put(cmtid, hyperhtml);
                }

                jso.put("hyperhtml", hyperhtml);
                jso.put("hyperurl", hyperurl);
                // Missing position defaults to 0.
                jso.put("position", body.optInt("position", 0));// 页面显示的位置

                this.message = jso.toString();

            } else if (this.msgtype == NMsgType.msg_file) {
                JSONObject jso = new JSONObject();
                jso.put("message", body.optString("message", ""));
                jso.put("url", body.optString("url"));
                jso.put("filepath", globalUtil.filedir + body.optString("message", ""));
                jso.put("size", body.optString("size"));
                jso.put("extension", body.opt("extension"));
                jso.put("sys", this.sys);
                jso.put("usertype", type);
                if (this.sys == 0) {
                    jso.put("sendstatus", 1);
                }
                jso.put("body", body.toString());
                this.message = jso.toString();
            } else {
                // Fallback for every other type: only message, body, sys, usertype and sendstatus
                // are stored.
                JSONObject jso = new JSONObject();
                jso.put("message", body.optString("message", ""));
                jso.put("body", body.toString());
                jso.put("sys", this.sys);
                jso.put("usertype", type);

                if (sys == 0) {
                    jso.put("sendstatus", 1);
                }
                this.message = jso.toString();
            }

            // Set for every type, including video, whose message field is left untouched above.
            this.superMsgType = 2;

            try {
                // templateId is converid up to its last underscore, e.g. "ab_cd_12" gives "ab_cd".
                // With no underscore, lastIndexOf returns -1, substring throws, and the global
                // templateId is used instead.
                this.templateId = this.converid.substring(0, converid.lastIndexOf("_"));
            } catch (Exception e) {
                this.templateId = globalUtil.templateId;
            }

            return getMsg4DB();
        } catch (Exception e) {
            // Any parse or network failure is only printed; the caller receives "".
            e.printStackTrace();
            return "";
        }
    }

}
