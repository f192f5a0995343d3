/*
 * Tests, run under Robolectric against the local StubHost server, how AnalyticsAgent reports a
 * sub-widget's start-up and later events. They check that start-up settings land in the widget's
 * "saveData" preferences and that each event is kept or sent according to the strategy the test
 * expects for that widget. They also check that an update broadcast holds the start-up until that
 * widget's own cancel arrives, that error and paused answers show dialogs whose exit closes the
 * widget, and that failed reports are retried before a restart dialog. setUp starts the server,
 * and every test ends by stopping any live SubWidgetAnalyticsThread so no thread outlives its
 * test.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.sytavik.wbpalmstar.StubHost.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.sytavik.wbpalmstar.StubHost;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

@RunWith(RobolectricTestRunner.class)
public class SubWidgetAnalyticsTest {
    /**
     * The engine window handed to the agent; the tests also read its preferences, send broadcasts
     * through it and reach its system services.
     */
    private Activity window;

    @Before
    public void setUp() throws Exception {
        StubHost.startServer();
        window = StubHost.engineWindow();
    }

    @After
    public void stopThreads() {
        // Thread.getAllStackTraces lists every live thread, so this also catches the thread the
        // retry test starts directly.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof SubWidgetAnalyticsThread) {
                ((SubWidgetAnalyticsThread) thread).stopSelf();
            }
        }
    }

    private WWidgetData start(String appId) {
        WWidgetData data = new WWidgetData();
        data.m_appId = appId;
        data.m_appkey = "key-" + appId;
        // Marks the widget open before analytics starts, so the dialog tests can wait for it to
        // leave EUExBase.OPEN_SUB_WIDGETS; the key follows key-<appId>, e.g. key-wgt.contacts.
        EUExBase.openSubWidget(null, appId, data.m_appkey);
        AnalyticsAgent.getInstance().onSubWidgetStart(data, window);
        return data;
    }

    private String setting(String appId, String key) {
        // The file name is "saveData" plus the app id, e.g. saveDatawgt.contacts; null means the
        // key is not written yet.
        return window.getSharedPreferences("saveData" + appId, 0).getString(key, null);
    }

    private String stored(String appId) {
        return AnalyticsUtility.getReportData(window, appId);
    }

    private void broadcast(String appId, String type) {
        Intent intent = new Intent("org.sytavik.emm.widgetupdate.event.action");
        intent.putExtra("appId", appId);
        intent.putExtra("type", type);
        intent.setPackage(window.getPackageName());
        window.sendBroadcast(intent);
    }

    private AlertDialog dialog(String message) throws Exception {
        // An earlier dialog may still be the latest one, so this waits until the latest dialog
        // shows exactly this message.
        waitFor(message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void startUpIsReportedItsSettingsKeptAndReportsGoOutByStrategies023() throws Exception {
        start("wgt.contacts");
        start("wgt.approve");
        start("wgt.notice");
        // Settings are written asynchronously, so the test waits for appParam before asserting the
        // other two keys.
        waitFor("the settings", () -> "dept=sales".equals(setting("wgt.contacts", "appParam")));
        assertEquals("uexCamera", setting("wgt.contacts", "disablePlugins"));
        assertEquals("settings", setting("wgt.contacts", "disableWindows"));

        AnalyticsAgent.onEvent("wgt.contacts", "open");
        // Each kept event is expected to end the stored data as " <event>\n".
        waitFor("strategy 0 keeps later data", () -> stored("wgt.contacts").endsWith(" open\n"));

        AnalyticsAgent.onEvent("wgt.approve", "open");
        // A report time appearing shows the first data was sent, after which nothing should remain
        // stored.
        waitFor("strategy 2 sends the first data", () -> AnalyticsUtility.getReportTime(window, "wgt.approve") != null);
        assertEquals("", stored("wgt.approve"));
        AnalyticsAgent.onEvent("wgt.approve", "close");
        waitFor("strategy 2 keeps data within the day", () -> stored("wgt.approve").endsWith(" close\n"));

        AnalyticsAgent.onEvent("wgt.notice", "open");
        waitFor("strategy 3 keeps data off Wi-Fi", () -> stored("wgt.notice").endsWith(" open\n"));
        // Switching the shadow network to connected Wi-Fi is what should let strategy 3 send the
        // data it kept.
        shadowOf((ConnectivityManager) window.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        waitFor("strategy 3 sends on Wi-Fi", () -> stored("wgt.notice").isEmpty());
    }

    @Test
    public void aConfirmedUpdateWaitsForItsOwnCancelThenReportsGoOutByStrategy1() throws Exception {
        start("wgt.attend");
        waitFor("the start-up answer", () -> window.getSharedPreferences("emmAnalyticswgt.attend", 0).contains("startReportResult"));
        // A cancel for another widget must not release wgt.attend's start-up.
        broadcast("wgt.other", "updateCancelled");
        broadcast("wgt.attend", "updateStarted");
        ShadowLooper.idleMainLooper();
        // Idling the main looper delivers the broadcasts, and the 3-second sleep gives a start-up
        // that was not held time to write appParam, so null here shows it is still waiting.
        Thread.sleep(3000);
        assertEquals("still waiting", null, setting("wgt.attend", "appParam"));
        broadcast("wgt.attend", "updateCancelled");
        waitFor("the wait released", () -> "shift=day".equals(setting("wgt.attend", "appParam")));

        AnalyticsAgent.onEvent("wgt.attend", "open");
        // Leaving AnalyticsAgent.EVENTS shows the event went out; the following sleep gives any
        // late store time to happen before checking nothing is kept.
        waitFor("strategy 1 sends at once", () -> !AnalyticsAgent.EVENTS.containsKey("wgt.attend"));
        Thread.sleep(1000);
        assertEquals("", stored("wgt.attend"));
    }

    @Test
    public void errorAndPausedAnswersShowTheirDialogsWhoseExitClosesTheWidget() throws Exception {
        start("wgt.unknown");
        // The message is found by the resource name exit_message_appid in the app's package, and
        // the positive button is the exit.
        dialog(window.getString(window.getResources().getIdentifier("exit_message_appid", "string", window.getPackageName())))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("wgt.unknown closed", () -> !EUExBase.OPEN_SUB_WIDGETS.contains("wgt.unknown"));

        start("wgt.report");
        dialog("报表系统维护中").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("wgt.report closed", () -> !EUExBase.OPEN_SUB_WIDGETS.contains("wgt.report"));
        // The paused message is also expected as the latest toast.
        assertEquals("报表系统维护中", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withForcedConnectionAFailedReportIsRetriedThreeTimesBeforeTheRestartDialog() throws Exception {
        // With the server stopped every report fails; the finally block restores the flag and the
        // server so later tests are unaffected.
        StubHost.stopServer();
        AnalyticsAgent.isForceConnected = true;
        try {
            long begin = System.currentTimeMillis();
            WWidgetData data = new WWidgetData();
            data.m_appId = "wgt.contacts";
            data.m_appkey = "key-contacts";
            new SubWidgetAnalyticsThread(data, window).start();
            AlertDialog failed = dialog(EResources.display_mamfail_msg);
            // More than 3 × 8000 = 24000 ms must pass before the dialog, matching three retries
            // about 8 seconds apart.
            assertTrue("three silent retries first", System.currentTimeMillis() - begin > 3 * 8000);
            assertEquals(EResources.display_button_restart, failed.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
            failed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        } finally {
            AnalyticsAgent.isForceConnected = false;
            StubHost.startServer();
        }
    }
}
