/*
 * Tests logout, teardown, listener removal and the SDK's time-based leaving and disconnecting,
 * against the real SDK singleton and the stubs. Each test builds its state with the base class's
 * helpers and then waits, because callbacks come on other threads: it either awaits the app
 * listener's recorder or polls SDK and stub state. Timeouts are not sat through. A test ages a
 * conversation's last-message time or sets the background tick counter, then lets the SDK's own
 * timer act.
 */
package cn.xiaoneng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.xiaoneng.conversation.cManager.ConversationInfo;
import cn.xiaoneng.manager.SDKCoreManager;
import cn.xiaoneng.manager.io.NWaiterListener;
import cn.xiaoneng.utils.base.GlobalUtilFactory;

import java.lang.reflect.Field;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Jobs #6 log out and tear down, and #31 background and timeouts. */
public class SessionTest extends SdkTestBase {

    @Test
    public void logoutLogsInAgainAsGuest() throws Exception {
        // A named login is expected to report login type 1, and the guest that follows logout type
        // 0.
        final SDKCoreManager sdk = loggedIn("named-user");
        assertEquals(1, sdk.getLoginType());
        assertEquals(0, sdk.logout());
        final String guest = GlobalUtilFactory.getGlobalUtil().getDefaultUserId();
        // The guest login comes after logout has returned 0, so this polls until the user id is
        // the default guest id.
        await(() -> guest.equals(sdk.getUserId()) && sdk.getLoginType() == 0);
    }

    @Test
    public void teardownDisconnectsAndStartsFresh() throws Exception {
        // Expected onIMStatus order: 10 from connectedVisitor, 13 from destroyIMCC, the
        // reconnect's status from autoLoginIM(4), then 13 from destroyNSDK at index 3.
        SDKCoreManager sdk = connectedVisitor("teardown-user");
        sdk.destroyIMCC();
        app.await("onIMStatus", "13");
        sdk.autoLoginIM(4);
        // Only the arrival of the third status is awaited; its value is not checked.
        await(() -> app.calls("onIMStatus").size() == 3);

        sdk.destroyNSDK();
        await(() -> app.calls("onIMStatus").size() == 4);
        assertEquals(13, app.calls("onIMStatus").get(3)[0]);
        // After destroyNSDK, getInstance must hand out a new, unconnected manager.
        assertNotSame(sdk, SDKCoreManager.getInstance());
        assertFalse(SDKCoreManager.getInstance().isImConnectionAvailable());
    }

    @Test
    public void removedListenersHearNothing() throws Exception {
        String converid = chatting("quiet-user");
        Recorder waiter = new Recorder();
        SDKCoreManager sdk = SDKCoreManager.getInstance();
        sdk.setWaiterListener(waiter.as(NWaiterListener.class));
        sdk.removeListener();
        sdk.removerWaiterListener();
        // These would reach the listeners if they were still set. Since nothing is expected to
        // arrive, a fixed one-second sleep stands in for a wait.
        stubs.im.agent.say(converid, "anyone there?");
        sdk.changeUserStatus(1);
        Thread.sleep(1000);
        assertTrue(app.calls("onReceiveMsg").isEmpty());
        assertTrue(app.calls("onUserInformation").isEmpty());
        assertTrue(waiter.calls("onReceiveMsg").isEmpty());
    }

    @Test
    public void twoMinutesInTheBackgroundLeaveAndDisconnectAndForegroundReconnects() throws Exception {
        final String converid = chatting("background-user");
        SDKCoreManager sdk = SDKCoreManager.getInstance();
        // The test then waits for the conversation to appear in conversationInfoMap after this
        // send, before it simulates the background.
        sdk.sendMsg(11, text("back soon"), 1, "bg-1", converid, sdk.getNtid());
        await(() -> sdk.getConversationManager().conversationInfoMap.containsKey(converid));

        // the 2 s timer counts background ticks; 61 of them have passed
        Field ticks = SDKCoreManager.class.getDeclaredField("bgCount");
        ticks.setAccessible(true);
        // 61 ticks of 2 s are 122 s, just past two minutes. Writing the counter directly saves the
        // real wait.
        ticks.setInt(sdk, 61);
        app.await("onConversationLeaved", null);
        app.await("onIMStatus", "13");
        await(() -> stubs.im.conversation(converid).ended);
        assertTrue(sdk.getConversationManager().conversationInfoMap.isEmpty());

        // setup takes an Activity through its start-up calls to the foreground. A third
        // onIMStatus, at index 2, must then be 10. The finally takes the activity down even if the
        // assertion fails.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        try {
            await(() -> app.calls("onIMStatus").size() == 3);
            assertEquals(10, app.calls("onIMStatus").get(2)[0]);
        } finally {
            activity.pause().stop().destroy();
        }
    }

    @Test
    public void conversationWithoutMessagesForThreeMinutesIsLeft() throws Exception {
        final String converid = chatting("idle-user");
        final SDKCoreManager sdk = SDKCoreManager.getInstance();
        sdk.sendMsg(11, text("one question"), 1, "idle-1", converid, sdk.getNtid());
        await(() -> sdk.getConversationManager().conversationInfoMap.containsKey(converid)
                && sdk.getConversationManager().conversationInfoMap.get(converid).getLastMsgTime() > 0);

        ConversationInfo info = sdk.getConversationManager().getConversationInfo(converid);
        assertEquals(converid, info.getConverid());
        // Two minutes without messages is under the limit. The 2.5 s sleep lets at least one 2 s
        // tick look at it and leave the conversation open.
        info.setLastMsgTime(System.currentTimeMillis() - 2 * 60 * 1000);
        Thread.sleep(2500);
        assertFalse("two minutes is not yet idle", stubs.im.conversation(converid).ended);

        // Three minutes and one second exceeds the three-minute limit by one second, so the next
        // tick should leave and terminate it.
        info.setLastMsgTime(System.currentTimeMillis() - 3 * 60 * 1000 - 1000);
        app.await("onConversationLeaved", null);
        app.await("onConversationTerminated", converid);
        assertTrue(stubs.im.conversation(converid).ended);
    }

    @Test
    public void anEndedConversationsTimeoutLeavesTheOpenOneAlone() throws Exception {
        final String ended = chatting("returning-user");
        final SDKCoreManager sdk = SDKCoreManager.getInstance();
        sdk.sendMsg(11, text("first question"), 1, "ret-1", ended, sdk.getNtid());
        await(() -> sdk.getConversationManager().conversationInfoMap.containsKey(ended));
        // This info object is kept so its time can still be aged after the conversation has ended.
        ConversationInfo endedInfo = sdk.getConversationManager().conversationInfoMap.get(ended);
        sdk.leaveConversation(ended);
        app.await("onConversationTerminated", ended);
        // The stub's last 3007 request is held so assertSame can later prove no newer one was
        // sent.
        JSONObject leave = stubs.im.lastRequest(3007);

        sdk.startChat();
        await(() -> app.calls("onConversationInformation").size() == 2);
        awaitConversationAvailable();
        // The second conversation's id is read from the global util, since startChat returns
        // nothing used here.
        final String open = GlobalUtilFactory.getGlobalUtil().converId;
        sdk.sendMsg(11, text("second question"), 1, "ret-2", open, sdk.getNtid());
        await(() -> sdk.getConversationManager().conversationInfoMap.containsKey(open));

        endedInfo.setLastMsgTime(System.currentTimeMillis() - 3 * 60 * 1000 - 1000);
        Thread.sleep(2500);
        assertEquals(open, GlobalUtilFactory.getGlobalUtil().converId);
        assertSame("no leave for the ended conversation", leave, stubs.im.lastRequest(3007));
        // Only one onConversationLeaved is expected over the whole test.
        assertEquals(1, app.calls("onConversationLeaved").size());
    }
}
