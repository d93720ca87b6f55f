/*
 * Tests the SDK's local message store and its config store for a logged-in or initialised visitor.
 * Messages go in through SDKCoreManager.saveMsg and are read back through the per-user XNDbHelper.
 * Saves happen asynchronously, so tests poll until rows appear. Last-message rows, config values
 * of several types and the login flag are written and read back directly.
 */
package cn.xiaoneng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.xiaoneng.dbcenter.NDbManger;
import cn.xiaoneng.dbcenter.XNDbHelper;
import cn.xiaoneng.dbcenter.configdb.ConfigDBKeyName;
import cn.xiaoneng.manager.SDKCoreManager;
import cn.xiaoneng.manager.inf.outer.NtalkerCoreCallback;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs #27 local store and #28 config store. */
public class StoreTest extends SdkTestBase {

    /**
     * Logging in is what gives NDbManger a helper for this user's tables.
     */
    private XNDbHelper loggedInDb(String uid) {
        loggedIn(uid);
        return NDbManger.getInstance().getNDBHelper();
    }

    private static List<JSONObject> messages(XNDbHelper db) {
        return db.selectMsg(TEMPLATE, 10, 0);
    }

    @Test
    public void savedMessageIsReadBackAndItsStatusChanged() throws Exception {
        final XNDbHelper db = loggedInDb("store-user");
        SDKCoreManager.getInstance().saveMsg(11, "{\"message\":\"hello\",\"createTime\":1700000000000}", 1, "m1", "c1", TEMPLATE);
        // Polling is needed because selectMsg gives null, not an empty list, while no row exists;
        // the assertion after deleteMsg relies on the same null.
        await(() -> messages(db) != null);
        JSONObject row = messages(db).get(0);
        assertEquals("m1", row.getString("msgId"));
        assertEquals("c1", row.getString("converId"));
        // msgTime is expected to come from the content's createTime.
        assertEquals(1700000000000L, row.getLong("msgTime"));

        SDKCoreManager.getInstance().updateMsgStatus("m1", 3);
        JSONObject content = new JSONObject(messages(db).get(0).getString("msgContent"));
        // The new status is expected inside msgContent, with the message text kept.
        assertEquals(3, content.getInt("sendstatus"));
        assertEquals("hello", content.getString("message"));

        db.deleteMsg("m1");
        assertNull(messages(db));
    }

    @Test
    public void messagesOfTheUserOnlyAndNotOfTypeZeroAreSaved() throws Exception {
        final XNDbHelper db = loggedInDb("store-user2");
        SDKCoreManager sdk = SDKCoreManager.getInstance();
        // The three saves cover a different user, a type-0 message and the user's own; only the
        // last should be stored.
        sdk.saveMsg(11, "{\"message\":\"other\",\"createTime\":1}", 1, "m-other", "c1", TEMPLATE, "someone-else");
        sdk.saveMsg(11, "{\"message\":\"notice\",\"createTime\":2}", 0, "m-zero", "c1", TEMPLATE);
        sdk.saveMsg(11, "{\"message\":\"mine\",\"createTime\":3}", 1, "m-mine", "c1", TEMPLATE, sdk.getUserId());
        await(() -> messages(db) != null);
        // The sleep lets any later write land before the rows are counted.
        Thread.sleep(300);
        List<JSONObject> rows = messages(db);
        assertEquals(1, rows.size());
        assertEquals("m-mine", rows.get(0).getString("msgId"));
    }

    @Test
    public void lastMessageIsSavedThenUpdated() throws Exception {
        XNDbHelper db = loggedInDb("store-user3");
        db.saveLastMsg(TEMPLATE, "Pre-sales", "agent1", "Alice", "first", "1", "100", "icon");
        // A second save for the same template is expected to replace the row, not add one.
        db.saveLastMsg(TEMPLATE, "Pre-sales", "agent1", "Alice", "second", "3", "200", "icon");
        List<JSONObject> last = db.selectLastMsg();
        assertEquals(1, last.size());
        assertEquals("second", last.get(0).getString("lastMsgContent"));
        assertEquals("3", last.get(0).getString("unReadMsgCount"));

        db.upDateLastMsg(TEMPLATE, NDbManger.getInstance().getCustListTableName(), "third", "300", 2, true);
        // This update takes the unread count from "3" to "4".
        assertEquals("4", db.selectLastMsg().get(0).getString("unReadMsgCount"));
        assertEquals("third", db.selectLastMsg().get(0).getString("lastMsgContent"));
    }

    @Test
    public void configValuesAndTheLoginFlagRoundTrip() {
        SDKCoreManager sdk = initVisitor();
        sdk.saveConfig("answer", 42, ConfigDBKeyName.localConfig);
        sdk.saveConfig("name", "stub", ConfigDBKeyName.localConfig);
        sdk.saveConfig("on", true, ConfigDBKeyName.localConfig);
        assertEquals(Integer.valueOf(42), sdk.<Integer>getConfig("answer", 0, ConfigDBKeyName.localConfig));
        assertEquals("stub", sdk.<String>getConfig("name", "", ConfigDBKeyName.localConfig));
        assertEquals(Boolean.TRUE, sdk.<Boolean>getConfig("on", false, ConfigDBKeyName.localConfig));
        assertEquals("fallback", sdk.<String>getConfig("missing", "fallback", ConfigDBKeyName.localConfig));
        // A Long default for a key stored as text is expected to give null, not the default.
        assertNull(sdk.getConfig("name", 1L, ConfigDBKeyName.localConfig));

        // A fresh init starts with the login flag off.
        assertFalse(sdk.getLoginFlag());
        sdk.setLoginFlag(true);
        assertTrue(sdk.getLoginFlag());
        sdk.setLoginFlag(false);
        assertFalse(sdk.getLoginFlag());
    }
}
