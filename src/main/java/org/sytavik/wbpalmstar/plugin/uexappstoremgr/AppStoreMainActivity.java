/*
 * Hosts the app store's main screen: a ViewPager of four fragments driven by a horizontal title
 * strip, under a header with back and search buttons. onCreate first requires a non-empty soft
 * token from CommonUtility and finishes at once without one. Otherwise it wires the pager, its
 * adapter and the title strip so that each page change updates the strip and marks the new
 * fragment visible. The back button only works once the embedding code has passed in the
 * EUExAppStoreMgr and the ActivityGroup through the setters; until then a tap does nothing.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.CommonUtility;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.view.MyHorizontalScrollView;

public class AppStoreMainActivity extends FragmentActivity {
    /**
     * Also the id that closeFinish uses to find and destroy the activity in the ActivityGroup's
     * LocalActivityManager.
     */
    public final static String TAG="AppStoreMainActivityTAG";

    private ViewPager mViewPager;
    private ImageView search;
    private ImageView back;
    private TextView title;
    private MyHorizontalScrollView scrollView;
    private ArrayList<Fragment> fragmentsList;
    private TabFragmentPagerAdapter pagerAdapter;
    /**
     * Only read and written through isTitleClick and setTitleClick.
     */
    private boolean isTitleClick =false;
    private EUExAppStoreMgr mEUExAppStoreMgr;
    private ActivityGroup mActivityGroup;

    private ArrayList<String> myTitleList = new ArrayList<String>();  // 定义一个ArrayList来存放textView的标题
    /**
     * Index of the last selected page, which onRefresh uses; it starts at 0 to match
     * setCurrentItem(0).
     */
    private int myIndex =0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(EUExUtil.getResLayoutID("plugin_cmappstore_main"));
        mViewPager = (ViewPager) findViewById(EUExUtil.getResIdID("viewpager"));
        scrollView = (MyHorizontalScrollView) findViewById(EUExUtil.getResIdID("scrollView"));
        title = (TextView) findViewById(EUExUtil.getResIdID("centerTitle"));
        back = (ImageView) findViewById(EUExUtil.getResIdID("back"));
        search = (ImageView) findViewById(EUExUtil.getResIdID("search"));

        back.setImageResource(EUExUtil.getResDrawableID("plugin_appstoremgr_back"));
        search.setImageResource(EUExUtil.getResDrawableID("plugin_cmappstore_search"));
        title.setText("应用商店");
        String softToken = CommonUtility.getSoftToken(this);
        // The return after finish() stops the rest of onCreate, so no listeners, fragments or
        // adapter are created for a missing token.
        if (softToken==null||softToken.length()==0){
            Toast.makeText(this,"softToken为空!",Toast.LENGTH_SHORT).show();
            finish();
            return;
        }


        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                closeFinish();

            }
        });

        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(AppStoreMainActivity.this, AppSearchActivity.class);
                startActivity(i);
            }
        });


        // This order must match myTitleList, because position i in the pager pairs with title i in
        // the strip: 0 is NiceFragment with "精品", 2 is CategoryFragment with "分类", and so on.
        fragmentsList = new ArrayList<Fragment>();
        fragmentsList.add(NiceFragment.newInstance("nice"));
        fragmentsList.add(RankingFragment.newInstance("ranking"));
        fragmentsList.add(CategoryFragment.newInstance("category"));
        fragmentsList.add(NewFragment.newInstance("new"));

        myTitleList.add(0, "精品");
        myTitleList.add(1, "排行");
        myTitleList.add(2, "分类");
        myTitleList.add(3, "最新");

        scrollView.setAnim(true);
        scrollView.setPager(mViewPager);


        scrollView.setAllTitle(myTitleList,this);


        pagerAdapter = new TabFragmentPagerAdapter(getSupportFragmentManager(), fragmentsList);
        mViewPager.setAdapter(pagerAdapter);
        mViewPager.setCurrentItem(0);//设置第一个选项
        // The limit equals the fragment count, 4, so every page stays attached once it is created,
        // instead of the default of one page on each side.
        mViewPager.setOffscreenPageLimit(fragmentsList.size());

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                scrollView.setViewPager(position);  //传递ViewPager选项的位置
                // CategoryFragment starts its lazy download from setUserVisibleHint(true), so this
                // call is what loads such a page the first time it is selected.
                fragmentsList.get(position).setUserVisibleHint(true);
                myIndex = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });


    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume; getItemPosition keeps the default behaviour, so pages that already
        // exist are not recreated.
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * 刷新当前页
     */
    public void onRefresh(){
        // Calls the current fragment's onResume directly, outside the lifecycle, so the fragment
        // reloads its data; the adapter is then told to refresh.
        pagerAdapter.getItem(myIndex).onResume();
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * 卸载AppStoreMainActivity
     */
    private void closeFinish() {

        // Both values come from the setters; if either is null, back neither removes the view nor
        // finishes the activity.
        if (mEUExAppStoreMgr!=null&&mActivityGroup!=null){

                                        LocalActivityManager mgr = mActivityGroup.getLocalActivityManager();
                        // The lookup is by TAG in the group and can return whichever
                        // AppStoreMainActivity was registered under that id.
                        Activity activity = mgr.getActivity(AppStoreMainActivity.TAG);
                        if(activity!=null&&activity instanceof AppStoreMainActivity){
                            AppStoreMainActivity parent =  (AppStoreMainActivity) activity;
                            View view =parent.getWindow().getDecorView();
                            // The decor view is detached from the plugin's window before the
                            // activity is destroyed, so no view of the destroyed activity stays on
                            // screen.
                            mEUExAppStoreMgr.removeViewFromCurrentWindow(view);
                            mgr.destroyActivity(AppStoreMainActivity.TAG, true);
                        }
            }

    }

    /**
     * Fragment的适配器
     *
     */
    public static class TabFragmentPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * The same list object the activity passes in, so the activity and the adapter share it.
         */
        private ArrayList<Fragment>  fragmentList;

        public TabFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public TabFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
            super(fm);
            fragmentList = fragments;
        }

        @Override
        public int getCount() {
            return  fragmentList.size();}

        @Override
        public Fragment getItem(int position) {
            // Returns the existing instance instead of building a new one, so the pager always
            // shows the fragments the activity created.
            return  fragmentList.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }
    }

    public boolean isTitleClick() {
        return isTitleClick;
    }

    public void setTitleClick(boolean titleClick) {
        isTitleClick = titleClick;
    }

    public EUExAppStoreMgr getmEUExAppStoreMgr() {
        return mEUExAppStoreMgr;
    }

    public void setmEUExAppStoreMgr(EUExAppStoreMgr mEUExAppStoreMgr) {
        this.mEUExAppStoreMgr = mEUExAppStoreMgr;
    }

    public ActivityGroup getActivityGroup() {
        return mActivityGroup;
    }

    public void setActivityGroup(ActivityGroup activityGroup) {
        this.mActivityGroup = activityGroup;
    }
}
