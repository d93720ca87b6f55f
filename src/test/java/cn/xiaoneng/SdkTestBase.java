package cn.xiaoneng;

import android.content.Context;

import cn.xiaoneng.manager.SDKCoreManager;
import cn.xiaoneng.manager.inf.outer.NtalkerCoreCallback;
import cn.xiaoneng.manager.io.NConverCoreListener;
import cn.xiaoneng.network.NIMClient;
import cn.xiaoneng.stubs.Stubs;
import cn.xiaoneng.utils.base.GlobalConfig;
import cn.xiaoneng.utils.base.GlobalUtilFactory;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs each test as an app would: the stubs are up, the SDK starts from nothing, and the app's
 * listeners are recorders.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    protected static final String SITE = "kf_9001";
    protected static final String TEMPLATE = "kf_9001_template_1";

    /** Started once, shared by the tests of this run. */
    protected static Stubs stubs;

    protected Context context;
    protected final Recorder app = new Recorder();
    /**
     * Every helper below registers this one proxy, so app records all that the SDK tells the app
     * during a test.
     */
    protected final NConverCoreListener listener = app.as(NConverCoreListener.class);

    @Before
    public void startFresh() throws Exception {
        // The stubs start once and stay up for later tests. Only the SDK's state is reset between
        // tests.
        if (stubs == null) {
            stubs = Stubs.start(0, 0);
        }
        // The reset runs before each test as well as after, so each test starts with no SDK state
        // whatever ran before it.
        resetSdk();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopSdk() throws Exception {
        resetSdk();
    }

    protected GlobalConfig config() {
        GlobalConfig config = new GlobalConfig();
        // Points the SDK at the HTTP stub. StartTest expects the server list from there.
        config.serverHeader = stubs.http.baseUrl();
        config.siteId = SITE;
        return config;
    }

    /** init as a visitor's app does, waiting for its callback. */
    protected SDKCoreManager initVisitor() {
        Recorder initResult = new Recorder();
        SDKCoreManager sdk = SDKCoreManager.getInstance();
        sdk.setNSDKCoreListener(listener);
        sdk.init(context, config(), initResult.as(NtalkerCoreCallback.class));
        // A null part accepts the first successed call with any arguments.
        initResult.await("successed", null);
        return sdk;
    }

    /** init and login as uid, waiting for the login's callback. */
    protected SDKCoreManager loggedIn(String uid) {
        SDKCoreManager sdk = initVisitor();
        Recorder loginResult = new Recorder();
        sdk.login(uid, uid + "-name", loginResult.as(NtalkerCoreCallback.class));
        loginResult.await("successed", null);
        return sdk;
    }

    /** init, login as uid and connect IM, as a visitor's app does before it chats. */
    protected SDKCoreManager connectedVisitor(String uid) throws Exception {
        SDKCoreManager sdk = loggedIn(uid);
        sdk.autoLoginIM(1);
        // Waits until a status whose text contains 10 reaches the listener.
        app.await("onIMStatus", "10");
        // the listener hears the status just before the SDK takes it in
        await(sdk::isImConnectionAvailable);
        return sdk;
    }

    /** A connected visitor with an open conversation; returns its converid. */
    protected String chatting(String uid) throws Exception {
        return startChat(connectedVisitor(uid));
    }

    /** Asks for an agent in TEMPLATE and waits until the conversation is open; returns its converid. */
    protected String startChat(SDKCoreManager sdk) throws Exception {
        // startChat takes the template from the global util, so it must be set before the call.
        GlobalUtilFactory.getGlobalUtil().templateId = TEMPLATE;
        sdk.startChat();
        // Takes the first conversation-information call whose JSON text mentions TEMPLATE. The id
        // is its body.converid.
        String converid = new org.json.JSONObject((String) app.await("onConversationInformation", TEMPLATE)[0])
                .getJSONObject("body").getString("converid");
        awaitConversationAvailable();
        return converid;
    }

    /** The listener hears of a new conversation before the SDK marks it available; waits for that. */
    protected static void awaitConversationAvailable() throws Exception {
        // The field is private and read by reflection on each poll, so renaming it in
        // SDKCoreManager breaks every chat test.
        final Field available = SDKCoreManager.class.getDeclaredField("isConversationAvailable");
        available.setAccessible(true);
        await(() -> available.getBoolean(SDKCoreManager.getInstance()));
    }

    /** A text message's content as sendMsg takes it, stamped now. */
    protected static String text(String message) {
        // message goes in unescaped, so it must hold no quote or backslash or the JSON is invalid.
        return "{\"message\":\"" + message + "\",\"createTime\":" + System.currentTimeMillis() + "}";
    }

    /** Waits up to 20 s for condition. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // Checks every 50 ms. A condition that throws fails the test at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(50);
        }
    }

    /** Drops every singleton of the SDK, as a new process would start. */
    private static void resetSdk() throws Exception {
        // The connection and the timer's executor are stopped before their singletons are nulled,
        // so their threads stop before the next test builds new ones.
        Object client = staticField(NIMClient.class, "instance");
        if (client != null) {
            ((NIMClient) client).disconnect();
        }
        Object timer = staticField(Class.forName("cn.xiaoneng.network.utils.GlobalTimer"), "instance");
        if (timer != null) {
            Field executor = timer.getClass().getDeclaredField("executor");
            executor.setAccessible(true);
            ((ExecutorService) executor.get(timer)).shutdownNow();
        }
        // Each pair is a class name and a static field set to null. A renamed class or field makes
        // every test fail here, in Class.forName or getDeclaredField.
        String[][] singletons = {
                {"cn.xiaoneng.network.NIMClient", "instance"},
                {"cn.xiaoneng.network.utils.GlobalTimer", "instance"},
                {"cn.xiaoneng.manager.SDKCoreManager", "manager"},
                {"cn.xiaoneng.imcloud.NIMManager", "imManager"},
                {"cn.xiaoneng.account.XNAccountManager", "account"},
                {"cn.xiaoneng.servercenter.NServersManager", "server"},
                {"cn.xiaoneng.dbcenter.NDbManger", "manager"},
                {"cn.xiaoneng.dbcenter.XNDbHelper", "helper"},
                {"cn.xiaoneng.dbcenter.configdb.NtConfigDbHelper", "writableDatabase"},
                {"cn.xiaoneng.settings.SettingsManager", "settingsmanager"},
                {"cn.xiaoneng.settings.WaiterSettingManager", "manager"},
                {"cn.xiaoneng.trailcollector.TrailManager", "manager"},
                {"cn.xiaoneng.goods.GoodsInfoManager", "manager"},
                {"cn.xiaoneng.filecenter.NtUploadFileManager", "manager"},
                {"cn.xiaoneng.conversation.restful.NRestfulManager", "manager"},
                {"cn.xiaoneng.conversation.restful.templateid.TemplateidManager", "templateidManager"},
                {"cn.xiaoneng.utils.base.GlobalUtilFactory", "configs"},
                {"cn.xiaoneng.utils.base.GlobalUtilFactory", "siteId"},
                {"cn.xiaoneng.utils.base.GlobalUtilFactory", "appContext"},
        };
        for (String[] singleton : singletons) {
            setStatic(Class.forName(singleton[0]), singleton[1], null);
        }
        ((Map<?, ?>) staticField(GlobalUtilFactory.class, "GlobalUtilMap")).clear();
    }

    private static Object staticField(Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared on type itself, not inherited ones.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // Setting a static final field this way throws IllegalAccessException, even after
        // setAccessible.
        field.set(null, value);
    }
}
