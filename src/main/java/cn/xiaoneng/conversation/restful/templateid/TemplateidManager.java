/*
 * Fetches the reception-group list over HTTP and turns its JSON array into TemplateIdInfo objects.
 * getInstance creates a single instance lazily and hands it out. destroyInstatnce clears the
 * static reference, so the next getInstance call builds a fresh one. getTemplateidInfo does all
 * the work: it issues a GET through NHttpUitls, logs the URL and the result map, then parses the
 * map entry under key "10".
 */
package cn.xiaoneng.conversation.restful.templateid;

import android.text.TextUtils;

import cn.xiaoneng.http.NHttpUitls;
import cn.xiaoneng.network.utils.NLogger.NLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateidManager {
    private TemplateidManager() {
    }

    private static TemplateidManager templateidManager = null;

    //---------单例
    public static TemplateidManager getInstance() {
        if (templateidManager == null) {
            templateidManager = new TemplateidManager();
        }
        return templateidManager;
    }

    public void destroyInstatnce() {
        if (templateidManager != null) {
            templateidManager = null;
        }
    }
    //---------单例

    public List<TemplateIdInfo> getTemplateidInfo(String getTemplateidUrl) {
        Map<String, String> map = NHttpUitls.getInstance().doGet(getTemplateidUrl);
        NLogger.t("接待组列表").d("获取接待组列表url: %s; 结果：%s", getTemplateidUrl, map.toString());

        // Only the entry under key "10" is parsed; a missing or empty entry makes the method
        // return null rather than an empty list.
        String templateidInfo = map.get("10");
        if (!TextUtils.isEmpty(templateidInfo)) {
            List<TemplateIdInfo> templatelist = new ArrayList<TemplateIdInfo>();
            try {
                JSONArray jsaTemplateids = new JSONArray(templateidInfo);
                for (int i = 0; i < jsaTemplateids.length(); i++) {
                    TemplateIdInfo templateInfo = new TemplateIdInfo();
                    JSONObject jso = jsaTemplateids.getJSONObject(i);
                    templateInfo.templateid = jso.optString("templateid", "");
                    templateInfo.templatename = jso.optString("name", "");
                    templateInfo.templatestatus = jso.optInt("status", -1);

                    // Entries whose status is 0 are dropped, and a missing status defaults to -1
                    // and so is kept; for example, statuses 1, 0 and missing give a list of two.
                    if (templateInfo.templatestatus != 0) {
                        templatelist.add(templateInfo);
                    }
                }

            } catch (JSONException e) {
                // A malformed entry ends the loop early, but the groups read before it are still
                // returned.
                e.printStackTrace();
            }
            return templatelist;
        }
        return null;
    }
}
