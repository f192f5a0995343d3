/*
 * A list fragment whose factory passes the list name to AppListFragment.newInstance.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr;

public class NewFragment extends AppListFragment {

	static NewFragment newInstance(String string) {
		return newInstance(new NewFragment(), string);
	}
}
