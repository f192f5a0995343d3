/*
 * Builds a row of tappable titles inside a horizontal scroll view and keeps it in step with a
 * ViewPager. setPager must be called before any title is tapped, because a tap sets the activity's
 * title-click flag and then turns the pager to that title's page. setViewPager is how the bar
 * learns which page is current.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.sytavik.wbpalmstar.plugin.uexappstoremgr.AppStoreMainActivity;

/**
 * 标题栏：每页一个标题，点击标题翻到该页
 */
public class MyHorizontalScrollView extends HorizontalScrollView {
    /**
     * AppStoreTest checks these exact colour values.
     */
    private static final int COLOR_SELECTED = 0xFF1E5AA8;
    private static final int COLOR_NORMAL = 0xFF555555;
    private ViewPager mPager;
    /**
     * False until setAnim is called, so setViewPager jumps instead of scrolling smoothly.
     */
    private boolean mAnim;
    private LinearLayout mTitles;

    public MyHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnim(boolean anim) {
        mAnim = anim;
    }

    public void setPager(ViewPager pager) {
        mPager = pager;
    }

    public void setAllTitle(ArrayList<String> titles, final AppStoreMainActivity activity) {
        // A HorizontalScrollView takes only one direct child, so the old title row is dropped
        // first; a second setAllTitle call replaces the titles.
        removeAllViews();
        mTitles = new LinearLayout(getContext());
        addView(mTitles);
        for (int i = 0; i < titles.size(); i++) {
            final int index = i;
            TextView title = new TextView(getContext());
            title.setText(titles.get(i));
            title.setTextSize(16);
            title.setPadding(40, 16, 40, 16);
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is set before setCurrentItem, so it already holds when the pager
                    // reports the page change.
                    activity.setTitleClick(true);
                    mPager.setCurrentItem(index);
                }
            });
            mTitles.addView(title);
        }
        // titles must not be empty, since setViewPager reads child 0.
        setViewPager(0);
    }

    /**
     * 标记第index个标题并滚动到它
     */
    public void setViewPager(int index) {
        for (int i = 0; i < mTitles.getChildCount(); i++) {
            ((TextView) mTitles.getChildAt(i)).setTextColor(i == index ? COLOR_SELECTED : COLOR_NORMAL);
        }
        // The target is the title's left edge. Before layout every left is 0, so the bar stays at
        // its start.
        int x = mTitles.getChildAt(index).getLeft();
        if (mAnim) {
            smoothScrollTo(x, 0);
        } else {
            scrollTo(x, 0);
        }
    }
}
