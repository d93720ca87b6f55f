package cn.xiaoneng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.xiaoneng.dbcenter.NDbManger;
import cn.xiaoneng.manager.SDKCoreManager;
import cn.xiaoneng.utils.base.GlobalUtilFactory;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;

/** Job #9 rules: how SDKCoreManager.receiveMessage reads what the IM service sends. */
public class ReceiveTest extends SdkTestBase {

    /**
     * A bare notice with "m" at the top level; the 3006 echoes below use the "head" form instead.
     */
    private static String notice(int m, String body) {
        return "{\"m\":" + m + ",\"body\":" + body + "}";
    }

    private static String message(String messageid, int sys) {
        // A 5003 agent message in conversation TEMPLATE_77; sys marks system notices.
        return notice(5003, "{\"converid\":\"" + TEMPLATE + "_77\",\"messageid\":\"" + messageid + "\",\"createat\":1700000000000,"
                + "\"msgtype\":11,\"sys\":" + sys + ",\"message\":\"text " + messageid + "\",\"fromuser\":{\"userid\":\"a1\",\"type\":1}}");
    }

    @Test
    public void eachNoticeReachesItsCallback() {
        SDKCoreManager sdk = initVisitor();
        // Each notice code and the callback it must reach; 5021 and 6002 share one callback.
        Object[][] routes = {
                {5000, "onConversationList"}, {5002, "onUserHistoryConversations"}, {5004, "onPredictMessage"},
                {5007, "onConversationTerminated"}, {5010, "onQueueInformation"}, {5020, "onConversationCooperate"},
                {5021, "onConversationCooperateResult"}, {5026, "onRobotSwitchResult"},
                {5031, "onInviteConversationEvaluation"}, {6000, "onGetGroupListResult"},
                {6001, "onGetGroupUsersResult"}, {6002, "onConversationCooperateResult"}, {6201, "onSystemMessage"},
        };
        for (Object[] route : routes) {
            String text = notice((Integer) route[0], "{\"tag\":\"n" + route[0] + "\"}");
            sdk.receiveMessage(text);
            // The callback is matched by the exact text passed in.
            assertTrue(route[1] + " for " + route[0], app.calls((String) route[1]).stream()
                    .anyMatch(args -> args[0].equals(text)));
        }
        // An unknown code reaches no callback, so the total stays at one call per route, 13 in
        // all.
        sdk.receiveMessage(notice(9999, "{}"));
        assertEquals(13, app.calls("onConversationTerminated").size() + app.calls("onConversationList").size()
                + app.calls("onUserHistoryConversations").size() + app.calls("onPredictMessage").size()
                + app.calls("onQueueInformation").size() + app.calls("onConversationCooperate").size()
                + app.calls("onConversationCooperateResult").size() + app.calls("onRobotSwitchResult").size()
                + app.calls("onInviteConversationEvaluation").size() + app.calls("onGetGroupListResult").size()
                + app.calls("onGetGroupUsersResult").size() + app.calls("onSystemMessage").size());
    }

    @Test
    public void messagesAreSavedUnlessTheyAreSystemNotices() throws Exception {
        SDKCoreManager sdk = loggedIn("receive-user");
        sdk.receiveMessage(message("kept", 0));
        sdk.receiveMessage(message("notice", 1));
        sdk.receiveMessage(message("tip", 5));
        // All three reach the listener, but only the sys 0 message is stored.
        assertEquals(3, app.calls("onReceiveMsg").size());
        JSONObject kept = NDbManger.getInstance().getNDBHelper().selectMsg(TEMPLATE, 10, 0).get(0);
        assertEquals("kept", kept.getString("msgId"));
        assertEquals(1, NDbManger.getInstance().getNDBHelper().selectMsg(TEMPLATE, 10, 0).size());

        // The visitor's own 3006 echo reaches the listener as the fourth call.
        sdk.receiveMessage("{\"head\":{\"m\":3006},\"body\":{\"converid\":\"c\",\"messageid\":\"echo\",\"msgtype\":11,\"message\":\"mine\"}}");
        assertTrue(((String) app.calls("onReceiveMsg").get(3)[0]).contains("echo"));
    }

    @Test
    public void hypermediaPageAddressCarriesTheAppsDataWhole() throws Exception {
        SDKCoreManager sdk = loggedIn("hyper-user");
        // The value holds "&", "=" and a space; it must appear in hmparams as written, not encoded
        // or split.
        GlobalUtilFactory.getGlobalUtil().hyperdata = Collections.singletonMap("order", "a&b=c d");
        String body = "{\"converid\":\"" + TEMPLATE + "_78\",\"messageid\":\"%s\",\"msgtype\":15,\"message\":\"card\","
                + "\"params\":{\"xn_cmtid\":\"%s\"},\"fromuser\":{\"userid\":\"a1\",\"type\":1}}";
        sdk.receiveMessage(notice(5003, String.format(body, "hyper-in", "cmt-in")));
        sdk.receiveMessage("{\"head\":{\"m\":3006},\"body\":" + String.format(body, "hyper-echo", "cmt-echo") + "}");
        // Both the incoming card and the echoed one must carry the app's data.
        for (int i = 0; i < 2; i++) {
            JSONObject content = new JSONObject(new JSONObject((String) app.calls("onReceiveMsg").get(i)[0]).getString("msgContent"));
            assertTrue(content.getString("hyperhtml"), content.getString("hyperhtml").contains("hmparams={\"order\":\"a&b=c d\"}"));
        }
    }

    @Test
    public void agentLeavingMakesTheConversationUnavailable() throws Exception {
        String converid = chatting("member-user");
        SDKCoreManager sdk = SDKCoreManager.getInstance();
        // A type 1 member with chatstatus 0 clears the current conversation.
        sdk.receiveMessage(notice(5006, "{\"converid\":\"" + converid + "\",\"member\":{\"type\":1,\"chatstatus\":0}}"));
        assertNull(GlobalUtilFactory.getGlobalUtil().converId);

        // The next send with an empty converid must open a new conversation and deliver the
        // message there.
        sdk.sendMsg(11, text("still there?"), 1, "after-leave", "", sdk.getNtid());
        await(() -> app.calls("onConversationInformation").size() == 2);
        String info = (String) app.calls("onConversationInformation").get(1)[0];
        final String next = new JSONObject(info).getJSONObject("body").getString("converid");
        assertTrue(!next.equals(converid));
        await(() -> stubs.im.conversation(next).messages.size() == 1);
    }
}
