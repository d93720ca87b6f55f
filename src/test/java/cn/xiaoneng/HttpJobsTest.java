package cn.xiaoneng;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import cn.xiaoneng.conversation.restful.templateid.TemplateIdInfo;
import cn.xiaoneng.dbcenter.NDbManger;
import cn.xiaoneng.filecenter.NtUploadFileManager.FileType;
import cn.xiaoneng.manager.SDKCoreManager;
import cn.xiaoneng.manager.inf.outer.NtalkerCoreCallback;
import cn.xiaoneng.manager.inf.outer.NtalkerGetTemplateIdsCallbak;
import cn.xiaoneng.settings.EvaluateInfo;
import cn.xiaoneng.settings.NConversationSummary;
import cn.xiaoneng.settings.NEvaluationConfig;
import cn.xiaoneng.settings.NFastResponseBean;
import cn.xiaoneng.settings.SettingsManager;
import cn.xiaoneng.stubs.ImStub;
import cn.xiaoneng.trailcollector.TrailCollector;
import cn.xiaoneng.trailcollector.TrailManager;
import cn.xiaoneng.trailcollector.TrailType;
import cn.xiaoneng.transfer.GroupBean;
import cn.xiaoneng.transfer.MemberBean;
import cn.xiaoneng.transfer.NTransferManager;
import cn.xiaoneng.utils.base.GlobalUtilFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;

/** Jobs #17 to #25, #29 and #30: what the SDK asks of its HTTP servers. */
public class HttpJobsTest extends SdkTestBase {

    /**
     * A page trail with a fixed level and id, so only the title tells trails apart.
     */
    private static TrailCollector page(String title) {
        TrailCollector trail = new TrailCollector();
        trail.title = title;
        trail.pagelevel = "1";
        trail.pageid = "Page";
        return trail;
    }

    private static boolean trailArrived(String title) {
        // The stub adds trails from its own threads, so the list is scanned while holding its
        // monitor.
        synchronized (stubs.http.trails) {
            return stubs.http.trails.stream().anyMatch(t -> t.toString().contains(title));
        }
    }

    /** Takes the network away and gives back what it was. */
    private NetworkInfo setActiveNetwork(NetworkInfo network) {
        // A null network leaves the device offline. The previous value is returned so the caller
        // can restore it.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo before = connectivity.getActiveNetworkInfo();
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(network);
        return before;
    }

    @Test
    public void chatWindowSettingsReachTheListenerAndAreKept() throws Exception {
        SDKCoreManager sdk = loggedIn("settings-user");
        sdk.getChatWinSettings(SITE);
        Object[] settings = app.await("onSettingsInfo", "Stub Shop");
        assertEquals(1, settings[2]);
        assertEquals(1, settings[3]);
        Object[] leave = app.await("onLeaveMsgInfo", SITE);
        assertEquals("Leave us a message", leave[4]);
        assertEquals(2, ((List<?>) leave[6]).size());
        // The settings given to the listener are also kept and can be read back locally.
        assertEquals(settings[4], sdk.getChatWinSettingsForLocal(SITE));
        assertFalse(sdk.getConversationManager().enable_smallVideo == 1);
    }

    @Test
    public void agentToolbarSwitchesTheEvaluationInvite() throws Exception {
        SDKCoreManager sdk = loggedIn("toolbar-user");
        // The flag is cleared first, so only the toolbar answer can set it.
        GlobalUtilFactory.getGlobalUtil().isAvailableInviteEvaluate = false;
        sdk.getWaiterWindowFunction(SITE);
        await(() -> GlobalUtilFactory.getGlobalUtil().isAvailableInviteEvaluate);
    }

    @Test
    public void leaveMessageIsStored() throws Exception {
        loggedIn("leave-user").sendLeaveMsg("{\"name\":\"Vera\",\"content\":\"call me\"}");
        await(() -> stubs.http.leaveMessages.stream().anyMatch(m -> "call me".equals(m.optString("content"))));
    }

    @Test
    public void fastQuestionsReachTheListener() throws Exception {
        loggedIn("faq-user").getFastQuestion(TEMPLATE, "2");
        JSONObject faq = new JSONObject((String) app.await("onFastQuestion", "track my order")[0]);
        assertEquals(TEMPLATE, faq.getString("templateid"));
        assertEquals("2", faq.getString("etype"));
    }

    @Test
    public void productInfoComesFromTheServerAndUnknownGivesEmpty() throws Exception {
        SDKCoreManager sdk = loggedIn("goods-user");
        assertEquals("Blue mug", new JSONObject(sdk.getGoodInfo("1001")).getString("name"));
        // An unknown product gives an empty string, not null.
        assertEquals("", sdk.getGoodInfo("9999"));
    }

    @Test
    public void filesAreUploadedOfEachKind() throws Exception {
        SDKCoreManager sdk = loggedIn("upload-user");
        File file = File.createTempFile("upload", ".jpg");
        byte[] bytes = {1, 2, 3, 0, 13, 10, 45, 45, 4};
        Files.write(file.toPath(), bytes);
        FileType[] kinds = {FileType.PICTURE, FileType.VEDIO, FileType.VOICE};
        // Each kind goes to its own server path, and the bytes must arrive unchanged.
        String[] paths = {"/file/image", "/file/smallVideo", "/file/voice"};
        for (int i = 0; i < kinds.length; i++) {
            JSONObject answer = new JSONObject(sdk.uploadFile(file.getPath(), kinds[i]));
            Map<String, Object> stored = stubs.http.uploads.get(answer.getString("id"));
            assertEquals(paths[i], stored.get("kind"));
            assertEquals("/guest", stored.get("path"));
            assertArrayEquals(bytes, (byte[]) stored.get("bytes"));
        }
        // The small-video upload carries terminal=android in its query.
        assertTrue(stubs.http.requests.stream().anyMatch(r -> r.equals("POST /file/smallVideo?terminal=android")));
    }

    @Test
    public void uploadsThatCannotBeSentGiveNull() throws Exception {
        SDKCoreManager sdk = loggedIn("upload-user2");
        File empty = File.createTempFile("empty", ".jpg");
        File file = File.createTempFile("file", ".txt");
        Files.write(file.toPath(), new byte[]{1});
        // An empty path, an empty file, the FILE kind and a missing file each give null.
        assertNull(sdk.uploadFile("", FileType.PICTURE));
        assertNull(sdk.uploadFile(empty.getPath(), FileType.PICTURE));
        assertNull(sdk.uploadFile(file.getPath(), FileType.FILE));
        assertNull(sdk.uploadFile(file.getPath() + ".missing", FileType.VOICE));
    }

    @Test
    public void trailsAreSentOnlineAndQueuedOfflineUntilTheNextChatRequest() throws Exception {
        SDKCoreManager sdk = connectedVisitor("trail-user");
        sdk.startAction(TrailType.none, page("Home page"));
        await(() -> trailArrived("Home page"));
        DisplayMetrics screen = context.getResources().getDisplayMetrics();
        // The screen area is sent as a string; for example, 480 by 800 pixels gives "384000".
        assertTrue(trailArrived("\"scs\":\"" + screen.widthPixels * screen.heightPixels + "\""));

        // With no active network, trails are held instead of sent.
        NetworkInfo network = setActiveNetwork(null);
        sdk.startAction(TrailType.none, page("Offline page"));
        // Half a second shows that the offline trail was not sent.
        Thread.sleep(500);
        assertFalse(trailArrived("Offline page"));
        setActiveNetwork(network);
        // startChat needs a template id; the held trail goes out with the chat request.
        GlobalUtilFactory.getGlobalUtil().templateId = TEMPLATE;
        sdk.startChat();
        await(() -> trailArrived("Offline page"));
    }

    @Test
    public void historyOverRestIsStoredOnceAndListedPerUser() throws Exception {
        final String converid = chatting("history-a");
        SDKCoreManager sdk = SDKCoreManager.getInstance();
        String ntid = sdk.getNtid();
        sdk.sendMsg(11, text("is it shipped?"), 1, "h-1", converid, ntid);
        await(() -> stubs.im.conversation(converid).messages.size() == 1);
        final String reply = stubs.im.agent.say(converid, "Yes, yesterday").getString("messageid");
        // both are in history-a's store before history-b logs in
        await(() -> !NDbManger.getInstance().getNDBHelper().checkNewMsg("h-1")
                && !NDbManger.getInstance().getNDBHelper().checkNewMsg(reply));

        JSONArray conversations = sdk.getCoversationListByUserid(SITE, ntid);
        // The newest conversation is the last entry of the visitor's list.
        assertEquals(converid, conversations.getString(conversations.length() - 1));

        // A second user logs in, so the history must come over REST instead of from history-a's
        // store.
        Recorder login = new Recorder();
        sdk.login("history-b", "B", login.as(NtalkerCoreCallback.class));
        login.await("successed", null);
        List<String> history = sdk.getHistoryMsgByConverId(SITE, converid, 1, 20, 0);
        // Both messages come back, the visitor's own first.
        assertEquals(2, history.size());
        assertEquals("h-1", new JSONObject(history.get(0)).getString("msgId"));
        assertEquals(2, NDbManger.getInstance().getNDBHelper().selectMsg(TEMPLATE, 20, 0).size());
        // A second fetch gives nothing, because both messages are already stored.
        assertEquals("already stored", 0, sdk.getHistoryMsgByConverId(SITE, converid, 1, 20, 0).size());
    }

    @Test
    public void receptionGroupsLeaveOutClosedOnes() throws Exception {
        Recorder callback = new Recorder();
        loggedIn("template-user").getTemplateInfoList(callback.as(NtalkerGetTemplateIdsCallbak.class));
        List<?> templates = (List<?>) callback.await("onGetTemplateIdInfos", null)[0];
        // The stub's closed group is left out, so only two groups remain.
        assertEquals(2, templates.size());
        assertEquals("Pre-sales", ((TemplateIdInfo) templates.get(0)).templatename);
    }

    @Test
    public void settingsReachedDirectly() throws Exception {
        loggedIn("direct-user");
        List<NConversationSummary> summaries = SettingsManager.getInstance().getSummarys(SITE);
        assertEquals(2, summaries.size());
        assertTrue(summaries.get(0).children.contains("s1-1"));
        List<NConversationSummary> children = SettingsManager.getInstance().getChildrenSummarys(SITE, "s1");
        assertEquals("Late delivery", children.get(0).content);
        List<NFastResponseBean> fast = SettingsManager.getInstance().getFastRespones(SITE, TEMPLATE, null);
        assertEquals(1, fast.size());
        assertEquals("Which product are you asking about?", fast.get(0).fastResponses.get(0).response);
        fast = SettingsManager.getInstance().getFastRespones(SITE, null, ImStub.Agent.ID);
        assertEquals(1, fast.size());
        assertEquals("I'm back, let's go on.", fast.get(0).fastResponses.get(0).response);
        List<EvaluateInfo> evaluation = new NEvaluationConfig(SITE, TEMPLATE).getEvaluationConfigs();
        assertEquals(2, evaluation.size());
        assertEquals(0, evaluation.get(1).optionId.size());
        assertEquals("Rate us", NEvaluationConfig.evaluationButton);
        assertTrue(stubs.http.requests.stream().anyMatch(r -> r.startsWith("GET /evaluation/" + SITE + "/" + TEMPLATE)));
    }

    @Test
    public void trailSwitchOffStopsTrails() throws Exception {
        SDKCoreManager sdk = loggedIn("switch-user");
        JSONObject collector = stubs.http.data.getJSONObject("trailCollector");
        // Status 0 switches trails off, and a missing status must count as on. The finally block
        // puts 1 back so the shared stub data is restored even if a step fails.
        collector.put("status", 0);
        try {
            TrailManager.getInstance().getConfigfromTrailCloud();
            sdk.startAction(TrailType.none, page("Switched off"));
            collector.remove("status");
            TrailManager.getInstance().getConfigfromTrailCloud();
            sdk.startAction(TrailType.none, page("No switch given"));
        } finally {
            collector.put("status", 1);
        }
        TrailManager.getInstance().getConfigfromTrailCloud();
        sdk.startAction(TrailType.none, page("Switched on"));
        // Waiting for the later trails gives a switched-off trail time to have been sent before
        // its absence is checked.
        await(() -> trailArrived("Switched on") && trailArrived("No switch given"));
        assertFalse(trailArrived("Switched off"));
    }

    @Test
    public void transferListsAndAnUnknownGroup() throws Exception {
        loggedIn("transfer-user");
        List<GroupBean> groups = NTransferManager.getInstance().getGroupList(SITE);
        assertEquals(2, groups.size());
        assertEquals("Sales", groups.get(0).groupName);
        List<MemberBean> members = NTransferManager.getInstance().getMemberList("grp1", SITE);
        assertEquals("Alice", members.get(0).users.get(0).showname);
        assertEquals(2, members.get(0).users.size());
        // An unknown group gets 404 from the stub, which gives null.
        assertNull("code 404", NTransferManager.getInstance().getMemberList("nope", SITE));
    }
}
