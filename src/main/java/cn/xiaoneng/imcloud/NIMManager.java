/*
 * Connects the SDK to the IM client through one lazily created instance. It reads the "IM连接"
 * server addresses and builds a client config from the SDK's user identity and site id. It then
 * initialises and connects the client, with this object receiving its callbacks. Login status is
 * passed on to the registered OnIMCallback, while arrived messages and send results go to
 * SDKCoreManager. init must have connected the client before publishMessage can deliver anything.
 */
package cn.xiaoneng.imcloud;

import android.text.TextUtils;

import cn.xiaoneng.manager.SDKCoreManager;
import cn.xiaoneng.manager.io.OnIMCallback;
import cn.xiaoneng.network.NIMCallback;
import cn.xiaoneng.network.NIMClient;
import cn.xiaoneng.network.config.NIMClientConfig;
import cn.xiaoneng.network.message.NIMMessage;
import cn.xiaoneng.network.utils.NLogger.NLogger;
import cn.xiaoneng.servercenter.NServersManager;
import cn.xiaoneng.utils.base.GlobalUtil;
import cn.xiaoneng.utils.base.GlobalUtilFactory;
import cn.xiaoneng.version.XNSDKVersion;

import java.util.Map;

public class NIMManager implements NIMCallback {
    private NIMClient nimClient;
    private OnIMCallback imCallback = null;

    private NIMManager() {
        nimClient = NIMClient.getInstance();
    }

    private static NIMManager imManager = null;

    /**
     * Creates the instance on the first call; later calls return that same object.
     */
    public static NIMManager getInstance() {
        if (imManager == null) {
            imManager = new NIMManager();
        }
        return imManager;
    }

    /**
     * Only the first callback is kept; later calls are ignored until removeIMCallback empties the
     * slot.
     */
    public void setIMCallback(OnIMCallback cb) {
        if (imCallback == null) {
            imCallback = cb;
        }
    }

    public void removeIMCallback() {
        if (imCallback != null) {
            imCallback = null;
        }
    }

    public void init() {
        initXNIMCC();
    }

    private void initXNIMCC()// IM连接解析服务
    {
        try {
            // Each guard returns silently and leaves the client unconnected: empty site id, no
            // "IM连接" server entry, or an empty im_http or im_server address.
            if (TextUtils.isEmpty(GlobalUtilFactory.siteId)) return;
            Map<String, String> servers = NServersManager.getInstance().getServer("IM连接");
            if (servers == null) return;
            String im_http = servers.get("im_http");
            if (TextUtils.isEmpty(im_http)) return;
            String im_server = servers.get("im_server");
            if (TextUtils.isEmpty(im_server)) return;
            NLogger.t("IMCC-IM连接").i("IM连接地址im_http：%s；im_server: %s", im_http, im_server);
            GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
            // The machine id is required because it feeds both the MQTT client id and the device
            // id below.
            if (globalUtil == null || TextUtils.isEmpty(globalUtil.getMachineId())) return;
            // For example, machine id "m1" gives "AD_m1" followed by the SDK version client-id
            // suffix.
            String clientId = "AD_" + globalUtil.getMachineId() + XNSDKVersion.XNSDK_VERSION_CLIENTID;

            NIMClientConfig nimClientConfig = new NIMClientConfig();
            nimClientConfig.set_userId(SDKCoreManager.getInstance().getNtid());
            nimClientConfig.set_userName(SDKCoreManager.getInstance().getUserName());
            nimClientConfig.set_appkey(GlobalUtilFactory.siteId);
            nimClientConfig.set_token(SDKCoreManager.getInstance().getToken());
            nimClientConfig.set_portraitUri("");
            nimClientConfig.set_http_serverUrl(im_http);
            nimClientConfig.set_mqtt_brokerUrl(im_server);
            nimClientConfig.set_mqtt_clientId(clientId);
            nimClientConfig.setConnectionType(0);// android端固定传0
            nimClientConfig._device.id = globalUtil.getMachineId();
            // The client must be initialised with the config and this callback before connect is
            // called.
            nimClient.init(nimClientConfig, this);
            nimClient.connect();

            NLogger.t("IMCC-IM连接").i("IM连接地址im_http：%s；im_server: %s", im_http, im_server);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void disconnectXNIMCC() {
        try {
            if (nimClient != null) {
                nimClient.disconnect();
                // Disconnecting also drops the callback, so a later setIMCallback can register a
                // new one.
                removeIMCallback();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoginStatus(int status) {
        if (imCallback != null) {
            imCallback.onLoginStatus(status);
        }
        NLogger.t("IMCC-连接").i("im连接结果i=" + status);
    }

    @Override
    public void onMessageArrived(NIMMessage nimMessage) {
        String infoStr = nimMessage.getContentString();
        // Only the raw content string is handed on; SDKCoreManager does the parsing.
        SDKCoreManager.getInstance().receiveMessage(infoStr);
    }

    @Override
    public void onMessageSendStatus(String msgId, boolean flag) {
        SDKCoreManager.getInstance().onSendMsgStatus(msgId,flag);
    }

    public void publishMessage(NIMMessage nimMsg) {
        try {
            nimClient.pulish(nimMsg);
        } catch (Exception e) {
            e.printStackTrace();
            // A publish exception is reported as a failed send for that message id, through the
            // same path the client uses for send results.
            onMessageSendStatus(nimMsg.getMessageid(), false);
        }
    }
}
