/*
 * Shows the apps of one category. The category name from the launching intent becomes the title,
 * and in URI-encoded form it becomes the category query of the store-apps URL that
 * AppListFragment.loadAppList downloads into the list.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.CommonUtility;

/**
 * 某一分类（extra "categoryName"）的应用列表
 */
public class AppCategoryListActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String categoryName = getIntent().getStringExtra("categoryName");
		setTitle(categoryName);
		setContentView(EUExUtil.getResLayoutID("plugin_cmappstore_category_fragment_listview"));
		ListView list = (ListView) findViewById(EUExUtil.getResIdID("listView3"));
		// URL_STORE_APPS is set by CommonUtility.init, so init must run before this screen starts.
		AppListFragment.loadAppList(this, list, CommonUtility.URL_STORE_APPS + "category=" + Uri.encode(categoryName));
	}
}
