/*
 * Robolectric tests of the app store opened through EUExAppStoreMgr.open in an engine window,
 * against the stub server that StubHost starts. Each test opens the store with a JSON argument and
 * finds views by resource name. For each activity the store starts, the test builds it from the
 * recorded intent. Lists load in the background, so checks go through waitFor, which idles the
 * main looper until a condition holds or 60 seconds pass. The tests cover the tab bar and paging,
 * the three server-fed lists, categories kept for offline use, and search.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.sytavik.wbpalmstar.StubHost.lists;
import static org.sytavik.wbpalmstar.StubHost.waitFor;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.sytavik.wbpalmstar.StubHost;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;

@RunWith(RobolectricTestRunner.class)
public class AppStoreTest {
    /**
     * A new engine window for every test, with EUExUtil set up on it so resource names resolve to
     * ids.
     */
    private ActivityGroup window;

    @Before
    public void setUp() throws Exception {
        // startServer returns at once when the port already answers, so only the first test that
        // needs the stub starts it.
        StubHost.startServer();
        window = StubHost.engineWindow();
    }

    /**
     * Passes one JSON string with softToken and userName, then fetches the store from the window's
     * LocalActivityManager by its TAG; the result is null when the store wasn't started.
     */
    private AppStoreMainActivity open(String softToken) {
        new EUExAppStoreMgr(window).open(new String[] { "{\"softToken\":\"" + softToken + "\",\"userName\":\"zhang\"}" });
        return (AppStoreMainActivity) window.getLocalActivityManager().getActivity(AppStoreMainActivity.TAG);
    }

    private ViewGroup content() {
        return (ViewGroup) window.findViewById(android.R.id.content);
    }

    /**
     * The cast is unchecked, so asking for the wrong view type fails with a ClassCastException
     * where the result is used.
     */
    private static <T> T view(Activity activity, String id) {
        return (T) activity.findViewById(EUExUtil.getResIdID(id));
    }

    /**
     * Robolectric only records startActivity calls, so this helper checks the class in the next
     * recorded intent, then builds and sets up that activity from it.
     */
    private <T extends Activity> T started(Class<T> type) {
        Intent intent = shadowOf(window).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Expects four titles in the order 精品, 排行, 分类, 最新, so page 2 is the category page used in a
     * later test.
     */
    @Test
    public void storeOpensWithItsTabsTurnsPagesAndCloses() throws Exception {
        AppStoreMainActivity store = open("t1");
        assertSame(store.getWindow().getDecorView(), content().getChildAt(0));
        // Child 0 of the scroll view is the LinearLayout that holds one TextView per title.
        ViewGroup titles = (ViewGroup) ((ViewGroup) view(store, "scrollView")).getChildAt(0);
        assertEquals("精品 排行 分类 最新", StubHost.text(titles));
        ViewPager pager = view(store, "viewpager");

        // Tapping title 1 must turn the pager and set the title-click flag.
        titles.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(store.isTitleClick());
        pager.setCurrentItem(3);
        // Turning the pager in code must still move the highlight: title 3 takes the selected
        // colour and title 1 goes back to the normal one.
        assertEquals(0xFF1E5AA8, ((TextView) titles.getChildAt(3)).getCurrentTextColor());
        assertEquals(0xFF555555, ((TextView) titles.getChildAt(1)).getCurrentTextColor());

        ((View) view(store, "search")).performClick();
        started(AppSearchActivity.class);

        ((View) view(store, "back")).performClick();
        // Back must remove the store's window from the content view and the activity from the
        // manager.
        assertEquals(0, content().getChildCount());
        assertNull(window.getLocalActivityManager().getActivity(AppStoreMainActivity.TAG));

        // An empty softToken is refused with a toast, and the store is either never created or
        // already finishing.
        AppStoreMainActivity refused = open("");
        assertEquals("softToken为空!", ShadowToast.getTextOfLatestToast());
        assertTrue(refused == null || refused.isFinishing());
    }

    @Test
    public void listTabsShowTheirAppsFromTheServer() throws Exception {
        // Three lists load from the stub server. contains keeps the check independent of the order
        // in which the lists are found.
        final AppStoreMainActivity store = open("t1");
        waitFor("the three app lists", () -> lists(store.getWindow().getDecorView()).size() == 3);
        List<List<String>> shown = lists(store.getWindow().getDecorView());
        assertTrue(shown.contains(Arrays.asList("通讯录", "考勤", "企业邮箱")));
        assertTrue(shown.contains(Arrays.asList("通讯录", "审批", "报表")));
        assertTrue(shown.contains(Arrays.asList("考勤", "公告", "企业邮箱")));
    }

    @Test
    public void categoryTabListsTheCategoriesKeepsThemForOfflineSurvivesBeingLeftAndOpensOne() throws Exception {
        final AppStoreMainActivity store = open("t1");
        ((ViewPager) view(store, "viewpager")).setCurrentItem(2);
        // Page 2 loads 办公 and 工具 while the network is up.
        waitFor("the categories", () -> lists(store.getWindow().getDecorView()).contains(Arrays.asList("办公", "工具")));

        ((View) view(store, "back")).performClick();
        // The second visit leaves while the category page may still be loading. The sleep and the
        // idle let that work end before the network goes off.
        AppStoreMainActivity left = open("t1");
        ((ViewPager) view(left, "viewpager")).setCurrentItem(2);
        ((View) view(left, "back")).performClick();
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        // With no active network info NetUtility.isNetworkAvailable returns false, so the next
        // visit is offline.
        shadowOf((ConnectivityManager) window.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        final AppStoreMainActivity offline = open("t1");
        ((ViewPager) view(offline, "viewpager")).setCurrentItem(2);
        // Offline, the categories must come from the copy kept on the first visit, and the
        // no-network toast must show.
        waitFor("the cached categories", () -> lists(offline.getWindow().getDecorView()).contains(Arrays.asList("办公", "工具")));
        assertEquals("无网络连接，请检查", ShadowToast.getTextOfLatestToast());

        // Row 1 of the category adapter is 工具. Clicking its row view must start
        // AppCategoryListActivity, whose list must then show that category's apps.
        for (AdapterView<?> list : StubHost.adapterViews(offline.getWindow().getDecorView())) {
            if (list.getAdapter() instanceof CategoryFragmentListAdapter) {
                list.getAdapter().getView(1, null, list).performClick();
            }
        }
        final AppCategoryListActivity category = started(AppCategoryListActivity.class);
        waitFor("the category's apps", () -> lists(category.getWindow().getDecorView()).contains(Arrays.asList("公告", "报表", "企业邮箱")));
    }

    @Test
    public void searchFindsAppsByNameRefusesAnEmptyWordAndShowsADetail() throws Exception {
        ((View) view(open("t1"), "search")).performClick();
        final AppSearchActivity search = started(AppSearchActivity.class);
        ((View) view(search, "searchButton")).performClick();
        // An empty search word gets a toast, and no adapter is set on the result list.
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
        assertNull(((ListView) view(search, "listView3")).getAdapter());

        ((EditText) view(search, "searchText")).setText("考");
        ((View) view(search, "searchButton")).performClick();
        // "考" must match only 考勤.
        waitFor("the found apps", () -> lists(search.getWindow().getDecorView()).contains(Arrays.asList("考勤")));

        ListView found = view(search, "listView3");
        // Clicking the item at position 0 must open a detail dialog, with the app name as title
        // and the version plus description as message.
        found.performItemClick(null, 0, 0);
        waitFor("the detail", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("考勤", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("版本：1.0\n上下班打卡", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
