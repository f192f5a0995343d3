/*
 * Checks through the PackageManager whether a package is installed.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils {

	/**
	 * 该包名的应用是否已安装
	 */
	public static boolean isInstalled(Context context, String packageName) {
		if (packageName == null) {
			return false;
		}
		// getPackageInfo throws NameNotFoundException for a package that isn't installed, so
		// reaching the next line means it is.
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
