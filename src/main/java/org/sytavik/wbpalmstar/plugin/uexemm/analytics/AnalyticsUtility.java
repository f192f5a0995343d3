/*
 * Helpers for sub-app analytics: per-app SharedPreferences storage of the start report result and
 * status, pending report data and report time, plus the device token, reply parsing, the current
 * time and the network name. Each app gets its own preferences file, "emmAnalytics" followed by
 * the appId, so appId "a1" uses "emmAnalyticsa1". Every write uses commit, so it is on disk when
 * the call returns.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexemm.LogUtils;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class AnalyticsUtility {
    private static final String TAG = "AnalyticsUtility";

    private static SharedPreferences prefs(Context ctx, String appId) {
        return ctx.getSharedPreferences("emmAnalytics" + appId, Context.MODE_PRIVATE);
    }

    /**
     * 由appKey与设备号生成的子应用令牌（MD5）
     */
    public static String getWidgetSoftToken(Context ctx, String appKey) {
        String device = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            // Hashes appKey, a colon and ANDROID_ID as UTF-8. "%032x" on the positive BigInteger
            // gives 32 lowercase hex digits and keeps leading zeros. Any failure becomes an
            // IllegalStateException.
            byte[] md5 = MessageDigest.getInstance("MD5").digest((appKey + ":" + device).getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, md5));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 应答中与EMMWidgetStatus字段同名的键
     */
    public static EMMWidgetStatus parseStartReportJsonResult(String result) throws Exception {
        JSONObject json = new JSONObject(result);
        EMMWidgetStatus status = new EMMWidgetStatus();
        // Fills every public field of EMMWidgetStatus by name. A missing or JSON-null key gives
        // null, and optString turns other values into text. For example,
        // {"status":"ok","forceUpdate":1} gives status "ok", forceUpdate "1" and null for the
        // rest. Text that isn't a JSON object throws JSONException.
        for (Field field : EMMWidgetStatus.class.getFields()) {
            field.set(status, json.isNull(field.getName()) ? null : json.optString(field.getName()));
        }
        return status;
    }

    public static void saveWidgetReportResult(Context ctx, WWidgetData data, String result) {
        prefs(ctx, data.m_appId).edit().putString("startReportResult", result).commit();
    }

    public static void saveWidgetStatus(Context ctx, EMMWidgetStatus status, String reportData, String url, WWidgetData data) {
        prefs(ctx, data.m_appId).edit().putString("status", status.status).putString("widgetStatus", status.widgetStatus)
                .putString("startReportData", reportData).putString("startReportUrl", url).commit();
    }

    /**
     * 保存的待上报数据，没有时为""
     */
    public static String getReportData(Context ctx, String appId) {
        return prefs(ctx, appId).getString("reportData", "");
    }

    /**
     * res为服务器的成功应答时清除已上报的数据并返回"success"；否则保存data（含已保存的数据）待下次上报
     */
    public static String saveReportData(Context ctx, String appId, String data, String res) {
        String stored = getReportData(ctx, appId);
        String status = null;
        try {
            // status stays null when res can't be parsed. A reply without "status" gives "", which
            // also counts as a failure below.
            status = new JSONObject(res).optString("status");
        } catch (Exception e) {
            // 无应答或应答不是JSON
        }
        // On success the stored data is cleared. Otherwise data is kept, with the stored text
        // added after it unless data already ends with it. With stored "a\n" and data "b\n" the
        // result is "b\na\n"; with data "b\na\n" it stays "b\na\n".
        String kept = "success".equals(status) ? "" : data.endsWith(stored) ? data : data + stored;
        prefs(ctx, appId).edit().putString("reportData", kept).commit();
        return status;
    }

    /**
     * 取出上次收集后该子应用记录的事件
     */
    public static String collectReportData(WWidgetData data) {
        // remove takes the buffer out, so each event is returned once and the next onEvent starts
        // a new buffer.
        StringBuilder events = AnalyticsAgent.EVENTS.remove(data.m_appId);
        return events == null ? "" : events.toString();
    }

    public static String getReportTime(Context ctx, String appId) {
        // null until setReportTime has run for this app.
        return prefs(ctx, appId).getString("reportTime", null);
    }

    public static void setReportTime(Context ctx, String appId) {
        prefs(ctx, appId).edit().putString("reportTime", getNowTime()).commit();
    }

    /**
     * 当前时间，格式可由new Date(String)读取
     */
    public static String getNowTime() {
        // A new formatter is made on each call, so concurrent callers share no formatter state; it
        // uses the default locale and time zone.
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
    }

    public static String getNetName(Context ctx) {
        NetworkInfo info = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info == null) {
            return "";
        }
        // Returns "" with no active network, "WIFI" for Wi-Fi, and otherwise the NetworkInfo type
        // name, such as "MOBILE".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : info.getTypeName();
    }

    public static void log(String msg) {
        LogUtils.i(TAG, msg);
    }
}
