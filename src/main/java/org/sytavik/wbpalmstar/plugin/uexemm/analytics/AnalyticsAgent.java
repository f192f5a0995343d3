/*
 * Tracks analytics for sub-apps the engine starts. onSubWidgetStart must come first: it keeps the
 * activity that finishWidget later uses for its toast, reads four on/off settings from string
 * resources into static flags, and then starts a SubWidgetAnalyticsThread for the app. onEvent
 * appends time-stamped lines to a per-appId buffer in EVENTS, and
 * AnalyticsUtility.collectReportData removes that buffer and returns its text.
 * getStartAuthorizeMsgEx builds the start report JSON, using the location IPLocation stored for
 * the app.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * 子应用统计：引擎在子应用启动时调用onSubWidgetStart，子应用的事件由onEvent记录
 */
public class AnalyticsAgent {
    private static final AnalyticsAgent INSTANCE = new AnalyticsAgent();
    /** 各子应用尚未收集的事件，以appId为键 */
    static final Map<String, StringBuilder> EVENTS = new ConcurrentHashMap<String, StringBuilder>();
    /**
     * These flags are static, so each onSubWidgetStart call overwrites them for every reader in
     * the process.
     */
    public static boolean isForceConnected;
    public static boolean widgetStatus;
    public static boolean widgetParam;
    public static boolean widgetAnalytics;
    private Activity mActivity;

    public static AnalyticsAgent getInstance() {
        return INSTANCE;
    }

    /**
     * Only a resource text equal to "true", in any case, gives true; anything else gives false.
     */
    private static boolean setting(Activity activity, String name) {
        return Boolean.parseBoolean(ResoureFinder.getInstance().getString(activity, name));
    }

    public void onSubWidgetStart(WWidgetData data, Activity activity) {
        mActivity = activity;
        isForceConnected = setting(activity, "emm_force_connected");
        widgetStatus = setting(activity, "emm_widget_status");
        widgetParam = setting(activity, "emm_widget_param");
        widgetAnalytics = setting(activity, "emm_widget_analytics");
        new SubWidgetAnalyticsThread(data, activity).start();
    }

    public static void onEvent(String appId, String event) {
        StringBuilder events = new StringBuilder();
        // putIfAbsent keeps one buffer per appId even when two callers log an app's first event at
        // once. Each line appended is the getNowTime text, a space, the event and a newline.
        StringBuilder old = EVENTS.putIfAbsent(appId, events);
        (old == null ? events : old).append(AnalyticsUtility.getNowTime()).append(' ').append(event).append('\n');
    }

    /**
     * 启动上报的内容
     */
    public static String getStartAuthorizeMsgEx(Context ctx, WWidgetData data) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("appId", data.m_appId);
        json.put("appKey", data.m_appkey);
        json.put("deviceModel", Build.MODEL);
        json.put("osVersion", Build.VERSION.RELEASE);
        json.put("time", AnalyticsUtility.getNowTime());
        // When IPLocation has no entry for the app the value is null, and org.json's put then
        // leaves the key out.
        json.put("location", IPLocation.LOCATIONS.get(data.m_appId));
        return json.toString();
    }

    /**
     * 显示text并请引擎关闭该子应用
     */
    public void finishWidget(String text, String appId) {
        Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
        EUExBase.closeSubWidget(appId);
    }
}
