/*
 * A list fragment whose factory passes the list name to AppListFragment.newInstance.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr;

public class NiceFragment extends AppListFragment {

	static NiceFragment newInstance(String string) {
		return newInstance(new NiceFragment(), string);
	}
}
