/*
 * Tests start-up as a visitor app sees it: the init check, account login and its persistence,
 * re-login from the store, IM connection and server-list fetching per site. The tests drive
 * SDKCoreManager through the base class's helpers. They verify results both through the SDK's
 * getters and through what the HTTP stub recorded, counting request lines with served() to show
 * whether a fetch was repeated or answered from the cache.
 */
package cn.xiaoneng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.xiaoneng.dbcenter.NDbManger;
import cn.xiaoneng.dbcenter.configdb.ConfigDBKeyName;
import cn.xiaoneng.manager.SDKCoreManager;
import cn.xiaoneng.manager.inf.outer.NtalkerCoreCallback;
import cn.xiaoneng.servercenter.NServersManager;
import cn.xiaoneng.stubs.HttpStub;
import cn.xiaoneng.utils.base.GlobalConfig;

import java.nio.file.Paths;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs #1 start as visitor, #3 login, #5 connect IM and #26 server list. */
public class StartTest extends SdkTestBase {

    /**
     * Counts recorded request lines that contain part. It holds the list's lock because the stub's
     * server threads append to the list while it is being read.
     */
    private int served(String part) {
        int n = 0;
        synchronized (stubs.http.requests) {
            for (String request : stubs.http.requests) {
                if (request.contains(part)) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void initRejectsAConfigWithoutSite() {
        Recorder result = new Recorder();
        GlobalConfig config = config();
        config.siteId = "";
        // An empty siteId is expected to give code 203, both as init's return and through the
        // failed callback. Reading calls() at once, without await, needs the callback to have run
        // before init returned.
        assertEquals(203, SDKCoreManager.getInstance().init(context, config, result.as(NtalkerCoreCallback.class)));
        assertEquals(203, result.calls("failed").get(0)[0]);
    }

    @Test
    public void loginGetsIdsFromTheAccountCenterAndIsSaved() throws Exception {
        SDKCoreManager sdk = initVisitor();
        Recorder login = new Recorder();
        assertEquals(1, sdk.login("visitor-1", "Vera", login.as(NtalkerCoreCallback.class)));
        login.await("successed", null);

        assertTrue(sdk.getNtid().startsWith("guest"));
        assertTrue(sdk.getToken().startsWith("tok-"));
        assertEquals("visitor-1", sdk.getUserId());
        assertNotNull(NDbManger.getInstance().getNDBHelper());
        // For SITE "kf_9001" and uid "visitor-1", the expected table name is
        // "waiterkf9001visitor1": the test strips the underscore and expects the SDK to drop the
        // dash.
        assertEquals("waiter" + SITE.replace("_", "") + "visitor1", NDbManger.getInstance().getTableName());
        JSONObject saved = new JSONObject(sdk.<String>getConfig(SITE, "", ConfigDBKeyName.ntloginuserinfo));
        assertEquals("visitor-1", saved.getString("userId"));
        assertEquals("Vera", saved.getString("uname"));
        // The trail is posted asynchronously, so the test polls until the stub has one.
        await(() -> !stubs.http.trails.isEmpty());
    }

    @Test
    public void storedLoginLogsInAgainOnInit() throws Exception {
        SDKCoreManager sdk = initVisitor();
        Recorder login = new Recorder();
        sdk.login("returning", "Rita", login.as(NtalkerCoreCallback.class));
        login.await("successed", null);
        String ntid = sdk.getNtid();
        // The ntid request count before teardown; the re-init must not raise it.
        int ntidRequests = served("/guest/ntid");

        sdk.destroyNSDK();
        // init's callback answers once, with the stored login's outcome
        Recorder init = new Recorder();
        sdk = SDKCoreManager.getInstance();
        sdk.init(context, config(), init.as(NtalkerCoreCallback.class));
        init.await("successed", null);
        assertEquals("returning", sdk.getUserId());
        Thread.sleep(500);
        // The half-second sleep gives a second "successed" time to arrive before the count checks
        // there is only one.
        assertEquals(1, init.calls("successed").size());
        assertEquals(ntid, sdk.getNtid());
        assertEquals("ntid comes from the store", ntidRequests, served("/guest/ntid"));
    }

    @Test
    public void autoLoginConnectsIm() throws Exception {
        SDKCoreManager sdk = connectedVisitor("im-user");
        assertTrue(sdk.isImConnectionAvailable());
    }

    @Test
    public void serverListIsFetchedOnceAndCached() throws Exception {
        initVisitor();
        // The count after init. The first getServer is expected to add exactly one fetch.
        final int before = served("/api/gate/visitant/" + SITE);
        Map<String, String> servers = NServersManager.getInstance().getServer("test");
        assertEquals(stubs.im.brokerUrl(), servers.get("im_server"));
        assertEquals(stubs.http.baseUrl(), servers.get("httpServer_acount"));
        assertEquals(before + 1, served("/api/gate/visitant/" + SITE));

        NServersManager.getInstance().getServer("again");
        NServersManager.getInstance().destroyInstatnce();
        assertEquals(stubs.im.brokerUrl(), NServersManager.getInstance().getServer("stored").get("im_server"));
        // destroyInstatnce drops the in-memory list, so "stored" must come from the config DB,
        // still without a fetch.
        assertEquals("later lookups come from the cache and the config DB", before + 1, served("/api/gate/visitant/" + SITE));

        NServersManager.getInstance().removeSiteid2ServerMap(SITE);
        SDKCoreManager.getInstance().updateTime();
        // Removing the site's list and calling updateTime is expected to trigger one new fetch,
        // which happens asynchronously.
        await(() -> served("/api/gate/visitant/" + SITE) == before + 2);
    }

    @Test
    public void eachSiteKeepsItsOwnServerList() throws Exception {
        // Port 0 lets the system pick a free port. The second server shares the data file and the
        // IM stub, and the finally stops it.
        HttpStub otherServers = new HttpStub(0, Paths.get("stubs", "stub-data.json"), stubs.im);
        otherServers.start();
        try {
            initVisitor();
            assertEquals(stubs.http.baseUrl(), NServersManager.getInstance().getServer("A").get("httpServer_acount"));
            GlobalConfig other = config();
            other.siteId = "kf_9002";
            other.serverHeader = otherServers.baseUrl();
            // A null callback is accepted here. Each init switches which site's list getServer
            // returns.
            SDKCoreManager.getInstance().init(context, other, null);
            assertEquals(otherServers.baseUrl(), NServersManager.getInstance().getServer("B").get("httpServer_acount"));

            SDKCoreManager.getInstance().init(context, config(), null);
            assertEquals(stubs.http.baseUrl(), NServersManager.getInstance().getServer("A again").get("httpServer_acount"));
        } finally {
            otherServers.stop();
        }
    }
}
