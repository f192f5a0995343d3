/*
 * A ContentProvider that lets other apps ask for the signed-in user, the TGT token or push data,
 * or start an installed store app. Two entry points lead to the same private handlers. With
 * call(), the method name picks the operation and arg holds "appId&appKey&token". With getType(),
 * the URI path picks the operation and the encoded fragment holds the same fields plus an optional
 * JSON payload. User and token queries answer only when appId is stored in AppBeanDao with a
 * matching appKey. query, insert, update, delete and the file and stream methods all throw
 * UnsupportedOperationException.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileNotFoundException;
import java.util.Iterator;

import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.bean.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppBeanDao;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.CommonUtility;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppUtils;

public class ContainerOpenAPI extends ContentProvider {

    /**
     * Keys of the JSON object that queryUser returns.
     */
    static final String USER_NAME = "userName";
    static final String USER_PSW = "userPsw";
    static final String ATTACH = "attach";
    static final String PUSH_LIST = "pushList";
    static final String CONTENT = "content";
    static final String TITLE = "title";
    static final String BODY = "body";

    private static final UriMatcher URIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String AUTHORITY = "com.android.gdmcc.service";
    private static final String PATH_USER = "user";
    private static final String PATH_TOKEN = "token";
    private static final String PATH_PUSH = "push";
    private static final String PATH_START_APP = "startApp";
    private static final int CODE_USER = 1;
    private static final int CODE_TOKEN = 2;
    private static final int CODE_PUSH = 3;
    private static final int CODE_START_APP = 4;

    static {
        URIMatcher.addURI(AUTHORITY, PATH_USER, CODE_USER);
        URIMatcher.addURI(AUTHORITY, PATH_TOKEN, CODE_TOKEN);
        URIMatcher.addURI(AUTHORITY, PATH_PUSH, CODE_PUSH);
        URIMatcher.addURI(AUTHORITY, PATH_START_APP, CODE_START_APP);
    }
    /***
     * 对外SDK与App通信，调用其他app的公共接口
     * @param method 接口方法名
     * @param arg 以&分隔的appId、appKey、token
     * @param args 启动app时传递的数据
     * @return
     */
    @Override
    public Bundle call(String method, String arg, Bundle args)
    {
        Bundle result = null;
        //1,判断调用的方法参数是否为空
        if (method != null) {
            String appId = null;
            String appKey = null;
            String token = null;

            //2,处理参数
            if (arg != null) {
                // For example, "a1&k1&t1" gives appId a1, appKey k1 and token t1. "a1&k1&" splits
                // into two parts, because trailing empty strings are dropped. One part, or more
                // than three, leaves all three fields null, so isStoreApp rejects the call.
                String[] sArr = arg.split("&");
                if (sArr.length == 1) {
                }
                else if (sArr.length == 2) {
                    appId = sArr[0];
                    appKey = sArr[1];
                }
                else if (sArr.length == 3) {
                    appId = sArr[0];
                    appKey = sArr[1];
                    token = sArr[2];
                }
            }

            //3,跟不同的接口方法处理
            String resJsonStr = null;
            // A method that is not recognised still returns a Bundle, with "result" set to null.
            if (PATH_USER.equals(method)) {
                resJsonStr = queryUser(appId, appKey, token);
            }
            else if (PATH_TOKEN.equals(method)) {
                resJsonStr = queryToken(appId, appKey, token);
            }
            else if (PATH_PUSH.equals(method)) {
                resJsonStr = queryPush(appId, appKey, token);
            }
            else if (PATH_START_APP.equals(method)) {
                //启动app不返回结果
                startApp(appId, appKey, token, args);
                // Start requests always return a null Bundle, whether or not the app was launched.
                return result;
            }

            //4,把String类型的返回值，在一个Bundle对象中返回给调用者
            result = new Bundle();
            result.putString("result", resJsonStr);
        }

        // Null when method is null.
        return result;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public String getType(Uri uri) {
        // A URI outside these four paths gives UriMatcher.NO_MATCH, which matches no case, so
        // getType returns null.
        int code = URIMatcher.match(uri);
        String params = null;
        String data = null;
        String appId = null;
        String appKey = null;
        String token = null;
        String reString = null;
        // The fragment is used still percent-encoded. The limit of 4 keeps any '&' inside the JSON
        // payload in the last part: "a1&k1&t1&{\"a\":\"x&y\"}" gives data {"a":"x&y"}.
        params = uri.getEncodedFragment();
        if (params != null) {
            String[] sArr = params.split("&", 4);
            // A single part is taken as the payload only, which leaves appId and appKey null.
            if (sArr.length == 1) {
                data = sArr[0];
            }
            else if (sArr.length == 2) {
                appId = sArr[0];
                appKey = sArr[1];
            }
            else if (sArr.length == 3) {
                appId = sArr[0];
                appKey = sArr[1];
                token = sArr[2];
            }
            else if (sArr.length == 4) {
                appId = sArr[0];
                appKey = sArr[1];
                token = sArr[2];
                data = sArr[3];
            }
        }
        switch (code) {
            case CODE_USER:
                reString = queryUser(appId, appKey, token);
                break;
            case CODE_TOKEN:
                reString = queryToken(appId, appKey, token);
                break;
            case CODE_PUSH:
                reString = queryPush(appId, appKey, token);
                break;
            case CODE_START_APP:
                // makeExtras catches parse errors, so a malformed payload launches the app with no
                // extras.
                startApp(appId, appKey, token, makeExtras(data));
                break;
        }

        // Returns the handler's string (JSON or a token) in place of a MIME type; start requests
        // return null here.
        return reString;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public <T> ParcelFileDescriptor openPipeHelper(Uri uri, String mimeType, Bundle opts, T args, PipeDataWriter<T> func) throws FileNotFoundException {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    private String queryUser(String appId, String appKey, String token) {
        String reString = null;
        if (!isStoreApp(appId, appKey)) {
            return reString;
        }
        try {
            GSharePre.get(this.getContext()).getUserName();
            GSharePre.get(this.getContext()).getUserPsw();
            JSONObject object = new JSONObject();
            // With a matching app the result looks like {"userName":…,"userPsw":…,"attach":null},
            // with values taken from CommonUtility.USERNAME and CommonUtility.PASSWORD.
            object.put(USER_NAME, CommonUtility.USERNAME);
            object.put(USER_PSW, CommonUtility.PASSWORD);
            object.put(ATTACH, JSONObject.NULL);
            reString = object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reString;
    }

    private String queryToken(String appId, String appKey, String token) {
        if (!isStoreApp(appId, appKey)) {
            return null;
        }
        // The token string comes straight from CommonUtility.getTgt.
        return CommonUtility.getTgt(this.getContext());
    }

    /** 只有appstore中的app，且appKey相符，才能取得用户信息和token */
    private boolean isStoreApp(String appId, String appKey) {
        // A null appId returns false without touching the DAO. A match needs a non-null stored key
        // that equals appKey exactly, so a null appKey never passes.
        AppBean info = appId == null ? null : new AppBeanDao(this.getContext()).getApp(appId);
        return info != null && info.getAppKey() != null && info.getAppKey().equals(appKey);
    }

    /**
     * Push queries always return null.
     */
    private String queryPush(String appId, String appKey, String token) {
        return null;
    }

    private String startApp(String appId, String appKey, String token, Bundle extras)
    {
        Log.i("appstore", "Provider: StartApp ++++");

        String reString = null;
        boolean installed = false;
        AppBeanDao appBeanDao = new AppBeanDao(this.getContext());

         //1,启动app之前，先验证该app是否已经在appstore中，如果没有，则无法启动app,直接返回value为null

        AppBean info = appBeanDao.getApp(appId);
        if (info != null)
        {
            // Installation is checked only for apps that the store's DAO knows about.
            installed = AppUtils.isInstalled(this.getContext(), info.getPackageName());
        }


         //2检测app是否已经安装，如果已经安装，则启动, 否则，直接返回null
        if ((info != null) && installed)
        {
            try
            {
                Intent intent = new Intent();
                // The intent is limited to the app's package and uses the custom action
                // "android.intent.action.map.MAIN". If the target declares no activity for it,
                // startActivity throws, the exception is caught and null is returned.
                intent.setPackage(info.getPackageName());
                intent.setAction("android.intent.action.map.MAIN");
                if (extras != null) {
                    intent.putExtras(extras);
                }
                // NEW_TASK is needed because a provider's context is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
                reString = "success";
            } catch (Exception e) {
                e.printStackTrace();
                return reString;
            }
        }

        return reString;
    }

    /**
     * Each top-level JSON key becomes a string extra, because optString turns other values into
     * strings: {"id":5,"m":"x"} gives id="5" and m="x". If parsing fails, the extras filled so far
     * are returned.
     */
    private Bundle makeExtras(String params) {
        Bundle extras = new Bundle();
        try {
            JSONObject json = new JSONObject(params);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = json.optString(key);
                if (key != null && value != null) {
                    extras.putString(key, value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return extras;
    }
}
