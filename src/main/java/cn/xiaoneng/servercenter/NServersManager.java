/*
 * Resolves the per-site map of server addresses that getServer returns. While less than
 * timeoutServer has passed since the last successful fetch, it serves the in-memory per-site copy.
 * Otherwise it reads the locally saved JSON and fetches over HTTP when that JSON is absent or also
 * stale. Every path writes into one shared serverMap, which is mirrored per site in
 * siteid2ServerMap and persisted with a serverTime stamp through SDKCoreManager's config store. A
 * failed fetch starts a blocking retry loop with growing sleeps.
 */
package cn.xiaoneng.servercenter;

import android.os.SystemClock;
import android.text.TextUtils;

import cn.xiaoneng.dbcenter.configdb.ConfigDBKeyName;
import cn.xiaoneng.http.NHttpUitls;
import cn.xiaoneng.manager.SDKCoreManager;
import cn.xiaoneng.network.utils.NLogger.NLogger;
import cn.xiaoneng.utils.base.GlobalUtilFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Project：NtalkerCoreSdk-Android
 * Class：NServersManager
 * Description：配置中心
 */
public class NServersManager {

    private NServersManager() {
    }

    private static NServersManager server = null;

    public static NServersManager getInstance() {
        if (server == null) {
            server = new NServersManager();
        }
        return server;
    }

    /**
     * 销毁实例
     */
    public void destroyInstatnce() {
        // Only the static reference is dropped, so getInstance then builds a fresh instance with
        // empty maps.
        if (server != null) {
            server = null;
        }
    }

    /**
     * 核心：获取服务器地址方法
     *
     * @return
     */
    public synchronized Map<String, String> getServer(String key) {
        String siteid = GlobalUtilFactory.siteId;/// 渠道号
        NLogger.t(key).i("获取服务器地址" + siteid);
        // A null site id returns the shared map as it stands, with no lookup.
        if (siteid == null) return serverMap;
        gettingServers = false;
        long currentTime = System.currentTimeMillis();
        // 判断缓存中的serverMap
        if (currentTime - getServerTime > timeoutServer) {
            String saveServerMap = getServerFromSP(siteid);
            if (TextUtils.isEmpty(saveServerMap)) {
                copyMap(serverMap, getServersFromURL(key));
                if (serverMap != null) {
                    siteid2ServerMap.put(siteid, new HashMap<>(serverMap));
                }
                return serverMap;
            } else {
                try {
                    JSONObject jso = new JSONObject(saveServerMap);
                    // serverTime is written by saveServerToSP, and optLong gives 0 when it is
                    // missing, which counts as stale; e.g. data saved two hours ago gives
                    // 7,200,000 > 3,600,000 and is refetched.
                    long time = jso.optLong("serverTime");
                    if (System.currentTimeMillis() - time > timeoutServer) {
                        copyMap(serverMap, getServersFromURL(key));
                        if (serverMap != null) {
                            siteid2ServerMap.put(siteid, new HashMap<>(serverMap));
                        }
                        return serverMap;
                    }
                    // Every saved key, including serverTime itself, is copied in; keys already in
                    // serverMap but absent from the JSON stay.
                    Iterator<String> keys = jso.keys();
                    while (keys.hasNext()) {
                        String mkey = keys.next();
                        serverMap.put(mkey, jso.optString(mkey));
                    }
                    createTimeCorrect();
                    return serverMap;
                } catch (Exception e) {
                    // A JSON parse failure returns whatever serverMap already holds.
                    return serverMap;
                }
            }
        } else {
            // copyMap clears serverMap when this site has no cached copy, so the size check below
            // then triggers a fetch.
            copyMap(serverMap, siteid2ServerMap.get(siteid));
            if (serverMap == null || serverMap.size() == 0) {
                copyMap(serverMap, getServersFromURL(key));
                siteid2ServerMap.put(siteid, new HashMap<>(serverMap));
            } else {
                // 时间校准
                createTimeCorrect();
            }
            return serverMap;
        }
    }

    /**
     * The global correction is set only while it is still 0, by parsing the "serverTimeCorrect"
     * entry with Long.parseLong.
     */
    private void createTimeCorrect() {
        if (GlobalUtilFactory.getGlobalUtil().serverTime_correct == 0) {
            String stime = serverMap.get("serverTimeCorrect");
            if (!TextUtils.isEmpty(stime)) {
                GlobalUtilFactory.getGlobalUtil().serverTime_correct = Long.parseLong(serverMap.get("serverTimeCorrect"));
            }
        }
    }

    private boolean gettingServers = false;
    /**
     * Shared result map; callers receive this same live instance, so later lookups change what
     * they hold.
     */
    private Map<String, String> serverMap = new ConcurrentHashMap<>();
    /**
     * Per-site snapshots, stored as separate HashMap copies of serverMap.
     */
    private Map<String, Map<String, String>> siteid2ServerMap = new ConcurrentHashMap<>();// 缓存

    /**
     * Merges src into des key by key without removing keys missing from src, while a null or empty
     * src clears des; e.g. des {a:1} with src {b:2} gives {a:1,b:2}, and an empty src gives {}.
     */
    private void copyMap(Map<String, String> des, Map<String, String> src) {
        if (src != null && src.size() > 0) {
            for (String key : src.keySet()) {
                des.put(key, src.get(key));
            }
        } else {
            des.clear();
        }
    }

    /**
     * 获取服务端链接url
     *
     * @return
     */
    public Map<String, String> getServersFromURL(String logInfo) {
        try {
            String serverheader = GlobalUtilFactory.getGlobalUtil().serverHeader;//接口请求地址
            String siteid = GlobalUtilFactory.siteId;/// 渠道号
            // A missing site id or server header returns null without any request.
            if (siteid == null) return null;
            if (serverheader == null) {
                return null;
            }
            String url_str = getServersURL(serverheader, siteid);
            if (url_str != null) {
                Map<String, String> response = NHttpUitls.getInstance().doGet(url_str);
                NLogger.t(logInfo).i("获取服务器地址url：%s;结果：%s", url_str, response.toString());
                // The response body is read from the entry keyed "10".
                if (!TextUtils.isEmpty(response.get("10"))) {
                    String serverJson = response.get("10");
                    // Bodies shorter than 81 characters are treated as an error, and the current
                    // map is returned untouched.
                    if (serverJson.length() < 81) {
                        NLogger.t(logInfo).i("获取服务器地址异常");
                        return serverMap;
                    }

                    ServerBean serverBean = new ServerBean();
                    if (serverBean.isEmpty(serverJson)) {
                        return null;
                    }
                    // On success the parsed servers are merged in, the fetch time is stamped, the
                    // map is persisted, and the retry state is reset.
                    copyMap(serverMap, serverBean.parseServer(serverJson));
                    getServerTime = System.currentTimeMillis();
                    saveServerToSP(serverMap, siteid);
                    count = -1;
                    gettingServers = false;
                } else if (!gettingServers) {
                    gettingServers = true;
                    count = 0;
                    int internaltime = 0;
                    // With count starting at 0, the sleeps are 3s, 6s, 9s, 12s and 15s; count then
                    // wraps to 0, giving 0 ms and ending the loop. A nested success sets count to
                    // -1, so the next interval is also 0 and the loop ends.
                    do {
                        internaltime = getInternalTime(INTERNALTIME);
                        NLogger.t(logInfo).i("获取服务器地址异常,%d", internaltime);
                        SystemClock.sleep(internaltime);
                        copyMap(serverMap, getServersFromURL("重新请求"));
                    } while (internaltime != 0);
                }
            }
            return serverMap;
        } catch (Exception e) {
            return serverMap;
        }
    }

    private long getServerTime = 0;// 获取服务器时间
    /**
     * 3,600,000 ms is one hour.
     */
    private int timeoutServer = 3600000;// 超时时间3600000

    /**
     * Entries with a null key or value are skipped, and serverTime records the save moment for the
     * staleness check in getServer.
     */
    private void saveServerToSP(Map<String, String> serverMap, String siteID) {
        try {
            JSONObject jso = new JSONObject();
            for (Map.Entry<String, String> entry : serverMap.entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) continue;
                jso.put(entry.getKey(), entry.getValue());
            }
            jso.put("serverTime", System.currentTimeMillis());
            if (siteID != null) {
                SDKCoreManager.getInstance().saveConfig(siteID, jso.toString(), ConfigDBKeyName.saveServer);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 从本地缓存获取服务器地址
     *
     * @param siteID 获取服务器地址
     * @return
     */
    private String getServerFromSP(String siteID) {
        // Returns the saved JSON, or "" when nothing is stored.
        String savedServers = SDKCoreManager.getInstance().getConfig(siteID, "", ConfigDBKeyName.saveServer);
        if (!TextUtils.isEmpty(savedServers)) {
            return savedServers;
        }
        return "";
    }

    private int INTERNALTIME = 3 * 1000;
    private int count = -1;

    /**
     * Increments count, wraps it back to 0 once it passes 5, and returns base × count; e.g. count
     * 2 with base 3000 gives 9000 after incrementing to 3.
     */
    private int getInternalTime(int internaltime) {
        count++;
        if (count > 5) {
            count = 0;
        }
        return internaltime * count;
    }

    /**
     * 服务器地址请求
     *
     * @param serverheader
     * @param siteID
     * @return
     */
    private String getServersURL(String serverheader, String siteID) {
        // clientType 1 uses the kf gate path and any other value uses the visitant path; e.g.
        // header H, site S and clientType 1 give H/api/gate/kf/S.
        if (GlobalUtilFactory.getGlobalUtil().clientType == 1) {
            return serverheader + "/api/gate/kf/" + siteID;
        } else {
            return serverheader + "/api/gate/visitant/" + siteID;
        }
    }

    /**
     * 清除站点对应的服务器地址缓存
     * @param siteid
     */
    public void removeSiteid2ServerMap(String siteid){
        // Stores an empty string, which getServerFromSP treats as nothing saved, and drops the
        // in-memory copy for the site; serverMap itself is left as it is.
        SDKCoreManager.getInstance().saveConfig(siteid,"",ConfigDBKeyName.saveServer);
        siteid2ServerMap.remove(siteid);
    }
}
