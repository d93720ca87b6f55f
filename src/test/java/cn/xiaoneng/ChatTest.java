package cn.xiaoneng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.xiaoneng.conversation.msgutil.MsgUtils;
import cn.xiaoneng.dbcenter.NDbManger;
import cn.xiaoneng.manager.SDKCoreManager;
import cn.xiaoneng.stubs.ImStub;
import cn.xiaoneng.utils.base.GlobalUtilFactory;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs #7 to #12: a visitor asks for an agent, chats and leaves. */
public class ChatTest extends SdkTestBase {

    /**
     * The latest content with head code `code` that the stub agent received, or null if none.
     */
    private static JSONObject lastSent(int code) {
        return stubs.im.agent.last(code);
    }

    private List<JSONObject> stored() {
        // Messages stored for TEMPLATE; every test reads with the same arguments.
        return NDbManger.getInstance().getNDBHelper().selectMsg(TEMPLATE, 20, 0);
    }

    /**
     * A null result counts as not stored, so await keeps polling until the row appears.
     */
    private static boolean has(List<JSONObject> rows, String msgId) throws Exception {
        if (rows != null) {
            for (JSONObject row : rows) {
                if (row.getString("msgId").equals(msgId)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void startChatOpensAConversation() throws Exception {
        String converid = chatting("chat-start");
        // Conversation ids begin with the template id and an underscore.
        assertTrue(converid.startsWith(TEMPLATE + "_"));
        assertEquals(converid, GlobalUtilFactory.getGlobalUtil().converId);
        assertEquals("chat-start", stubs.im.lastRequest(3003).getJSONObject("body")
                .getJSONObject("fromuser").getJSONObject("userinfo").getString("loginid"));
    }

    @Test
    public void sentMessageReachesTheAgentAndIsSaved() throws Exception {
        final String converid = chatting("chat-send");
        SDKCoreManager sdk = SDKCoreManager.getInstance();
        sdk.sendMsg(11, text("where is my order?"), 1, "send-1", converid, sdk.getNtid());

        app.await("onSendStatus", "send-1");
        // An earlier 3006 may still be the latest one, so the test waits until it carries this
        // message id.
        await(() -> lastSent(3006) != null && lastSent(3006).getJSONObject("body").getString("messageid").equals("send-1"));
        JSONObject body = lastSent(3006).getJSONObject("body");
        assertEquals(converid, body.getString("converid"));
        assertEquals("where is my order?", body.getString("message"));
        // Messages are saved asynchronously, so the test polls instead of reading once.
        await(() -> has(stored(), "send-1"));
        assertTrue(sdk.getConversationManager().getConversationInfo(converid).getLastMsgTime() > 0);
    }

    @Test
    public void messageSentBeforeAConversationIsCachedAndReplayed() throws Exception {
        SDKCoreManager sdk = connectedVisitor("chat-cache");
        // With a template id but an empty converid, sendMsg must hold the message and open a
        // conversation itself.
        GlobalUtilFactory.getGlobalUtil().templateId = TEMPLATE;
        sdk.sendMsg(11, text("hello?"), 1, "cached-1", "", sdk.getNtid());

        String info = (String) app.await("onConversationInformation", TEMPLATE)[0];
        final String converid = new JSONObject(info).getJSONObject("body").getString("converid");
        // Exactly one message: the cached one is replayed once, into the new conversation.
        await(() -> stubs.im.conversation(converid).messages.size() == 1);
        JSONObject replayed = stubs.im.conversation(converid).messages.get(0);
        assertEquals("cached-1", replayed.getString("messageid"));
        assertEquals(converid, replayed.getString("converid"));
        await(() -> has(stored(), "cached-1"));
    }

    @Test
    public void agentMessageReachesTheListenerAndTheStore() throws Exception {
        String converid = chatting("chat-receive");
        final String messageid = stubs.im.agent.say(converid, "Your order ships today").getString("messageid");

        // The listener call is picked out by a piece of the agent's text, so its JSON arrives as a
        // string.
        JSONObject received = new JSONObject((String) app.await("onReceiveMsg", "ships today")[0]);
        assertEquals(messageid, received.getString("msgId"));
        assertEquals(ImStub.Agent.ID, new JSONObject(received.getString("msgContent"))
                .getJSONObject("fromuser").getString("userid"));
        await(() -> has(stored(), messageid));
    }

    @Test
    public void leavingEndsTheConversationAtTheServer() throws Exception {
        String converid = chatting("chat-leave");
        SDKCoreManager.getInstance().leaveConversation(converid);

        app.await("onConversationLeaved", null);
        app.await("onConversationTerminated", converid);
        assertTrue(stubs.im.conversation(converid).ended);
        // Leaving clears the current conversation id.
        assertNull(GlobalUtilFactory.getGlobalUtil().converId);
    }

    @Test
    public void exitingAndOtherControlsReachTheServer() throws Exception {
        String converid = chatting("chat-exit");
        SDKCoreManager sdk = SDKCoreManager.getInstance();
        sdk.enterConversation(converid);
        sdk.joinConversation(converid, 1);
        // Both enter and join requests must reach the server before the status change is sent.
        await(() -> stubs.im.lastRequest(3004) != null && stubs.im.lastRequest(3005) != null);
        sdk.changeUserStatus(1);
        app.await("onUserInformation", "\"status\":1");
        sdk.exitQueue(1);
        app.await("onQueueInformation", TEMPLATE);

        sdk.exitConversation(converid);
        app.await("onConversationTerminated", "exit");
        assertTrue(stubs.im.conversation(converid).ended);
    }

    @Test
    public void robotSwitchIsSentInTheConversation() throws Exception {
        String converid = chatting("chat-robot");
        SDKCoreManager sdk = SDKCoreManager.getInstance();
        sdk.sendRobotSwitchArtificial(converid, sdk.getNtid(), TEMPLATE);
        app.await("onConversationMemberInfo", converid);
        assertEquals(converid, stubs.im.agent.last(3106).getJSONObject("body").getString("converid"));
    }

    @Test
    public void robotSwitchWithoutConversationIsRetriedOnceOneOpens() throws Exception {
        SDKCoreManager sdk = connectedVisitor("chat-robot-later");
        GlobalUtilFactory.getGlobalUtil().templateId = TEMPLATE;
        int before = stubs.im.conversations().size();
        // With an empty converid the switch is held and sent once a conversation opens.
        sdk.sendRobotSwitchArtificial("", sdk.getNtid(), TEMPLATE);

        String info = (String) app.await("onConversationInformation", TEMPLATE)[0];
        String converid = new JSONObject(info).getJSONObject("body").getString("converid");
        app.await("onConversationMemberInfo", converid);
        assertEquals(converid, stubs.im.agent.last(3106).getJSONObject("body").getString("converid"));
        // Waiting for the switch must not open a second conversation.
        assertEquals("one conversation was opened", before + 1, stubs.im.conversations().size());
    }

    @Test
    public void messageIdsStayDistinctAcrossThreads() throws Exception {
        // A concurrent set takes adds from four threads; any duplicate id would leave it smaller
        // than 80,000.
        final Set<String> ids = ConcurrentHashMap.newKeySet();
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 20000; i++) {
                    ids.add(MsgUtils.getMsgId());
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(4 * 20000, ids.size());
    }

    @Test
    public void typingPreviewSendsOnlyTheLatestTextAfterThreeSeconds() throws Exception {
        String converid = chatting("chat-typing");
        SDKCoreManager sdk = SDKCoreManager.getInstance();
        final int before = stubs.im.agent.received.size();
        // Two previews in quick succession must be merged into one that carries only the latest
        // text, sent no sooner than 3 s after the first call.
        long start = System.currentTimeMillis();
        sdk.predicMsg("whe");
        sdk.predicMsg("where is");
        await(() -> lastSent(3016) != null && lastSent(3016).getJSONObject("body").getString("converid").equals(converid));
        assertTrue(System.currentTimeMillis() - start >= 3000);
        // A further 3.5 s gives a late second preview time to arrive and be counted.
        Thread.sleep(3500);
        int previews = 0;
        // Only content received since this test began is counted.
        for (JSONObject content : stubs.im.agent.received.subList(before, stubs.im.agent.received.size())) {
            if (content.getJSONObject("head").getInt("m") == 3016) {
                previews++;
                assertEquals("where is", content.getJSONObject("body").getString("message"));
            }
        }
        assertEquals(1, previews);
        assertNotNull(converid);
    }
}
