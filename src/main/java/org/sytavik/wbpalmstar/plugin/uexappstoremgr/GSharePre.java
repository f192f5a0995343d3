/*
 * Reads the saved user name and password from the plug-in's preferences. Each read also stores the
 * value in CommonUtility's static USERNAME or PASSWORD, and sets that field to null when nothing
 * is saved.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr;

import android.content.Context;

import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.CommonUtility;

/**
 * 打开应用商店时保存的用户信息，读出时同时更新CommonUtility.USERNAME、PASSWORD
 */
public class GSharePre {
	private final Context mContext;

	private GSharePre(Context context) {
		mContext = context;
	}

	public static GSharePre get(Context context) {
		return new GSharePre(context);
	}

	public String getUserName() {
		return CommonUtility.USERNAME = CommonUtility.readSharePreferFile(mContext, "userName");
	}

	public String getUserPsw() {
		return CommonUtility.PASSWORD = CommonUtility.readSharePreferFile(mContext, "userPsw");
	}
}
