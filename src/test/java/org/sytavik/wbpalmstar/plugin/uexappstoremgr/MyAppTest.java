/*
 * Robolectric tests of the My Apps grid, opened through EUExAppStoreMgr.openMyApp against the stub
 * server; setUp waits until the grid holds the server's five apps. A row reads as the app name
 * followed by 已安装 or 未安装, and the install and open helpers click a row's view by that text. The
 * tests cover merging with locally recorded apps, installs that succeed or fail, update checks on
 * opening with their broadcasts, a forced update recorded as pending, and a native app installed
 * from an APK.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.sytavik.wbpalmstar.StubHost.rows;
import static org.sytavik.wbpalmstar.StubHost.waitFor;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.GridView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.sytavik.wbpalmstar.StubHost;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.bean.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppBeanDao;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppDownTask;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppTaskList;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.CommonUtility;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.ViewDataManager2;

@RunWith(RobolectricTestRunner.class)
public class MyAppTest {
    /**
     * Broadcast action for update events; updateEvents reads their appId and type extras.
     */
    private static final String UPDATE_ACTION = "org.sytavik.emm.widgetupdate.event.action";
    private MyAppActivity myApps;
    private GridView grid;

    @Before
    public void setUp() throws Exception {
        StubHost.startServer();
        ActivityGroup window = StubHost.engineWindow();
        new EUExAppStoreMgr(window).openMyApp(new String[] { "{\"softToken\":\"t1\"}" });
        myApps = (MyAppActivity) window.getLocalActivityManager().getActivity(MyAppActivity.TAG);
        grid = (GridView) myApps.findViewById(EUExUtil.getResIdID("gridView"));
        // The five apps come from the stub server, so setUp ends in a timeout when the server
        // doesn't answer.
        waitFor("my apps", () -> grid.getAdapter().getCount() == 5);
    }

    private void install(final String name) throws Exception {
        // indexOf is -1 when the app isn't shown as not installed, so this helper is meant only
        // for apps not yet installed.
        int position = rows(grid).indexOf(name + " 未安装");
        grid.getAdapter().getView(position, null, grid).performClick();
        // Installing runs in the background and counts as done once the row's text changes to 已安装.
        waitFor(name + " installed", () -> rows(grid).contains(name + " 已安装"));
    }

    private void open(String name) {
        grid.getAdapter().getView(rows(grid).indexOf(name + " 已安装"), null, grid).performClick();
    }

    private List<String> updateEvents() {
        List<String> events = new ArrayList<String>();
        // The shadow application keeps every broadcast sent during the test, so events from
        // earlier steps stay in the list.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (UPDATE_ACTION.equals(intent.getAction())) {
                events.add(intent.getStringExtra("appId") + " " + intent.getStringExtra("type"));
            }
        }
        return events;
    }

    @Test
    public void myAppsMergesTheServerListWithTheInstalledApps() throws Exception {
        // State 4 is what the install test finds on a freshly installed widget. Recording it with
        // version 1.1 must make the row show as installed.
        AppBean installed = new AppBean(new JSONObject("{\"id\":\"4\",\"appId\":\"wgt.notice\",\"appName\":\"公告\",\"appVer\":\"1.1\",\"state\":4}"));
        new AppBeanDao(myApps).addAppBean(installed);
        myApps.refreshLocalAppData();
        waitFor("the merged list", () -> rows(grid).contains("公告 已安装"));
        // Server order is kept and only 公告 is marked, so merging changes states, not positions.
        assertEquals("[通讯录 未安装, 考勤 未安装, 审批 未安装, 公告 已安装, 企业邮箱 未安装]", rows(grid).toString());
    }

    @Test
    public void installingAWidgetReportsDownloadsUnpacksAndRecordsIt() throws Exception {
        install("通讯录");
        // An installed widget is unpacked into a folder named by its appId under WIDGET_SAVE_PATH.
        // It is recorded with state 4 and that folder.
        assertTrue(new File(CommonUtility.WIDGET_SAVE_PATH, "wgt.contacts/config.xml").exists());
        AppBean app = new AppBeanDao(myApps).getApp("wgt.contacts");
        assertEquals(4, app.getState());
        assertEquals(new File(CommonUtility.WIDGET_SAVE_PATH, "wgt.contacts").getPath(), app.getInstallPath());

        // With the server down the download must fail with a toast and leave the app not
        // installed. finally restarts the server for the later steps and tests.
        StubHost.stopServer();
        try {
            grid.getAdapter().getView(rows(grid).indexOf("考勤 未安装"), null, grid).performClick();
            waitFor("the failure", () -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            StubHost.startServer();
        }
        assertTrue(rows(grid).contains("考勤 未安装"));

        // An empty file where the widget folder would go must make unpacking fail, and the
        // progress dialog must then be closed.
        assertTrue(new File(CommonUtility.WIDGET_SAVE_PATH, "wgt.attend").createNewFile());
        grid.getAdapter().getView(rows(grid).indexOf("考勤 未安装"), null, grid).performClick();
        waitFor("the failed unpacking", () -> "安装失败!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void openingAnInstalledWidgetChecksForItsUpdate() throws Exception {
        // 通讯录 has no update: opening it broadcasts updateCancelled, and the widget is among the
        // open sub-widgets.
        install("通讯录");
        open("通讯录");
        waitFor("no update", () -> updateEvents().contains("wgt.contacts updateCancelled"));
        assertTrue(EUExBase.OPEN_SUB_WIDGETS.contains("wgt.contacts"));

        install("考勤");
        open("考勤");
        // 考勤 has version 1.1 on offer, and declining the dialog broadcasts updateCancelled.
        AlertDialog dialog = updateDialog(null);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("cancelled", () -> updateEvents().contains("wgt.attend updateCancelled"));

        open("考勤");
        // Accepting on the second opening must install 1.1 and broadcast doUpdateWithConfirm. It
        // must also take the widget out of the open sub-widgets and show it installed again.
        updateDialog(dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the new version", () -> "1.1".equals(new AppBeanDao(myApps).getApp("wgt.attend").getAppVer()));
        assertTrue(updateEvents().contains("wgt.attend doUpdateWithConfirm"));
        assertFalse(EUExBase.OPEN_SUB_WIDGETS.contains("wgt.attend"));
        waitFor("the refreshed grid", () -> rows(grid).contains("考勤 已安装"));
    }

    private AlertDialog updateDialog(AlertDialog previous) throws Exception {
        // Waits for a dialog other than previous, so the dialog from the second opening isn't
        // mistaken for the one already dismissed.
        waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != previous
                && "考勤 1.1：新增外勤打卡".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aForcedUpdateIsDownloadedAndRecordedAsPending() throws Exception {
        // 审批 has a forced update, and opening it must record version 2.0 for id 3 in the updates
        // table.
        install("审批");
        open("审批");
        waitFor("the pending update", () -> pendingUpdate("3") != null);
        assertEquals("2.0", pendingUpdate("3"));
    }

    private String pendingUpdate(String id) {
        // Returns the pending version from the updates table, or null when there is no row; the
        // cursor is closed in finally.
        Cursor c = AppDownTask.DatabaseHelper.getDB(myApps).rawQuery("SELECT version FROM updates WHERE id=?", new String[] { id });
        try {
            return c.moveToNext() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void aNativeAppDownloadsItsApkAndAsksAndroidToInstallItAndItsRecordIsKept() throws Exception {
        // A native app ends with an ACTION_VIEW intent for an APK file, which hands the install to
        // Android.
        grid.getAdapter().getView(rows(grid).indexOf("企业邮箱 未安装"), null, grid).performClick();
        waitFor("the install intent", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertTrue(apk.getName().endsWith(".apk"));

        // A fresh ViewDataManager2 with nulls and an empty AppTaskList, used only to read the
        // download records.
        ViewDataManager2 records = new ViewDataManager2(myApps, null, null, new AppTaskList());
        String url = rowsApp("企业邮箱").getDownloadUrl();
        // The download record gives the file path and, as text, its length. getDownFileFromDb
        // gives the same path by URL, and after deleteUpdateFromDb the URL finds nothing.
        assertEquals(apk.getPath(), records.getFilePathFromDownload(myApps, url)[0]);
        assertEquals(String.valueOf(apk.length()), records.getFilePathFromDownload(myApps, url)[1]);
        assertEquals(apk.getPath(), records.getDownFileFromDb(url));
        records.deleteUpdateFromDb(url);
        assertNull(records.getDownFileFromDb(url));
    }

    /**
     * Finds an app in the grid's adapter by name, or null when none matches.
     */
    private AppBean rowsApp(String name) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            AppBean app = (AppBean) grid.getAdapter().getItem(i);
            if (name.equals(app.getAppName())) {
                return app;
            }
        }
        return null;
    }
}
