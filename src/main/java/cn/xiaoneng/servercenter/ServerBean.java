/*
 * Turns a JSON server-configuration string into a flat map of string settings, and picks which
 * keys to read from the clientType held in the shared GlobalUtil returned by GlobalUtilFactory.
 * isEmpty only checks whether the JSON carries a non-empty "serverAddr" object. parseServer reads
 * "serverAddr", "productInfo", "commonConfig" and "serverTime", and as a side effect writes a
 * clock offset back into that shared GlobalUtil. The nested classes only declare package-private
 * fields, and neither method uses them.
 */
package cn.xiaoneng.servercenter;

import android.text.TextUtils;

import cn.xiaoneng.network.utils.NLogger.NLogger;
import cn.xiaoneng.utils.base.GlobalUtil;
import cn.xiaoneng.utils.base.GlobalUtilFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerBean {

    /**
     * Returns true for null or empty text, for malformed JSON and for JSON without a "serverAddr"
     * object, because getJSONObject throws and the catch falls through to the final return. It
     * returns false only when serverAddr has at least one key. For example, {"serverAddr":{}}
     * gives true and {"serverAddr":{"a":1}} gives false.
     */
    public boolean isEmpty(String json) {
        if (TextUtils.isEmpty(json)) {
            return true;
        } else {
            try {
                JSONObject jso = new JSONObject(json);
                JSONObject serverAddr = jso.getJSONObject("serverAddr");
                return serverAddr.length() <= 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Returns null for empty input or when no GlobalUtil is available. Otherwise it returns the
     * map, which is empty for a clientType other than 1 or 2. A JSONException from any required
     * block is caught at the end, so keys put before the failure stay in the returned map and
     * every later key is absent; callers must allow for any key to be missing.
     */
    public Map<String, String> parseServer(String jarr) {
        Map<String, String> serverMap = new HashMap<String, String>();
        try {
            JSONObject jso = null;
            if (TextUtils.isEmpty(jarr)) {
                return null;
            }
            if (!TextUtils.isEmpty(jarr)) {

                jso = new JSONObject(jarr);
                // The shared instance decides the branch below and receives serverTime_correct, so
                // other code reading that field sees the offset from the most recent successful
                // parse.
                GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
                if (globalUtil == null) {
                    return null;
                }
                // 访客端
                if (globalUtil.clientType == 2) {
                    // Values are stored under lower-case keys; optString yields "" for a missing
                    // entry rather than null.
                    if (jso.has("productInfo")) {
                        JSONObject productInfo = jso.getJSONObject("productInfo");
                        serverMap.put("npanther", productInfo.optString("NPanther"));
                        serverMap.put("npigeon", productInfo.optString("NPigeon"));
                        serverMap.put("nskyEye", productInfo.optString("NSkyEye"));
                        serverMap.put("ndolphin", productInfo.optString("NDolphin"));
                    }
                    if (jso.has("serverAddr")) {
                        JSONObject serverAddr = jso.getJSONObject("serverAddr");

                        JSONObject nDolphinServer = serverAddr.optJSONObject("NDolphinServer");
                        // An httpServer that is missing becomes "" through the explicit default,
                        // so "waiterServer" is always put once this line runs.
                        String waiterServer = nDolphinServer.optString("httpServer", "");
                        serverMap.put("waiterServer", waiterServer);

                        // Optional blocks: "magicServer" and "pushServer" are put only when the
                        // block exists, unlike the required blocks read with getJSONObject below.
                        if (serverAddr.has("NMagicServer")) {
                            JSONObject nMagicServer = serverAddr.optJSONObject("NMagicServer");
                            String magicServer = nMagicServer.optString("httpServer", "");
                            serverMap.put("magicServer", magicServer);
                        }
                        if (serverAddr.has("NImstatusServer")) {
                            JSONObject nImstatusServer = serverAddr.optJSONObject("NImstatusServer");
                            String mstatusServer = nImstatusServer.optString("httpServer", "");
                            serverMap.put("pushServer", mstatusServer);
                        }
                        // getJSONObject throws when this block is absent, which skips everything
                        // after it, including the time correction and commonConfig.
                        JSONObject accountCenter = serverAddr.getJSONObject("NTAccountCenter-Visitant");
                        serverMap.put("httpServer_acount", accountCenter.optString("httpServer"));

                        JSONObject nPigeonServer = serverAddr.getJSONObject("NPigeonServer");
                        String im_server = nPigeonServer.optString("socketServer");
                        // 只保留 tcp 开头、分号之前的部分
                        if (im_server.contains("tcp")) {
                            im_server = im_server.substring(im_server.indexOf("tcp"));
                            if (im_server.contains(";")) {
                                im_server = im_server.substring(0, im_server.indexOf(";"));
                            }
                            serverMap.put("im_server", im_server);
                        }
                        // 获取 im_http
                        serverMap.put("im_http", nPigeonServer.optString("httpServer"));


                        JSONObject nSettingServer = null;
                        // Either block name is accepted. If both are missing, the exception from
                        // the fallback lookup propagates to the outer catch.
                        try {
                            nSettingServer = serverAddr.getJSONObject("NSettingServer");
                        } catch (JSONException e) {
                            nSettingServer = serverAddr.getJSONObject("NTSettingServer");
                        }
                        String setting_server = nSettingServer.optString("httpServer");
                        serverMap.put("setting_server", setting_server);

                        JSONObject nSkyEyeServer = serverAddr.getJSONObject("NSkyEyeServer");
                        String trail_server = nSkyEyeServer.optString("httpServer");
                        serverMap.put("trail_server", trail_server);


                        JSONObject nFileServer = serverAddr.getJSONObject("NFileServer");
                        String file_server = nFileServer.optString("httpServer");
                        serverMap.put("file_server", file_server);

                        if (serverAddr.has("NEagleServer")) { //ai小能
                            JSONObject nEagleServer = serverAddr.getJSONObject("NEagleServer");
                            String ai_server = nEagleServer.optString("httpServer");
                            serverMap.put("ai_server", ai_server);
                        }
                    }

                    //服务器时间时差矫正
                    long serverTime = jso.optLong("serverTime", 0);
                    // The offset is server millis minus local millis. For example, serverTime
                    // 1000500 read when the local clock is 1000000 stores 500 in GlobalUtil and
                    // "500" in the map. A missing or zero serverTime leaves any earlier correction
                    // untouched and puts no key.
                    if (serverTime != 0) {
                        globalUtil.serverTime_correct = serverTime - System.currentTimeMillis();
                        serverMap.put("serverTimeCorrect", globalUtil.serverTime_correct + "");
                        NLogger.t("时间矫正").i("获取服务器地址之后的时间矫正time=" + globalUtil.serverTime_correct);
                    }
                    // Settings are copied as raw strings, so a missing entry becomes "" and
                    // callers must parse flags and levels themselves.
                    if (jso.has("commonConfig")) {
                        JSONObject commonConfig = jso.getJSONObject("commonConfig");

                        serverMap.put("trailEnabled", commonConfig.optString("TrailEnabled"));
                        serverMap.put("trailEventLevel", commonConfig.optString("TrailEventLevel"));
                        serverMap.put("MessageNotificationMode", commonConfig.optString("MessageNotificationMode"));
                    }


                } else if (globalUtil.clientType == 1) {
                    // app 端
                    JSONObject serverAddr = jso.optJSONObject("serverAddr");
                    // The app branch reads a fixed set of blocks and neither productInfo nor
                    // commonConfig. Each httpServer defaults to "", and the account address comes
                    // from NAccountServer instead of NTAccountCenter-Visitant.
                    JSONObject nPantherServer = serverAddr.optJSONObject("NPantherServer");
                    String kpiServer = nPantherServer.optString("httpServer", "");
                    serverMap.put("kpiServer", kpiServer);
                    JSONObject nClientInitServer = serverAddr.optJSONObject("NClientInitServer");
                    String nClientServer = nClientInitServer.optString("httpServer", "");
                    serverMap.put("clientServer", nClientServer);


                    JSONObject nDolphinServer = serverAddr.optJSONObject("NDolphinServer");
                    String waiterServer = nDolphinServer.optString("httpServer", "");
                    serverMap.put("waiterServer", waiterServer);

                    JSONObject nAccountServer = serverAddr.optJSONObject("NAccountServer");
                    String httpServer_acount = nAccountServer.optString("httpServer", "");
                    serverMap.put("httpServer_acount", httpServer_acount);

                    JSONObject nPigeonServer = serverAddr.optJSONObject("NPigeonServer");
                    String im_http = nPigeonServer.optString("httpServer", "");
                    serverMap.put("im_http", im_http);
                    // Uses the same tcp-prefix and semicolon trimming as the other branch;
                    // "im_server" is put only if the value contains "tcp".
                    String im_server = nPigeonServer.optString("socketServer", "");
                    if (im_server.contains("tcp")) {
                        im_server = im_server.substring(im_server.indexOf("tcp"));
                        if (im_server.contains(";")) {
                            im_server = im_server.substring(0, im_server.indexOf(";"));
                        }
                        serverMap.put("im_server", im_server);
                    }

                    JSONObject nRegionServer = serverAddr.optJSONObject("NRegionServer");
                    String box_http = nRegionServer.optString("httpServer", "");
                    serverMap.put("box_http", box_http);
                    // NApiGatewayServer = api接口服务地址
                    JSONObject nApiGatewayServer = serverAddr.optJSONObject("NApiGatewayServer");
                    String apiGateWayServer = nApiGatewayServer.optString("httpServer", "");
                    serverMap.put("apiGateWayServer", apiGateWayServer);


                    //storage_server=存储原文件的地址NStorageProvider
                    JSONObject nStorageProvider = serverAddr.optJSONObject("NStorageProvider");
                    String storage_server = nStorageProvider.optString("httpServer", "");
                    serverMap.put("storage_server", storage_server);


                    JSONObject kFServer = serverAddr.optJSONObject("KFServer");
                    String kf_server = kFServer.optString("httpServer", "");
                    serverMap.put("kf_server", kf_server);


                    JSONObject nSettingServer = serverAddr.optJSONObject("NSettingServer");
                    String setting_server = nSettingServer.optString("httpServer", "");
                    serverMap.put("setting_server", setting_server);

                    //file_server=NFileServer
                    JSONObject nFileServer = serverAddr.optJSONObject("NFileServer");
                    String file_server = nFileServer.optString("httpServer", "");
                    serverMap.put("file_server", file_server);

                    // pushServer=NImstatusServer
                    JSONObject nImstatusServer = serverAddr.optJSONObject("NImstatusServer");
                    String mstatusServer = nImstatusServer.optString("httpServer", "");
                    serverMap.put("pushServer", mstatusServer);
                    //trail_server=NSkyEyeServer
                    JSONObject nSkyEyeServer = serverAddr.optJSONObject("NSkyEyeServer");
                    String trail_server = nSkyEyeServer.optString("httpServer", "");
                    serverMap.put("trail_server", trail_server);


                    //服务器时间时差矫正
                    long serverTime = jso.optLong("serverTime", 0);
                    if (serverTime != 0) {
                        globalUtil.serverTime_correct = serverTime - System.currentTimeMillis();
                        serverMap.put("serverTimeCorrect", globalUtil.serverTime_correct + "");
                        NLogger.t("时间矫正").i("app获取服务器地址之后的时间矫正time=" + globalUtil.serverTime_correct);
                    }

                }

            }
        } catch (Exception e) {
            // Every failure in either branch ends here, and the partly filled map is still
            // returned below.
            NLogger.e("server地址解析异常");
            e.printStackTrace();
        }

        return serverMap;
    }


    /**
     * Non-static inner classes, so creating an instance needs an enclosing ServerBean; the fields
     * are package-private with no accessors.
     */
    public class ServerAddress {
        NPigeonServer imServer;
        NSettingServer settingServer;
        NAccountServer acountServer;
        NFileServer fileServer;
        NSkyEyeServer trailServer;
        NPantherServer kpiServer;
    }


    public class NAccountServer {
        String httpServer;
        String socketServer;
    }

    public class NPigeonServer {
        String httpServer;
        String socketServer;
    }


    public class NPantherServer {
        String httpServer;
        String socketServer;
    }

    public class NSettingServer {
        String httpServer;
        String socketServer;
    }

    public class NFileServer {
        String httpServer;
        String socketServer;
    }

    public class NSkyEyeServer {
        String httpServer;
        String socketServer;
    }

    /**
     * Its fields match the lower-case map keys that parseServer writes from productInfo.
     */
    public class ProductInfo {
        String npanther;
        String npigeon;
        String nskyEye;
        String ndolphin;
    }

    public class CommonConfig {
        String TrailEnabled;
        String TrailEventLevel;
        String MessageNotificationMode;
        String WindowOpenMode;
    }


}
