/*
 * Stores chat data in SQLite: messages in a per-visitor table whose name comes from
 * GlobalParam.getTableName, plus per-setting session JSON and a single basic-info JSON. Every
 * query reaches the database through DatabaseManager.getInstance(), which the constructor
 * prepares, so an instance must exist before any call. Messages are written as JSON and read back
 * by detecting their type from that JSON to pick the matching message class. addMsg and
 * addChatSessionInfo use a check-then-insert-or-update pattern built on checkNewMsg and
 * checkChatSessionExist. All methods except the constructor and destoryDbConnection catch
 * exceptions, print them, and return null, false or nothing.
 */
package cn.xiaoneng.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.xiaoneng.chatcore.GlobalParam;
import cn.xiaoneng.chatmsg.BaseMessage;
import cn.xiaoneng.chatmsg.ChatFileMsg;
import cn.xiaoneng.chatmsg.ChatPictureMsg;
import cn.xiaoneng.chatmsg.ChatRichTextMsg;
import cn.xiaoneng.chatmsg.ChatTextMsg;
import cn.xiaoneng.chatmsg.ChatVideoMsg;
import cn.xiaoneng.chatmsg.ChatVoiceMsg;
import cn.xiaoneng.db.DatabaseManager;
import cn.xiaoneng.db.DatabaseOpenHelper;
import cn.xiaoneng.utils.XNCoreUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/****
 * db 数据处理类
 */
public class XNDbRAWHelper {


    /**
     * Passes the open helper to DatabaseManager.initializeInstance; the later getInstance calls in
     * this class rely on this having run.
     */
    public XNDbRAWHelper(DatabaseOpenHelper dbHelper) {
        DatabaseManager.initializeInstance(dbHelper);
    }

    /**
     * Unlike the other methods, this has no try/catch, so any exception from closeDatabase reaches
     * the caller.
     */
    public void destoryDbConnection() {
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Serialises the message to JSON and writes it to the table chosen for visitorid. A message id
     * seen before has only its msgjson replaced, and the other columns keep their first values.
     */
    public void addMsg(BaseMessage message, String visitorid) {
        SQLiteDatabase writableDatabase = null;
        try {
            if (message == null) {
                return;
            }
            String msgjsonstr = null;

            Object[] messageobj = null;
            // Only types 1, 2, 4, 6, 7 and 8 are handled. For any other type messageobj stays null
            // and the method returns without writing.
            switch (message.msgtype) {
                case 1:
                    msgjsonstr = ((ChatTextMsg) message).createJson();
                    messageobj = new Object[]{message.msgid, message.uid, message.settingid, message.sessionid, msgjsonstr, message.msgtime};
                    break;
                case 2:
                    msgjsonstr = ((ChatPictureMsg) message).createJson();
                    messageobj = new Object[]{message.msgid, message.uid, message.settingid, message.sessionid, msgjsonstr, message.msgtime};
                    break;
                case 4:
                    msgjsonstr = ((ChatFileMsg) message).createJson();
                    messageobj = new Object[]{message.msgid, message.uid, message.settingid, message.sessionid, msgjsonstr, message.msgtime};
                    break;
                case 6:
                    msgjsonstr = ((ChatVoiceMsg) message).createJson();
                    messageobj = new Object[]{message.msgid, message.uid, message.settingid, message.sessionid, msgjsonstr, message.msgtime};
                    break;
                case 7:
                    msgjsonstr = ((ChatRichTextMsg) message).createJson();
                    messageobj = new Object[]{message.msgid, message.uid, message.settingid, message.sessionid, msgjsonstr, message.msgtime};
                    break;
                case 8:
                    msgjsonstr = ((ChatVideoMsg) message).createJson();
                    messageobj = new Object[]{message.msgid, message.uid, message.settingid, message.sessionid, msgjsonstr, message.msgtime};
                    break;
            }
            // An empty or blank JSON string is also not stored, even for a known type.
            if (messageobj != null) {
                if (msgjsonstr == null || msgjsonstr.trim().length() == 0) return;
            } else
                return;
            writableDatabase = DatabaseManager.getInstance().writableDatabase();
            String tablename = GlobalParam.getInstance().getTableName(visitorid);

            // checkNewMsg returns false both when the id exists and when its query throws. In the
            // second case this branch takes the update path, which changes no rows if the id is
            // absent.
            if (checkNewMsg(message.msgid, tablename)) {
                writableDatabase.execSQL("insert into " + tablename + "(" +
                        "msgid," +
                        "uid," +
                        "settingid," +
                        "sessionid," +
                        "msgjson," +
                        "msgtime" +
                        ")" +
                        "values(?,?,?,?,?,?)", messageobj);

            } else {
                ContentValues values = new ContentValues();
                values.put("msgjson", msgjsonstr);
                // The update is keyed on msgid alone. For example, re-adding message "m1" with new
                // content rewrites that row's msgjson, and its msgtime and sessionid stay as first
                // stored.
                writableDatabase.update(tablename, values, "msgid=?", new String[]{message.msgid});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Rebuilds message objects for one setting in ascending msgtime order, with msgid breaking
     * ties. It returns null when there are no rows or when any error occurs, not an empty list.
     */
    public List<BaseMessage> selectMsg(String settingid) {
        Cursor cursor = null;
        SQLiteDatabase readableDatabase = null;
        try {
            List<BaseMessage> msglist = new ArrayList<BaseMessage>();
            readableDatabase = DatabaseManager.getInstance().readableDatabase();
            String tablename = GlobalParam.getInstance().getTableName(settingid);
            // Only the shared "listMsg" table is filtered by settingid. For any other table name
            // every row is returned, because that table is already specific to the id passed in.
            if (tablename.equals("listMsg")) {
                cursor = readableDatabase.rawQuery("select * from listMsg where settingid=? order by msgtime,msgid asc", new String[]{settingid});
            } else
                cursor = readableDatabase.rawQuery("select * from " + tablename + " order by msgtime,msgid asc", null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String _msgid = cursor.getString(cursor.getColumnIndex("msgid"));
                    String _uid = cursor.getString(cursor.getColumnIndex("uid"));
                    String _settingid = cursor.getString(cursor.getColumnIndex("settingid"));
                    String _sessionid = cursor.getString(cursor.getColumnIndex("sessionid"));
                    String _msgjson = cursor.getString(cursor.getColumnIndex("msgjson"));
                    // msgtime is read as a string and parsed. A non-numeric value throws, and the
                    // whole call then returns null rather than skipping one row.
                    long _msgtime = Long.parseLong(cursor.getString(cursor.getColumnIndex("msgtime")));
                    // The type is taken from the stored JSON, not from a column. Rows whose type
                    // is not among the six cases are silently left out of the list.
                    int _msgtype = BaseMessage.getMsgTypeFromJson(_msgjson);
                    switch (_msgtype) {
                        case 1:
                            ChatTextMsg chatTextMsg = ChatTextMsg.creatFromDB(_msgid, _uid, _settingid, _sessionid, _msgjson, _msgtime);
                            msglist.add(chatTextMsg);
                            break;
                        case 2:
                            ChatPictureMsg chatPictureMsg = ChatPictureMsg.creatFromDB(_msgid, _uid, _settingid, _sessionid, _msgjson, _msgtime);
                            msglist.add(chatPictureMsg);
                            break;
                        case 4:
                            ChatFileMsg chatFileMsg = ChatFileMsg.creatFromDB(_msgid, _uid, _settingid, _sessionid, _msgjson, _msgtime);
                            msglist.add(chatFileMsg);
                            break;
                        case 6:
                            ChatVoiceMsg chatVoiceMsg = ChatVoiceMsg.creatFromDB(_msgid, _uid, _settingid, _sessionid, _msgjson, _msgtime);
                            msglist.add(chatVoiceMsg);
                            break;
                        case 7:
                            ChatRichTextMsg chatRichTextMsg = ChatRichTextMsg.creatFromDB(_msgid, _uid, _settingid, _sessionid, _msgjson, _msgtime);
                            msglist.add(chatRichTextMsg);
                            break;
                        case 8:
                            ChatVideoMsg chatVideoMsg = ChatVideoMsg.creatFromDB(_msgid, _uid, _settingid, _sessionid, _msgjson, _msgtime);
                            msglist.add(chatVideoMsg);
                            break;
                    }
                }
                cursor.close();
                return msglist;
            } else {
                if (cursor != null)
                    cursor.close();
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the setting ids that have messages. The list is never null: it is empty when nothing
     * is found or on error.
     */
    public List<String> selectSettinglist() {
        Cursor cursor = null;
        SQLiteDatabase readableDatabase = null;
        List<String> settinglist = new ArrayList<String>();
        try {
            readableDatabase = DatabaseManager.getInstance().readableDatabase();
            String tablename = GlobalParam.getInstance().getTableName(null);
            // In "listMsg" the ids are distinct. In any other table every row's settingid is
            // returned, newest first, so an id can repeat once per message.
            if (tablename.equals("listMsg")) {
                cursor = readableDatabase.rawQuery("select distinct settingid from listMsg", null);
            } else
                cursor = readableDatabase.rawQuery("select settingid from " + tablename + " order by msgtime desc", null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String settingid = cursor.getString(cursor.getColumnIndex("settingid"));
                    settinglist.add(settingid);
                }
                cursor.close();
                return settinglist;
            } else {
                if (cursor != null)
                    cursor.close();
                return settinglist;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return settinglist;
        }
    }


    /****
     * 查询所有post过的留言记录
     */
    public List<Map<String, Object>> selectSettingList() {
        // For each setting id, builds a summary of its latest message: settingid, isSelfMsg,
        // textmsg, uname and msgtime. It returns these newest first, or null on error.
        Cursor cursor = null;
        SQLiteDatabase readableDatabase = null;
        try {
            List<Map<String, Object>> settinginfolist = new ArrayList<Map<String, Object>>();
            Map<String, Object> mapitem = null;
            readableDatabase = DatabaseManager.getInstance().readableDatabase();
            String tablename = GlobalParam.getInstance().getTableName(null);
            // The message table is resolved here and again inside selectSettinglist with the same
            // null argument, so both queries look at the same table.
            List<String> settinglist = selectSettinglist();
            for (String settingid : settinglist) {
                mapitem = new HashMap<String, Object>();
                if (tablename.equals("listMsg")) {
                    cursor = readableDatabase.rawQuery("select * from listMsg where settingid=? order by msgtime,msgid asc", new String[]{settingid});
                } else
                    cursor = readableDatabase.rawQuery("select * from " + tablename + " where settingid=? order by msgtime,msgid asc", new String[]{settingid});
                if (cursor != null && cursor.getCount() > 0) {
                    // Moving to the last row and then one back makes the loop below read only the
                    // last row. With three rows the cursor goes 2→1, then moveToNext visits 2 and
                    // stops. With one row it goes 0→-1, then visits 0.
                    cursor.moveToLast();
                    cursor.moveToPrevious();
                    long _msgtime = 0;
                    while (cursor.moveToNext()) {
                        String _msgjson = cursor.getString(cursor.getColumnIndex("msgjson"));
                        String _uid = cursor.getString(cursor.getColumnIndex("uid"));
                        String _settingid = cursor.getString(cursor.getColumnIndex("settingid"));
                        _msgtime = Long.parseLong(cursor.getString(cursor.getColumnIndex("msgtime")));
                        String _textmsg = BaseMessage.getMsgInfoFromJson(_msgjson, "textmsg");
                        String _uname = BaseMessage.getMsgInfoFromJson(_msgjson, "uname");

                        mapitem.put("settingid", _settingid);
                        // A message counts as the user's own when its uid is not recognised by
                        // XNCoreUtils.isKFID.
                        mapitem.put("isSelfMsg", XNCoreUtils.isKFID(_uid) ? false : true);
                        mapitem.put("textmsg", _textmsg);
                        mapitem.put("uname", _uname);
                        mapitem.put("msgtime", _msgtime);
                    }
                    // Inserts the summary before the first entry whose time is older, keeping the
                    // list newest first. For example, with times [300, 100], a new 200 lands at
                    // index 1, giving [300, 200, 100]. A new 50 or a tie with 300 goes after those
                    // entries.
                    boolean islast = true;
                    int size = settinginfolist.size();
                    for (int i = 0; i < size; i++) {
                        long oldmsgtime = (Long) settinginfolist.get(i).get("msgtime");
                        if (oldmsgtime < _msgtime) {
                            islast = false;
                            settinginfolist.add(i, mapitem);
                            break;
                        }
                    }
                    if (islast)
                        settinginfolist.add(mapitem);
                    cursor.close();
                } else {
                    if (cursor != null)
                        cursor.close();
                    // If any listed setting has no matching rows, the whole result becomes null,
                    // and summaries already built are dropped.
                    return null;
                }
            }
            return settinginfolist;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Always deletes from "listMsg", whatever table getTableName would currently return.
     */
    public void deleteSettingListItem(String settingid) {
        SQLiteDatabase writableDatabase = null;
        try {
            writableDatabase = DatabaseManager.getInstance().writableDatabase();
            writableDatabase.delete("listMsg", "settingid=?", new String[]{settingid});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /****
     * 检测新消息(防止消息重复添加)
     */
    public boolean checkNewMsg(String msgid, String tablename) {
        // Returns true only when the query succeeds and finds no row with this msgid, which addMsg
        // reads as "insert".
        Cursor cursor = null;
        SQLiteDatabase readableDatabase = null;
        try {
            readableDatabase = DatabaseManager.getInstance().readableDatabase();
            cursor = readableDatabase.rawQuery("select * from " + tablename + " where msgid=?", new String[]{msgid});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.close();
                return false;
            } else {
                if (cursor != null)
                    cursor.close();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On error this reports the message as existing, which steers addMsg towards updating
            // rather than inserting a possible duplicate.
            return false;
        }
    }


    /****
     * 保存单条公司信息
     */
    public void addChatSessionInfo(String settingid, String chatSessionInfo) {
        // Creates or replaces the session JSON for a setting id. Null or blank JSON is ignored,
        // and the existing row is left as it was.
        SQLiteDatabase writableDatabase = null;
        try {
            writableDatabase = DatabaseManager.getInstance().writableDatabase();
            if (chatSessionInfo == null || chatSessionInfo.trim().length() == 0) return;

            // The existence check and the write are separate statements with no transaction around
            // them.
            if (checkChatSessionExist(settingid)) {
                ContentValues values = new ContentValues();
                values.put("chatinfojson", chatSessionInfo);
                writableDatabase.update("chatSessionsInfo", values, "settingid=?", new String[]{settingid});
            } else {
                writableDatabase.execSQL("insert into chatSessionsInfo(" +
                        "settingid," +
                        "chatinfojson" +
                        ")values(?,?)", new Object[]{settingid, chatSessionInfo});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false both when no row exists and when the query fails, so on error
     * addChatSessionInfo tries an insert.
     */
    public boolean checkChatSessionExist(String settingid) {
        Cursor cursor = null;
        SQLiteDatabase readableDatabase = null;
        try {
            readableDatabase = DatabaseManager.getInstance().readableDatabase();
            cursor = readableDatabase.rawQuery("select * from chatSessionsInfo where settingid=?", new String[]{settingid});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.close();
                return true;
            } else {
                if (cursor != null)
                    cursor.close();
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /****
     * 查询所有保存过的公司信息
     */
    public Map<String, String> selectChatSessionsInfo() {
        // Maps settingid to its stored session JSON. If several rows share an id, the last one
        // read wins. It returns null rather than an empty map when the table has no rows.
        Cursor cursor = null;
        SQLiteDatabase readableDatabase = null;
        try {
            Map<String, String> chatsessions = new HashMap<String, String>();
            readableDatabase = DatabaseManager.getInstance().readableDatabase();
            cursor = readableDatabase.rawQuery("select * from chatSessionsInfo", null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String settingid = cursor.getString(cursor.getColumnIndex("settingid"));
                    String chatinfojson = cursor.getString(cursor.getColumnIndex("chatinfojson"));
                    chatsessions.put(settingid, chatinfojson);
                }
                cursor.close();
                return chatsessions;
            } else {
                if (cursor != null)
                    cursor.close();
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /****
     * 保存基础信息
     */
    public void addBasicInfo(String basicinfojson) {
        // Keeps one basic-info JSON. When any row exists the update has no where clause, so every
        // row in basicInfo gets the new value. Blank input is ignored.
        SQLiteDatabase writableDatabase = null;
        try {
            writableDatabase = DatabaseManager.getInstance().writableDatabase();
            if (basicinfojson == null || basicinfojson.trim().length() == 0) return;

            if (checkBasicInfoExist()) {
                ContentValues values = new ContentValues();
                values.put("basicinfojson", basicinfojson);
                writableDatabase.update("basicInfo", values, null, null);
            } else {
                writableDatabase.execSQL("insert into basicInfo(" +
                        "basicinfojson" +
                        ")values(?)", new Object[]{basicinfojson});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports whether basicInfo has at least one row; query errors read as "no row".
     */
    public boolean checkBasicInfoExist() {
        Cursor cursor = null;
        SQLiteDatabase readableDatabase = null;
        try {
            readableDatabase = DatabaseManager.getInstance().readableDatabase();
            cursor = readableDatabase.rawQuery("select * from basicInfo", null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.close();
                return true;
            } else {
                if (cursor != null)
                    cursor.close();
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /****
     * 查询基础信息
     */
    public String selectBasicInfo() {
        // Returns the basicinfojson of the first row the query yields, or null when the table is
        // empty or the read fails.
        Cursor cursor = null;
        SQLiteDatabase readableDatabase = null;
        try {
            readableDatabase = DatabaseManager.getInstance().readableDatabase();
            cursor = readableDatabase.rawQuery("select * from basicInfo", null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToNext()) {
                    String basicinfojson = cursor.getString(cursor.getColumnIndex("basicinfojson"));
                    cursor.close();
                    return basicinfojson;
                } else {
                    cursor.close();
                    return null;
                }
            } else {
                if (cursor != null)
                    cursor.close();
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /****
     * 删除所有公司记录
     */
    public void deleteChatSessionInfos() {
        // Removes every stored session entry by deleting with no where clause.
        SQLiteDatabase writableDatabase = null;
        try {
            writableDatabase = DatabaseManager.getInstance().writableDatabase();
            writableDatabase.delete("chatSessionsInfo", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /****
     * 删除某商户记录
     */
    public void deleteChatSessionInfo(String settingid) {
        // Removes only the rows whose settingid matches; if none match, nothing changes.
        SQLiteDatabase writableDatabase = null;
        try {
            writableDatabase = DatabaseManager.getInstance().writableDatabase();
            writableDatabase.delete("chatSessionsInfo", "settingid=?", new String[]{settingid});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
