/*
 * Receives a clicked widget's install path, app id and key; MyAppActivity opens the sub-widget
 * with them.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr;

public interface OnWidgetClickedCallback {
	void onWidgetClicked(String installPath, String wgtAppId, String appKey);
}
