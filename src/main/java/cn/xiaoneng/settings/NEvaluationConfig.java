/*
 * Builds the evaluation-settings request address once, in the constructor, from the server map and
 * the site and template ids, then fetches and parses the settings when asked. getEvaluationConfigs
 * turns each entry of the response's conversationEvaluationItems array into an EvaluateInfo and
 * returns them in response order. The static fields isInitEvaluation, evaluationButton and
 * titleContent are shared by all instances and are reset and refilled on each fetch, so the most
 * recent fetch decides their values.
 */
package cn.xiaoneng.settings;

import android.text.TextUtils;

import cn.xiaoneng.http.NHttpUitls;
import cn.xiaoneng.manager.SDKCoreManager;
import cn.xiaoneng.network.utils.NLogger.NLogger;
import cn.xiaoneng.servercenter.NServersManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 评价设置接口
 */
public class NEvaluationConfig {

	/**
	 * 评价设置请求地址
	 */
	String url;
	
	/**
	 * 服务器地址是否获取成功
	 */
	boolean isInitResult;
	
	/**
	 * 是否已获取到评价设置
	 */
	public static boolean isInitEvaluation = false;
	
	/**
	 * 提交评价按钮的名称
	 */
	public static String evaluationButton;
	
	/**
	 * 评价内容的标题
	 */
	public static ArrayList<String> titleContent = new ArrayList<String>();
	
	/**
	 * Without a setting_server entry, isInitResult stays false and every later
	 * getEvaluationConfigs call returns null without sending a request.
	 */
	public NEvaluationConfig(String siteid, String templateid) {
		Map<String, String> map = NServersManager.getInstance().getServer("评价设置");
		if(map!=null&&map.containsKey("setting_server")){
			// For siteid "s1" and templateid "t1" this gives
			// {setting_server}/evaluation/s1/t1?item=8&terminal=sdk; with an empty template id the
			// next line drops the template segment, giving
			// {setting_server}/evaluation/s1?item=8&terminal=sdk.
			url = map.get("setting_server")+"/evaluation/"+siteid+"/"+templateid+"?item=8"+"&terminal=sdk";
			if(TextUtils.isEmpty(templateid)){
				url = map.get("setting_server")+"/evaluation/"+siteid+"?item=8"+"&terminal=sdk";
			}
			isInitResult = true;
		}else{
			isInitResult = false;
		}
	}
	
	/**
	 * Sends a blocking GET with the SDK token as the action parameter and parses the body stored
	 * under key "10". Returns null when the address is missing, the body is empty or parsing
	 * throws.
	 */
	public ArrayList<EvaluateInfo> getEvaluationConfigs(){
		if(!isInitResult){
			NLogger.t("评价设置").i("服务器地址错误");
			return null;
		}
		// Cleared before the request, so after an empty response the shared title list stays
		// empty.
		titleContent.clear();
		isInitEvaluation = false;
		
		Map<String,String> maps = new HashMap<String, String>();
        String token = SDKCoreManager.getInstance().getToken();
        maps.put("action", token);
        
		Map<String, String> result = NHttpUitls.getInstance().doGet(url, maps);
		
		NLogger.t("评价设置").i("获取评价设置的地址：%s； 结果：%s", url,result.toString());
		String jsonResult = result.get("10");
		if(!TextUtils.isEmpty(jsonResult)){
			
			try {
				// Set before parsing, and cleared again if the JSON below throws and null is
				// returned.
				isInitEvaluation =  true;
				JSONObject json = new JSONObject(jsonResult);
				JSONObject jsondata = json.getJSONObject("data");
				evaluationButton = jsondata.optString("evaluationButton", "");
				// A missing conversationEvaluationItems array leaves jsa null; the length call
				// then ends in the catch below, so the method returns null.
				JSONArray jsa = jsondata.optJSONArray("conversationEvaluationItems");
				
				ArrayList<EvaluateInfo> titlearray = new ArrayList<EvaluateInfo>();
				
				int count = jsa.length();
				for (int index = 0; index < count; index++) {
					
					JSONObject jso = jsa.optJSONObject(index);
					
					int optionType = jso.optInt("optionType");
					
					String titlecontent = jso.optString("content");
					String itemtitle = jso.optString("title");
					String itemResult = jso.optString("result");
					// The shared title list gains each item's content in the same order as the
					// returned list.
					titleContent.add(titlecontent);
					int rank = jso.optInt("rank");
					int userable = jso.optInt("userable");
					
					EvaluateInfo evaluateInfo = new EvaluateInfo();
					
					evaluateInfo.evaluateTitle = titlecontent;
					evaluateInfo.itemTitle = itemtitle;
					evaluateInfo.rank = rank;
					evaluateInfo.result = itemResult;
					evaluateInfo.usealbe = userable;
					evaluateInfo.optionType = optionType;
					evaluateInfo.itemId = jso.optString("itemId");
					
					JSONArray ja = jso.optJSONArray("option");
					
					// The lists are created even for items with no options, so callers get empty
					// lists rather than null.
					evaluateInfo.optionarr = new ArrayList<String>();
					evaluateInfo.content = new ArrayList<String>();
					evaluateInfo.optionId = new ArrayList<String>();
					evaluateInfo.optionItemid = new ArrayList<String>();
					evaluateInfo.isDefault = new ArrayList<Integer>();
					evaluateInfo.itemUseable = new ArrayList<Integer>();
					
					// An item without an "option" array, such as a free-text one, has no options.
					int optionCount = ja == null ? 0 : ja.length();
					for (int i = 0; i < optionCount; i++) {
						JSONObject jsonob = ja.optJSONObject(i);
						
						String content = jsonob.optString("content");
						String itemid = jsonob.optString("optionId");
						int useable = jsonob.optInt("useable");
						int isDefault = jsonob.optInt("isDefault");
						
						evaluateInfo.itemUseable.add(useable);
						evaluateInfo.isDefault.add(isDefault);
						// optionId and optionItemid both receive the same "optionId" value.
						evaluateInfo.optionId.add(jsonob.optString("optionId"));
						// Keeps each option's full JSON text alongside the extracted fields.
						evaluateInfo.optionarr.add(jsonob.toString());
						evaluateInfo.content.add(content);
						evaluateInfo.optionItemid.add(itemid);
						
					}
					titlearray.add(evaluateInfo);
				}
				
				return titlearray;
				
			} catch (Exception e) {
				e.printStackTrace();
				isInitEvaluation = false;
			}
			
		}
		return null;
	}	
	
}
