/*
 * Searches the store by name. Each press of the search button trims the text and rejects an empty
 * query with a toast. Otherwise it reloads the same list through AppListFragment.loadAppList, with
 * the URI-encoded word as the name parameter.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.CommonUtility;

/**
 * 按名称搜索应用
 */
public class AppSearchActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(EUExUtil.getResLayoutID("plugin_cmappstore_search"));
		final EditText searchText = (EditText) findViewById(EUExUtil.getResIdID("searchText"));
		final ListView list = (ListView) findViewById(EUExUtil.getResIdID("listView3"));
		findViewById(EUExUtil.getResIdID("searchButton")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String word = searchText.getText().toString().trim();
				if (word.length() == 0) {
					Toast.makeText(AppSearchActivity.this, "请输入搜索内容", Toast.LENGTH_SHORT).show();
					return;
				}
				// Uri.encode turns spaces and non-ASCII characters into percent escapes, so the
				// word "a b" is sent as a%20b.
				AppListFragment.loadAppList(AppSearchActivity.this, list, CommonUtility.URL_STORE_APPS + "name=" + Uri.encode(word));
			}
		});
	}
}
