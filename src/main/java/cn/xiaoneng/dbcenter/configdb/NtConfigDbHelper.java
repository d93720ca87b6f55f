/*
 * Stores small key-value settings as JSON text in one SQLite row whose _id is 0, with one TEXT
 * column per ConfigDBKeyName constant. The constructor opens a static writable database shared by
 * all instances and creates that row on first use. setConfigDBKeyName picks the column that later
 * puts and gets work on, so it must be called first. Each put reads the column's JSON object, adds
 * the key and writes the whole object back; each get re-reads and parses the column and falls back
 * to the org.json default when the key or the object is missing.
 */
package cn.xiaoneng.dbcenter.configdb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.xiaoneng.dbcenter.DbCreatHelper;

import org.json.JSONObject;

public class NtConfigDbHelper {
	/**
	 * Column picked by setConfigDBKeyName. While it is null, puts fail inside their catch and gets
	 * return their defaults.
	 */
	private ConfigDBKeyName configDBKeyName;
	private static volatile NtConfigDbHelper instance = null;
	public static final String CONFIG_DB_NAME = "config";

	public static final String UPLOAD_PUSH_ENABLE = "UPLOAD_PUSH_ENABLE";

	public static NtConfigDbHelper getInstance() {
		return NtConfigDbHelperHolder.sInstance;
	}

	private static class NtConfigDbHelperHolder {
		private static final NtConfigDbHelper sInstance = new NtConfigDbHelper();
	}

	/**
	 * Static, so the database is opened only by whichever instance is built first; later
	 * constructors skip the setup.
	 */
	private static SQLiteDatabase writableDatabase;
	public NtConfigDbHelper() {

		if (writableDatabase == null) {
			Cursor cn = null;
			try {
				writableDatabase = new DbCreatHelper(CONFIG_DB_NAME, 2, getCreateConfigSql()).getWritableDatabase();
				cn = writableDatabase.query(CONFIG_DB_NAME, null, null, null, null, null, null);
				if (!cn.moveToNext()) {// 如果是第一次使用，则新建一条空记录，该记录id永远为0
					ContentValues values = new ContentValues();
					values.put("_id", 0);
					writableDatabase.insert(CONFIG_DB_NAME, null, values);
				}
				cn.close() ;
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(null!=cn){
					cn.close();
				}
			}
		}
	}

	public void setConfigDBKeyName(ConfigDBKeyName configDBKeyName) {
		this.configDBKeyName = configDBKeyName;
	}

	/**
	 * 封装存入一个int类型
	 */
	public void putInt(String key, int value) {
		try {
			JSONObject jsonObject = getJson();
			jsonObject.put(key, value);
			ContentValues values = new ContentValues();
			values.put(configDBKeyName.toString(), jsonObject.toString());
			// Rewrites only the row with _id 0; if that row is missing, nothing is stored and no
			// error is raised.
			writableDatabase.update(CONFIG_DB_NAME, values, "_id = ?", new String[] { "0" });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 存入一个String
	 */
	public void putString(String key, String value) {
		try {
			JSONObject jsonObject = getJson();
			jsonObject.put(key, value);
			ContentValues values = new ContentValues();
			values.put(configDBKeyName.toString(), jsonObject.toString());
			writableDatabase.update(CONFIG_DB_NAME, values, "_id = ?", new String[] { "0" });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getInt(String key) {
		return getJson().optInt(key);
	}

	public int getInt(String key, int defaultValue) {
		return getJson().optInt(key, defaultValue);
	}

	public String getString(String key) {
		return getJson().optString(key);
	}

	public String getString(String key, String defaultStr) {
		return getJson().optString(key, defaultStr);
	}

	private JSONObject getJson() {
		Cursor cn = null;
		try {
			// With no selection every row comes back, but only the first is read: the single
			// record the constructor inserts.
			cn = writableDatabase.query(CONFIG_DB_NAME, new String[] { configDBKeyName.toString() }, null, null, null, null, null);
			cn.moveToNext();
			String json = cn.getString(0);
			// Any failure in the query or the parse lands in the catch below, so callers see an
			// empty object; getInt("x") then gives 0.
			return new JSONObject(json);
		} catch (Exception e) {
			return new JSONObject();
		}finally{
			if(null!=cn){
				cn.close();
			}
		}
	}

	/**
	 * Builds one TEXT column per enum constant from its name. A new ConfigDBKeyName constant needs
	 * a column here, or updates to it fail and are only printed.
	 */
	private static String getCreateConfigSql() {
		return "create table if not exists config(_id integer primary key autoincrement," + ConfigDBKeyName.callback + " TEXT," + ConfigDBKeyName.token + " TEXT," + ConfigDBKeyName.ntid + " TEXT," + ConfigDBKeyName.app + " TEXT," + ConfigDBKeyName.localConfig + " TEXT," + ConfigDBKeyName.NMachineid + " TEXT," + ConfigDBKeyName.chatwindowsettings + " TEXT," + ConfigDBKeyName.saveServer
				+ " TEXT," + ConfigDBKeyName.ntloginuserinfo + " TEXT," + ConfigDBKeyName.UPLOAD_PUSH + " TEXT," + ConfigDBKeyName.ENABLE_INPUT_GUIDE + " TEXT)";
	}

	public void putBoolean(String key, boolean value) {
		try {
			JSONObject jsonObject = getJson();
			jsonObject.put(key, value);
			ContentValues values = new ContentValues();
			values.put(configDBKeyName.toString(), jsonObject.toString());
			writableDatabase.update(CONFIG_DB_NAME, values, "_id = ?", new String[] { "0" });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return getJson().optBoolean(key, defaultValue);
	}
}
