/*
 * Shared helpers for the store plug-in. They cover static server URLs that init builds from one
 * host string, and saved credentials and settings in the plugin_appstore preferences file. They
 * also cover a loading dialog, HTTP GET and form POST that return the body or null, APK install,
 * storage checks and zip extraction. The URL fields are null until init runs, so URLs built from
 * them depend on EUExAppStoreMgr.start calling init first. PROGRESS is a concurrent map keyed by
 * app id; AppDownTask writes it and removeProgress clears an app's entry.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.data;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.NameValuePair;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.bean.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.LogUtils;

public class CommonUtility {
	private static final String TAG = "CommonUtility";
	private static final String PREFS = "plugin_appstore";
	/** 下载中应用的进度（百分比），以应用id为键 */
	static final Map<String, Integer> PROGRESS = new ConcurrentHashMap<String, Integer>();

	public static String USERNAME;
	public static String PASSWORD;
	public static String WIDGET_SAVE_PATH;
	public static String URL_CATEGORY_LIST;
	public static String URL_STORE_APPS;
	public static String URL_MY_APP_LIST;
	public static String URL_MCM_AD;
	public static String URL_APP_LIST;
	public static String APPDETAIL_URL;
	public static String URL_REPORT_APP_DOWNLOAD;
	public static String URL_REPORT_APP_VERSION;
	public static String CHECKUPDATE_URL;

	/**
	 * 由资源appstore_host（应用商店服务器地址）生成各接口地址
	 */
	public static void init(Context context) {
		// A host value H gives URL_STORE_APPS as H/store/apps?, to which callers append query
		// pairs.
		String host = context.getString(EUExUtil.getResStringID("appstore_host"));
		URL_CATEGORY_LIST = host + "/store/categories";
		URL_STORE_APPS = host + "/store/apps?";
		// These URLs end in the parameter name, so callers append the soft token directly.
		URL_MY_APP_LIST = host + "/store/myApps?softToken=";
		URL_MCM_AD = host + "/store/documents?softToken=";
		URL_APP_LIST = host + "/store/ads?softToken=";
		APPDETAIL_URL = host + "/store/app/{appId}";
		URL_REPORT_APP_DOWNLOAD = host + "/report/download";
		URL_REPORT_APP_VERSION = host + "/report/version";
		CHECKUPDATE_URL = host + "/store/checkUpdate";
		WIDGET_SAVE_PATH = Environment.getExternalStorageDirectory() + "/widgetone/widgets/";
	}

	public static String getSoftToken(Context context) {
		return readSharePreferFile(context, "softToken");
	}

	public static String getTgt(Context context) {
		return readSharePreferFile(context, "token");
	}

	/**
	 * Returns null when the key was never written.
	 */
	public static String readSharePreferFile(Context context, String key) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null);
	}

	public static void writeToSharePreferFile(Context context, String key, String value) {
		// commit writes synchronously, so a read made right after start sees the new value.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	/**
	 * The dialog is returned without being shown, so the caller must call show; the back key
	 * cannot dismiss it.
	 */
	public static Dialog showLoadingDialog(Context context, String msg) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(msg);
		dialog.setCancelable(false);
		return dialog;
	}

	public static boolean isOnline(Context context) {
		return NetUtility.isNetworkAvailable(context);
	}

	public static String sendHttpRequestByGet(String url, Context context) {
		// The context is not used, and a null body makes request send a GET.
		return request(url, null);
	}

	public static String sendHttpRequestByPost(String url, List<NameValuePair> params, Context context) {
		StringBuilder body = new StringBuilder();
		try {
			// Builds UTF-8 URL-encoded name=value pairs joined by &, with a null value sent empty;
			// (a,"x y"),(b,null) gives a=x+y&b=.
			for (NameValuePair pair : params) {
				body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(pair.getValue() == null ? "" : URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
		} catch (IOException e) {
			return null;
		}
		return request(url, body.toString());
	}

	/**
	 * GET（body为null）或表单POST，返回应答内容，失败时返回null
	 */
	private static String request(String url, String body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Allows 10 s to connect and 30 s per read before an IOException, which is returned as
			// null.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// Any status other than 200 returns null, so callers cannot tell a server error from a
			// network failure.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream res = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1; ) {
				res.write(buf, 0, n);
			}
			in.close();
			// The body is decoded as UTF-8 whatever charset the server declares.
			return res.toString("UTF-8");
		} catch (IOException e) {
			LogUtils.i(TAG, "request failed: " + url + " " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static void installApp(Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Hands the file to the system package installer through a view intent; NEW_TASK lets a
		// context that is not an activity start it.
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void saveApkPath(Context context, String id, String path) {
		// Each app's path is stored under its own key, apkPath_ followed by the id.
		writeToSharePreferFile(context, "apkPath_" + id, path);
	}

	public static void removeProgress(Context context, AppBean appBean) {
		PROGRESS.remove(appBean.getId());
	}

	public static boolean isExistSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 存储卡可用空间（MB）
	 */
	public static long getSDFreeSize() {
		// Gives whole megabytes, rounded down; 1,572,864,000 bytes gives 1500.
		return Environment.getExternalStorageDirectory().getUsableSpace() / 1024 / 1024;
	}

	/**
	 * 解压到dir，返回解压出的应用目录（压缩包的第一级目录）
	 */
	public static String unzip(InputStream in, String dir, String charset) {
		String topDir = null;
		try {
			// Entry names are decoded with the given charset, or with UTF-8 when it is null.
			ZipInputStream zip = new ZipInputStream(in, Charset.forName(charset == null ? "UTF-8" : charset));
			byte[] buf = new byte[4096];
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
				File file = new File(dir, entry.getName());
				if (topDir == null) {
					// The first entry decides the returned directory: entry app/config.xml under
					// dir /w gives /w/app.
					topDir = new File(dir, entry.getName().split("/")[0]).getPath();
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Parent directories are created here because an archive may list files without
				// their directory entries.
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				for (int n; (n = zip.read(buf)) != -1; ) {
					out.write(buf, 0, n);
				}
				out.close();
			}
			zip.close();
		} catch (IOException e) {
			// Any I/O error returns null, and files already extracted stay in place.
			LogUtils.i(TAG, "unzip failed: " + e);
			return null;
		}
		return topDir;
	}
}
