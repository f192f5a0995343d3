/*
 * Drives the app-store plug-in end to end under Robolectric in one test method. It opens the store
 * and then the user's apps through EUExAppStoreMgr, and reaches each screen through the window's
 * LocalActivityManager by the tag the plug-in started it under. Each step waits until that
 * screen's lists fill, so the order of calls matters. The store is left with its back button
 * before my apps opens. The first grid cell is tapped twice, first to reach the installed state
 * and then to open it. Only after that is the analytics agent started for a sub-widget, whose
 * saved preferences are printed.
 */
package org.sytavik.wbpalmstar;

import static org.sytavik.wbpalmstar.StubHost.lists;
import static org.sytavik.wbpalmstar.StubHost.waitFor;

import android.app.ActivityGroup;
import android.view.View;
import android.widget.AdapterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.EUExAppStoreMgr;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * The engine's part, against the stub server that the README's start command runs: a window, the
 * plug-in's open and openMyApp as a page calls them, a user's tap, and the analytics agent's start
 * for the opened sub-widget. It prints what the screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreExample {

    @Test
    public void run() throws Exception {
        ActivityGroup window = StubHost.engineWindow();
        EUExAppStoreMgr plugin = new EUExAppStoreMgr(window);
        // The same JSON goes to both calls; start always writes softToken but writes userName,
        // userPsw and token only when they are present.
        String params = "{\"softToken\":\"demo\",\"userName\":\"zhang\",\"userPsw\":\"pw\",\"token\":\"tgt\"}";

        plugin.open(new String[] { params });
        // The tag must match the one start passed to LocalActivityManager, or getActivity returns
        // null here.
        final View store = window.getLocalActivityManager().getActivity("AppStoreMainActivityTAG").getWindow().getDecorView();
        // Passes only once the store screen shows three lists.
        waitFor("the store's lists", () -> lists(store).size() == 3);
        System.out.println("store: " + StubHost.text(store) + " " + lists(store));
        store.findViewById(window.getResources().getIdentifier("back", "id", window.getPackageName())).performClick();

        plugin.openMyApp(new String[] { params });
        final View myApps = window.getLocalActivityManager().getActivity("MyAppActivityTAG").getWindow().getDecorView();
        waitFor("my apps", () -> !lists(myApps).isEmpty() && !lists(myApps).get(0).isEmpty());
        System.out.println("my apps: " + lists(myApps));
        final AdapterView<?> grid = StubHost.adapterViews(myApps).get(0);
        // getView with a null convertView inflates a fresh row bound to position 0; its click
        // calls ViewDataManager2.launch with flag 0 while the app's state is not 4.
        grid.getAdapter().getView(0, null, grid).performClick();
        waitFor("the installed widget", () -> StubHost.rows(grid).get(0).endsWith("已安装"));
        // The second tap now reads state 4 and passes flag 1 to launch.
        grid.getAdapter().getView(0, null, grid).performClick();
        waitFor("the opened widget", () -> !EUExBase.OPEN_SUB_WIDGETS.isEmpty());
        System.out.println("my apps: " + lists(myApps) + ", open sub-widgets: " + EUExBase.OPEN_SUB_WIDGETS);

        WWidgetData widget = new WWidgetData();
        widget.m_appId = "wgt.contacts";
        widget.m_appkey = "key-contacts";
        AnalyticsAgent.getInstance().onSubWidgetStart(widget, window);
        AnalyticsAgent.onEvent(widget.m_appId, "open");
        // The report counts as done once the preferences file named saveData plus the app id, here
        // saveDatawgt.contacts, holds appParam.
        waitFor("the start-up report", () -> window.getSharedPreferences("saveData" + widget.m_appId, 0).contains("appParam"));
        System.out.println("sub-widget " + widget.m_appId + " settings: " + window.getSharedPreferences("saveData" + widget.m_appId, 0).getAll());
    }
}
