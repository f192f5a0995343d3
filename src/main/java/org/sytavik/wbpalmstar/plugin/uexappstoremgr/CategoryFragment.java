/*
 * Shows the list of app categories and loads it lazily the first time the fragment becomes
 * visible. downloadCategoryList reads the cached response from shared preferences, then fetches
 * the category URL in an AsyncTask. A successful response is written back to that cache; a failed
 * fetch falls back to the cached JSON. The result reaches the ListView through a
 * CategoryFragmentListAdapter, which is created on the first success and reloaded after that. The
 * asyncTask field is non-null only while a download is running and blocks a second download from
 * starting.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.bean.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppListJsonParser;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.CommonUtility;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.NetUtility;

public class CategoryFragment extends Fragment {
	protected static final String TAG = "CategoryFragment";
	public static final String CATEGORY_PREFS = "category_prefs";
	private ListView list;
	private CategoryFragmentListAdapter adapter;
	private Context mContext;
	private String url;
	private String resCache = null;
	private AsyncTask<Void, Void, ArrayList<AppBean>> asyncTask = null;


	/**
	 * The string is stored in the arguments Bundle under the key "hello".
	 */
	static CategoryFragment newInstance(String string) {
		CategoryFragment f = new CategoryFragment();
		Bundle args = new Bundle();
		args.putString("hello", string);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		url = CommonUtility.URL_CATEGORY_LIST;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// A hint that arrives before onCreate finds mContext null and starts nothing. Once the
		// adapter exists, later visibility changes do not download again.
		if (isVisibleToUser && adapter==null && mContext!=null) {
			downloadCategoryList(url);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		View v = inflater.inflate(EUExUtil.getResLayoutID("plugin_cmappstore_category_fragment_listview"), container, false);
		list = (ListView) v.findViewById(EUExUtil.getResIdID("listView3"));
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}


	/**
	 * 下载应用分类信息
	 * @param url
	 */
	public void downloadCategoryList(final String url) {

		// The cache is read here, on the calling thread, so that doInBackground can fall back to
		// it when the request fails.
		resCache = CommonUtility.readSharePreferFile(mContext,
				CATEGORY_PREFS);
		// Stops only when the device is offline and there is no cache; offline with a cache still
		// runs the task, which then shows the cached list.
		if (!NetUtility.isNetworkAvailable(mContext)&&TextUtils.isEmpty(resCache)){
			Toast.makeText(mContext,"网络故障",Toast.LENGTH_SHORT).show();
			return;
		}
	if(asyncTask == null) {
		asyncTask = new AsyncTask<Void, Void, ArrayList<AppBean>>() {
			Dialog progressDialog = null;

			@Override
			protected void onPreExecute() {
				progressDialog = CommonUtility.showLoadingDialog(mContext, "加载分类列表...");
				progressDialog.show();
			}

			@Override
			protected ArrayList<AppBean> doInBackground(Void... voids) {
				String res = CommonUtility.sendHttpRequestByGet(url, mContext);
				ArrayList<AppBean> result = AppListJsonParser.parseJsonArrayCategory(res);

				// The cache is replaced only when the network is up and parsing gave a non-null
				// list; a parsed empty list is cached as well.
				if (NetUtility.isNetworkAvailable(mContext) && result != null) {
					CommonUtility.writeToSharePreferFile(mContext, CATEGORY_PREFS, res);
				} else if (TextUtils.isEmpty(resCache)){
					return null;
				} else {
					// Fallback path: a cache that parses to an empty list gives null, so the user
					// sees the error toast rather than an empty list.
					ArrayList<AppBean> cache = AppListJsonParser.parseJsonArrayCategory(resCache);
					if (cache.size() > 0) {
						result = cache;
					} else {
						result = null;
					}
				}
				return result;
			}

			@Override
			protected void onPostExecute(final ArrayList<AppBean> result) {
				// Clearing the field on cancel lets a later call start a new task.
				if (isCancelled()) {
					asyncTask = null;
					return;
				}
				if (progressDialog != null)
					progressDialog.dismiss();
				if (result == null) {
					Toast.makeText(mContext, "网络错误或数据异常!", Toast.LENGTH_SHORT).show();
					Log.w(TAG, "result==null");
					asyncTask = null;
				} else {
					// When offline, a non-null result can only have come from the cache, so the
					// user is warned but the list is still shown.
					if (!NetUtility.isNetworkAvailable(mContext)) {
						Toast.makeText(mContext, "无网络连接，请检查", Toast.LENGTH_SHORT).show();
					}
					if (result.size() == 0) {
						Toast.makeText(mContext, "暂无数据!", Toast.LENGTH_SHORT).show();
						Log.w(TAG, "no apps");
						asyncTask = null;

					} else {
						((Activity) mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (adapter != null) {
									adapter.reload(result);
								} else {
									adapter = new CategoryFragmentListAdapter(mContext, result);
									list.setAdapter(adapter);
								}


							}
						});
						asyncTask = null;
					}
				}
			}
		};
		asyncTask.execute();
	}
	}
}
