/*
 * Turns server responses into AppBeans: a JSON array becomes a list of beans and a JSON object
 * becomes one bean. The other list parsers delegate to parseCategoryAppList.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.bean.AppBean;

/**
 * 解析服务器应答，应答为空或格式错误时返回null
 */
public class AppListJsonParser {

	public static ArrayList<AppBean> parseCategoryAppList(String res) {
		try {
			JSONArray array = new JSONArray(res);
			ArrayList<AppBean> list = new ArrayList<AppBean>();
			for (int i = 0; i < array.length(); i++) {
				list.add(new AppBean(array.getJSONObject(i)));
			}
			return list;
		} catch (Exception e) {
			// Catches every exception, so a null response, a body that is not an array, or an
			// element that is not an object all give null instead of a partial list.
			return null;
		}
	}

	public static ArrayList<AppBean> parseJsonArrayCategory(String res) {
		return parseCategoryAppList(res);
	}

	public static List<AppBean> parseMCMDocumentInfoJsonArray(String res) {
		return parseCategoryAppList(res);
	}

	public static List<AppBean> parseAdJsonArray(String res) {
		return parseCategoryAppList(res);
	}

	public static AppBean parseAppDetailData(String res) {
		try {
			return new AppBean(new JSONObject(res));
		} catch (Exception e) {
			return null;
		}
	}
}
