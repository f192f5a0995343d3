/*
 * Fills a ListView with app names from the store server and shows an app's detail when a row is
 * tapped. The fragment subclasses and the category and search screens all share the static
 * loadAppList. newInstance stores the list name under the "hello" argument, and onCreateView
 * appends it as list= to the store-apps URL. loadAppList downloads and parses on an AsyncTask
 * behind a progress dialog, then binds the names. It keeps the parsed beans for the click handler,
 * which passes the tapped bean's id to showAppDetail.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.bean.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppListJsonParser;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.CommonUtility;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.ViewDataManager2;

/**
 * 应用列表页（精品、排行、最新）：创建时按参数下载该列表；点击一行显示应用详情
 */
public class AppListFragment extends Fragment {
	private ListView list;

	/**
	 * Generic so that each subclass's newInstance returns its own type; the argument must be set
	 * before onCreateView reads it.
	 */
	static <T extends AppListFragment> T newInstance(T f, String string) {
		Bundle args = new Bundle();
		args.putString("hello", string);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(EUExUtil.getResLayoutID("plugin_cmappstore_category_fragment_listview"), container, false);
		list = (ListView) v.findViewById(EUExUtil.getResIdID("listView3"));
		// Requires the fragment to be built through newInstance, because the list name comes from
		// the "hello" argument.
		loadAppList(getActivity(), list, CommonUtility.URL_STORE_APPS + "list=" + getArguments().getString("hello"));
		return v;
	}

	/**
	 * 下载应用列表并显示在list中
	 */
	static void loadAppList(final Context context, final ListView list, final String url) {
		new AsyncTask<Void, Void, ArrayList<AppBean>>() {
			Dialog progressDialog = null;

			@Override
			protected void onPreExecute() {
				progressDialog = CommonUtility.showLoadingDialog(context, "加载应用列表...");
				progressDialog.show();
			}

			@Override
			protected ArrayList<AppBean> doInBackground(Void... voids) {
				// Every failure, whether an HTTP error, a null response or malformed JSON, comes
				// back as a null list.
				return AppListJsonParser.parseCategoryAppList(CommonUtility.sendHttpRequestByGet(url, context));
			}

			@Override
			protected void onPostExecute(final ArrayList<AppBean> apps) {
				progressDialog.dismiss();
				// Null means the request or the parse failed; an empty list still gets an adapter,
				// which leaves the list blank.
				if (apps == null) {
					Toast.makeText(context, "网络错误或数据异常!", Toast.LENGTH_SHORT).show();
					return;
				}
				if (apps.size() == 0) {
					Toast.makeText(context, "暂无数据!", Toast.LENGTH_SHORT).show();
				}
				ArrayList<String> names = new ArrayList<String>();
				for (AppBean app : apps) {
					names.add(app.getAppName());
				}
				list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, names));
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Positions line up with apps because names was built in the same order.
						showAppDetail(context, apps.get(position).getId());
					}
				});
			}
		}.execute();
	}

	/**
	 * Fetches the detail through ViewDataManager2 and shows the name as the alert title, with the
	 * version and description as its message.
	 */
	static void showAppDetail(final Context context, String appId) {
		ViewDataManager2.performLoadAppDetailDataAction(context, new ViewDataManager2.AppDetailDataCallback() {
			@Override
			public void callBackRes(AppBean appBean) {
				new AlertDialog.Builder(context).setTitle(appBean.getAppName())
						.setMessage("版本：" + appBean.getAppVer() + "\n" + appBean.getDescription())
						.setPositiveButton("确定", null).show();
			}
		}, appId);
	}
}
