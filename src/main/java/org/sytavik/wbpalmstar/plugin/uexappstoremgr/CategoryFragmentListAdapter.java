/*
 * Adapter that shows category AppBeans as list rows and opens AppCategoryListActivity for the
 * tapped category. It keeps its own list, filled item by item from the caller's list in the
 * constructor and in reload, so later changes to the caller's list appear only after the next
 * reload.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.bean.AppBean;

public class CategoryFragmentListAdapter extends BaseAdapter {

	private static final String TAG = "CategoryFragmentListAdapter";
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Owned by the adapter; a null or empty input leaves it empty.
	 */
	private ArrayList<AppBean> apps = new ArrayList<AppBean>();

	public CategoryFragmentListAdapter(Context context, ArrayList<AppBean> result) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		if (result!=null&&result.size()>0) {
			for (AppBean app : result) {
				apps.add(app);
			}
		}
	}

	public void reload(ArrayList<AppBean> result) {
		// The list is cleared first so that reload replaces the items instead of appending; a null
		// input leaves the list empty.
		apps.clear();
		if (result!=null&&result.size()>0) {
			for (AppBean appBean: result) {
				apps.add(appBean);
			}
		}
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return apps.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListViewHolder holder = null;
		// Standard view-holder reuse: a row is inflated only when no recycled view is given, and
		// its holder is kept in the view's tag.
		if (convertView == null) {
			holder = new ListViewHolder();
			convertView = mInflater.inflate(EUExUtil.getResLayoutID("plugin_cmappstore_category_fragment_listview_item"), null);
			holder.appIcon = (ImageView) convertView.findViewById(EUExUtil.getResIdID("imageView1"));
			holder.appName = (TextView) convertView.findViewById(EUExUtil.getResIdID("appCategory"));
			convertView.setTag(holder);
		} else {
			holder = (ListViewHolder) convertView.getTag();
		}
		final AppBean app = apps.get(position);
		holder.appName.setText(app.getAppName());
		// The listener is set again on every bind, so a recycled row opens the category at its
		// current position, not the one it showed before.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext,AppCategoryListActivity.class);
				// In this list the AppBean's appName holds the category name, which is passed
				// under the extra key "categoryName".
				i.putExtra("categoryName",app.getAppName());
				mContext.startActivity(i);
			}
		});

		return convertView;
	}

	private class ListViewHolder {
		public TextView appName;
		public ImageView appIcon;
	}
}
