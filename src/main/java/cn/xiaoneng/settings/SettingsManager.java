/*
 * Serves the SDK's settings requests: chat-window settings, conversation summaries, fast
 * responses, common questions and leave messages. Each request looks up a base address from
 * NServersManager by feature name. It then sends a blocking GET, or a POST for leave messages,
 * through NHttpUitls, in most cases with the SDK token as the action parameter, and reads the
 * response body stored under key "10". Chat-window settings are cached in the config store and
 * parsed into fields of the conversation manager and into listener callbacks. The summary and
 * fast-response fetches return parsed lists or null.
 */
package cn.xiaoneng.settings;

import android.text.TextUtils;

import cn.xiaoneng.conversation.NConversationManager;
import cn.xiaoneng.conversation.msgutil.LeaveMsgSettingBody;
import cn.xiaoneng.conversation.send.NFastQuestion;
import cn.xiaoneng.dbcenter.configdb.ConfigDBKeyName;
import cn.xiaoneng.http.NHttpUitls;
import cn.xiaoneng.manager.SDKCoreManager;
import cn.xiaoneng.manager.io.NConverCoreListener;
import cn.xiaoneng.network.utils.NLogger.NLogger;
import cn.xiaoneng.servercenter.NServersManager;
import cn.xiaoneng.utils.base.GlobalUtil;
import cn.xiaoneng.utils.base.GlobalUtilFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsManager {
	
	private SettingsManager(){
		
	}
	private static SettingsManager settingsmanager = null;
	
	/**
	 * Creates the single instance lazily on first call and returns the same one afterwards.
	 */
	public static SettingsManager getInstance(){
		if(settingsmanager == null){
			settingsmanager = new SettingsManager();
		}
		return settingsmanager;
	}
	
	/**
	 * Drops the instance, so the next getInstance call builds a new one.
	 */
	public void destroyInstatnce(){
		if(settingsmanager != null){
			settingsmanager = null;
		}
	}
	
	/**
	 * Without network, or when the request body is empty, it falls back to the cached settings;
	 * with none cached the failure callback is sent.
	 */
	public void getChatWindowSettings(String appkey,NConverCoreListener calbaklistener){
		String result = "";
		boolean isGetFormNet = false;
		GlobalUtil global = GlobalUtilFactory.getGlobalUtil();
		global.leaveMsgNotice = null;
		// Offline, no server list is asked for, so the cached settings are used as when there is none.
		Map<String, String> param = GlobalUtilFactory.getGlobalUtil().checkNetState() ? NServersManager.getInstance().getServer("聊窗设置") : null;
		if(param!=null ){
			// The request goes to {setting_server}/webChat/{siteId}/sdk, using the site id held in
			// GlobalUtilFactory.
			String url = param.get("setting_server")+"/webChat/"+GlobalUtilFactory.siteId+"/sdk";
			Map<String, String> map = new HashMap<>();
			map.put("action", SDKCoreManager.getInstance().getToken());
			Map<String, String> response = NHttpUitls.getInstance().doGet(url, map);
			NLogger.t("聊窗设置").i("网络获取: "+url+"  result = "+response.toString());
			// An empty network body falls back to the cached copy, but isGetFormNet is still set
			// true. As a result, parseSetting writes that cached text back to the store.
			result = response.get("10");
			if(TextUtils.isEmpty(result)){
				result = SDKCoreManager.getInstance().getConfig(SDKCoreManager.getInstance().getNtid(), "", ConfigDBKeyName.chatwindowsettings);
			}
			isGetFormNet = true;
		}else{
			result = SDKCoreManager.getInstance().getConfig(SDKCoreManager.getInstance().getNtid(), "", ConfigDBKeyName.chatwindowsettings);
			isGetFormNet = false;
		}		
		parseSetting(appkey, calbaklistener, result, isGetFormNet);
	}


	/**
	 * Parses the cached settings with no listener, so only conversation manager fields change and
	 * no callback is sent. Returns the raw cached text as read.
	 */
	public String getChatWindowSettingsForLocal(String appkey){
		String result = SDKCoreManager.getInstance().getConfig(SDKCoreManager.getInstance().getNtid(), "", ConfigDBKeyName.chatwindowsettings);
		parseSetting(appkey, null, result, false);
		return result;
	}
	
	/**
	 * Saves network results to the config store, fills the conversation manager and calls back;
	 * empty input reports failure through loadSettingFail. A JSON error after some fields are set
	 * leaves them set and also reports failure.
	 */
	private void parseSetting(String appkey,
			NConverCoreListener calbaklistener, String result,
			boolean isGetFormNet) {
		if(!TextUtils.isEmpty(result)){
			
			// Only network results are saved. They are written before any JSON parsing, so text
			// that later fails to parse is still stored.
			if(isGetFormNet){
				SDKCoreManager.getInstance().saveConfig(SDKCoreManager.getInstance().getNtid(), result, ConfigDBKeyName.chatwindowsettings);
			}
			
			NConversationManager manager = SDKCoreManager.getInstance().getConversationManager();
			try {
				JSONObject chatInfoJso = new JSONObject(result);
				
				NLogger.t("聊窗设置").i(chatInfoJso.toString());
				// The "data" object is required. Without it, getJSONObject throws and the failure
				// callback runs before any manager field has been set.
				JSONObject data = chatInfoJso.getJSONObject("data");
				// Without a "leaveMsg" block leave messages are off; the settings below still apply.
				JSONObject leavejso = data.optJSONObject("leaveMsg");
				if(leavejso == null){
					leavejso = new JSONObject();
				}
				int useable = leavejso.optInt("useable",0);
				int plan = leavejso.optInt("plan",0);
				// With no leaveMsg block, plan becomes 0 and the URL becomes empty, overwriting
				// earlier values.
				manager.leaveMsgPlan = plan;
				String url = leavejso.optString("url","");
				manager.leaveMsgURL = url;
				int isNotice = leavejso.optInt("isNotice", 0);
				String noticeContent = "";
				if(leavejso.has("noticeContent")){
					noticeContent =leavejso.optString("noticeContent","");
				}
				String creater = leavejso.optString("creater","");
				// Any non-zero useable enables leave messages; for example, useable 2 gives true.
				manager.isAvailableLeavemsg = useable != 0;
					//"params":[{"title":"姓名","isRequired":0,"show":1,"value":"","message":"敬请输入您的姓名！"},{"title":"电话","isRequired":0,"show":1,"value":"","message":"电话号码不正确，请重新输入"}]}
					JSONArray paramsJsa = leavejso.optJSONArray("params");
					// onLeaveMsgInfo fires only when a params array exists, so without one no
					// leave-message callback is sent even if useable is 1. Elements that are not
					// JSON objects are skipped.
					if(paramsJsa != null){
						List<LeaveMsgSettingBody> leaveMsgSettingList = new ArrayList<LeaveMsgSettingBody>();
						for(int i = 0;i < paramsJsa.length();i++ ){
							JSONObject setting = paramsJsa.optJSONObject(i);
							if(setting !=null){
								LeaveMsgSettingBody leaveMsgSettingBody = new LeaveMsgSettingBody();
								leaveMsgSettingBody.title = setting.optString("title","");
								leaveMsgSettingBody.required = setting.optInt("isRequired",0);
								leaveMsgSettingBody.show = setting.optInt("show",0);
								leaveMsgSettingBody.value = setting.optString("value", "");
								leaveMsgSettingBody.message = setting.optString("message","");
								leaveMsgSettingList.add(leaveMsgSettingBody);
							}
						}
						if(calbaklistener!=null){
							// The template id comes from the global state, not from the settings
							// response.
							calbaklistener.onLeaveMsgInfo(appkey, GlobalUtilFactory.getGlobalUtil().templateId, useable, isNotice, noticeContent, creater, leaveMsgSettingList);
						}
					}
				
				int autoconnect = data.optInt("autoconnect", 0);
				// The server flag is inverted: 0 becomes 1, any other value becomes 0.
				autoconnect = (autoconnect == 0)?1:0;
				String logo = data.optString("logo","");
				// Logo and name are stored on the manager for every client type, before the sdk
				// block is read.
				manager.enterpriseLogo = logo;
				String name = data.optString("name","");
				manager.enterpriseName = name; 
				// Every feature flag stays 0 when there is no "sdk" block. When the block is
				// present, each key missing from it defaults to 1.
				int enable_picture = 0,enable_face = 0,enable_voiceInfo = 0,enable_smallVideo = 0,enable_evaluate=0;
				int common_problems = 0;
				int enable_staffservice = 0;
				int enable_voice_recognition = 0,voice_recognition_position = 0,enable_input_guide=0;
				JSONObject sdkjso = data.optJSONObject("sdk");
				if(sdkjso !=null){
					common_problems = sdkjso.optInt("common_problems",1);
					enable_smallVideo = sdkjso.optInt("enable_smallVideo",1);
					enable_voiceInfo = sdkjso.optInt("enable_voiceInfo",1);
					enable_face = sdkjso.optInt("enable_face",1);
					enable_picture = sdkjso.optInt("enable_picture",1);
					enable_evaluate = sdkjso.optInt("enable_evaluate",1);
					enable_staffservice = sdkjso.optInt("enable_staffservice",1);
					enable_voice_recognition = sdkjso.optInt("enable_voice_recognition",1);
					voice_recognition_position = sdkjso.optInt("voice_recognition_position",1);
					enable_input_guide = sdkjso.optInt("enable_input_guide",1);
					// The flags are copied to the manager only for clientType 2. Other client
					// types still receive enable_evaluate through onSettingsInfo, but the manager
					// keeps its previous values.
					if(GlobalUtilFactory.getGlobalUtil().clientType==2){
						manager.enable_evaluate = enable_evaluate ;
						manager.enable_face = enable_face;
						manager.enable_picture = enable_picture;
						manager.enable_smallVideo = enable_smallVideo;
						manager.enable_voiceInfo = enable_voiceInfo;
						manager.common_problems = common_problems;
						manager.enable_staffservice = enable_staffservice;
						manager.voice_recognition_position = voice_recognition_position;
						manager.enable_voice_recognition = enable_voice_recognition;
						manager.enable_input_guide = enable_input_guide;
					}				
					
				}
				
				if(calbaklistener!=null){
					// Passes the inverted autoconnect value together with the raw settings text
					// that was parsed.
					calbaklistener.onSettingsInfo(name,logo,autoconnect,enable_evaluate,result);
				}			
				
			} catch (JSONException e) {
				e.printStackTrace();
				loadSettingFail(calbaklistener);
			}
		}else{
			//通知异常
			loadSettingFail(calbaklistener);
		}
	}
	
	/**
	 * Sends empty name, logo and settings text with enable_evaluate 0, and passes the manager's
	 * current autoconnect value unchanged.
	 */
	private void loadSettingFail(NConverCoreListener calbaklistener){
		if(calbaklistener!=null){
			calbaklistener.onSettingsInfo("", "",SDKCoreManager.getInstance().getConversationManager().autoconnect,0,"");
		}
	}
	
	/**
	 * Fetches {setting_server}/summary/{siteId}/entire. A list comes back only when the body
	 * parses with success true and code 200. A missing server entry, empty body, other code,
	 * missing data array or parse error all give null.
	 */
	public List<NConversationSummary> getSummarys(String siteId){
		Map<String, String> param = NServersManager.getInstance().getServer("会话总结");
		if(param!=null ){
			String url = param.get("setting_server")+"/summary/"+siteId+"/entire";
			Map<String, String> map = new HashMap<>();
			map.put("action", SDKCoreManager.getInstance().getToken());
			Map<String, String> result = NHttpUitls.getInstance().doGet(url, map);
			String resultJson = result.get("10");
			NLogger.t("会话总结").i("url："+url+"结果："+resultJson);
			if(!TextUtils.isEmpty(resultJson)){
				try {
					JSONObject json = new JSONObject(resultJson);
					int code = json.optInt("code");
					boolean success = json.optBoolean("success");
					if(success && code == 200){
						JSONArray summarydata = json.optJSONArray("data");
						List<NConversationSummary> summaryList = parseSummaryJson(summarydata);
						return summaryList;
					}					
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}		
			}
		}
		return null;		
	}
	
	/**
	 * Applies the same success and code checks as getSummarys, but asks the node endpoint for a
	 * single summary id. The id is URL-encoded as a query value; for example, "a b" is sent as
	 * summaryid=a+b.
	 */
	public List<NConversationSummary> getChildrenSummarys(String siteId,String summaryId){
			Map<String, String> param = NServersManager.getInstance().getServer("会话总结");
			if(param == null){
				return null;
			}
			String url = param.get("setting_server")+"/summary/"+siteId+"/node?summaryid="+encodeQueryValue(summaryId);
			Map<String, String> map = new HashMap<>();
			map.put("action", SDKCoreManager.getInstance().getToken());
			Map<String, String> result = NHttpUitls.getInstance().doGet(url, map);
			String resultJson = result.get("10");
			if(!TextUtils.isEmpty(resultJson)){
				try {
					JSONObject json = new JSONObject(resultJson);
					int code = json.optInt("code");
					boolean success = json.optBoolean("success");
					if(success && code == 200){
						JSONArray summarydata = json.optJSONArray("data");
						List<NConversationSummary> summaryList = parseSummaryJson(summarydata);
						return summaryList;
					}					
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}		
			}
		return null;
	}
	
	/**
	 * String.valueOf turns a null id into the text "null" before encoding. UTF-8 is a charset
	 * every Java platform must support, so the raw-text fallback is not expected to run.
	 */
	private static String encodeQueryValue(String value){
		String text = String.valueOf(value);
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}
	
	/**
	 * Any bad element makes the whole list null instead of skipping that node. A node without
	 * "children", such as a leaf, gets "[]".
	 */
	public List<NConversationSummary> parseSummaryJson(JSONArray summarydata){
		if(summarydata == null){
			return null;
		}
		try {
			List<NConversationSummary> summaryList = new ArrayList<>();
			int j = summarydata.length();
			for(int i = 0;i<j;i++){
				NConversationSummary summaryBody = new NConversationSummary();
				// getJSONObject throws for an element that is not an object, which the catch turns
				// into a null result.
				JSONObject json = summarydata.getJSONObject(i);
				summaryBody.children = json.optString("children", "[]");
				summaryBody.content = json.optString("content", "");
				summaryBody.createdTime = json.optLong("createdTime",0l);
				summaryBody.creater = json.optString("creater", "");
				summaryBody.isCommon = json.optBoolean("isCommon",false);
				summaryBody.parentid = json.optString("parentid", "");
				// rank and type default to 1 when absent, the time fields to 0 and the strings to
				// empty.
				summaryBody.rank = json.optInt("rank",1);
				summaryBody.siteid = json.optString("siteid", "");
				summaryBody.startTime = json.optLong("startTime",0l);
				summaryBody.stopTime = json.optLong("stopTime",0l);
				summaryBody.summaryid = json.optString("summaryid", "");
				summaryBody.type = json.optInt("type",1);
				summaryBody.updatedTime = json.optLong("updatedTime",0L);
				summaryBody.updater = json.optString("updater","");
				summaryList.add(summaryBody);
				
			}
			return summaryList;
		} catch (Exception e) {
			e.printStackTrace();
		}	
		
		return null;
	}
	
	//常用话术设置
	public List<NFastResponseBean> getFastRespones(String siteid,String templateid,String userid){
		if(TextUtils.isEmpty(siteid)){
			return null;
		}
		Map<String, String> param = NServersManager.getInstance().getServer("常用话术");
		if(param!=null ){
			String url = param.get("setting_server");
			String action = "";
			// The query carries whichever of templateid and userid are non-empty, appended as
			// given without encoding. For siteid "s1", templateid "t1" and an empty userid, the
			// action is /fastResponse/s1?templateid=t1; with both present it is
			// /fastResponse/s1?templateid=t1&userid=u1.
			if(TextUtils.isEmpty(templateid) && TextUtils.isEmpty(userid)){
				action = "/fastResponse/"+siteid;
			}else if(!TextUtils.isEmpty(templateid) && TextUtils.isEmpty(userid)){
				action = "/fastResponse/"+siteid+"?templateid="+templateid;
			}else if(TextUtils.isEmpty(templateid) && !TextUtils.isEmpty(userid)){
				action = "/fastResponse/"+siteid+"?userid="+userid;
			}else{
				action = "/fastResponse/"+siteid+"?templateid="+templateid+"&userid="+userid;
			}
			String requestUrl = url+action;
			
			Map<String, String> map = new HashMap<>();
			map.put("action", SDKCoreManager.getInstance().getToken());
			Map<String, String> result = NHttpUitls.getInstance().doGet(requestUrl, map);
			String resultJson = result.get("10");
			// Logs the base address, not requestUrl which was actually requested.
			NLogger.t("常用话术").i("url= "+url+";"+"结果："+resultJson);
			if(!TextUtils.isEmpty(resultJson)){
				try {
					JSONObject json = new JSONObject(resultJson);
					int code = json.optInt("code");
					boolean success = json.optBoolean("success");
					if(success && code == 200){
						JSONArray summarydata = json.optJSONArray("data");
						List<NFastResponseBean> fastList = parseNFastResponseJson(summarydata);
						return fastList;
					}					
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}		
			}
		}
		return null;
	}
	
	/**
	 * A null element is skipped; a parse error is logged and yields null.
	 */
	public List<NFastResponseBean> parseNFastResponseJson(JSONArray data){
		if(data == null){
			return null;
		}
		try {
			List<NFastResponseBean> fastList = new ArrayList<>();
			int j = data.length();
			for(int i = 0;i<j;i++){
				JSONObject json = data.optJSONObject(i);
				if(json == null){
					continue;
				}
				NFastResponseBean fastBean = new NFastResponseBean();
				JSONArray jsonArray = json.optJSONArray("fastResponses");
				// A group without a fastResponses array gets null here, not an empty list.
				fastBean.fastResponses = parseNfFastResponseChildrensJson(jsonArray);
				fastBean.groupId = json.optString("groupId","");
				fastBean.groupName = json.optString("groupName","");
				fastBean.createrTime = json.optLong("createrTime",0l);
				fastBean.level = json.optInt("level",0);
				fastBean.remark = json.optString("remark","");
				fastBean.templateid = json.optString("templateid","");
				fastBean.updater = json.optString("updater","");
				fastBean.updateTime = json.optLong("updateTime",0l);
				fastBean.userid = json.optString("userid","");
				fastList.add(fastBean);
			}
			return fastList;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * A non-object element leaves json null, so the next call throws and the catch makes the whole
	 * result null. type defaults to 1, level and rank to 0.
	 */
	public List<NFastResponseChildren> parseNfFastResponseChildrensJson(JSONArray fastResponese){
		if(fastResponese == null){
			return null;
		}
		try {
			List<NFastResponseChildren> children = new ArrayList<>();
			int j = fastResponese.length();
			for(int i = 0;i<j;i++){
				JSONObject json = fastResponese.optJSONObject(i);
				NFastResponseChildren ch = new NFastResponseChildren();
				ch.response = json.optString("response","");
				ch.type = json.optInt("type",1);
				ch.createrTime = json.optLong("createrTime",0l);
				ch.groupId = json.optString("groupId","");
				ch.itemId = json.optString("itemId","");
				ch.level = json.optInt("level",0);
				ch.rank = json.optInt("rank",0);
				ch.siteid = json.optString("siteid","");
				ch.title = json.optString("title","");
				children.add(ch);	
			}
			return children;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The query string comes from NFastQuestion for the global site id, with &templateid=...
	 * appended when a template id is given. The request is sent without the token map. Returns the
	 * raw body, or "" when it is empty.
	 */
	public String getFastQuestion(String templateid,String etype){
		
		NFastQuestion nf = new NFastQuestion(GlobalUtilFactory.siteId, templateid, etype);
		String fast = nf.getParam();
		String url = ""+NServersManager.getInstance().getServer("常见问题").get("im_http")+"/evs/"+GlobalUtilFactory.siteId+"/storage/fastQuestion"+"?"+fast;
		
		if(!TextUtils.isEmpty(templateid)){
			url = ""+NServersManager.getInstance().getServer("常见问题").get("im_http")+"/evs/"+GlobalUtilFactory.siteId+"/storage/fastQuestion"+"?"+fast+"&templateid="+templateid;
		}
		
		Map<String, String> map = NHttpUitls.getInstance().doGet(url);
		String result = map.get("10");
		if(!TextUtils.isEmpty(result)){
			return result;
		}
		return "";
	}
	
	/**
	 * Posts the payload as the "param" value, with action set to "json", to
	 * {setting_server}/leaveMsg/addLeaveMsg/{siteId}; the response is not read.
	 */
	public void sendLeaveMsg(String leaveinfos){
		String contentUrl = NServersManager.getInstance().getServer("留言").get("setting_server");
		contentUrl = contentUrl+"/leaveMsg/addLeaveMsg/"+GlobalUtilFactory.siteId;
		Map<String, Object> params = new HashMap<>();
		params.put("action", "json");
		params.put("param", leaveinfos);
		
		NHttpUitls.getInstance().doPost(contentUrl, params);
	}

}
