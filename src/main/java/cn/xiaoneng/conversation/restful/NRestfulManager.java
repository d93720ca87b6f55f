/*
 * Singleton that calls the waiter server's REST endpoints for a user's conversation ids, the
 * history messages of a conversation and the template list. The first two look up the server by
 * group name, send a GET with the SDK token in a map under key "action", and read the reply text
 * stored under key "10". History messages are parsed one by one, new ones are saved to the
 * database, and globalUtil.isLoadHistory records whether the last checked message was new.
 */
package cn.xiaoneng.conversation.restful;

import android.text.TextUtils;

import cn.xiaoneng.conversation.receive.RemoteNotifySendMessage;
import cn.xiaoneng.conversation.restful.templateid.TemplateIdInfo;
import cn.xiaoneng.conversation.restful.templateid.TemplateidManager;
import cn.xiaoneng.dbcenter.NDbManger;
import cn.xiaoneng.dbcenter.XNDbHelper;
import cn.xiaoneng.http.NHttpUitls;
import cn.xiaoneng.manager.SDKCoreManager;
import cn.xiaoneng.network.utils.NLogger.NLogger;
import cn.xiaoneng.servercenter.NServersManager;
import cn.xiaoneng.utils.base.GlobalUtil;
import cn.xiaoneng.utils.base.GlobalUtilFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * RESTFul管理类,包含获取各种restful接口调用数据
 */
public class NRestfulManager {
    private NRestfulManager() {
    }

    private static NRestfulManager manager = null;

    /**
     * Created on the first call; later calls return the same object.
     */
    public static NRestfulManager getInstance() {
        if (manager == null)
            manager = new NRestfulManager();
        return manager;
    }

    /**
     * 会话列表
     *
     * @param siteid site,siteid
     * @param userid userid,用户id
     * @return 会话列表的json
     */
    public JSONArray getCoversationListByUserid(String siteid, String userid) {
        Map<String, String> servers = NServersManager.getInstance().getServer("会话列表");
        // The count requested is fixed at 5 conversations.
        String url = servers.get("waiterServer") + "/evs/" + siteid + "/storage/conversationstorage?a=gcc&customerid=" + userid + "&count="
                + 5;
        Map<String, String> tokenmap = new HashMap<String, String>();
        tokenmap.put("action", SDKCoreManager.getInstance().getToken());
        Map<String, String> doGet = NHttpUitls.getInstance().doGet(url, tokenmap);
        NLogger.t("会话列表").d("获取某个人会话列表的url: %s; 结果： %s", url, doGet.toString());
        String result = doGet.get("10");
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject json = new JSONObject(result);
                // Returns null when converids is missing, the reply is empty, or the JSON cannot
                // be parsed.
                return json.optJSONArray("converids");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 获取历史消息
     *
     * @param siteid   site,siteid
     * @param converId 会话id
     * @param page     第几页
     * @param per_page 每页多少条
     * @param order    排序方式
     * @return 新保存且属于当前接待组的历史消息列表
     */
    public List<String> getHistoryMsgByConverId(String siteid, String converId, int page, int per_page, int order) {
        Map<String, String> servers = NServersManager.getInstance().getServer("历史消息");
        String url = servers.get("waiterServer") + "/evs/" + siteid + "/storage/conversationstorage?a=gcm&converid=" + converId + "&page=" + page + "&per_page=" + per_page + "&order="
                + order;
        Map<String, String> tokenmap = new HashMap<String, String>();
        tokenmap.put("action", SDKCoreManager.getInstance().getToken());
        Map<String, String> doGet = NHttpUitls.getInstance().doGet(url, tokenmap);
        NLogger.t("历史消息").i("获取历史消息的url: %s; 结果：%s", url, doGet.toString());
        String result = doGet.get("10");
        if (!TextUtils.isEmpty(result)) {
            try {
                List<String> historymsg = new ArrayList<String>();
                // The reply must be a JSON array of message objects; anything else throws and the
                // method returns null.
                JSONArray jsa = new JSONArray(result);
                int j = jsa.length();
                for (int i = 0; i < j; i++) {
                    JSONObject jsonObject = jsa.getJSONObject(i);
                    RemoteNotifySendMessage history = new RemoteNotifySendMessage(jsonObject, true);
                    // Entries that fail to parse give "" and are skipped without touching the
                    // database or isLoadHistory.
                    String str = history.parseSendMessageJson(jsonObject);
                    if (!TextUtils.isEmpty(str)) {
                        String messageid = jsonObject.optString("messageid", "");
                        XNDbHelper ndbHelper = NDbManger.getInstance().getNDBHelper();
                        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
                        if (ndbHelper != null) {
                            // Only messages accepted by checkNewMsg are saved. Of those, only ones
                            // whose converId starts with the current templateId are returned, so
                            // other templates' messages are stored but not listed.
                            if (ndbHelper.checkNewMsg(messageid)) {
                                ndbHelper.saveMsg(str);
                                if (converId.startsWith(GlobalUtilFactory.getGlobalUtil().templateId)) {
                                    historymsg.add(str);
                                }
                                if (globalUtil != null)
                                    globalUtil.isLoadHistory = false;
                            } else {
                                if (globalUtil != null)
                                    globalUtil.isLoadHistory = true;
                            }
                        }
                    }
                }
                return historymsg;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 获取接待组列表
     *
     * @return 接待组列表
     */
    public List<TemplateIdInfo> getTemplateInfoList() {
        Map<String, String> server = NServersManager.getInstance().getServer("接待组列表");
        // Returns null when no server is configured for this group name.
        if (server == null)
            return null;
        String waiterServer = server.get("waiterServer") + "/evs/" + GlobalUtilFactory.siteId + "/template";
        return TemplateidManager.getInstance().getTemplateidInfo(waiterServer);
    }

}
