/*
 * Process-wide holder that derives per-user database and table names, opens one DbCreatHelper per
 * session-table name, and hands out the XNDbHelper bound to it. createDb must run first. It
 * records the database name under the current siteId in dNameMap, and the name getters rebuild
 * table names from that entry, so they follow whichever siteId GlobalUtilFactory holds when they
 * are called. clientType 1 gets a single visitor session table. Other types get waiter session,
 * template list and waiter list names, and the list tables are created only for type 2.
 */
package cn.xiaoneng.dbcenter;

import android.text.TextUtils;

import cn.xiaoneng.utils.base.GlobalUtil;
import cn.xiaoneng.utils.base.GlobalUtilFactory;

import java.util.HashMap;
import java.util.Map;

public class NDbManger {
    /**
     * Created on the first getInstance call. destroyInstance sets it back to null, so the next
     * call builds a new manager with empty maps.
     */
    private static NDbManger manager = null;
    public String tableName = null;
    public String  tableNameCust=null;
    private String   tableNameWaiter;
    public XNDbHelper nDbHelper = null;
    private  DbCreatHelper dbCreatHelper;

    private NDbManger() {
    }

    /**
     * 获取单例实例
     *
     * @return 实例
     */
    public static NDbManger getInstance() {
        if (manager == null) {
            manager = new NDbManger();
        }
        return manager;
    }

    /**
     * 销毁单例
     */
    public void destroyInstance() {
        // Closes the current helper and every cached one, then drops the singleton reference.
        if (dbCreatHelper != null) {
            dbCreatHelper.close();
            dbCreatHelper = null;
        }
        // Helpers opened for earlier users are closed too.
        for (DbCreatHelper helper : dbMap.values()) {
            helper.close();
        }
        if (nDbHelper != null) {
            nDbHelper = null;
        }
        if (manager != null) {
            manager = null;
        }
    }

    /**
     * Keyed by session table name, so repeated createDb calls for the same user reuse one helper
     * instead of opening the database again.
     */
    private Map<String, DbCreatHelper> dbMap = new HashMap<>();
    /**
     * Maps each siteId to the database name last built by createDb for that site. The table-name
     * getters read it.
     */
    private Map<String, String> dNameMap = new HashMap<>();

    public XNDbHelper createDb(String dbName) {
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (globalUtil == null) return null;
        // Example: siteId "s1" and dbName "a-b_c" give "s1a-b_c", which becomes "s1abc" once
        // dashes and underscores are stripped. An empty dbName uses the default user id with no
        // siteId prefix.
        if (TextUtils.isEmpty(dbName)) {
            dbName = globalUtil.getDefaultUserId();//使用默认userId
        } else {
            dbName=GlobalUtilFactory.siteId+dbName;
        }
        dbName = dbName.replace("-", "").replace("_", "");
        // With clientType 1 and the name above, the session table is "vistors1abc". Otherwise it
        // is "waiters1abc", along with "templateIdLists1abc" and "waiterLists1abc".
        if (globalUtil.clientType == 1) {
            tableName = "vistor" + dbName;//匿名用户表名
        } else {
            tableName = "waiter" + dbName;//登录用户表名：会话表名
            tableNameCust="templateIdList"+dbName;//登录用户表名：顾问列表表名
            tableNameWaiter="waiterList"+dbName;//登录用户表名：分组列表表名
        }
        DbCreatHelper dbCreatHelper = dbMap.get(tableName);
        if (dbCreatHelper == null) {
            String sql = getSqls(tableName);
            String temListSql = "";
            String waiterListSql="";
            // The list-table SQL stays empty unless clientType is 2. DbCreatHelper skips empty
            // strings, so other types get only the session table.
            if (globalUtil.clientType == 2) {
                temListSql = getTemplateListSqls(tableNameCust);
                waiterListSql=getWaiterListSqls(tableNameWaiter);
            }
            short version=1;
            dbCreatHelper = new DbCreatHelper(dbName, version, sql, temListSql,waiterListSql);
            dbMap.put(tableName, dbCreatHelper);
        }
        // XNDbHelper.getInstance builds a new wrapper on each call, so nDbHelper is replaced even
        // when the DbCreatHelper was reused from dbMap.
        nDbHelper = XNDbHelper.getInstance(dbCreatHelper);
        this.dbCreatHelper=dbCreatHelper;
        dNameMap.put(GlobalUtilFactory.siteId, dbName);
        return nDbHelper;

    }

    /**
     * 获取db
     */
    public XNDbHelper getNDBHelper() {
        return nDbHelper;
    }

    /**
     * 用于获取管理此用户的tableName
     *
     * @return String
     */
    public String getTableName() {
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (globalUtil == null) return null;
        // If createDb has not run for the current siteId, the lookup is null and string
        // concatenation yields "vistornull" or "waiternull". This call also overwrites the
        // tableName field.
        String dbName = dNameMap.get(GlobalUtilFactory.siteId);
        if (globalUtil.clientType == 1) {
            tableName = "vistor" + dbName;//匿名用户表名
        } else {
            tableName = "waiter" + dbName;//登录用户表名
        }
        return tableName;
    }

    /**
     * 用于获取管理此用户对应的顾问列表查询 tableName
     *
     * @return String
     */
    public String getCustListTableName() {
        // Like getTableName, this depends on createDb having stored a name for the current siteId.
        String dbName = dNameMap.get(GlobalUtilFactory.siteId);
        return "templateIdList" + dbName;
    }
    /**
     * 用于获取管理此用户对应的分组列表查询 tableName
     *
     * @return String
     */
    public String getWaiterListTableName() {
        String dbName = dNameMap.get(GlobalUtilFactory.siteId);
        return "waiterList" + dbName;
    }
    /**
     * 会话表Sql语句
     */

    public String getSqls(String tableName) {
        // Every column except id is TEXT, including msgTime, which XNDbHelper.selectMsg parses
        // back to a long. "if not exists" makes the statement harmless when onUpgrade runs it
        // again.
        String sql = "create table if not exists " + tableName +
                "(id integer primary key autoincrement," +
                "fromUser TEXT," +
                "toUser TEXT," +
                "conversionId TEXT," +
                "msgTime TEXT," +
                "msgID TEXT," +
                "msgContent TEXT," +
                "msgType TEXT," +
                "superMsgType TEXT," +
                "msgStatus TEXT," +
                "waiterId TEXT" +
                ")";
        return sql;
    }

    /**
     * 顾问列表表Sql语句
     */

    public String getTemplateListSqls(String tableName) {
        // XNDbHelper looks up and updates these rows by templateId. unReadMsgCount is stored as
        // text and parsed as a number only when it is incremented.
        String sql = "create table if not exists " + tableName +
                "(id integer primary key autoincrement," +
                "templateId TEXT, " +
                "templateName TEXT, " +
                "lastMsgContent TEXT," +
                "unReadMsgCount TEXT, " +
                "lastMsgTime TEXT, " +
                "templateIcon TEXT" +
                ")";
        return sql;
    }
    /**
     * 分组列表表Sql语句
     */

    public String getWaiterListSqls(String tableName) {
        // Same shape as the template list, but rows are matched by waiterId and the name goes in
        // waiterName.
        String sql = "create table if not exists " + tableName +
                "(id integer primary key autoincrement," +
                "waiterId TEXT, " +
                "waiterName TEXT, " +
                "lastMsgContent TEXT," +
                "unReadMsgCount TEXT, " +
                "lastMsgTime TEXT, " +
                "templateIcon TEXT" +
                ")";
        return sql;
    }

}
