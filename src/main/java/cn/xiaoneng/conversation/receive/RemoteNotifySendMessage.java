/*
 * Turns a received chat message JSON into a per-type JSON string that is stored in the inherited
 * message field, then returns the inherited getMsg4DB() result. The no-argument parse method
 * unwraps "body" and passes it to the overload, which sets converid, messageid, createat, msgtype,
 * sys, touser and templateId before building the summary. Text, picture, voice, video, file and
 * other types copy chosen body fields and add local storage paths. Hypermedia messages build a URL
 * from "params", fetch HTML over HTTP and cache it in a static map keyed by that URL. Any failure
 * returns "".
 */
package cn.xiaoneng.conversation.receive;

import android.text.TextUtils;

import cn.xiaoneng.conversation.NConversationManager;
import cn.xiaoneng.conversation.msgbean.NMsgType;
import cn.xiaoneng.conversation.msgutil.BaseMsg;
import cn.xiaoneng.http.NHttpUitls;
import cn.xiaoneng.manager.SDKCoreManager;
import cn.xiaoneng.network.utils.NLogger.NLogger;
import cn.xiaoneng.servercenter.NServersManager;
import cn.xiaoneng.utils.base.GlobalUtil;
import cn.xiaoneng.utils.base.GlobalUtilFactory;
import cn.xiaoneng.version.XNSDKVersion;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 收到消息通知
 * 
 */
public class RemoteNotifySendMessage extends BaseMsg {
	private JSONObject jo;
	/**
	 * This flag comes from the constructor; with clientType 2 it drops non-system-0 history
	 * entries.
	 */
	private boolean isHistoryMsg;
	/**
	 * This cache is shared by all instances and keyed by the full hypermedia URL. This class only
	 * adds entries to it.
	 */
	private static Map<String, String> htmlmap = new HashMap<String, String>();

	public RemoteNotifySendMessage(JSONObject rs, boolean hismsg) {
		this.jo = rs;
		this.isHistoryMsg = hismsg;
	}

	/**
	 * Only the last path element is kept, for example "a/b/c.png" becomes "c.png". "." and ".."
	 * become "", so the name appended to a local directory has no directory part.
	 */
	private static String localFileName(String name) {
		String n = new File(name).getName();
		return (".".equals(n) || "..".equals(n)) ? "" : n;
	}

	/**
	 * 对接收到的json进行解析
	 */
	public String parseSendMessageJson() {
		if (null == jo) {
			return "";
		}
		JSONObject body;
		try {
			// isNull is true both when "body" is absent and when it is JSON null.
			if (jo.isNull("body")) {
				return "";
			}
			// If "body" is not an object, optJSONObject gives null, and the overload then throws
			// at its first optString. That exception is caught there and the result is "".
			body = jo.optJSONObject("body");
			return parseSendMessageJson(body);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * @param body
	 * @return	解析后的消息
	 */
	public String parseSendMessageJson(JSONObject body) {
		// The conversation manager is read before the null check, but only the hypermedia
		// "xn_waiterid" key uses it.
		GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
		NConversationManager conversationManager = SDKCoreManager.getInstance().getConversationManager();
		if (null == globalUtil) {
			return "";
		}

		try {

			converid = body.optString("converid", "");
			messageid = body.optString("messageid", "");
			createat = body.optLong("createat", 0);
			// A missing msgtype defaults to text, and a missing sys defaults to -1.
			msgtype = body.optInt("msgtype", NMsgType.msg_text);
			sys = body.optInt("sys", -1);

			// With clientType 2, history entries whose sys is not 0 are skipped, and that includes
			// the -1 default.
			if (isHistoryMsg && sys != 0 && globalUtil.clientType == 2) {
				return "";
			}

			// type starts as clientType and is replaced by the sender's "type", which is 0 if that
			// key is absent. A missing "fromuser" throws, which sets type to 1 and leaves
			// fromuserjo null.
			int type = globalUtil.clientType;
			JSONObject fromuserjo = null;
			try {
				fromuserjo = body.getJSONObject("fromuser");
				if (fromuserjo.length() != 0) {
					type = fromuserjo.optInt("type");
					String touser = fromuserjo.optString("userid", "");
					// touser is set only when the sender differs from the local ntid, so the local
					// user's own messages leave it unchanged.
					if (!touser.equals(SDKCoreManager.getInstance().getNtid())) {
						this.touser = touser;
					}
				}
				
			} catch (Exception e) {
				type = 1;
			}

			// Each branch builds a new JSON object. Most branches add sys, usertype and fromuser
			// when it exists, and add sendstatus 1 only when sys is 0.
			if (msgtype == NMsgType.msg_text) {// 文本消息
				JSONObject jso = new JSONObject();
				String mes = body.optString("message", "");
				jso.put("message", mes);
				jso.put("sys", sys);
				jso.put("usertype", type);
				if (fromuserjo != null) {
					jso.put("fromuser", fromuserjo);
				}
				if (sys == 0) {
					jso.put("sendstatus", 1);
				}
				this.message = jso.toString();

			} else if (msgtype == NMsgType.msg_picture) {// 图片消息
				JSONObject jso = new JSONObject();
				jso.put("message", body.optString("message", ""));
				jso.put("url", body.optString("url"));
				// The message text doubles as the file name. For example, "img/p1.jpg" gives
				// picthumbdir + "p1.jpg".
				jso.put("picthumbpath",
						(globalUtil.picthumbdir + localFileName(body.optString("message", ""))));
				jso.put("sourceurl", body.optString("sourceurl"));
				jso.put("picpath", (globalUtil.picdir + localFileName(body.optString("message", ""))));
				jso.put("size", (body.optString("size")));
				jso.put("extension", body.opt("extension"));
				jso.put("sys", sys);
				if (sys == 0) {
					jso.put("sendstatus", 1);
				}
				if (fromuserjo != null) {
					jso.put("fromuser", fromuserjo);
				}
				jso.put("usertype", type);
				this.message = jso.toString();
			} else if (msgtype == NMsgType.msg_voice) {// 录音消息
				JSONObject jso = new JSONObject();
				jso.put("message", body.optString("message", ""));
				// The voice URL uses sourceurl and falls back to url only when sourceurl is null
				// or empty.
				String sourceurl = body.optString("sourceurl");
				if (TextUtils.isEmpty(sourceurl)) {
					sourceurl = body.optString("url");
				}
				jso.put("url", sourceurl);
				jso.put("path", (globalUtil.audiodir + localFileName(body.optString("message", ""))));
				jso.put("size", (body.optString("size")));
				jso.put("duration", (body.optInt("duration")));
				jso.put("sys", sys);
				if (sys == 0) {
					jso.put("sendstatus", 1);
				}
				if (fromuserjo != null) {
					jso.put("fromuser", fromuserjo);
				}
				jso.put("usertype", type);
				this.message = jso.toString();
			} else if (msgtype == NMsgType.msg_video) {// 录制短视频
				// Video entries carry no "message" field.
				JSONObject jso = new JSONObject();
				jso.put("url", body.optString("url"));
				jso.put("sourceurl", body.optString("sourceurl"));
				jso.put("duration", (body.optInt("duration")));
				jso.put("sys", sys);
				if (sys == 0) {
					jso.put("sendstatus", 1);
				}
				if (fromuserjo != null) {
					jso.put("fromuser", fromuserjo);
				}
				jso.put("usertype", type);
				this.message = jso.toString();
			} else if (msgtype == NMsgType.msg_hypermedia) {// 超媒体类型
				String flashserver_hyperurl = "";// 超媒体H5页面请求地址
				StringBuilder paramsb = new StringBuilder();
				JSONObject jso = new JSONObject();
				jso.put("message", body.optString("message", ""));// 超媒体消息
				// 根据以下参数拼接超媒体请求地址
				JSONObject params = body.getJSONObject("params");
				Iterator keys = params.keys();
				String cmtid = "";// 超媒体消息id
				Map<String, String> servers = NServersManager.getInstance().getServer("超媒体");
				while (keys.hasNext()) {
					// The server address is set only inside the loop, so with an empty params
					// object it stays "" and the URL starts with "/magicbox/index".
					flashserver_hyperurl = servers.get("magicServer");
					String key = String.valueOf(keys.next());
					String value = params.getString(key);

					// Known keys get local values instead of the server's. For "xn_cmtid" the
					// value is kept and also copied into cmtid, and "custome" keeps its value.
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
						cmtid = value;
					} else if (key.equals("userid")) {
						value = SDKCoreManager.getInstance().getUserId();
					} else if (key.equals("custome")) {
					}
					// Keys are appended unencoded. Every pair ends with "&", so "hmparams=" can
					// follow directly.
					paramsb.append(key);
					// Only the text after the last "token=" is encoded, with spaces as %20 and "="
					// and "&" restored. Example: "x=1&token=a b&c=d" becomes "token=a%20b&c=d";
					// the text before "token=" is dropped. A value without "token=" is encoded
					// whole.
					if (key.equals("custome") && value.contains("token=")) {
						// 只对token=之后的部分转码，保留其中的=和&
						String s = value.substring(value.lastIndexOf("token=") + 6);
						String newvalue = "token" + "=" + URLEncoder.encode(s);

						newvalue = newvalue.replace("+", "%20");
						newvalue = newvalue.replace("%3D", "=");
						newvalue = newvalue.replace("%26", "&");

						paramsb.append("=" + newvalue + "&");
					} else {
						// The one-argument URLEncoder.encode uses the platform default charset and
						// writes spaces as "+".
						paramsb.append("=" + URLEncoder.encode(value) + "&");
					}

				}
				// A null or empty hyperdata map leaves hmparams empty. For example, params {a:"1"}
				// give "...?a=1&hmparams=".
				Map<String, String> mapdata = globalUtil.hyperdata;
				JSONObject json = new JSONObject();
				if (mapdata != null) {
					for (String key : mapdata.keySet()) {
						json.put(key, mapdata.get(key));
					}
				}
				// Example: server + "/magicbox/index?k=v&hmparams=" + the URL-encoded hyperdata
				// JSON, or nothing when it is empty.
				String hyperurl = flashserver_hyperurl + "/magicbox/index" + "?" + paramsb + "hmparams" + "="
						+ (json.length() == 0 ? "" : URLEncoder.encode(json.toString()));
				String hyperhtml = "";
				// The loop scans every key for an exact match, which gives the same value as a
				// direct lookup with hyperurl.
				if (htmlmap != null && htmlmap.size() > 0) {
					for (String key : htmlmap.keySet()) {
						if (key.equals(hyperurl)) {
							hyperhtml = htmlmap.get(key);
						}
					}
				}

				NLogger.t("超媒体").i("超媒体链接url=" + hyperurl);

				// On a cache miss the HTML is the value under key "10" of the map that doGet
				// returns, and this call waits for it. A null or empty result is still cached, but
				// the isEmpty check makes the next call with the same URL fetch again.
				if (TextUtils.isEmpty(hyperhtml)) {// 本地没有的话，我们就去服务器获取
					Map<String, String> map = NHttpUitls.getInstance().doGet(hyperurl);
					hyperhtml = map.get("10");
					htmlmap.put(hyperurl, hyperhtml);
				}
				jso.put("hyperhtml", hyperhtml);
				jso.put("hyperurl", hyperurl);
				// A missing position defaults to 0. Hypermedia entries carry no sys, usertype or
				// sendstatus.
				jso.put("position", body.optInt("position", 0));// 消息位置相关信息
				if (fromuserjo != null) {
					jso.put("fromuser", fromuserjo);
				}
				this.message = jso.toString();
			} else if (msgtype == NMsgType.msg_file) {// 文件消息
				JSONObject jso = new JSONObject();
				jso.put("message", body.optString("message", ""));
				jso.put("url", body.optString("url"));
				jso.put("filepath", (globalUtil.filedir + localFileName(body.optString("message", ""))));
				jso.put("size", (body.optString("size")));
				jso.put("extension", body.opt("extension"));
				jso.put("sys", sys);
				jso.put("usertype", type);
				if (sys == 0) {
					jso.put("sendstatus", 1);
				}
				if (fromuserjo != null) {
					jso.put("fromuser", fromuserjo);
				}
				this.message = jso.toString();
			} else {// 其他类型消息
				// Unknown types keep only the message text plus the common fields.
				JSONObject jso = new JSONObject();
				jso.put("message", body.optString("message", ""));
				if (fromuserjo != null) {
					jso.put("fromuser", fromuserjo);
				}
				jso.put("sys", sys);
				jso.put("usertype", type);

				if (sys == 0) {
					jso.put("sendstatus", 1);
				}
				this.message = jso.toString();
			}

			// Every message that reaches this point gets superMsgType 2.
			superMsgType = 2;

			// 从converid截取templateId
			try {
				// templateId is converid up to its last underscore, so "a_b_1" gives "a_b".
				// Without an underscore, substring(0, -1) throws and the global templateId is used
				// instead.
				templateId = converid.substring(0, converid.lastIndexOf("_"));
				NLogger.t("接收消息core层").i("从converid截取的templateId=" + templateId);
			} catch (Exception e) {
				templateId = globalUtil.templateId;
			}
			NLogger.t("接收消息core层").json(message);
			// getMsg4DB() is called only after every field above is set, and its result is what
			// this method returns.
			return getMsg4DB();
		} catch (Exception e) {
			// Fields assigned before the failure keep their new values on this instance.
			e.printStackTrace();
			return "";
		}
	}
}
