/*
 * Builds the text commands sent to the chat server, and turns outgoing chat messages into XML.
 * Each command_ method creates a JSON object with a "method" name and a "params" array, then
 * returns it as a string. The receiver reads the params by position, so the order of the put calls
 * is the message format. getMsgXml picks a Msg2Xml builder from the message's msgtype and, for
 * system messages, its msgsubtype. The only outside state read is the user level from the
 * GlobalParam singleton.
 */
package cn.xiaoneng.chatmsg;

import android.content.Context;

import cn.xiaoneng.chatcore.GlobalParam;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TChatCommandString {

	/**
	 * Produces {"method":"roomConnect","params":[...]} with the eleven arguments in declaration
	 * order. Ints stay JSON numbers and strings stay JSON strings.
	 */
	public static String command_roomConnect(String myuid, String token,
			String sessionid, String kfid, String machineId, int devicetype,
			int chattype, int chatvalue, String myname, int mylevel,
			String settingid) {
		JSONObject loginTChat = null;
		try {
			loginTChat = new JSONObject();
			loginTChat.put("method", "roomConnect");
			JSONArray jarr = new JSONArray();
			jarr.put(myuid);
			jarr.put(token);
			jarr.put(sessionid);
			jarr.put(kfid);
			jarr.put(machineId);
			jarr.put(devicetype);
			jarr.put(chattype);
			jarr.put(chatvalue);
			jarr.put(myname);
			jarr.put(mylevel);
			jarr.put(settingid);
			loginTChat.put("params", jarr);

		} catch (JSONException e) {
			// The error is only printed and the partly filled object is still returned, so a
			// caller cannot detect a failed build from the result.
			e.printStackTrace();
		}
		// loginTChat is assigned before any put can throw, so it is non-null here and toString
		// cannot fail with a null pointer.
		return loginTChat.toString();
	}

	/**
	 * Takes the same two params, in the same order, as command_remoteEndConnection. Only the
	 * method name differs.
	 */
	public static String command_remoteKeepAlive(String clientid, String uid) {
		JSONObject keeptchat = null;
		try {
			keeptchat = new JSONObject();
			keeptchat.put("method", "remoteKeepAlive");
			JSONArray arr = new JSONArray();
			arr.put(clientid);
			arr.put(uid);
			keeptchat.put("params", arr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return keeptchat.toString();
	}

	public static String command_remoteEndConnection(String clientid,
			String uid) {
		JSONObject endTChat = null;
		try {
			endTChat = new JSONObject();
			endTChat.put("method", "remoteEndConnection");
			JSONArray jarr = new JSONArray();
			jarr.put(clientid);
			jarr.put(uid);
			endTChat.put("params", jarr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return endTChat.toString();
	}

	public static String command_remoteSendMessage(String myuid,
			String clientid, String sessionid, String msg, long flashuid) {
		JSONObject sendMsg = null;
		try {
			sendMsg = new JSONObject();
			sendMsg.put("method", "remoteSendMessage");
			JSONArray jarr = new JSONArray();
			jarr.put(myuid);
			jarr.put(clientid);
			jarr.put(sessionid);
			jarr.put(msg);
			// flashuid is a long, so it goes into the array as a JSON number, not a string.
			jarr.put(flashuid);
			sendMsg.put("params", jarr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sendMsg.toString();
	}

	public static String command_remoteSendPredictMessage(String myuid,
			String sessionid, String msg) {
		JSONObject sendMsg = null;
		try {
			sendMsg = new JSONObject();
			// The command name sent is "onPredictMessage", not a name with the remote prefix, even
			// though the Java method is named that way.
			sendMsg.put("method", "onPredictMessage");
			JSONArray jarr = new JSONArray();
			jarr.put(myuid);
			jarr.put(sessionid);
			jarr.put(msg);
			sendMsg.put("params", jarr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sendMsg.toString();
	}

	public static String command_remoteRequestEvaluteMessage(String clientid,
			String sessionid, String myuid, String myuname) {
		JSONObject sendMsg = null;
		try {
			sendMsg = new JSONObject();
			sendMsg.put("method", "remoteRequestEvalute");
			JSONArray jarr = new JSONArray();
			jarr.put(clientid);
			jarr.put(sessionid);
			jarr.put(myuid);
			jarr.put(myuname);
			sendMsg.put("params", jarr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sendMsg.toString();
	}

	/**
	 * type and action go in as numbers. params is added as one plain string element, so any JSON
	 * it holds arrives quoted rather than nested.
	 */
	public static String command_notifyTransferAction(int type,
			String thisUsrId, String clientId, int action, String sessionid,
			String toUserId, String reason, String params) {
		JSONObject sendMsg = null;
		try {
			sendMsg = new JSONObject();
			sendMsg.put("method", "remoteTransferAction");
			JSONArray jarr = new JSONArray();
			jarr.put(type);
			jarr.put(thisUsrId);
			jarr.put(clientId);
			jarr.put(action);
			jarr.put(sessionid);
			jarr.put(toUserId);
			jarr.put(reason);
			jarr.put(params);
			sendMsg.put("params", jarr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sendMsg.toString();
	}

	public static String command_remoteNotifyUserInputing(String clientid,
			String sessionid, String myuid) {
		JSONObject sendMsg = null;
		try {
			sendMsg = new JSONObject();
			sendMsg.put("method", "remoteNotifyUserInputing");
			JSONArray jarr = new JSONArray();
			jarr.put(clientid);
			jarr.put(sessionid);
			jarr.put(myuid);
			sendMsg.put("params", jarr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sendMsg.toString();
	}

	public static String command_remoteRequestUserManager(String userid,
			String clientid, int action, String visitorid) {
		JSONObject sendMsg = null;
		try {
			sendMsg = new JSONObject();
			sendMsg.put("method", "remoteRequestUserManager");
			JSONArray jarr = new JSONArray();
			jarr.put(userid);
			jarr.put(clientid);
			jarr.put(action);
			// A fixed 0 always fills the fourth slot, between action and visitorid, so visitorid
			// ends up fifth.
			jarr.put(0);
			jarr.put(visitorid);
			sendMsg.put("params", jarr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sendMsg.toString();
	}

	/**
	 * Returns null when msgtype is not 1, 2, 4, 5, 6 or 8, and also for msgtype 5 with a subtype
	 * other than 53, 58, 55 or 57. For example, msgtype 3 yields null, while msgtype 5 with
	 * subtype 53 yields evaluation XML. Each cast assumes msgtype matches the concrete subclass,
	 * or a ClassCastException is thrown.
	 */
	public static String getMsgXml(Context context, BaseMessage chatMessage) {
		String ret = null;
		if (chatMessage.msgtype == 1) {
			ChatTextMsg msg = (ChatTextMsg) chatMessage;
			ret = Msg2Xml.getInstance().setTextMsg(msg.msgid, msg.textmsg,
					msg.fontsize, msg.color, msg.italic, msg.bold,
					msg.underline);
		} else if (chatMessage.msgtype == 2) {
			ChatPictureMsg msg = (ChatPictureMsg) chatMessage;
			ret = Msg2Xml.getInstance().setImageMsg(msg.msgid,
					msg.picturethumb, msg.picturesource, msg.isemotion,
					msg.picturename, msg.filesize, msg.picturetype);
		} else if (chatMessage.msgtype == 6) {
			ChatVoiceMsg msg = (ChatVoiceMsg) chatMessage;
			ret = Msg2Xml.getInstance().setVoiceMsg(msg.msgid, msg.voicemp3,
					msg.voiceurl, msg.filesize, msg.voicelength);
		} else if (chatMessage.msgtype == 8) {
			ChatVideoMsg msg = (ChatVideoMsg) chatMessage;
			ret = Msg2Xml.getInstance().setVideoMsg(msg.msgid, msg.videourl,
					msg.pictureurl, msg.videoname, msg.filesize,
					msg.videolength, msg.videotype);
		} else if (chatMessage.msgtype == 4) {
			ChatFileMsg msg = (ChatFileMsg) chatMessage;
			ret = Msg2Xml.getInstance().setFileMsg(msg.msgid, msg.fileurl,
					msg.filename, msg.filesize, msg.filetype);
		} else if (chatMessage.msgtype == 5) {
			// A system message reaches one of four XML builders only through its subtype. Any
			// other subtype leaves ret null.
			if (chatMessage.msgsubtype == 53) {
				ChatSystemMsg msg = (ChatSystemMsg) chatMessage;
				ret = Msg2Xml.getInstance().setEvaluate(msg.msgid, msg.score,
						msg.solvestatus, msg.proposal, msg.scoreresult,
						msg.solvestatustext);
			} else if (chatMessage.msgsubtype == 58) {
				ChatSystemMsg msg = (ChatSystemMsg) chatMessage;
				// The user level comes from the GlobalParam singleton, not from the message, so it
				// reflects global state at the time of the call.
				ret = Msg2Xml.getInstance().setConsultOrLeaveMsgStartPage(
						msg.msgid, msg.parentpagetitle, msg.parentpageurl,
						GlobalParam.getInstance()._userlevel, msg.sences);
			} else if (chatMessage.msgsubtype == 55) {
				ChatSystemMsg msg = (ChatSystemMsg) chatMessage;
				ret = Msg2Xml.getInstance().setProductMsg(msg.msgid,
						msg.itemProductURL);
			} else if (chatMessage.msgsubtype == 57) {
				ChatSystemMsg msg = (ChatSystemMsg) chatMessage;
				ret = Msg2Xml.getInstance().setERPMsg(msg.msgid, msg.erp);
			}
		}

		return ret;
	}
}
