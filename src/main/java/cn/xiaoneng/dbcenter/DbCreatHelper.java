/*
 * Opens a SQLite database in the app context and creates its tables from the SQL strings given at
 * construction. On creation each non-empty string runs in order. On a version change the current
 * session table, named by NDbManger, is dropped and the same strings run again inside one
 * transaction.
 */
package cn.xiaoneng.dbcenter;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import cn.xiaoneng.utils.base.GlobalUtilFactory;

public class DbCreatHelper extends SQLiteOpenHelper {
    private String[] dbSql;
    /**
     * dbSql holds create statements, and empty entries are skipped. Callers can therefore pass ""
     * for tables that a client type does not use.
     */
    public DbCreatHelper(String dbName, int version, String... dbSql) {
        super(GlobalUtilFactory.appContext, dbName, null, version);
        this.dbSql = dbSql;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (dbSql != null) {
            for (String sql : dbSql) {
                if (!TextUtils.isEmpty(sql)) db.execSQL(sql);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.beginTransaction();    //手动开启事务
        try {
            String tableName=NDbManger.getInstance().getTableName();
            // Only the session table is dropped. The list tables stay, and because their create
            // statements use "if not exists", running them again leaves them as they are.
            String sql_drop = "DROP TABLE " + tableName + ";";
            db.execSQL(sql_drop);    //删除旧会话表
            if (dbSql != null) {
                for (String sql : dbSql) {
                    if (!TextUtils.isEmpty(sql)) db.execSQL(sql);
                }
            }
            db.setTransactionSuccessful();    //设置事务标志为成功
        } catch (Exception e) {
            // After a failure setTransactionSuccessful is not reached, so endTransaction rolls
            // back and the old session table stays.
            e.printStackTrace();
        } finally {
            db.endTransaction();    //结束事务
        }
    }

}
