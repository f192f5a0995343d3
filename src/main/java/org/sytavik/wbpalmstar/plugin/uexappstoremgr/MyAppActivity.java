/*
 * Shows the user's apps in a grid whose adapter reads the apps field, so the screen refreshes by
 * replacing that list and calling notifyDataSetChanged. onCreate wires up the grid and builds a
 * ViewDataManager2 for the my-apps URL with the saved soft token. It also gives the manager a
 * callback that passes the install path, id and key to EUExBase.openSubWidget, and then calls
 * refreshLocalAppData. That method reads the local database list first, then downloads the server
 * list and lets the data manager merge the two. A click on a cell goes to ViewDataManager2.launch
 * with the cell's position and state button.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.bean.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppBeanDao;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppTaskList;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.CommonUtility;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.ViewDataManager2;

/**
 * 我的应用：服务器的应用列表与本地已安装的应用合并显示，点击下载安装或启动
 */
public class MyAppActivity extends Activity {
    public final static String TAG = "MyAppActivityTAG";
    /**
     * The state value an AppBean holds for an installed app; any other value shows as not
     * installed and launches with flag 0.
     */
    private static final int STATE_INSTALLED = 4;

    private GridView gridView;
    private ViewDataManager2 mDataManager;
    private List<AppBean> apps = new ArrayList<AppBean>();
    /**
     * getCount and getItem read the apps field at each call, so they see the new list after
     * refreshLocalAppData replaces it.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are reused when a convertView is given; every call rebinds the text and
                // both listeners, so a recycled row gets the current app's handler.
                convertView = getLayoutInflater().inflate(EUExUtil.getResLayoutID("plugin_cmappstore_myapp_item"), parent, false);
            }
            final AppBean app = apps.get(position);
            final Button appState = (Button) convertView.findViewById(EUExUtil.getResIdID("appState"));
            ((TextView) convertView.findViewById(EUExUtil.getResIdID("appName"))).setText(app.getAppName());
            appState.setText(app.getState() == STATE_INSTALLED ? "已安装" : "未安装");
            View.OnClickListener launch = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The state is read when the click happens, not when the row is bound, so an
                    // app that became installed after the row was drawn launches with flag 1.
                    mDataManager.launch(app, gridView, app.getState() == STATE_INSTALLED ? 1 : 0, position, appState);
                }
            };
            convertView.setOnClickListener(launch);
            appState.setOnClickListener(launch);
            return convertView;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(EUExUtil.getResLayoutID("plugin_cmappstore_myapp"));
        gridView = (GridView) findViewById(EUExUtil.getResIdID("gridView"));
        gridView.setAdapter(adapter);
        // URL_MY_APP_LIST is only set once CommonUtility.init has run, which EUExAppStoreMgr.start
        // does before it starts this activity.
        mDataManager = new ViewDataManager2(this, CommonUtility.URL_MY_APP_LIST + CommonUtility.getSoftToken(this),
                new OnWidgetClickedCallback() {
                    @Override
                    public void onWidgetClicked(String installPath, String wgtAppId, String appKey) {
                        EUExBase.openSubWidget(installPath, wgtAppId, appKey);
                    }
                }, new AppTaskList());
        refreshLocalAppData();
    }

    /**
     * 读取本地应用，下载服务器的应用列表，合并后刷新
     */
    public void refreshLocalAppData() {
        // Read synchronously on the calling thread before the request starts.
        final List<AppBean> localApps = new AppBeanDao(this).getAppList();
        mDataManager.performAsyncLoadMyAppListDataAction(new ViewDataManager2.AppStoreDataCallback() {
            @Override
            public void callBackAllRes(ViewDataManager2.AppStoreData src) {
                // When no data comes back, src is null and null is passed to the merge as the
                // server list.
                apps = mDataManager.syncLocalListWithServer(localApps, src == null ? null : src.appList);
                adapter.notifyDataSetChanged();
            }
        }, false);
    }

    /**
     * 请引擎关闭该子应用
     */
    public void finishWidget(String appId) {
        EUExBase.closeSubWidget(appId);
    }
}
