/*
 * Downloads an app package on a background thread into widgetone/download on external storage,
 * naming the file after the last URL path segment. On success it records the url, path and size in
 * the Downloader table. Progress percentages go to onProgressUpdate, which stores them in
 * CommonUtility.PROGRESS by app id. It also writes them on the grid cell's state button when that
 * row is on screen. The nested DatabaseHelper owns the database file that holds the Downloader
 * table and AppBeanDao's tables.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.bean.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.LogUtils;

/**
 * 下载应用包：doInBackground(url, flag)下载到存储卡，记入Downloader表，返回文件，失败时返回null
 */
public class AppDownTask extends MyAsyncTask {
	private static final String TAG = "AppDownTask";
	private AppBean appBean;
	private GridView gridView;
	private int position;
	private Context mContext;

	public AppDownTask(AppBean appBean, GridView gridView, int type, int position) {
		this.appBean = appBean;
		this.gridView = gridView;
		this.position = position;
		this.mContext = gridView.getContext();
	}

	@Override
	protected Object doInBackground(Object... params) {
		String url = (String) params[0];
		File dir = new File(Environment.getExternalStorageDirectory(), "widgetone/download");
		dir.mkdirs();
		// A URL ending in /contacts.zip saves as contacts.zip, and a later download with the same
		// name overwrites that file.
		File file = new File(dir, url.substring(url.lastIndexOf('/') + 1));
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// A non-200 response gives null, the same result as an I/O failure or a cancel.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			long total = conn.getContentLength();
			long done = 0;
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			for (int n; !isCancelled() && (n = in.read(buf)) != -1; ) {
				out.write(buf, 0, n);
				done += n;
				// The content length is -1 when unknown, and then no progress is published; 4096
				// of 16384 bytes publishes 25.
				if (total > 0) {
					publishProgress((int) (done * 100 / total));
				}
			}
			out.close();
			in.close();
			// A cancelled download returns null before the Downloader row is written.
			if (isCancelled()) {
				return null;
			}
			DatabaseHelper.getDB(mContext).execSQL("REPLACE INTO Downloader(url, filePath, fileSize) VALUES (?, ?, ?)",
					new Object[] { url, file.getAbsolutePath(), String.valueOf(file.length()) });
			return file;
		} catch (IOException e) {
			LogUtils.i(TAG, "download failed: " + url + " " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		CommonUtility.PROGRESS.put(appBean.getId(), values[0]);
		// Converts the adapter position to a child index among the visible rows: position 5 with
		// first visible position 3 is child 2, and a row scrolled off screen gives null.
		View cell = gridView.getChildAt(position - gridView.getFirstVisiblePosition());
		if (cell != null) {
			((Button) cell.findViewById(EUExUtil.getResIdID("appState"))).setText("下载中 " + values[0] + "%");
		}
	}

	/**
	 * 下载记录（Downloader表）与本地应用（AppBeanDao）的数据库
	 */
	public static class DatabaseHelper extends SQLiteOpenHelper {
		private static DatabaseHelper instance;
		private final Context appContext;

		private DatabaseHelper(Context appContext) {
			super(appContext, "plugin_appstore.db", null, 1);
			this.appContext = appContext;
		}

		/**
		 * Keyed to the application context, so all activities share one helper and a different
		 * application context replaces it; synchronized so two threads cannot each create a
		 * helper.
		 */
		public static synchronized DatabaseHelper getInstance(Context context) {
			Context appContext = context.getApplicationContext();
			if (instance == null || instance.appContext != appContext) {
				instance = new DatabaseHelper(appContext);
			}
			return instance;
		}

		public static SQLiteDatabase getDB(Context context) {
			return getInstance(context).getWritableDatabase();
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file is first created, and creates all three tables
			// there.
			db.execSQL("CREATE TABLE Downloader(url TEXT PRIMARY KEY, filePath TEXT, fileSize TEXT)");
			AppBeanDao.createTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
