/*
 * Keeps the visitor account in a lazily created singleton: initNAcc sets the user id, display name
 * and login type and clears the cached ntid and token, after which getNtid and getToken resolve
 * those values on demand. How they resolve depends on the global clientType. With 2, a value is
 * taken from an in-memory map or the config store while still fresh, otherwise requested over HTTP
 * from the account server and saved back. With 1, ntid, token and user name come from the app
 * account record written by saveAPPAccountInfo. Each failed cloud request returns the literal
 * "machineId", which callers replace with an expired cached value or the device machine id.
 */
package cn.xiaoneng.account;

import android.os.Build;
import android.text.TextUtils;

import cn.xiaoneng.dbcenter.configdb.ConfigDBKeyName;
import cn.xiaoneng.http.NHttpUitls;
import cn.xiaoneng.http.NtThreadPools;
import cn.xiaoneng.manager.SDKCoreManager;
import cn.xiaoneng.network.utils.NLogger.NLogger;
import cn.xiaoneng.servercenter.NServersManager;
import cn.xiaoneng.utils.base.GlobalUtilFactory;
import cn.xiaoneng.version.XNSDKVersion;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号系统
 *
 */
public class XNAccountManager {
    /**
     * Set by a successful initNAcc; getNtidGet fills userId with the default user id when it is
     * empty, and cloud replies or stored records may overwrite userName. Stored ntid entries are
     * keyed by userId.
     */
    private String userId = null;
    private String userName = null;
    /**
     * Cached results of getNtid and getToken; initNAcc resets both to null so the next call
     * resolves them for the new account, and getAPPAccountInfo can set them directly.
     */
    public String ntid = null;
    public String token = null;


    /**
     * Single shared instance, created on the first getInstance call; after destroyInstance the
     * following getInstance starts with empty fields and caches.
     */
    private static XNAccountManager account = null;


    /**
     * 1 when initNAcc received a non-empty user id, 0 when it fell back to the default user id;
     * getNtidGet restores it from an expired stored entry, and getNtidFromAccountCloud uses it to
     * pick the request type.
     */
    private int logintype = 0;

    public static XNAccountManager getInstance() {
        if (account == null) {
            account = new XNAccountManager();
        }
        return account;
    }

    private XNAccountManager() {
    }

    /**
     * Only the static reference is cleared; this object keeps its own field values.
     */
    public void destroyInstance() {
        if (account != null)
            account = null;
    }

    /**
     * @param userId
     * @param userName
     * @return 真 : 账号ID不为空
     * 假 : 账号ID为空
     */
    public boolean initNAcc(String userId, String userName) {
        // An empty id switches to the default user id and login type 0, so the method returns
        // false only when the global getUserId mapping below yields an empty id.
        if (TextUtils.isEmpty(userId)) {
            logintype = 0;
            userId = GlobalUtilFactory.getGlobalUtil().getDefaultUserId();
        } else {
            logintype = 1;
        }
        //清空值
        ntid = null;
        // Cleared before validation, so a false return leaves no user id, name, ntid or token from
        // the previous account.
        this.userId = null;
        this.userName = null;
        token = null;

        // The name falls back to the raw id before both pass through the global mapping; e.g.
        // initNAcc("u1", "") passes "u1" as the name input.
        if (TextUtils.isEmpty(userName)) {
            userName = userId;
        }
        userId = GlobalUtilFactory.getGlobalUtil().getUserId(userId);
        if (TextUtils.isEmpty(userId)) {
            return false;
        }
        userName = GlobalUtilFactory.getGlobalUtil().getUserName(userName);
        this.userId = userId;
        this.userName = userName;
        NLogger.t("账号中心").i("初始化之后，userid = " + userId + "userName = " + userName);
        return true;
    }


    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * 向云端获取ntid
     *
     * @return
     */
    public String getNtidFromAccountCloud() {
        // Returns the server's ntid, or the literal "machineId" when the server address cannot be
        // read, the reply has no entry under key "10", the reply is not marked success, parsing
        // fails or the ntid is empty; getNtidGet then substitutes a fallback.
        String ntid = "";
        String account_url = null;
        try {
            // Any exception while looking up the server map ends the call here, before a request
            // is built.
            Map<String, String> servers = NServersManager.getInstance().getServer("获取ntid");
            account_url = servers.get("httpServer_acount") + "/guest/ntid";
        } catch (Exception e) {
            return "machineId";
        }

        //通过http方式获取
        Map<String, Object> params = new HashMap<String, Object>();
        JSONObject jsoparam = new JSONObject();
        try {
            jsoparam.put("siteid", GlobalUtilFactory.siteId);
            jsoparam.put("loginid", this.userId);

            // A caller-supplied account (login type 1) is sent as type 5 with the user name and
            // the default guest id; otherwise only type 0 and the login id are sent.
            if (logintype == 1) {
                jsoparam.put("username", this.userName);
                jsoparam.put("type", 5);
                jsoparam.put("guestid", GlobalUtilFactory.getGlobalUtil().getDefaultUserId());
            } else {
                jsoparam.put("type", 0);
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        //拉取客户基本信息在ntid中传递
        JSONObject visitorInfo = new JSONObject();
        try {
            visitorInfo.putOpt("version", XNSDKVersion.XNSDK_VERSION);
            visitorInfo.putOpt("devicetype", "android");
            visitorInfo.putOpt("osversion", Build.VERSION.SDK);

            jsoparam.put("visitorInfo", visitorInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The JSON object is posted as the "param" field alongside action "json".
        params.put("action", "json");
        params.put("param", jsoparam);
        Map<String, String> map = NHttpUitls.getInstance().doPost(account_url, params);
        NLogger.t("账号中心").i("网络获取ntid的地址：%s ；参数：%s  ; 结果: %s", account_url, params.toString(), map.toString());

        if (!TextUtils.isEmpty(map.get("10"))) {
            try {
                JSONObject jso = new JSONObject(map.get("10"));
                if (jso.optBoolean("success")) {
                    JSONObject data = jso.getJSONObject("data");

                    ntid = data.optString("ntid");
                    // The user name is replaced by the server's value on every success reply, even
                    // when that value is empty or the ntid is missing.
                    this.userName = data.optString("username");
                    if (TextUtils.isEmpty(ntid)) {
                        ntid = "machineId";
                    }
                } else {
                    ntid = "machineId";
                }
            } catch (Exception e) {
                ntid = "machineId";
            }
        } else {
            ntid = "machineId";
        }
        return ntid;
    }

    /**
     * Expiry instant in milliseconds, compared against System.currentTimeMillis; 0 means none was
     * given, and then only the stored save time and TOKEN_VALIDITY_PERIOD limit a stored token.
     */
    private long expiretime;//token失效时间

    /**
     * 7 days: 7 × 24 × 3600 × 1000 = 604,800,000 ms, which still fits in int arithmetic before
     * widening to long.
     */
    private static final long NTID_VALIDITY_PERIOD = 7 * 24 * 3600 * 1000;//访客ntid缓存时长毫秒

    /**
     * The same 7 days, applied in getTokenGet only to stored tokens whose record has expiretime 0.
     */
    private static long TOKEN_VALIDITY_PERIOD = 7 * 24 * 3600 * 1000;//访客token缓存时长,兼容

    /**
     * 向云端获取token
     *
     * @return
     */
    private String getTokenFromAccountCloud() {
        // Fetches a token by GET from the account server; any failure, including a missing server
        // map, yields "machineId". When the reply parses, it also sets expiretime, which saveToken
        // then persists.
        try {
            String token = "";
            NServersManager.getInstance().getServer("获取token");
            Map<String, String> servers = NServersManager.getInstance().getServer("获取ntid");
            String account_url = servers.get("httpServer_acount") + "/guest/token";

            Map<String, String> map = NHttpUitls.getInstance().doGet(account_url);
            NLogger.t("账号中心").i("网络获取token的地址：%s ；结果：%s", account_url, map.toString());

            if (!TextUtils.isEmpty(map.get("10"))) {
                try {
                    JSONObject js = new JSONObject(map.get("10"));
                    JSONObject data = js.getJSONObject("data");
                    token = data.optString("token", "");
                    // A reply without expiretime sets it to 0, so getToken then never treats the
                    // cached token as expired.
                    expiretime = data.optLong("expiretime");//token失效时间
                    if (TextUtils.isEmpty(token)) {
                        token = "machineId";
                    }
                } catch (Exception e) {
                    token = "machineId";
                }
            } else {
                token = "machineId";
            }
            return token;
        } catch (Exception e) {
            e.printStackTrace();
            return "machineId";
        }
    }

    /**
     * 获取Token
     *
     * @return 访客Token
     */
    public synchronized String getToken() {
        // The resolver runs only when no token is cached or a known expiry has passed; with
        // expiretime 0, a cached token is reused for the life of the instance.
        if (TextUtils.isEmpty(token) || ((expiretime != 0) && expiretime < System.currentTimeMillis())) {
            token = getTokenGet();
        }
        NLogger.t("账号中心").i("token=%s", token);
        return token;
    }

    public String getTokenGet() {
        // With clientType 2 the token is looked up in memory, then in the config store, then from
        // the cloud.
        if (GlobalUtilFactory.getGlobalUtil().clientType == 2) {
            String token_old = null;
            JSONObject jsonObject = null;
            String appkey = GlobalUtilFactory.siteId;
            // The in-memory record for the current site id is preferred; otherwise the stored
            // string is parsed, and a parse failure leaves jsonObject null so the cloud is asked.
            if (tokenMap != null && tokenMap.get(appkey) != null) {
                jsonObject = tokenMap.get(appkey);
            }else {
                String jsonstr = SDKCoreManager.getInstance().getConfig(appkey, "", ConfigDBKeyName.token);
                try {
                    jsonObject = new JSONObject(jsonstr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (jsonObject != null) {
                long timeout = jsonObject.optLong("timeout");
                expiretime = jsonObject.optLong("expiretime");//token失效时间
                long now = System.currentTimeMillis();
                // Without an expiry a record is fresh for 7 days from its save time: saved at T
                // and read at T + 8 days gives 691,200,000 ms, which is not below 604,800,000, so
                // the token only becomes the fallback token_old.
                if (expiretime == 0) {//兼容token无过期时间,缓存时长7天
                    if (now - timeout < TOKEN_VALIDITY_PERIOD) {
                        token = jsonObject.optString("token");
                    } else {
                        token_old = jsonObject.optString("token");
                    }
                } else {
                    // With an expiry, the stored token is used only before that instant;
                    // afterwards the field is cleared so the cloud is asked.
                    if (now < expiretime) {
                        token = jsonObject.optString("token");
                    } else {
                        token = null;
                        token_old = jsonObject.optString("token");
                    }
                }
            }
            // A new cloud token is saved; if the cloud returns "machineId", the expired stored
            // token is reused, or the device machine id when there is none, and neither fallback
            // is saved.
            if (TextUtils.isEmpty(token)) {
                token = getTokenFromAccountCloud();
                if (token.equals("machineId")) {
                    if (TextUtils.isEmpty(token_old)) {
                        token = GlobalUtilFactory.getGlobalUtil().getMachineId();
                    } else {
                        token = token_old;
                    }
                } else {
                    saveToken(token);
                }
            }
        } else if (GlobalUtilFactory.getGlobalUtil().clientType == 1) {
            // With clientType 1 the token comes from the app account record instead of any
            // request.
            if (TextUtils.isEmpty(token)) {
                getAPPAccountInfo();
            }
        }
        return token;
    }

    /**
     * In-memory copies of stored records: tokenMap and ntidMap keyed by site id, appInfo under the
     * key "app"; they are filled when saving, and lookups consult them before the config store.
     */
    private Map<String, JSONObject> tokenMap = new HashMap<String, JSONObject>();
    private Map<String, JSONArray> ntidMap = new HashMap<String, JSONArray>();
    private Map<String, JSONObject> appInfo = new HashMap<String, JSONObject>();

    /**
     * 保存token到表中
     *
     * @param token ，基于appkey
     */
    private void saveToken(String token) {
        // Records the save time as timeout along with the current expiretime, so getTokenGet can
        // later judge freshness either way; exceptions while saving are ignored.
        String appkey = GlobalUtilFactory.siteId;
        if (TextUtils.isEmpty(token)) return;
        NLogger.t("账号中心").i("保存token=%s", token);
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("token", token);
            json.put("appkey", appkey);
            json.put("timeout", System.currentTimeMillis());
            json.put("expiretime", expiretime);
            tokenMap.put(appkey, json);
            SDKCoreManager.getInstance().saveConfig(appkey, json.toString(), ConfigDBKeyName.token);
        } catch (Exception e) {

        }
    }


    /**
     * 保存ntid到表中
     *
     * @param userId ,ntid基于 userId
     * @param ntid   ,ntid基于 userId
     */
    private void saveNtid(String userId, String ntid) {
        // Persists one entry for this user id under the current site id; an empty user id or ntid
        // saves nothing.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(ntid)) {
            return;
        }
        NLogger.t("账号中心").i("保存ntid：%s ；userid：%s", ntid, userId);
        JSONObject json = null;
        String appkey = GlobalUtilFactory.siteId;
        try {
            json = new JSONObject();
            JSONObject userInfo = new JSONObject();
            userInfo.put("ntid", ntid);
            userInfo.put("type", logintype);
            userInfo.put("username", userName);
            userInfo.put("timeout", System.currentTimeMillis());
            json.put(userId, userInfo);
            // The new entry goes first, followed by stored entries that lack this user id, so this
            // user id appears once, ahead of the other users' entries.
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(json);
            // The map holds the same array object that the loop below extends, so the memory cache
            // also gains the other users' stored entries.
            ntidMap.put(appkey, jsonArray);
            String jsonstr = SDKCoreManager.getInstance().getConfig(appkey, "", ConfigDBKeyName.ntid);
            if (!TextUtils.isEmpty(jsonstr)) {
                JSONArray storedArray = new JSONArray(jsonstr);
                for (int i = 0; i < storedArray.length(); i++) {
                    JSONObject jsonObject = storedArray.getJSONObject(i);
                    if (!jsonObject.has(userId)) {
                        jsonArray.put(jsonObject);
                    }
                }
            }
            SDKCoreManager.getInstance().saveConfig(appkey, jsonArray.toString(), ConfigDBKeyName.ntid);
        } catch (Exception e) {
        }
    }

    /**
     * 读取ntid
     *
     * @return
     */
    public synchronized String getNtid() {
        // Resolves only when no ntid is cached; unlike getToken there is no expiry check here,
        // because getNtidGet checks freshness when it reads the stored entry.
        if (TextUtils.isEmpty(ntid)) {
            NLogger.t("账号中心").i("ntid= null get new ntid %s  userid: %s", ntid, userId);
            ntid = getNtidGet();
        }
        NLogger.t("账号中心").i("ntid=%s", ntid);
        return ntid;
    }

    public String getNtidGet() {
        // If reading clientType from the global util throws, the cache-and-cloud path for type 2
        // is used.
        int clientType = 2;
        try {
            clientType = GlobalUtilFactory.getGlobalUtil().clientType;
        } catch (Exception e) {
            clientType = 2;
        }

        if (clientType == 2) {
            String ntid_out = null;
            JSONObject jsonObject = null;
            String appkey = GlobalUtilFactory.siteId;
            JSONArray jsonArray = null;
            // Without an initialized account the default user id is used and kept in userId for
            // the lookup and any later save.
            if (TextUtils.isEmpty(userId)) {
                userId = GlobalUtilFactory.getGlobalUtil().getDefaultUserId();
            }
            // Memory first, then the config store; an unparsable stored string leaves jsonArray
            // null, and the code goes on to the cloud request.
            if ((ntidMap != null )&& (ntidMap.get(appkey) != null)) {
                jsonArray = ntidMap.get(appkey);
            } else {
                NLogger.t("账号中心").i("ntid= siteid: %s", appkey);
                String jsonstr = SDKCoreManager.getInstance().getConfig(appkey, "", ConfigDBKeyName.ntid);
                NLogger.t("账号中心").i("ntid= jsonstr: %s", jsonstr);
                try {
                    jsonArray = new JSONArray(jsonstr);
                } catch (Exception e) {
                }
            }
            try {
                if (jsonArray != null) {
                    // Scans every entry and keeps the last one that contains the user id.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                        if (jsonObject1.has(userId)) {
                            jsonObject = jsonObject1;
                        }

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonObject != null && jsonObject.has(userId)) {
                JSONObject userInfo = null;
                try {
                    userInfo = jsonObject.getJSONObject(userId);
                    long timeout = userInfo.optLong("timeout", 0);
                    long now = System.currentTimeMillis();

                    // An entry saved at T is fresh until T + 604,800,000 ms; an older one only
                    // supplies ntid_out as a fallback and restores the login type and, if none is
                    // set, the user name.
                    if (now - timeout >= NTID_VALIDITY_PERIOD) {
                        //ntid已失效
                        ntid_out = userInfo.optString("ntid");
                        if (TextUtils.isEmpty(userName)) {
                            userName = userInfo.optString("username");
                        }
                        logintype = userInfo.optInt("type");
                    } else {
                        ntid = userInfo.optString("ntid");
                        //添加usename代码
                        String username = userInfo.optString("username");
                        // For the default user the stored ntid and name are accepted as they are;
                        // for other users the stored name must equal the current one, otherwise
                        // the code falls through and asks the cloud for a new ntid.
                        if (userId.equals(GlobalUtilFactory.getGlobalUtil().getDefaultUserId())) {
                            userName = username;
                            return ntid;
                        } else {
                            if (TextUtils.isEmpty(userName) || !userName.equals(username)) {// 用户昵称变化
                            } else {
                                return ntid;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // 重新去获取
            if (GlobalUtilFactory.getGlobalUtil().checkNetState()) {
                ntid = getNtidFromAccountCloud();
                if (ntid.equals("machineId")) {//out
                    if (!TextUtils.isEmpty(ntid_out)) {
                        ntid = ntid_out;
                    } else {
                        ntid = GlobalUtilFactory.getGlobalUtil().getMachineId();
                    }
                } else {
                    saveNtid(userId, ntid);//in
                }
            } else {
                // Offline, no request is made and the same fallbacks apply.
                if (!TextUtils.isEmpty(ntid_out)) {
                    ntid = ntid_out;
                } else {
                    ntid = GlobalUtilFactory.getGlobalUtil().getMachineId();
                }
            }
        } else if (GlobalUtilFactory.getGlobalUtil().clientType == 1) {
            // With clientType 1 the ntid comes from the app account record.
            if (TextUtils.isEmpty(ntid)) {
                getAPPAccountInfo();
            }
        }
        return ntid;
    }


    /**
     * Stores the app account record in memory and in the config store under key "app"; null is
     * ignored.
     */
    public void saveAPPAccountInfo(JSONObject json) {
        if (json == null) return;
        appInfo.put("app", json);
        SDKCoreManager.getInstance().saveConfig("app", json.toString(), ConfigDBKeyName.app);
    }

    public void getAPPAccountInfo() {
        String app;
        JSONObject json = null;
        try {
            // The stored record is read only while the memory map is empty; an unparsable record
            // is caught and leaves every field unchanged.
            if (appInfo == null || appInfo.size() == 0) {
                app = SDKCoreManager.getInstance().getConfig("app", "", ConfigDBKeyName.app);
                json = new JSONObject(app);
            } else {
                json = appInfo.get("app");
            }
            if (json != null) {
                ntid = json.optString("ntid");
                token = json.optString("token");
                userName = json.optString("uname");
                // Reading the record also replaces the global site id, which the token and ntid
                // caches use as their key.
                GlobalUtilFactory.siteId = json.optString("siteId");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求渠道信息
     */
    public void getUsersource() {
        // The request and parsing run on a pool thread, so the caller is not blocked; a null
        // server map skips the request.
        NtThreadPools.getInstance().getThread().execute(new Runnable() {

            @Override
            public void run() {
                Map<String, String> servers = NServersManager.getInstance().getServer("");
                if (servers != null) {
                    String url = servers.get("trail_server") + "/enterprises/configs/source?source_type_id=-1&siteid=" + GlobalUtilFactory.siteId;
                    Map<String, String> map = NHttpUitls.getInstance().doGet(url);
                    NLogger.t("账号中心").i("获取用户信息的url：%s; 结果：%s", url, map.toString());
                    String result = map.get("10");

                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject json = new JSONObject(result);
                            json.optJSONArray("data");

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * 返回当前的login类型
     *
     * @return
     */
    public int getLogintype() {
        return logintype;
    }
}
