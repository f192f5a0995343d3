/*
 * Stores app beans in the apps table and records update packages in the updates table. The apps
 * columns are exactly the COLUMNS array, all TEXT, with id as the key. Both tables are created
 * through createTables when AppDownTask's DatabaseHelper creates the database. Reads turn each row
 * back into a JSONObject-backed AppBean, writes copy the bean's JSON values as strings, and the
 * update helpers change named columns by id or by appId.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.bean.AppBean;

/**
 * 本地应用（apps表，列名即AppBean的字段名）和待安装的更新包（updates表）
 */
public class AppBeanDao {
	/**
	 * Order matters: query reads cursor columns by index in this order, and createTables makes the
	 * first entry the primary key.
	 */
	private static final String[] COLUMNS = { "id", "appId", "wgtAppId", "appKey", "appName", "appVer", "installVersion",
			"installPath", "downloadUrl", "iconLoc", "packageName", "description", "type", "state", "newState" };
	private final SQLiteDatabase db;

	public AppBeanDao(Context context) {
		db = AppDownTask.DatabaseHelper.getDB(context);
	}

	static void createTables(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder("CREATE TABLE apps(id TEXT PRIMARY KEY");
		for (int i = 1; i < COLUMNS.length; i++) {
			sql.append(", ").append(COLUMNS[i]).append(" TEXT");
		}
		db.execSQL(sql.append(')').toString());
		db.execSQL("CREATE TABLE updates(id TEXT PRIMARY KEY, appId TEXT, appName TEXT, version TEXT, url TEXT, filePath TEXT)");
	}

	private List<AppBean> query(String selection, String[] args) {
		List<AppBean> list = new ArrayList<AppBean>();
		Cursor c = db.query("apps", COLUMNS, selection, args, null, null, null);
		try {
			while (c.moveToNext()) {
				JSONObject data = new JSONObject();
				for (int i = 0; i < COLUMNS.length; i++) {
					// SQL NULL becomes JSONObject.NULL so that AppBean getters return null;
					// numbers come back as strings, for example state "4".
					data.put(COLUMNS[i], c.isNull(i) ? JSONObject.NULL : c.getString(i));
				}
				list.add(new AppBean(data));
			}
		} catch (JSONException e) {
			// A JSONException ends the reading, and the rows built so far are still returned.
			e.printStackTrace();
		} finally {
			c.close();
		}
		return list;
	}

	public List<AppBean> getAppList() {
		return query(null, null);
	}

	public AppBean getApp(String appId) {
		// When several rows share one appId, only the first is returned.
		List<AppBean> list = query("appId=?", new String[] { appId });
		return list.isEmpty() ? null : list.get(0);
	}

	public void addAppBean(AppBean appBean) {
		ContentValues values = new ContentValues();
		for (String column : COLUMNS) {
			Object value = appBean.getData().opt(column);
			values.put(column, value == null || value == JSONObject.NULL ? null : value.toString());
		}
		// replace deletes any row with the same id first, so adding a bean again overwrites its
		// whole row.
		db.replace("apps", null, values);
	}

	private void update(String where, String arg, Object... columnsAndValues) {
		ContentValues values = new ContentValues();
		// Arguments alternate column name and value; for example update("id", "7", "state", 4)
		// sets state to "4" on the row whose id is 7.
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			values.put((String) columnsAndValues[i], columnsAndValues[i + 1] == null ? null : columnsAndValues[i + 1].toString());
		}
		db.update("apps", values, where + "=?", new String[] { arg });
	}

	public void updateAppState(String id, int state, String installPath) {
		update("id", id, "state", state, "installPath", installPath);
	}

	public void updateAppVer2(String id, String appVer, String installPath) {
		update("id", id, "appVer", appVer, "installVersion", appVer, "installPath", installPath);
	}

	public void updateNewAppState(String appId, int newState) {
		update("appId", appId, "newState", newState);
	}

	public void addUpdate(String id, String appId, String appName, String version, String url, String filePath) {
		db.execSQL("REPLACE INTO updates(id, appId, appName, version, url, filePath) VALUES (?, ?, ?, ?, ?, ?)",
				new Object[] { id, appId, appName, version, url, filePath });
	}

	public void deleteUpdate(AppBean appBean) {
		db.delete("updates", "id=?", new String[] { appBean.getId() });
	}
}
