/*
 * A list fragment whose factory passes the list name to AppListFragment.newInstance.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr;

public class RankingFragment extends AppListFragment {

	static RankingFragment newInstance(String string) {
		return newInstance(new RankingFragment(), string);
	}
}
