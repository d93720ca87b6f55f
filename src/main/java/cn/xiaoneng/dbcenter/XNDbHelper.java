/*
 * Reads and writes chat messages and per-contact summary rows through a DbCreatHelper, asking
 * NDbManger for table names on every call. Messages sit in the session table matched by msgID.
 * saveMsg inserts or rewrites them, upDateMsg patches content or status, and selectMsg pages them
 * out as JSON. Summary rows sit in a template list matched by templateId and a waiter list matched
 * by waiterId. saveLastMsg writes both, upDateLastMsg adjusts last message and unread count, and
 * selectLastMsg returns one of them. Most methods print exceptions instead of throwing, and report
 * failure through null or default results.
 */
package cn.xiaoneng.dbcenter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.xiaoneng.conversation.msgbean.NMsgType;
import cn.xiaoneng.manager.SDKCoreManager;
import cn.xiaoneng.network.utils.NLogger.NLogger;
import cn.xiaoneng.utils.base.GlobalUtilFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class XNDbHelper {
    private DbCreatHelper db = null;

    /**
     * 构造函数
     */
    private XNDbHelper(DbCreatHelper db) {
        this.db = db;
    }

    /**
     * Holds only the latest instance, but getInstance always builds a new one. Callers keep the
     * returned reference, as NDbManger does in nDbHelper.
     */
    private static XNDbHelper helper = null;

    /**
     * 每次调用都创建新实例并替换旧实例
     *
     * @return 实例
     */
    public static XNDbHelper getInstance(DbCreatHelper db) {
        helper = new XNDbHelper(db);
        return helper;
    }


    /**
     * 根据消息ID来判断执行添加还是更新操作
     *
     * @param msg
     */
    public void saveMsg(String msg) {
        try {
            if (!TextUtils.isEmpty(msg)) {
//                保存消息
                JSONObject jso = new JSONObject(msg);
                NLogger.t("存消息").json(jso.toString());
                // optString turns missing keys into empty strings. A message without msgId is
                // stored with an empty id, and later messages without an id update that row
                // instead. The array order matches the insert column list: userId goes to
                // fromUser, toUsers to toUser, and converId to conversionId.
                Object[] messageobj = new Object[]{jso.optString("userId"),
                        jso.optString("toUsers"),
                        jso.optString("converId"),
                        jso.optString("msgTime"),
                        jso.optString("msgId"),
                        jso.optString("msgContent"),
                        jso.optString("msgType"),
                        jso.optString("superMsgType"),
                        jso.optString("msgStatus"),
                        jso.optString("waiterId")};
                SQLiteDatabase writableDatabase = db.getWritableDatabase();
                String tablename = NDbManger.getInstance().getTableName();
                // For an id already stored, only msgContent is replaced and the other columns keep
                // their first values. A lookup failure makes checkNewMsg return true, so the
                // message is inserted.
                boolean isNew = checkNewMsg(jso.optString("msgId"));
                if (isNew) {
                    writableDatabase.execSQL("insert into " + tablename + "(fromUser,toUser,conversionId,msgTime,msgID,msgContent,msgType,superMsgType,msgStatus,waiterId)values(?,?,?,?,?,?,?,?,?,?)", messageobj);
                    NLogger.t("存消息").i("......新消息存储.....");
                } else {
                    upDateMsg(msg);
                    NLogger.t("存消息").i("......老消息更新......");
                }
            }
        } catch (Exception e) {
            // Malformed JSON or a database failure is printed, and nothing is stored.
            e.printStackTrace();

        }
    }

    /**
     * 消息更新
     *
     * @param msg
     */
    public void upDateMsg(String msg) {
        if (TextUtils.isEmpty(msg)) return;
        try {
            JSONObject jso = new JSONObject(msg);
            String msgContent = jso.optString("msgContent");
            String msgID = jso.optString("msgId");
            SQLiteDatabase writableDatabase = db.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("msgContent", msgContent);
            // Every row with this msgID gets the new content. If no row matches, nothing is
            // inserted.
            writableDatabase.update(NDbManger.getInstance().getTableName(), values, "msgID" + "=?", new String[]{msgID});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 保存最后一条消息和未读消息数
     * @param templateId
     * @param templateName
     * @param waiterId
     * @param waitername
     * @param lastMsgContent
     * @param unReadMsgCount
     * @param lastMsgTime
     * @param templateIcon
     */
    public void saveLastMsg(String templateId, String templateName, String waiterId, String waitername, String lastMsgContent, String unReadMsgCount, String lastMsgTime, String templateIcon) {
        try {
            // When templateId is empty, neither list is written.
            if (!TextUtils.isEmpty(templateId)) {
                //保存顾问列表最后一条消息
                Object[] messageobj = new Object[]{
                        templateId,
                        templateName,
                        lastMsgContent,
                        unReadMsgCount,
                        lastMsgTime,
                        templateIcon
                };
                SQLiteDatabase writableDatabase = db.getWritableDatabase();
                String tablename = NDbManger.getInstance().getCustListTableName();
                // The three-argument checkNewMsg returns false on a query error, so a failed
                // lookup takes the update path rather than inserting a duplicate.
                boolean isNewTemplate = checkNewMsg(templateId, tablename, true);
                if (isNewTemplate) {
                    writableDatabase.execSQL("insert into " + tablename + "(templateId,templateName,lastMsgContent,unReadMsgCount,lastMsgTime,templateIcon)values(?,?,?,?,?,?)", messageobj);
                } else {
                    // Type 1 writes the last content and time and resets the unread count to "0".
                    // The next statement then overwrites that count with the caller's
                    // unReadMsgCount. templateName and templateIcon of an existing row keep their
                    // first values.
                    upDateLastMsg(templateId, tablename, lastMsgContent, lastMsgTime, 1, true);
                    writableDatabase.execSQL("update " + tablename + " set unReadMsgCount=? where templateId=?", new Object[]{unReadMsgCount, templateId});
                }
                //保存分组列表最后一条消息
                Object[] waiterobj = new Object[]{
                        waiterId,
                        waitername,
                        lastMsgContent,
                        unReadMsgCount,
                        lastMsgTime,
                        templateIcon
                };
                String waitertablename = NDbManger.getInstance().getWaiterListTableName();
                // An empty waiterId is still looked up and can be inserted as a row with an empty
                // key. On the update path upDateLastMsg returns early for it, yet the count update
                // below still runs for rows with an empty waiterId.
                boolean isNewWaiter = checkNewMsg(waiterId, waitertablename, false);
                if (isNewWaiter) {
                    writableDatabase.execSQL("insert into " + waitertablename + "(waiterId,waiterName,lastMsgContent,unReadMsgCount,lastMsgTime,templateIcon)values(?,?,?,?,?,?)", waiterobj);
                } else {
                    upDateLastMsg(waiterId, waitertablename, lastMsgContent, lastMsgTime, 1, false);
                    writableDatabase.execSQL("update " + waitertablename + " set unReadMsgCount=? where waiterId=?", new Object[]{unReadMsgCount, waiterId});
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * 判断conversionId是否和上次保存的一致
     *
     * @param converID
     * @return
     */
    private boolean checkConverID(String converID) {

        // Returns true only for a non-blank id that differs from the converId held by the global
        // util. A null argument throws NullPointerException.
        if ((converID.trim().length() == 0) || converID.equals(GlobalUtilFactory.getGlobalUtil().converId)) {
            return false;
        }
        return true;
    }

    /**
     * 数据库取消息
     *
     * @param num  取消息数
     * @return 消息结果，无结果时返回null
     */

    public List<JSONObject> selectMsg(String toUsers, int num, long lastTime) {
        NLogger.t("取消息").i("数据库取消息step1,target：%s；lastTime：%s；ntid：%s；uid：%s", toUsers, lastTime, SDKCoreManager.getInstance().getNtid(), SDKCoreManager.getInstance().getUserId());
        Cursor cursor = null;
        List<JSONObject> msglist = null;
        try {
            SQLiteDatabase readableDatabase = db.getReadableDatabase();
            // Null comes back for an empty target, for no matching rows and for any failure, so
            // callers must handle null rather than expect an empty list.
            if (TextUtils.isEmpty(toUsers)) return null;
            // lastTime 0 loads the newest page. Any other value is appended as a literal and keeps
            // only rows whose msgTime is below it, so passing the oldest time already shown loads
            // the next older page.
            String where = lastTime == 0 ? " where toUser =? and msgType IN (?,?,?,?,?,?)" : " where toUser =? and msgType IN (?,?,?,?,?,?) and msgTime < " + lastTime;
            // Only the six listed NMsgType kinds are returned, newest first, with at most num rows
            // starting at offset 0.
            cursor = readableDatabase.rawQuery("select * from " + NDbManger.getInstance().getTableName() + where + " order by msgTime desc" + " limit " + num + " offset " + 0, new String[]{toUsers, String.valueOf(NMsgType.msg_text), String.valueOf(NMsgType.msg_picture), String.valueOf(NMsgType.msg_voice), String.valueOf(NMsgType.msg_hypermedia), String.valueOf(NMsgType.msg_video), String.valueOf(NMsgType.msg_file)});
            msglist = new ArrayList<JSONObject>();
            List<String> msgIdlist = new ArrayList<>();//消息id数组
            if (cursor == null || cursor.getCount() <= 0) return null;
            while (cursor.moveToNext()) {
                String msgtype = cursor.getString(cursor.getColumnIndex("msgType"));
                String messageid = cursor.getString(cursor.getColumnIndex("msgID"));
                String message = cursor.getString(cursor.getColumnIndex("msgContent"));
                String userid = cursor.getString(cursor.getColumnIndex("fromUser"));
                String tousers = cursor.getString(cursor.getColumnIndex("toUser"));
                String converid = cursor.getString(cursor.getColumnIndex("conversionId"));
                String type = cursor.getString(cursor.getColumnIndex("superMsgType"));
                String msgStatus = cursor.getString(cursor.getColumnIndex("msgStatus"));
                String waiterId = cursor.getString(cursor.getColumnIndex("waiterId"));
                // msgTime is parsed outside the inner try. A stored time that is null or not a
                // decimal long therefore ends the loop, and the outer catch makes the whole result
                // null.
                long msgTime = Long.parseLong(cursor.getString(cursor.getColumnIndex("msgTime")));
                JSONObject jso = null;
                try {
                    jso = new JSONObject();
                    jso.put("msgType", msgtype);
                    jso.put("msgContent", message);
                    jso.put("msgId", messageid);
                    jso.put("userId", userid);
                    jso.put("toUsers", tousers);
                    jso.put("converId", converid);
                    jso.put("msgTime", msgTime);
                    jso.put("superMsgType", type);
                    jso.put("msgStatus", msgStatus);
                    jso.put("waiterId", waiterId);
                    // Rows that repeat a msgID already in the list are dropped, so the result can
                    // be shorter than num. For example, 20 rows with two sharing an id give 19
                    // objects.
                    if (!msgIdlist.contains(messageid)) {
                        msglist.add(jso);
                        msgIdlist.add(messageid);
                    }
                    NLogger.t("取消息").i("数据库取消息step2,result：%s", jso.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            NLogger.t("取消息").i("数据库取消息step3,size：%s", msglist.size());
        } catch (Exception e) {
            msglist = null;
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return msglist;
    }

    /**
     * 数据库取各列表的最后一条消息
     *
     * @return 消息结果，无结果时返回null
     */

    public List<JSONObject> selectLastMsg() {
        Cursor cursor = null;
        List<JSONObject> msglist = null;
        try {
            // hasBeenListType 0 selects the template list, and any other value the waiter list. A
            // missing global util throws here, and the method returns null.
            boolean hasBeenListType = GlobalUtilFactory.getGlobalUtil().hasBeenListType == 0;
            SQLiteDatabase readableDatabase = db.getReadableDatabase();
            String tableName = hasBeenListType ? NDbManger.getInstance().getCustListTableName() : NDbManger.getInstance().getWaiterListTableName();
            // Every row is returned in the order SQLite yields it, with no sorting or limit.
            cursor = readableDatabase.rawQuery("select * from " + tableName, null);
            msglist = new ArrayList<JSONObject>();
            if (cursor == null || cursor.getCount() <= 0) return null;
            while (cursor.moveToNext()) {
                String templateId = "";
                String templateName = "";
                String waiterId = "";
                String waiterName = "";
                // The id and name of the other kind stay "" in each returned object, so callers
                // can read all four keys whichever list was chosen.
                if (hasBeenListType) {
                    templateId = cursor.getString(cursor.getColumnIndex("templateId"));
                    templateName = cursor.getString(cursor.getColumnIndex("templateName"));
                } else {
                    waiterId = cursor.getString(cursor.getColumnIndex("waiterId"));
                    waiterName = cursor.getString(cursor.getColumnIndex("waiterName"));
                }
                String lastMsgContent = cursor.getString(cursor.getColumnIndex("lastMsgContent"));
                String unReadMsgCount = cursor.getString(cursor.getColumnIndex("unReadMsgCount"));
                String lastMsgTime = cursor.getString(cursor.getColumnIndex("lastMsgTime"));
                String templateIcon = cursor.getString(cursor.getColumnIndex("templateIcon"));
                JSONObject jso = null;
                try {

                    jso = new JSONObject();
                    jso.put("templateId", templateId);
                    jso.put("templateName", templateName);
                    jso.put("waiterId", waiterId);
                    jso.put("waiterName", waiterName);
                    jso.put("lastMsgContent", lastMsgContent);
                    jso.put("templateIcon", templateIcon);
                    jso.put("lastMsgTime", lastMsgTime);
                    jso.put("unReadMsgCount", unReadMsgCount);
                    NLogger.t("取消息").i("数据库取最后一条消息：%s", jso.toString());
                    msglist.add(jso);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            msglist = null;
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return msglist;
    }

    /**
     * 根据消息ID更新消息状态
     *
     * @param msgId
     * @param status
     */
    public void upDateMsg(String msgId, int status) {
        NLogger.t("存消息").i("数据库更新消息状态msgId：%s；status：%s", msgId, status);
        Cursor cursor = null;
        try {
            SQLiteDatabase writableDatabase = db.getWritableDatabase();
            // The stored content must itself be JSON. The status goes under "sendstatus" and the
            // other fields are kept. Content that fails to parse is skipped for that row and left
            // unchanged.
            if (TextUtils.isEmpty(msgId)) return;
            cursor = writableDatabase.rawQuery("select * from " + NDbManger.getInstance().getTableName() + " where msgID=?", new String[]{msgId});
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String message = cursor.getString(cursor.getColumnIndex("msgContent"));
                    JSONObject jso = null;
                    try {
                        jso = new JSONObject(message);
                        jso.put("sendstatus", status);
                        message = jso.toString();
                        ContentValues values = new ContentValues();
                        values.put("msgContent", message);
                        // The update matches by msgID, so each pass rewrites every row with that
                        // id. With duplicate ids, the last row processed decides the final
                        // content.
                        writableDatabase.update(NDbManger.getInstance().getTableName(), values, "msgID" + "=?",
                                new String[]{msgId});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * 根据waiterId或templateId更新未读消息数
     *
     * @param tablename
     * @param type       1 更新最后一条消息并清零未读数；2 更新最后一条消息且未读数+1；其他 仅清零未读数
     */
    public void upDateLastMsg(String templateId, String tablename, String lastMsgContent, String lastMsgTime, int type, boolean hasBeenListType) {
        Cursor cursor = null;
        try {
            SQLiteDatabase writableDatabase = db.getWritableDatabase();
            if (TextUtils.isEmpty(templateId)) return;
            // hasBeenListType picks the key column, templateId or waiterId. tablename must be the
            // matching table, as saveLastMsg passes it.
            cursor = writableDatabase.rawQuery("select * from " + tablename + " where " + (hasBeenListType ? "templateId" : "waiterId") + "=?", new String[]{templateId});
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    try {
                        ContentValues values = new ContentValues();
                        String unReadMsgCount = "0";
                        // Example for type 2: a stored count "3" becomes "4". A null or
                        // non-numeric count makes Integer.valueOf throw, leaving count at 1. Type
                        // 1 and any other type store "0".
                        if (type == 2) {
                            String storedCount = cursor.getString(cursor.getColumnIndex("unReadMsgCount"));
                            int count = 1;
                            try {
                                count = Integer.valueOf(storedCount) + 1;
                            } catch (NumberFormatException e) {
                                // A missing or unreadable count counts as 0.
                            }
                            unReadMsgCount = count + "";
                        }
                        // Only types 1 and 2 touch the last-message fields. Other types change
                        // only the unread count.
                        if (type == 1 || type == 2) {
                            values.put("lastMsgContent", lastMsgContent);
                            values.put("lastMsgTime", lastMsgTime);
                        }
                        values.put("unReadMsgCount", unReadMsgCount);
                        // An error on one row is ignored, and the loop goes on to the next.
                        writableDatabase.update(tablename, values, (hasBeenListType ? "templateId" : "waiterId") + "=?",
                                new String[]{templateId});
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

    }


    /**
     * 根据消息Id删除
     *
     * @param msgId
     * @return 始终返回false
     */
    public boolean deleteMsg(String msgId) {
        NLogger.t("存消息").i("数据库删除某一条消息msgId：%s；", msgId);
        try {
            SQLiteDatabase writableDatabase = db.getWritableDatabase();
            // Removes every row with this msgID. An id that is not stored changes nothing.
            writableDatabase.delete(NDbManger.getInstance().getTableName(), "msgID" + "=?", new String[]{msgId});
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 检查库，是否有新消息
     *
     * @param msgid
     * @return true：保存新消息；false：更新旧消息
     */
    public boolean checkNewMsg(String msgid) {
        // Any stored row with the id makes the result false. A query failure falls through to the
        // final return true, which is the opposite default of the three-argument form.
        SQLiteDatabase readableDatabase = db.getReadableDatabase();
        String tablename = NDbManger.getInstance().getTableName();
        Cursor cursor = null;
        try {
            cursor = readableDatabase.rawQuery("select * from " + tablename + " where msgID=?", new String[]{msgid});
            boolean isNew = true;
            if (cursor != null && cursor.getCount() > 0) {//查询有消息
                isNew = false;//更新旧消息
            }
            return isNew;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return true;
    }


    /**
     * 检查库，是否有新消息
     *
     * @return true：保存新消息；false：更新旧消息或查询出错
     */
    public boolean checkNewMsg(String templateId, String tablename, boolean hasBeenListType) {

        SQLiteDatabase readableDatabase = null;
        Cursor cursor = null;
        try {
            readableDatabase = db.getReadableDatabase();
            // Uses the same key-column choice as upDateLastMsg. A true result means no row with
            // this id exists yet.
            cursor = readableDatabase.rawQuery("select * from " + tablename + " where " + (hasBeenListType ? "templateId" : "waiterId") + "=?", new String[]{templateId});
            if (cursor != null && cursor.getCount() > 0) {
                return false;
            }
            if (cursor != null)
                cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Failure returns false, so saveLastMsg updates instead of inserting.
            return false;
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return true;
    }


}
