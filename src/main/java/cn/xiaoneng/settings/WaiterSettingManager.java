/*
 * Fetches the toolbar function settings for the current site from the settings server and sets the
 * shared isAvailableInviteEvaluate flag from them. The flag is first reset to false. It becomes
 * true only when the reply has code 200 and a data entry named "evaluate" (in any case) with
 * enable 1. A missing server, an empty reply or a parse failure leaves it false.
 */
package cn.xiaoneng.settings;

import android.text.TextUtils;

import cn.xiaoneng.http.NHttpUitls;
import cn.xiaoneng.manager.SDKCoreManager;
import cn.xiaoneng.network.utils.NLogger.NLogger;
import cn.xiaoneng.servercenter.NServersManager;
import cn.xiaoneng.utils.base.GlobalUtil;
import cn.xiaoneng.utils.base.GlobalUtilFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WaiterSettingManager {
	private static WaiterSettingManager manager = null;
	public static WaiterSettingManager getInstance(){
		if(manager == null) {
			manager = new WaiterSettingManager();
		}
		return manager;
	}
	/*
		* 获取聊天窗口配置信息
		* */
	public void getChatWindowSettings(String appkey){
		String sinfo = "";
		GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
		if (globalUtil == null) return;
		// Cleared before the request so that an earlier true does not outlive a failed or changed
		// fetch.
		globalUtil.isAvailableInviteEvaluate = false;
		Map<String,String> servers = NServersManager.getInstance().getServer("聊窗设置");
		if (servers != null) {
			String url = servers.get("setting_server") + "/function/toolbar/"+ GlobalUtilFactory.siteId;
			Map<String,String> tokenmap = new HashMap();
			tokenmap.put("action", SDKCoreManager.getInstance().getToken());
			Map<String,String> map = NHttpUitls.getInstance().doGet(url,tokenmap);
			// The response body is read from key "10".
			sinfo = map.get("10");
			NLogger.t("聊窗设置").i("url = "+url+";结果："+sinfo);
		}
		if (!TextUtils.isEmpty(sinfo)) {
			try {
				JSONObject json = new JSONObject(sinfo);
				int code = json.optInt("code");
				if (200 == code) {
					JSONArray jsa = json.optJSONArray("data");
					int length = jsa.length();
					for (int i = 0; i < length;i++){
						JSONObject jsono = jsa.optJSONObject(i);
						String name = jsono.optString("name");
						int enable = jsono.optInt("enable");
						// Later entries never clear the flag, so one enabled evaluate entry
						// anywhere in data is enough.
						if (name.equalsIgnoreCase("evaluate") && enable == 1) {
							globalUtil.isAvailableInviteEvaluate = true;
						}
					}
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}
}
