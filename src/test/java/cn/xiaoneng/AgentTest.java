/*
 * Drives the SDK as an agent's app against the HTTP and IM stubs. It checks both the callbacks the
 * SDK raises and the requests the stubs record. The helpers build state step by step: agentApp
 * initialises, loggedInAgent adds an IM login, and agentConversation adds an open chat. The tests
 * cover the agent server list, IM reconnects, video signalling, queries, rating and summary, and
 * cooperation.
 */
package cn.xiaoneng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import cn.xiaoneng.conversation.send.NConversationAssociate;
import cn.xiaoneng.conversation.send.RemoteEvaluationConversion;
import cn.xiaoneng.conversation.send.RemoteSummaryConversation;
import cn.xiaoneng.manager.SDKCoreManager;
import cn.xiaoneng.manager.io.NWaiterListener;
import cn.xiaoneng.servercenter.NServersManager;
import cn.xiaoneng.stubs.ImStub;
import cn.xiaoneng.utils.ANRService;
import cn.xiaoneng.utils.base.GlobalUtilFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Jobs #2, #4 and #13 to #16: the agent's app and the IM requests it makes. */
public class AgentTest extends SdkTestBase {

    /**
     * Records NWaiterListener calls so tests can await one of them or read the arguments of all of
     * them.
     */
    private final Recorder waiter = new Recorder();

    private SDKCoreManager agentApp() throws Exception {
        SDKCoreManager sdk = SDKCoreManager.getInstance();
        // Both listeners are set before init4app so that no early callback is missed.
        sdk.setNSDKCoreListener(listener);
        sdk.setWaiterListener(waiter.as(NWaiterListener.class));
        sdk.init4app(context, config());
        // init4app works in the background. Polling for the configs/source request is how this
        // helper knows it has got that far.
        await(() -> stubs.http.requests.stream().anyMatch(r -> r.contains("/enterprises/configs/source")));
        return sdk;
    }

    private SDKCoreManager loggedInAgent(String uid) throws Exception {
        SDKCoreManager sdk = agentApp();
        // Logs in with a token issued by the HTTP stub. The agent counts as logged in only after
        // the waiter sees connect status 10 and isImConnectionAvailable turns true.
        sdk.login4app(uid, uid + "-name", stubs.http.issueToken());
        waiter.await("onIMConnectStatus", "10");
        await(sdk::isImConnectionAvailable);
        return sdk;
    }

    private String agentConversation(String uid) throws Exception {
        return startChat(loggedInAgent(uid));
    }

    @Test
    public void initForAppFetchesTheAgentServerListAndStartsTheAnrWatch() throws Exception {
        agentApp();
        assertTrue(stubs.http.requests.stream().anyMatch(r -> r.startsWith("GET /api/gate/kf/" + SITE)));
        // The server list fetched from the gate maps the test entry's kf_server to the stub's own
        // base URL.
        assertEquals(stubs.http.baseUrl(), NServersManager.getInstance().getServer("test").get("kf_server"));
        // Robolectric records started services, and init4app must have started ANRService.
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ANRService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void loginForAppConnectsTheAgentToIm() throws Exception {
        SDKCoreManager sdk = loggedInAgent("agent-7");
        assertEquals("agent-7", sdk.getNtid());
        app.await("onIMStatus", "10");

        sdk.destroyIMCC();
        waiter.await("onIMConnectStatus", "13");
        sdk.autoLoginIM(2);
        // Connect statuses so far are 10 from the login and 13 from destroyIMCC. The third, from
        // autoLoginIM(2), must be 10 (index 2).
        await(() -> waiter.calls("onIMConnectStatus").size() == 3);
        assertEquals(10, waiter.calls("onIMConnectStatus").get(2)[0]);

        sdk.destroyIMCC();
        sdk.login4app("agent-7", "agent-7-name", sdk.getToken());
        // The second destroyIMCC adds a fourth status, and login4app with the same token adds a
        // fifth, which must be 10 (index 4).
        await(() -> waiter.calls("onIMConnectStatus").size() == 5);
        assertEquals(10, waiter.calls("onIMConnectStatus").get(4)[0]);
    }

    @Test
    public void videoSignallingGoesBothWays() throws Exception {
        String converid = chatting("video-user");
        SDKCoreManager sdk = SDKCoreManager.getInstance();
        sdk.remoteStreamMedia(converid, 1, "video please");
        // The video request is answered with result 1. The stub keeps the 3301 message the SDK
        // sent, and its taskid starts with the conversation id.
        Object[] accepted = app.await("onChatVideoResult", null);
        assertEquals(1, accepted[0]);
        String taskid = stubs.im.agent.last(3301).getJSONObject("body").getString("taskid");
        assertTrue(taskid.startsWith(converid));

        sdk.remoteCallBackStreamMedia(converid, 1, "ok");
        await(() -> stubs.im.agent.last(3302) != null);
        // The 3302 reply must carry the same taskid as the 3301 request.
        assertEquals(taskid, stubs.im.agent.last(3302).getJSONObject("body").getString("taskid"));

        // A stream request from the stub agent reaches the app as onNotifyChatVideo with its type
        // and its text.
        stubs.im.agent.requestStream(converid, 2, "agent calls");
        Object[] notified = app.await("onNotifyChatVideo", null);
        assertEquals(2, notified[0]);
        assertEquals("agent calls", notified[1]);

        sdk.remoteLeaveStreamMedia(converid, "bye");
        await(() -> app.calls("onChatVideoResult").size() == 2);
        // Leaving raises a second onChatVideoResult. The 3303 message's taskid is the conversation
        // id followed by -task.
        assertEquals(converid + "-task", stubs.im.agent.last(3303).getJSONObject("body").getString("taskid"));
    }

    @Test
    public void imQueriesAreAnsweredThroughTheListener() throws Exception {
        String converid = agentConversation("agent-q");
        SDKCoreManager sdk = SDKCoreManager.getInstance();
        sdk.getUser();
        app.await("onUserInformation", "agent-q");
        sdk.getUserConversation("agent-q");
        assertTrue(((String) app.await("onConversationList", "agent-q")[0]).contains(converid));
        sdk.getUserHistoryConversions(10, 1, "cb1");
        String history = (String) app.await("onUserHistoryConversations", null)[0];
        assertTrue(history.contains(converid));
        // The last 3000 request the stub saw must carry the page size and page number passed in,
        // 10 and 1.
        JSONObject asked = stubs.im.lastRequest(3000).getJSONObject("body");
        assertEquals(10, asked.getInt("rp"));
        assertEquals(1, asked.getInt("page"));
        sdk.getPendingConversationList(20, 1);
        // The pending list comes back through onConversationCooperateResult, picked out by its m
        // value 6002.
        assertTrue(((String) app.await("onConversationCooperateResult", "\"m\":6002")[0]).contains(converid));
        assertTrue(waiter.calls("onReceiveMsg").size() >= 5);
    }

    @Test
    public void ratingAndSummaryAreStoredAndAnInvitationAnswered() throws Exception {
        String converid = agentConversation("agent-r");
        SDKCoreManager sdk = SDKCoreManager.getInstance();
        RemoteEvaluationConversion.NtEvaluation rating = new RemoteEvaluationConversion.NtEvaluation();
        rating.itemid = "e1";
        rating.content = "Very satisfied";
        rating.option.add("{\"optionId\":\"o1\",\"content\":\"Very satisfied\"}");
        RemoteEvaluationConversion.NtEvaluation noId = new RemoteEvaluationConversion.NtEvaluation();
        noId.itemid = null;
        RemoteEvaluationConversion.NtEvaluation unanswered = new RemoteEvaluationConversion.NtEvaluation();
        unanswered.itemid = "e2";
        unanswered.content = "Was the agent polite?";
        RemoteEvaluationConversion.NtEvaluation chosenOnly = new RemoteEvaluationConversion.NtEvaluation();
        chosenOnly.itemid = "e3";
        chosenOnly.option.add("{\"optionId\":\"o7\"}");
        RemoteEvaluationConversion.NtEvaluation freeText = new RemoteEvaluationConversion.NtEvaluation();
        freeText.itemid = "e4";
        freeText.option.add("Keep it up");
        // Five items go in, but noId has a null itemid, so only four are stored, in the order
        // given.
        sdk.sendEvaluation(converid, 1, "quick help", rating, noId, unanswered, chosenOnly, freeText);
        RemoteSummaryConversation.NtSummary summary = new RemoteSummaryConversation.NtSummary();
        summary.id = "s1-1";
        summary.content = "Late delivery";
        sdk.sendSummary(converid, summary);

        final ImStub.Conversation conversation = stubs.im.conversation(converid);
        await(() -> conversation.evaluations.size() == 1 && conversation.summaries.size() == 1);
        JSONObject evaluation = conversation.evaluations.get(0);
        assertEquals("quick help", evaluation.getString("remark"));
        JSONArray items = evaluation.getJSONArray("evaluation");
        assertEquals(4, items.length());
        // Item by item: rating keeps o1 from its option JSON, and unanswered, with content but no
        // options, gets one empty-string option. chosenOnly keeps o7, and freeText's plain text
        // stays a string.
        assertEquals("o1", items.getJSONObject(0).getJSONArray("option").getJSONObject(0).getString("optionId"));
        assertEquals("", items.getJSONObject(1).getJSONArray("option").getString(0));
        assertEquals("o7", items.getJSONObject(2).getJSONArray("option").getJSONObject(0).getString("optionId"));
        assertEquals("Keep it up", items.getJSONObject(3).getJSONArray("option").getString(0));
        assertTrue(conversation.summaries.get(0).toString().contains("s1-1"));

        sdk.sendInviteEvaluationConverstion(converid);
        // The evaluation invitation is answered through onInviteConversationEvaluation for the
        // same conversation.
        app.await("onInviteConversationEvaluation", converid);
    }

    @Test
    public void cooperationRequestAndResultComeBack() throws Exception {
        String converid = agentConversation("agent-c");
        SDKCoreManager sdk = SDKCoreManager.getInstance();
        NConversationAssociate.NCooperateTargets target = new NConversationAssociate.NCooperateTargets();
        target.targetid = "kf_9001_agent_2";
        sdk.sendConversationAssociate(converid, "task-1", "Vera", 1, "please help", target);
        // The cooperation request comes back through onConversationCooperate with the task id and
        // the target agent's id.
        assertTrue(((String) app.await("onConversationCooperate", "task-1")[0]).contains("kf_9001_agent_2"));

        sdk.sendConversationAssociateResult(converid, 1, "task-1", 1, "accepted");
        app.await("onConversationCooperateResult", "accepted");
        // The request and the result are each stored, which gives two cooperation records for the
        // conversation.
        assertEquals(2, stubs.im.conversation(converid).cooperations.size());
    }
}
