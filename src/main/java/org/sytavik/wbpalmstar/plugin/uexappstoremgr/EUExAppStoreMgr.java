/*
 * Opens either the store screen or the my-apps screen inside the engine window. Both page calls go
 * through start. start saves the JSON credentials to the plug-in's preferences and builds the
 * server URLs. It then launches the activity in the window's ActivityGroup under its tag and adds
 * the resulting decor view to the window. The context passed in must be an ActivityGroup, because
 * start casts it.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Window;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.CommonUtility;

/**
 * 应用商店插件：引擎以窗口的ActivityGroup创建，页面脚本调用open、openMyApp
 */
public class EUExAppStoreMgr extends EUExBase {
    private static final String TAG = "EUExAppStoreMgr";

    public EUExAppStoreMgr(Context context) {
        super(context);
    }

    /**
     * 打开应用商店，params[0]：{"softToken":..., "userName":..., "userPsw":..., "token":...}
     */
    public void open(String[] params) {
        start(params, AppStoreMainActivity.class, AppStoreMainActivity.TAG);
    }

    /**
     * 打开我的应用，参数同open
     */
    public void openMyApp(String[] params) {
        start(params, MyAppActivity.class, MyAppActivity.TAG);
    }

    private void start(String[] params, Class<? extends Activity> activityClass, String tag) {
        try {
            // Only params[0] is read; a malformed JSON string is logged and nothing is opened.
            JSONObject json = new JSONObject(params[0]);
            // softToken is written on every call even when it is absent, while the other three
            // keys are written only when present, so earlier saved values for them survive.
            CommonUtility.writeToSharePreferFile(mContext, "softToken", json.optString("softToken"));
            for (String key : new String[] { "userName", "userPsw", "token" }) {
                if (json.has(key)) {
                    CommonUtility.writeToSharePreferFile(mContext, key, json.getString(key));
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, "bad params: " + e);
            return;
        }
        // init must run before the activity starts, because its screens build request URLs from
        // these static fields.
        CommonUtility.init(mContext);
        ActivityGroup group = (ActivityGroup) mContext;
        Window window = group.getLocalActivityManager().startActivity(tag, new Intent(mContext, activityClass));
        Activity activity = group.getLocalActivityManager().getActivity(tag);
        if (activity instanceof AppStoreMainActivity) {
            ((AppStoreMainActivity) activity).setmEUExAppStoreMgr(this);
            ((AppStoreMainActivity) activity).setActivityGroup(group);
        }
        if (window != null && !activity.isFinishing()) {
            addViewToCurrentWindow(window.getDecorView());
        }
    }
}
