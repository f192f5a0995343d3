/*
 * Runs in the background for one sub-widget. It first posts a startup report and applies the
 * server's answer: error or suspension dialogs, waiting for an update choice, and stored
 * parameters plus disabled plugins and windows. It then loops, uploading analytics data under the
 * reporting strategy the server chose. The constructor registers a receiver that lets update
 * events for the same appId end the update wait or stop the thread. The loop shares
 * isWaitingForUpdate and isRunning with that receiver, and isRun, isWait and curRetryTimes with
 * showDialog's button handlers. ctx must be an Activity, because run() casts it to post work to
 * the UI thread.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import java.util.Date;

import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.plugin.uexemm.LogUtils;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * A thread is built for one WWidgetData and ends when its loop sees isRun or isRunning cleared.
 */
public class SubWidgetAnalyticsThread extends Thread {
    /**
     * Non-null only while registered; both unregister paths null it so a second unregister is
     * never attempted.
     */
    private BroadcastReceiver mReceiver;

    private static final String BROADCAST_ACTION_WIDGETUPDATE_EVENT = "org.sytavik.emm.widgetupdate.event.action";
    private static final String BROADCAST_INTENT_KEY_APPID = "appId";
    private static final String BROADCAST_TYPE_UPDATE_EVENT_CANCELLED = "updateCancelled";
    private static final String BROADCAST_TYPE_UPDATE_EVENT_DO_WITH_CONFIRM = "doUpdateWithConfirm";
    private static final String BROADCAST_INTENT_KEY_TYPE = "type";
    /**
     * Network errors up to this count are absorbed silently in showDialog before a dialog appears.
     */
    private static final int MAX_RETRY_TIMES = 3;
    private static final int TYPE_FORBIDDEN = 0;
    private static final int TYPE_NETWORK_ERROR = 1;
    public static final String TAG = "SubWidgetAnalyticsThread";
    /**
     * Cleared by the exit button, or when analytics is off after verification; set again by the
     * restart button, by absorbed retries and after verification. The loop stops once this is
     * false.
     */
    private boolean isRun = true;
    /**
     * True while showDialog blocks the analytics thread waiting for a dialog button.
     */
    private boolean isWait = false;
    /**
     * Set while an update that needs confirmation is pending; the receiver clears it when the user
     * cancels.
     */
    private boolean isWaitingForUpdate = false;
    /**
     * Reset at the start of run() and by the restart button, so each run gets the full silent
     * retry count.
     */
    private int curRetryTimes = 0;
    /**
     * Cleared only by stopSelf, which can run on the receiver's thread as well as this one.
     */
    private boolean isRunning = true;
        private WWidgetData mCurWData;
    private SubWidgetAnalyticsThread(){}
    /**
     * -1 means not yet verified; after a successful verification it holds the server's
     * reportMethod.
     */
    private int m_strategy;
    /**
     * In strategy 0, marks that the stored data has already been sent once in this run.
     */
    private boolean strategyStartReport = false;
    public Context ctx = null;

    public SubWidgetAnalyticsThread(final WWidgetData data, Context context) {
        super("AppCan-SubWidgetAnalyticsThread");
        mCurWData = data;
        ctx = context;
        // The receiver unregisters itself after this widget's "updateCancelled" event, or through
        // stopSelf() on "doUpdateWithConfirm"; other events leave it registered.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    // The appId filter below ignores events meant for other sub-widgets, since
                    // every widget thread listens on the same action.
                    String appId = intent.getStringExtra(BROADCAST_INTENT_KEY_APPID);
                    String type = intent.getStringExtra(BROADCAST_INTENT_KEY_TYPE);
                    LogUtils.i(TAG, "SubWidgetAnalyticsThread OnReceive: "+appId+" "+type);
                    if (intent != null && mCurWData.m_appId.equals(appId)) {
                        if (BROADCAST_TYPE_UPDATE_EVENT_CANCELLED.equals(type)) {
                            isWaitingForUpdate = false;
                            if (mReceiver != null) {
                                ctx.unregisterReceiver(mReceiver);
                                mReceiver = null;
                            }
                        }
                        if (BROADCAST_TYPE_UPDATE_EVENT_DO_WITH_CONFIRM.equals(type)) {
                            stopSelf();
                        }
                    }
                }
            }
        };
        IntentFilter filter =  new IntentFilter();
        filter.addAction(BROADCAST_ACTION_WIDGETUPDATE_EVENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ctx.registerReceiver(mReceiver, filter);
        }
    }

    /**
     * Safe to call more than once: the null check skips a second unregister. The loop notices
     * isRunning only after its current step and the 3-second pause.
     */
    public void stopSelf() {
        if (mReceiver != null) {
            ctx.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        isRunning = false;
    }

    private String url_start = null;
    private String url_error = null;
    private String url_report = null;


    @Override
    public void run() {
        // Background priority keeps the reporting work from competing with the UI thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IPLocation.getIPLocation(ctx, mCurWData.m_appId);
            }
        });
        curRetryTimes = 0;

        // All three endpoints share one configured host; the soft token for the app key is
        // appended per request.
        url_start = new StringBuilder().append(ResoureFinder.getInstance()
                .getString(ctx, "widget_startup_report_host")).append("/widgetStartup/postData/").toString();
        url_error = new StringBuilder().append(ResoureFinder.getInstance()
                .getString(ctx, "widget_startup_report_host")).append("/anError/byFile/").toString();
        url_report = new StringBuilder().append(ResoureFinder.getInstance()
                .getString(ctx, "widget_startup_report_host")).append("/anEvent/byFile/").toString();
        // Starting at -1 forces verification first. Only a non-empty response with widgetAnalytics
        // enabled moves the loop to a reporting strategy.
        m_strategy = -1;
        while (true) {
            switch (m_strategy) {
                case -1:
                    // not yet verified: report the startup and apply the settings the server returns
                    try {
                        String url = new StringBuilder(url_start).
                                append(AnalyticsUtility.getWidgetSoftToken(ctx, mCurWData.m_appkey)).toString();
                        String reportDataStr = AnalyticsAgent.getStartAuthorizeMsgEx(ctx, mCurWData);
                        // An empty result is handled below as a network failure; exceptions from
                        // any step in this block go to the catch, which does the same.
                        String result = AnalyticsHttpClient.sendPostData(reportDataStr, url, ctx);
                        if (!TextUtils.isEmpty(result)) {
                            AnalyticsUtility.saveWidgetReportResult(ctx, mCurWData, result);
                            EMMWidgetStatus emmStatus = AnalyticsUtility.parseStartReportJsonResult(result);
                            AnalyticsUtility.saveWidgetStatus(ctx, emmStatus, reportDataStr, url, mCurWData);
                            // Meaningful info text shows the forbidden message only when a
                            // connection is forced, and is otherwise just logged. Empty info, or
                            // info equal to "error", always shows the exit-appid message.
                            if ("error".equalsIgnoreCase(emmStatus.status)) {
                                if (!TextUtils.isEmpty(emmStatus.info) && !emmStatus.info.equalsIgnoreCase("error")) {
                                    if (AnalyticsAgent.isForceConnected) {
                                        showDialog(ctx, EResources.display_mamforbidden_msg, mCurWData, TYPE_FORBIDDEN);
                                    } else {
                                        Log.w("EMM SubWidgetReport", "Verify Cancelled ===Error Network");
                                    }
                                } else {
                                    showDialog(ctx, ResoureFinder.getInstance().getString(ctx, "exit_message_appid"),
                                            mCurWData, TYPE_FORBIDDEN);
                                }
                            }
                            // For example, forceUpdate "true" with needConfirm "false" enters the
                            // block but sets no wait, so checks go on at once. needConfirm "true"
                            // with forceUpdate "false" waits for the user.
                            if (!TextUtils.isEmpty(emmStatus.newAppUrl) && (!"false".equals(emmStatus.forceUpdate)
                                    || !"false".equals(emmStatus.needConfirm)) && isAppStorePluginExist()) {
                                // If confirmation is needed and the update is forced, this thread
                                // ends at once. If it is not forced, the thread polls every 2500
                                // ms until the receiver clears isWaitingForUpdate or the thread
                                // is stopped.
                                if ("true".equals(emmStatus.needConfirm)) {
                                    if ("true".equals(emmStatus.forceUpdate)) {
                                        LogUtils.i(TAG, "force updating sub widget, analytics thread stop!");
                                        stopSelf();
                                        return;
                                    }
                                    isWaitingForUpdate = true;
                                    LogUtils.i(TAG, "waiting for user's update selection!");
                                }
                                // Also left when a "doUpdateWithConfirm" event calls stopSelf,
                                // since isRunning then fails the check after the next sleep.
                                while (isWaitingForUpdate) {
                                    try {
                                        sleep(2500);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (!isRun || !isRunning) {
                                        LogUtils.i(TAG, "updating sub widget, analytics thread stop!");
                                        return;
                                    }
                                }
                            }
                            LogUtils.i(TAG, "checking sub widget status...");
                            // Status "000" means the sub-widget is suspended. The server's info is
                            // shown if meaningful, otherwise a built-in message.
                            if (AnalyticsAgent.widgetStatus && "000".equalsIgnoreCase(emmStatus.widgetStatus)) {
                                if (!TextUtils.isEmpty(emmStatus.info) && !emmStatus.info.equalsIgnoreCase("error")) {
                                    showDialog(ctx, emmStatus.info, mCurWData, TYPE_FORBIDDEN);
                                } else {
                                    showDialog(ctx, "\u8be5\u5b50\u5e94\u7528\u6682\u505c\u670d\u52a1", mCurWData, TYPE_FORBIDDEN);
                                }
                            }
                            // Preferences are kept per appId, so each sub-widget's parameters stay
                            // separate.
                            SharedPreferences sp = ctx.getSharedPreferences("saveData" + mCurWData.m_appId, Context.MODE_PRIVATE);
                            if (!AnalyticsAgent.widgetParam) {
                                emmStatus.appParam = "";
                            }
                            // appParam is always written, and blanked when widget parameters are
                            // disabled, so a stale value is never left behind.
                            sp.edit().putString("appParam", emmStatus.appParam).commit();
                            // disablePlugins and disableWindows are written only when non-empty,
                            // so an empty answer keeps the previously stored lists.
                            if (!TextUtils.isEmpty(emmStatus.widgetPlugins)) {
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putString("disablePlugins", emmStatus.widgetPlugins);
                                editor.commit();
                            }
                            if (!TextUtils.isEmpty(emmStatus.widgetWnds)) {
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putString("disableWindows", emmStatus.widgetWnds);
                                editor.commit();
                            }
                            if (AnalyticsAgent.widgetAnalytics) {
                                // A null or non-numeric reportMethod throws NumberFormatException,
                                // which the catch below treats like a network failure.
                                m_strategy = Integer.valueOf(emmStatus.reportMethod);
                                isRun = true;
                            } else {
                                // With analytics disabled, the loop ends after this pass and the
                                // common pause.
                                isRun = false;
                            }
                        } else if (AnalyticsAgent.isForceConnected) {
                            showDialog(ctx, EResources.display_mamfail_msg, mCurWData, TYPE_NETWORK_ERROR);
                        } else {
                            Log.w("EMM SubWidgetReport", "Verify Cancelled : Error Network");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AnalyticsUtility.log("EMM SubWidgetReport " + e.getMessage());
                        if (AnalyticsAgent.isForceConnected) {
                            showDialog(ctx, EResources.display_mamfail_msg, mCurWData, TYPE_NETWORK_ERROR);
                        } else {
                            Log.w("EMM SubWidgetReport", "Verify Cancelled : Error Network");
                        }
                    }
                    try {
                        // Together with the common 3-second pause, a failed verification is
                        // retried roughly every 8 seconds.
                        sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;
                case 0:
                    // Strategy 0 posts the stored data only on the first pass. Every later pass
                    // only collects new data into local storage with a null result.
                    if (!strategyStartReport) {
                        Log.i("subWidgetReportThread", "REPORT_STRATEGY_START");
                        String reportData = AnalyticsUtility.getReportData(ctx, mCurWData.m_appId);
                        if (TextUtils.isEmpty(reportData)) {// 无数据
                            try {
                                sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {// 有数据
                            String res = AnalyticsHttpClient.sendPostData(reportData,
                                    new StringBuilder(url_report).
                                            append(AnalyticsUtility.getWidgetSoftToken(ctx, mCurWData.m_appkey)).toString(), ctx);
                            // The server response goes to saveReportData along with the data,
                            // which handles it.
                            AnalyticsUtility.saveReportData(ctx, mCurWData.m_appId, reportData, res);
                        }
                        strategyStartReport = true;
                    } else {
                        AnalyticsUtility.saveReportData(ctx, mCurWData.m_appId, AnalyticsUtility.collectReportData(mCurWData), null);
                    }
                    try {
                        sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    LogUtils.i("subWidgetReportThread", "REPORT_STRATEGY_REALTIME");
                    // Realtime strategy: newly collected data and stored data are joined and
                    // posted on every pass.
                    String realtimeReportData = AnalyticsUtility.collectReportData(mCurWData);
                    realtimeReportData += AnalyticsUtility.getReportData(ctx, mCurWData.m_appId);
                    if (!(realtimeReportData == null || realtimeReportData.length() == 0)) {
                        String res = AnalyticsHttpClient.sendPostData(realtimeReportData,
                                new StringBuilder(url_report).
                                        append(AnalyticsUtility.getWidgetSoftToken(ctx, mCurWData.m_appkey))
                                        .toString(), ctx);
                        AnalyticsUtility.saveReportData(ctx, mCurWData.m_appId, realtimeReportData, res);
                        LogUtils.d("debug", "REPORT_STRATEGY_REALTIME res == " + res);
                        // After a post the pass waits 5 + 3 seconds; an empty batch waits only 1 +
                        // 3.
                        try {
                            sleep(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    break;

                case 2:
                    Log.i("subWidgetReportThread", "REPORT_STRATEGY_DAILY");
                    // The last successful daily report time; null means none is stored yet.
                    String time = AnalyticsUtility.getReportTime(ctx, mCurWData.m_appId);
                    String res = null;
                    String dailyReportData = AnalyticsUtility.collectReportData(mCurWData);
                    dailyReportData += AnalyticsUtility.getReportData(ctx, mCurWData.m_appId);
                    if (dailyReportData == null || dailyReportData.length() == 0) {
                        try {
                            sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    // With no stored time, data is posted at once. The time is recorded only on a
                    // "success" status, so a failed first post is retried next pass.
                    if (time == null) { // 第一时间
                        res = AnalyticsHttpClient.sendPostData(dailyReportData,
                                new StringBuilder(url_report).
                                        append(AnalyticsUtility.getWidgetSoftToken(ctx, mCurWData.m_appkey)).toString(), ctx);
                        String status = AnalyticsUtility.saveReportData(ctx, mCurWData.m_appId, dailyReportData, res);
                        if ("success".equals(status)) {
                            AnalyticsUtility.setReportTime(ctx, mCurWData.m_appId);
                        }
                        // Leaves without the 5-second sleep; only the common 3-second pause
                        // follows.
                        break;
                    } else { // db中有时间
                        String newTime = AnalyticsUtility.getNowTime();
                        // new Date(String) uses the legacy Date.parse rules, so the stored and
                        // current time strings must be in a form it accepts.
                        Date oldDate = new Date(time);
                        Date newDate = new Date(newTime);
                        // Until a day has passed since the last successful report, data is only
                        // collected locally.
                        if (newDate.getTime() - oldDate.getTime() > DateUtils.DAY_IN_MILLIS) {
                            res = AnalyticsHttpClient.sendPostData(dailyReportData,
                                    new StringBuilder(url_report).
                                            append(AnalyticsUtility.getWidgetSoftToken(ctx, mCurWData.m_appkey)).toString(), ctx);
                            String status = AnalyticsUtility.saveReportData(ctx, mCurWData.m_appId, dailyReportData, res);
                            if ("success".equals(status)) {
                                AnalyticsUtility.setReportTime(ctx, mCurWData.m_appId);
                            }
                        } else {
                            // A null result stores the data for a later upload without marking
                            // anything as sent.
                            AnalyticsUtility.saveReportData(ctx, mCurWData.m_appId, dailyReportData, null);
                        }
                    }
                    LogUtils.d("debug", "REPORT_STRATEGY_DAILY res == " + res);
                    try {
                        sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;

                case 3:
                    Log.i("subWidgetReportThread", "REPORT_STRATEGY_WIFI");
                    // The WiFi strategy posts only on a network reported as "WIFI". On other
                    // networks new data is only saved locally.
                    if ("WIFI".equals(AnalyticsUtility.getNetName(ctx))) {
                        String wifiReportData = AnalyticsUtility.collectReportData(mCurWData);
                        wifiReportData += AnalyticsUtility.getReportData(ctx, mCurWData.m_appId);
                        if (TextUtils.isEmpty(wifiReportData)) {// 无数据
                            try {
                                sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        // The WiFi post path has no 5-second sleep, so batches go out about every
                        // 3 seconds while data keeps coming.
                        res = AnalyticsHttpClient.sendPostData(wifiReportData,
                                new StringBuilder(url_report).
                                        append(AnalyticsUtility.getWidgetSoftToken(ctx, mCurWData.m_appkey)).toString(), ctx);
                        AnalyticsUtility.saveReportData(ctx, mCurWData.m_appId, wifiReportData, res);
                        LogUtils.d("debug", "REPORT_STRATEGY_WIFI res == " + res);
                    } else {
                        AnalyticsUtility.saveReportData(ctx, mCurWData.m_appId, AnalyticsUtility.collectReportData(mCurWData), null);
                        try {
                            sleep(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // An unknown reportMethod value keeps the thread idling in 4-second steps with
                // nothing reported.
                default:

                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;
            }


            // Every pass ends with this pause before the stop checks, so a stop request takes
            // effect up to 3 seconds late.
            try {
                sleep(3000);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!isRun) {
                break;
            }
            if (!isRunning) {
                break;
            }



        }
        // Unregisters the receiver if it is still registered when the loop exits through isRun or
        // isRunning.
        stopSelf();


    }


    /**
     * Network errors are absorbed silently up to MAX_RETRY_TIMES (3) times, leaving isRun true so
     * the verify step repeats. The fourth error, and every forbidden case, shows a blocking
     * dialog. The calling thread then spins on isWait until a button clears it.
     */
    private void showDialog(final Context context, final String text, final WWidgetData data,
                            final int type) {
        // The retry counter is logged before each dialog decision, to help trace absorbed network
        // errors.
        LogUtils.i("EMM", "retry times == "+curRetryTimes);
        // Example: the first three network errors raise curRetryTimes from 0 to 3 and return
        // silently. The fourth, seen with curRetryTimes at 3, shows the dialog.
        if (type == TYPE_NETWORK_ERROR && curRetryTimes < MAX_RETRY_TIMES) {
            curRetryTimes++;
            isRun = true;
            return;
        }
        isWait = true;
        // Without an Activity no dialog can be shown, so the method returns before blocking.
        if (context instanceof Activity) {
            Runnable showDialog = new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(EResources.display_error_title).setMessage(text)
                            .setCancelable(false).setPositiveButton(EResources.display_button_sub_exit, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // Exiting finishes the sub-widget through AnalyticsAgent and clears
                            // isRun, so the loop ends after its current pass.
                            AnalyticsAgent.getInstance().finishWidget(text, data.m_appId);
                            isWait = false;
                            isRun = false;
                        }
                    });
                    // Only network errors offer a restart. It resets the retry count so three more
                    // silent retries follow.
                    if (type == TYPE_NETWORK_ERROR) {
                        builder.setNegativeButton(EResources.display_button_restart, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                isWait = false;
                                isRun = true;
                                curRetryTimes = 0;
                                dialog.dismiss();
                            }
                        });
                    }
                    builder.show();
                }
            };
            ((Activity) context).runOnUiThread(showDialog);
        } else {
            return;
        }
        // showDialog is called only from run(), so this wait blocks the analytics thread, not the
        // UI thread that shows the dialog.
        while (isWait) {
            try {
                sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Probes the app-store plugin by class name. When the class is absent, the exception is logged
     * and false is returned, so update handling in run() is skipped.
     */
    private boolean isAppStorePluginExist() {
        boolean isExist = false;
        try {
            Class.forName("org.sytavik.wbpalmstar.plugin.uexappstoremgr.EUExAppStoreMgr");
            isExist = true;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return isExist;
    }
}
