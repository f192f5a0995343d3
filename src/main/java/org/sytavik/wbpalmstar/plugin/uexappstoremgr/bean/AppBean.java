/*
 * Wraps a JSONObject and reads or writes its fields by key. The same bean therefore serves both
 * server JSON and the database rows that AppBeanDao turns into JSON. Setters change the wrapped
 * object itself.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用信息，字段名与服务器返回的JSON及本地数据库的列名相同
 */
public class AppBean {
	private final JSONObject data;

	public AppBean(JSONObject data) {
		this.data = data;
	}

	public JSONObject getData() {
		return data;
	}

	private String get(String key) {
		// A missing key or a JSON null gives null, rather than the string "null" that optString
		// would return.
		return data.isNull(key) ? null : data.optString(key);
	}

	private void set(String key, Object value) {
		try {
			data.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getId() {
		return get("id");
	}

	public String getAppId() {
		return get("appId");
	}

	public String getWgtAppId() {
		return get("wgtAppId");
	}

	public String getAppKey() {
		return get("appKey");
	}

	public String getAppName() {
		return get("appName");
	}

	public String getPackageName() {
		return get("packageName");
	}

	public String getDescription() {
		return get("description");
	}

	public String getInstallVersion() {
		return get("installVersion");
	}

	public int getType() {
		// type and state default to 0 when they are missing or not numeric; database strings such
		// as "4" are converted to numbers.
		return data.optInt("type");
	}

	public String getAppVer() {
		return get("appVer");
	}

	public void setAppVer(String appVer) {
		set("appVer", appVer);
	}

	public String getDownloadUrl() {
		return get("downloadUrl");
	}

	public void setDownloadUrl(String downloadUrl) {
		set("downloadUrl", downloadUrl);
	}

	public String getInstallPath() {
		return get("installPath");
	}

	public void setInstallPath(String installPath) {
		set("installPath", installPath);
	}

	public int getState() {
		return data.optInt("state");
	}

	public void setState(int state) {
		set("state", state);
	}

	@Override
	public boolean equals(Object o) {
		// Equality and hash use only the id, so two beans with the same id match even when their
		// other fields differ.
		return o instanceof AppBean && String.valueOf(getId()).equals(((AppBean) o).getId());
	}

	@Override
	public int hashCode() {
		return String.valueOf(getId()).hashCode();
	}
}
