/*
 * Drives an app-store screen: it loads the app list, ads and an optional MCM list over HTTP in
 * background tasks, merges server entries with locally stored state, and handles icon taps. A tap
 * of type 0 reports the download, fetches the package through AppDownTask, marks it installable
 * and passes it to unzip. A tap of type 1 opens the widget through the callback, posts its version
 * to the update check and hands the reply to checkUpdate, which either starts update at once or
 * shows a dialog whose confirm button re-enters launch as a download. mToast, mAppTaskList and
 * updateDownTask are shared across these paths, and mContext must be a MyAppActivity for
 * finishWidget and the list refresh.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.data;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.MyAppActivity;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.OnWidgetClickedCallback;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.bean.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.LogUtils;

public class ViewDataManager2 {
	
	/**
	 * The action and the two extra keys make up the broadcast built by sendUpdateEvent; receivers
	 * get the widget app id under appId and one of the two type values below.
	 */
	private static final String BROADCAST_ACTION_WIDGETUPDATE_EVENT = "org.sytavik.emm.widgetupdate.event.action";
	private static final String BROADCAST_INTENT_KEY_APPID = "appId";
	private static final String BROADCAST_INTENT_KEY_TYPE = "type";
	private static final String BROADCAST_TYPE_UPDATE_EVENT_CANCELLED = "updateCancelled";
	private static final String BROADCAST_TYPE_UPDATE_EVENT_DO_WITH_CONFIRM = "doUpdateWithConfirm";
	private static final String TAG = "ViewDataManager";
	private OnWidgetClickedCallback mWidgetClickedCallback;
	private Context mContext;
	private String mRequestUrl;
	private AppTaskList mAppTaskList;
	private Toast mToast;
	private LinkedList<AsyncTask<Void, Void, Object>> unzipTaskList = new LinkedList<AsyncTask<Void, Void, Object>>();
	/**
	 * Holds the latest task started by update; launch with type 1 checks its status and skips the
	 * widget launch and update check while it exists and is not FINISHED.
	 */
	private AppDownTask updateDownTask;

	public ViewDataManager2(Context context, String requestUrl,OnWidgetClickedCallback widgetClickedCallback, AppTaskList taskList) {
		this.mContext = context;
		this.mWidgetClickedCallback = widgetClickedCallback;
		this.mAppTaskList = taskList;
		this.mRequestUrl = requestUrl;
		// One toast is reused everywhere; later calls change its text with setText before show, so
		// only one message is visible at a time.
		this.mToast = Toast.makeText(mContext, "网络不给力", Toast.LENGTH_SHORT);
		// Initialised here so that showUpdateDialog can later resolve resource string ids through
		// EUExUtil.getResStringID.
		EUExUtil.init(context);
	}

	// 下载应用列表，主页数据
	public void performAsyncLoadMyAppListDataAction(AppStoreDataCallback dataCallback, boolean isMCMExist) {

		// When offline the callback gets null at once and no task starts, so callers must treat
		// null as no data.
		if (!CommonUtility.isOnline(mContext)) {
			dataCallback.callBackAllRes(null);
			mToast.show();
		} else {
			new AsyncTask<Object, Void, AppStoreData>() {

				Dialog progressDialog = null;

				@Override
				protected void onPreExecute() {

					progressDialog = CommonUtility.showLoadingDialog(mContext, "加载应用列表...");
					progressDialog.show();
				}

				@Override
				protected AppStoreData doInBackground(Object... params) {
					// Connectivity is checked again on the worker thread; a null result still
					// reaches onPostExecute, which dismisses the dialog and passes null to the
					// callback.
					if (!CommonUtility.isOnline(mContext)) {
						LogUtils.i(TAG, "No Network!");
						return null;
					}
					// The three GET requests run one after another in this single background call;
					// the MCM request runs only when isMCMExist is true, otherwise mcmTitleList
					// stays null in the result.
					String response = CommonUtility.sendHttpRequestByGet(mRequestUrl, mContext);
					List<AppBean> appList = AppListJsonParser.parseCategoryAppList(response);

					List<AppBean> mcmTitleList = null;
					
					if (isMCMExist) {
						String urlMcm = CommonUtility.URL_MCM_AD + CommonUtility.getSoftToken(mContext);
						String mcmResponse = CommonUtility.sendHttpRequestByGet(urlMcm, mContext);
						mcmTitleList = AppListJsonParser.parseMCMDocumentInfoJsonArray(mcmResponse);
					}

					String adsUrl = CommonUtility.URL_APP_LIST + CommonUtility.getSoftToken(mContext);
					String adsResponse = CommonUtility.sendHttpRequestByGet(adsUrl, mContext);
					List<AppBean> adList = AppListJsonParser.parseAdJsonArray(adsResponse);
					return new AppStoreData(appList, adList, mcmTitleList);
				}

				@Override
				protected void onCancelled() {
					super.onCancelled();
					// A cancelled load reports null to the callback, the same value the offline
					// path uses.
					if (isCancelled()) {
						dataCallback.callBackAllRes(null);
					}
				}

				@Override
				protected void onPostExecute(AppStoreData result) {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					dataCallback.callBackAllRes(result);
				}
				
			}.execute();
		}
	}

	/**
	 * Static and independent of instance state, so it builds its own toast instead of using
	 * mToast.
	 */
	public static void performLoadAppDetailDataAction(final Context context, final AppDetailDataCallback dataCallback, final String appID) {

		final Toast toast = Toast.makeText(context, "网络不给力", Toast.LENGTH_SHORT);
		
		if (!CommonUtility.isOnline(context)) {
			toast.show();
		} else {
			new AsyncTask<Object, Void, AppBean>() {

				Dialog progressDialog = null;

				@Override
				protected void onPreExecute() {
					progressDialog = CommonUtility.showLoadingDialog(context, "加载应用详情...");
					progressDialog.show();
				}

				@Override
				protected AppBean doInBackground(Object... params) {
					if (!CommonUtility.isOnline(context)) {
						LogUtils.i(TAG, "No Network!");
						return null;
					}
					// The literal {appId} placeholder in APPDETAIL_URL is replaced with the given
					// id, so an id of 42 turns a path ending in /{appId} into one ending in /42.
					String requestUrl = CommonUtility.APPDETAIL_URL.replace("{appId}", appID);
					String response = CommonUtility.sendHttpRequestByGet(requestUrl, context);
					return AppListJsonParser.parseAppDetailData(response);
				}

				@Override
				protected void onCancelled() {
					super.onCancelled();
					if (isCancelled()) {
						Toast.makeText(context, "取消请求", Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				protected void onPostExecute(AppBean appBean) {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					// The callback is only ever called with a non-null bean; parse failures,
					// offline and cancelled requests end with a toast only.
					if (null == appBean) {
						Toast.makeText(context, "网络数据异常", Toast.LENGTH_SHORT).show();
					} else {
						dataCallback.callBackRes(appBean);
					}
				}
			}.execute();
		}

	}
	
	/**
	 * 同步服务器的应用列表和本地应用列表
	 */
	public List<AppBean> syncLocalListWithServer(List<AppBean> localAppList, List<AppBean> serverAppList) {
		List<AppBean> appList = null;
		// With a non-empty server list, that same list object is returned after being modified in
		// place; otherwise the local list is returned as it is, which may be null or empty.
		if (serverAppList != null && serverAppList.size() != 0) {
			if (localAppList == null || localAppList.size() == 0) {
				appList = serverAppList;
			} else {
				appList = serverAppList;
				for (int i = 0, size = appList.size(); i < size; i++) {
					AppBean appBean = appList.get(i);
					// Matching uses AppBean.equals. For example, server [A, B] and local [B, C]
					// give [A, B], with B taking state, install path and version from the local
					// entry; C is not in the result.
					int index = localAppList.indexOf(appBean);
					if (index >= 0) {
						appBean.setState(localAppList.get(index).getState());
						appBean.setInstallPath(localAppList.get(index).getInstallPath());
						appBean.setAppVer(localAppList.get(index).getAppVer());
					}
				}
			}
		} else {
			appList = localAppList;
		}
		return appList;
	}

	// 点击应用icon对应的操作
	// 0,下载; 1,启动并检查更新
	public void launch(final AppBean appBean, final GridView gridView, final int type, final int position, final Button appState) {

		// An offline type 0 tap shows the toast and breaks; an online one falls through into
		// default with type still 0. Every other type reaches default without a network check.
		switch (type) {
		case 0:
			if (!CommonUtility.isOnline(mContext)) {
				mToast.setText("网络不给力");
				mToast.show();
				break;
			}
		default:
			final AppDownTask appDownTask = new AppDownTask(appBean, gridView, type, position) {

				@Override
				protected Object doInBackground(Object... params) {
					Object result = null;
					switch (type) {
					case 0:
						
						// Two reports are posted before the download; their replies are only
						// printed, and the package is then fetched by super.doInBackground with
						// the marker "0".
						List<NameValuePair> downloadParams = new ArrayList<NameValuePair>();
						downloadParams.add(new BasicNameValuePair("appId", appBean.getId()));
						CommonUtility.sendHttpRequestByPost(CommonUtility.URL_REPORT_APP_DOWNLOAD, downloadParams, mContext);
						
						/**
						 * 发送应用下载数据（App下载）
						 */
						List<NameValuePair> versionParams = new ArrayList<NameValuePair>();
				        versionParams.add(new BasicNameValuePair("subAppId", appBean.getId()));
				        versionParams.add(new BasicNameValuePair("version", appBean.getAppVer()));
				        versionParams.add(new BasicNameValuePair("softToken", CommonUtility.getSoftToken(mContext)));
				        String installReportResult = CommonUtility.sendHttpRequestByPost(CommonUtility.URL_REPORT_APP_VERSION, versionParams, mContext);
				        System.out.println("=====Widget,Native安装（下载）上报===== : " + installReportResult);
						result = super.doInBackground(appBean.getDownloadUrl(), "0");
						break;
					case 1:
						if (updateDownTask != null) {
							System.out.println("=========update downTask status:   " + updateDownTask.getStatus());
						}
						// While an update download is still running, the result stays null, and
						// handleOnCompleted then sends the updateCancelled broadcast for type 1.
						if (updateDownTask != null && AsyncTask.Status.FINISHED != updateDownTask.getStatus()) {
							break;
						}
						mWidgetClickedCallback.onWidgetClicked(appBean.getInstallPath(), appBean.getWgtAppId(), appBean.getAppKey());
						// The installed version is preferred for the check; when it is empty the
						// bean's app version is sent instead.
						String appVerForCheck = appBean.getInstallVersion();
						if (TextUtils.isEmpty(appVerForCheck)) {
							appVerForCheck = appBean.getAppVer();
						}
						List<NameValuePair> parameters = new ArrayList<NameValuePair>();
						parameters.add(new BasicNameValuePair("subAppId", appBean.getId()));
						parameters.add(new BasicNameValuePair("version", appVerForCheck));

						LogUtils.i("AppDownTask", "CheckUpdateParams: " + parameters);
						String updateInfo = CommonUtility.sendHttpRequestByPost(CommonUtility.CHECKUPDATE_URL, parameters, mContext);

						System.out.println("AppDownTask updateInfo ==== " + updateInfo);// 检测是否需要升级
						result = updateInfo;
						break;
					case 2:
						break;
					}
					return result;
				}

				@Override
				public void handleOnCanceled(MyAsyncTask task) {
					super.handleOnCanceled(task);
					// Both completion and cancellation remove the task, so mAppTaskList only holds
					// tasks that are still running.
					mAppTaskList.removeTask(this);
					System.out.println("lll ===========cancel " + getStatus());
				}

				@Override
				public void handleOnCompleted(MyAsyncTask task, Object result) {
					super.handleOnCompleted(task, result);
					mAppTaskList.removeTask(this);
					System.out.println("lll ===========complete " + getStatus());
					// Beans of type 2 ignore the tap type: an existing downloaded file is
					// installed through CommonUtility and its path saved, while a null or non-file
					// result does nothing.
					if (2 == appBean.getType()) {
						if (result instanceof File) {
							File file = (File) result;
							if (file != null && file.exists()) {
								new AppBeanDao(mContext).updateAppState(appBean.getId(), 1, null);
								CommonUtility.installApp(mContext, file);
								CommonUtility.saveApkPath(mContext, appBean.getId(), file.getAbsolutePath());
								CommonUtility.removeProgress(mContext, appBean);
							}
						}

					} else {
						switch (type) {
						case 0:

							// A null download result means failure: the stored state returns to 0
							// and the button, if given, shows the not-installed label again.
							if (result == null) {
								mToast.setText("下载失败");
								mToast.show();
								new AppBeanDao(mContext).updateAppState(appBean.getId(), 0, null);
								if (appState != null) {
									appState.setText("未安装");
								}

							} else {

								if (result instanceof File) {
									File file = (File) result;
									// 将状态码置为可安装（1）
									new AppBeanDao(mContext).updateAppState(appBean.getId(), 1, null);
									// State 1 is stored before extraction; unzip is called with
									// type 0 and the bean's own version.
									unzip(file.getAbsolutePath(), appBean.getAppVer(), type, appBean, gridView, position, appState);
								}
							}
							break;
							
						case 1:

							// Null, empty or "{}" all mean no update, and an updateCancelled
							// broadcast is still sent so listeners get an event in every case.
							if (result == null || TextUtils.isEmpty(result.toString()) || result.toString().equals("{}")) {
								Log.i("AppDownTask", "no app update , updateResult==" + result);
								sendUpdateEvent(appBean, BROADCAST_TYPE_UPDATE_EVENT_CANCELLED);
							} else {
								String updateInfo = (String) result;
								checkUpdate(updateInfo, appBean, gridView, type, position);
							}
							break;
						case 2:
							break;
						}
					}
				}
			};
			mAppTaskList.addTask(appDownTask);
			appDownTask.execute();
			break;
		}
	}
	
	
	private void checkUpdate(String updateResult, final AppBean appBean, final GridView gridView, final int type, final int position) {

		// Example: needConfirm false with forceUpdate true downloads at once through update.
		// needConfirm true shows the dialog, forced only when forceUpdate is true. needConfirm
		// false with forceUpdate false or absent matches neither branch, so nothing happens and no
		// broadcast is sent.
		if (!TextUtils.isEmpty(updateResult) && !updateResult.equals("{}")) {
			try {
				JSONObject obj = new JSONObject(updateResult);
				// getString throws when pkgUrl or version is missing; the catch then sends
				// updateCancelled.
				final String updateUrl = obj.getString("pkgUrl");
				final String updateVer = obj.getString("version");
				final boolean isPatch = false;
				boolean needConfirm = obj.optBoolean("needConfirm");
				boolean isForceUpdate = !needConfirm;
				boolean hasForceUpdate = obj.has("forceUpdate");
				if (hasForceUpdate) {
					isForceUpdate = obj.optBoolean("forceUpdate");
				}
				final String updateMsg = obj.optString("widgetUpdateHints");
				if ((!needConfirm && isForceUpdate && hasForceUpdate) || (!hasForceUpdate && !needConfirm && isPatch)) {
					update(appBean, gridView, type, position, updateUrl, updateVer);
				} else if (needConfirm) {
					showUpdateDialog(false, isPatch, isForceUpdate, updateMsg, appBean, gridView, type, position, updateUrl, updateVer);
				}
			} catch (Exception e) {
				e.printStackTrace();
				sendUpdateEvent(appBean, BROADCAST_TYPE_UPDATE_EVENT_CANCELLED);
			}

		}
	}

	private void showUpdateDialog(boolean cancelable, boolean isPatch, boolean isForceUpdate, String updateMsg, final AppBean appBean, final GridView gridView, int type, int position, final String updateUrl, final String updateVer) {

		AlertDialog.Builder updateDialog = new AlertDialog.Builder(mContext);
		updateDialog.setTitle("更新提示");
		if (TextUtils.isEmpty(updateMsg)) {
			// checkUpdate always passes isPatch false, so from there the file default message is
			// the one looked up.
			String defaultMsg = isPatch ? "plugin_app_market_update_patch_default_msg" : "plugin_app_market_update_file_default_msg";
			updateMsg = mContext.getString(EUExUtil.getResStringID(defaultMsg));
		}
		updateDialog.setMessage(updateMsg);
		updateDialog.setPositiveButton("更新", new PositiveListener(appBean, gridView, type, position, updateUrl, updateVer));
		// Both choices get a negative button; only in the forced case does NegativeListener also
		// close the widget.
		if (!isForceUpdate) {
			updateDialog.setNegativeButton("取消", new NegativeListener(appBean, isForceUpdate));
		} else {
			updateDialog.setNegativeButton("退出", new NegativeListener(appBean, isForceUpdate));
		}

		AlertDialog alertdialog = updateDialog.create();
		alertdialog.setCanceledOnTouchOutside(cancelable);
		// This runs on every dismissal, including after either button, so updateCancelled is
		// broadcast in those cases as well.
		alertdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				LogUtils.i(TAG, "Update Dialog OnDismiss");
				sendUpdateEvent(appBean, BROADCAST_TYPE_UPDATE_EVENT_CANCELLED);
			}
		});
		alertdialog.show();
	}

	/**
	 * Keeps the tap context and the new URL and version so that confirming can restart the flow as
	 * a download.
	 */
	class PositiveListener implements DialogInterface.OnClickListener{
		
		private AppBean appBean;
		private GridView gridView;
		private int type;
		private int position;
		private String updateUrl;
		private String appVer;
		
		public PositiveListener(AppBean appBean, GridView gridView, int type, int position, String updateUrl, String appVer) {
			this.appBean = appBean;
			this.gridView = gridView;
			this.type = type;
			this.position = position;
			this.updateUrl = updateUrl;
			this.appVer = appVer;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();

			// 确认更新后，发送广播
			sendUpdateEvent(appBean, BROADCAST_TYPE_UPDATE_EVENT_DO_WITH_CONFIRM);

			// Closes the running widget, then rewrites the bean with the new version and URL and
			// stores state 0 while keeping the install path, so the launch below takes the type 0
			// download path.
			finishWidget(appBean.getAppId());
			appBean.setAppVer(appVer);
			appBean.setDownloadUrl(updateUrl);
			appBean.setState(0);// 将应用状态置为未下载
			new AppBeanDao(mContext).updateAppState(appBean.getId(), 0,appBean.getInstallPath());
			
			// A null button means no label is updated; type 0 repeats the network check and the
			// download reports.
			launch(appBean, gridView, 0, position, null);
		}
	}
	class NegativeListener implements DialogInterface.OnClickListener{

		private AppBean appBean;
		private boolean isForceUpdate;
		
		public NegativeListener(AppBean appBean, boolean isForceUpdate ) {
			this.appBean = appBean;
			this.isForceUpdate = isForceUpdate;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// Only a forced update closes the widget; a plain cancel just dismisses.
			if (isForceUpdate) { // 更新强制后退出widget
				finishWidget(appBean.getWgtAppId());
			}
		}
	}
	
	/**
	 * 广播该widget的更新事件
	 */
	private void sendUpdateEvent(AppBean appBean, String type) {
		Intent intent = new Intent(BROADCAST_ACTION_WIDGETUPDATE_EVENT);
		intent.putExtra(BROADCAST_INTENT_KEY_APPID, appBean.getWgtAppId());
		intent.putExtra(BROADCAST_INTENT_KEY_TYPE, type);
		// setPackage keeps delivery within this app's own package.
		intent.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(intent);
	}

	/**
	 * 关闭当前widget
	 */
	private void finishWidget(String appId) {
		((MyAppActivity) mContext).finishWidget(appId);
	}

	
	
	// 解压文件包 下载后安装或者升级后安装启动 type：1:升级，0:下载后安装
	public void unzip(final String path, final String appVer, final int type, final AppBean appBean, final GridView gridView, final int position, final Button appState) {
		
		if (!CommonUtility.isExistSdcard()) {
			mToast.setText("内存卡不存在");
			mToast.show();
		} else {
			// The free-space value is treated as megabytes and scaled to bytes to compare with
			// File.length. For example, 50 becomes 52,428,800 bytes, so a 60 MB package shows the
			// low-space toast and stops.
			long available = CommonUtility.getSDFreeSize() * 1024L * 1024L;
			if (!TextUtils.isEmpty(path) && new File(path).exists()) {
				long length = new File(path).length();
				if (available < length) {
					// 存储空间不足
					mToast.setText("存储空间不足!");
					mToast.show();
					return;
				}
			}
			// An empty or missing path skips installation without any message.
			if (!TextUtils.isEmpty(path) && new File(path).exists()) {
				AsyncTask<Void, Void, String> unzipTask = new AsyncTask<Void, Void, String>() {
					
					Dialog dialog;

					@Override
					protected void onPreExecute() {
						dialog = CommonUtility.showLoadingDialog(mContext, "正在安装, 请稍候...");
						dialog.show();
					}

					@Override
					protected String doInBackground(Void... params) {

						String savePathDir = null;
						try {
							FileInputStream fi = new FileInputStream(new File(path));
							savePathDir = CommonUtility.unzip(fi, CommonUtility.WIDGET_SAVE_PATH, null);
							if (!TextUtils.isEmpty(savePathDir) && new File(savePathDir).exists()) {
								// State 4 and the extracted directory are set on the bean before
								// the database writes, and the Downloader row for the download URL
								// is removed.
								appBean.setState(4);
								appBean.setInstallPath(savePathDir);// 记录解压地址
								System.out.println("==========path : " + path);
								deleteUpdateFromDb(appBean.getDownloadUrl());

								// Type 0 inserts the bean and stores its state, version and path;
								// type 1 only replaces version and path and deletes the pending
								// update record written by update.
								switch (type) {
								case 0:
									new AppBeanDao(mContext).addAppBean(appBean);
									new AppBeanDao(mContext).updateAppState(appBean.getId(), appBean.getState(), appBean.getInstallPath());
									new AppBeanDao(mContext).updateAppVer2(appBean.getId(), appVer, savePathDir);
									new AppBeanDao(mContext).updateNewAppState(appBean.getAppId(), 3);
									break;
								case 1:// 升级，数据库中将老版本数据更换，状态为已安装
									
									System.out.println("============Version: " + appBean.getAppVer());
									
									new AppBeanDao(mContext).updateAppVer2(appBean.getId(), appVer, savePathDir);
									new AppBeanDao(mContext).deleteUpdate(appBean);
									new AppBeanDao(mContext).updateNewAppState(appBean.getAppId(), 3);
									break;
								}
							} else {
								// An empty or missing output directory returns null, and
								// onPostExecute then shows the install-failed toast; a missing
								// input file also ends with null.
								return null;
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						return savePathDir;
					}
					
					@Override
					protected void onPostExecute(String result) {
						if (dialog != null) {
							dialog.dismiss();
						}
						// On success the downloaded archive is deleted; type 0 refreshes the
						// activity's local list, and type 1 launches again with type 1, which
						// opens the new version and runs another update check.
						if (result != null) {
							File file = new File(path);
							file.delete();
							if (appState != null) {
								appState.setText("已安装");
							}
							switch (type) {
							case 0:
								((MyAppActivity) mContext).refreshLocalAppData();
								break;
							case 1:
								launch(appBean, gridView, 1, position, null);
								break;
							}
						} else {
							mToast.setText("安装失败!");
							mToast.show();
						}
					}
				};
				unzipTask.execute();
			}
		}
	}

	void addTask(AsyncTask<Void, Void, Object> unzipTask) {
		unzipTaskList.add(unzipTask);
	}


	private void update(final AppBean appBean, final GridView gridView, final int type, final int position, final String updateUrl,final String updateVer) {

		// This task is not added to mAppTaskList, and handleOnCompleted below does not call super.
		updateDownTask = new AppDownTask(appBean, gridView, type, position) {

			@Override
			protected Object doInBackground(Object... params) {
				
				List<NameValuePair> versionParams = new ArrayList<NameValuePair>();
		        versionParams.add(new BasicNameValuePair("subAppId", appBean.getId()));
		        versionParams.add(new BasicNameValuePair("version", updateVer));
		        versionParams.add(new BasicNameValuePair("softToken", CommonUtility.getSoftToken(mContext)));
		        String installReportResult = CommonUtility.sendHttpRequestByPost(CommonUtility.URL_REPORT_APP_VERSION, versionParams, mContext);
		        System.out.println("=====Widget补丁包安装（下载）上报===== : " + installReportResult);
				
				// The marker "1" is passed for update downloads; a file result is then recorded
				// through addUpdate with the update's version and URL.
				Object result = super.doInBackground(updateUrl, "1");
				if (result != null && (result instanceof File)) {
					File file = (File) result;
					new AppBeanDao(mContext).addUpdate(appBean.getId(), appBean.getAppId(), appBean.getAppName(), updateVer, updateUrl, file.getAbsolutePath());
				}
				return result;
			}

			@Override
			public void handleOnCompleted(MyAsyncTask task, Object result) {
				if (result != null) {
					// Only a type 0 task extracts the file here; with type 1 the package is left
					// as recorded by addUpdate.
					switch (type) {
					case 0:
						if (result instanceof File) {
							File file = (File) result;
							unzip(file.getAbsolutePath(), updateVer, type, appBean, gridView, position, null);
						}
						break;
					case 1:
						break;
					}
				}
			}

			@Override
			public void handleOnCanceled(MyAsyncTask task) {
				super.handleOnCanceled(task);
			}
		};
		updateDownTask.execute();

	}
	
	
	/**
	 * 获取已下载的文件信息
	 */
	public String[] getFilePathFromDownload(Context context, String fileUrl) {

		SQLiteDatabase db = null;
		Cursor c = null;
		String[] fileInfo = null;
		AppDownTask.DatabaseHelper dh = AppDownTask.DatabaseHelper.getInstance(context);
		// Returns the first Downloader row for the URL as [filePath, fileSize], or null when no
		// row matches.
		db = dh.getReadableDatabase();
		String sql = "SELECT * FROM Downloader WHERE url=?";
		System.out.println("ViewDataManager =========== sql====  " + sql);
		c = db.rawQuery(sql, new String[] { fileUrl });
		if (c != null) {

			if (c.getCount() > 0) {
				c.moveToNext();
				String filePath = c.getString(c.getColumnIndex("filePath"));
				String fileSize = c.getString(c.getColumnIndex("fileSize"));
				fileInfo = new String[] { filePath, fileSize };
			}
			c.close();
		}
		return fileInfo;
	}
	
	
	/**
	 * 删除已下载更新包的下载记录
	 */
	public synchronized void deleteUpdateFromDb(String fileUrl) {

		// Synchronized on this manager, and the database is closed whether or not the delete
		// succeeds.
		SQLiteDatabase db = AppDownTask.DatabaseHelper.getDB(mContext);
		try {
			String sqlDelete = "DELETE FROM Downloader WHERE url=?";
			db.execSQL(sqlDelete, new Object[] { fileUrl });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	
	
	/**
	 * 获取已下载的文件地址
	 */
	public synchronized String getDownFileFromDb(String url) {

		SQLiteDatabase db = null;
		Cursor c = null;
		String filePath = null;
		try {
			db = AppDownTask.DatabaseHelper.getDB(mContext);
			String sqlQuery = "SELECT * FROM Downloader WHERE url=?";
			c = db.rawQuery(sqlQuery, new String[] { url });
			// Only the first matching row is read; any exception is printed and null is returned.
			if (c.getCount() > 0) {
				c.moveToNext();
				filePath = c.getString(c.getColumnIndex("filePath"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}

		return filePath;
	}

	
	/**
	 * Holds the three lists from one load; mcmTitleList is null when the MCM request was skipped.
	 */
	public static class AppStoreData {

		public List<AppBean> adList;
		public List<AppBean> mcmTitleList;
		public List<AppBean> appList;
		
		public AppStoreData(List<AppBean> appList, List<AppBean> adList, List<AppBean> mcmTitleList) {
			this.appList = appList;
			this.adList = adList;
			this.mcmTitleList = mcmTitleList;
		}
	}
	
	/**
	 * Receives null when offline, when the load is cancelled, or when the network is lost before
	 * the background work starts.
	 */
	public interface AppStoreDataCallback {
		void callBackAllRes(AppStoreData src);
	}

	/**
	 * Called only with a non-null bean parsed from a detail response.
	 */
	public interface AppDetailDataCallback {
		public void callBackRes(AppBean appBean);
	}

	
}
