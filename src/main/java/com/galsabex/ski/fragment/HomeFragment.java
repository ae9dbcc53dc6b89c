/*
 * Hosts two ski-data list pages, all skiers and friends, in a ViewPager with matching tabs, and
 * feeds both pages the sort choice and the device location. The two page fragments are created on
 * first launch and taken back from the saved state after recreation, and they must exist before
 * onActivityCreated builds the adapter. A sort popup hangs under the title bar, and each choice is
 * passed to both pages. A Baidu location client reports every 10 seconds, and usable fixes are
 * pushed into both pages until onDestroy stops the client.
 */
package com.galsabex.ski.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.galsabex.ski.R;
import com.galsabex.ski.adapter.FragmentAdapter;
import com.galsabex.ski.popupwindow.SortPopupwindow;

/**
 * 分页控制和显示界面
 *
 */
public class HomeFragment extends Fragment implements View.OnClickListener, BDLocationListener {
    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Page order is index 0 for all skiers and index 1 for friends, and it must match the order of
     * the titles in titleArray given to the same adapter.
     */
    private Fragment[] fragments;
    private String[] titleArray;
    /**
     * 显示全部雪场滑动数据的fragment
     */
    private AllSkiDataFragment allSkiDataFragment;
    /**
     * 显示好友雪场滑动的fragment
     */
    private FriendsSkiDataFragment friendsSkiDataFragment;

    /**
     * 排序图标
     */
    private ImageView sortIv;

    /**
     * 排序弹窗
     */
    private SortPopupwindow popupwindow;
    /**
     * Title bar that the sort popup is anchored under.
     */
    private RelativeLayout titleRl;
    /**
     * 记录用户选择的排序方式
     */
    private int sortPosition = 0;

    /**
     * 定位SDK的核心类
     */
    private LocationClient client = null;

    /**
     * Only inflates the layout and settles the two page instances. The views are bound later in
     * onActivityCreated, once those instances exist.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        FragmentManager manager = getActivity().getSupportFragmentManager();
        // With no saved state the pages are new. After recreation they are looked up under the
        // same class-name keys that onSaveInstanceState writes, so both sides must keep using the
        // same keys.
        if (savedInstanceState == null) {
            allSkiDataFragment = new AllSkiDataFragment();
            friendsSkiDataFragment = new FriendsSkiDataFragment();
        } else {
            allSkiDataFragment = (AllSkiDataFragment) manager.getFragment(savedInstanceState, AllSkiDataFragment.class.getName());
            friendsSkiDataFragment = (FriendsSkiDataFragment) manager.getFragment(savedInstanceState, FriendsSkiDataFragment.class.getName());

        }
        return view;
    }

    /**
     * Order matters: titles are loaded before initView hands them to the adapter, the views must
     * exist before initListener binds the sort icon, and location starts last because its
     * callbacks write into the page fragments.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
        initView(getView());
        initListener();
        initLocation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores references to the two page fragments through the activity's fragment manager so
        // that onCreateView can restore the same instances instead of making duplicates.
        super.onSaveInstanceState(outState);
        FragmentManager manager = getActivity().getSupportFragmentManager();
        manager.putFragment(outState, AllSkiDataFragment.class.getName(), allSkiDataFragment);
        manager.putFragment(outState, FriendsSkiDataFragment.class.getName(), friendsSkiDataFragment);
    }

    private void initData() {
        titleArray = getResources().getStringArray(R.array.array_title);
    }

    private void initView(View view) {

        titleRl = view.findViewById(R.id.relativeLayout_title);
        viewPager = view.findViewById(R.id.viewpager);
        tabLayout = view.findViewById(R.id.tabLayout_ski_data);
        sortIv = view.findViewById(R.id.imageView_sort);

        fragments = new Fragment[]{allSkiDataFragment, friendsSkiDataFragment};
        // The adapter gets the activity's fragment manager, the same one used to save and restore
        // the pages.
        FragmentAdapter adapter = new FragmentAdapter(getActivity().getSupportFragmentManager(), fragments, titleArray);

        viewPager.setAdapter(adapter);
        // setupWithViewPager links tab selection with page swipes. The following call then fills
        // the tabs from the adapter's titles.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabsFromPagerAdapter(adapter);
    }

    private void initListener() {
        sortIv.setOnClickListener(this);
    }

    private void initLocation() {
        // A recreated view runs this again: the earlier client is stopped before it is replaced.
        if (client != null) {
            client.unRegisterLocationListener(this);
            client.stop();
        }
        //声明LocationClient类
        client = new LocationClient(getActivity());
        //声明LocationClientOption对象
        LocationClientOption mOption = new LocationClientOption();
        //设置定位模式，默认高精度
        mOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        //设置返回经纬度坐标类型，默认gcj02
        //gcj02：国测局坐标；
        //bd09ll：百度经纬度坐标；
        //bd09：百度墨卡托坐标；
        mOption.setCoorType("gcj02");
        //设置发起定位请求的间隔,int类型,单位ms
        mOption.setScanSpan(10000);
        //设置是否需要地址信息
        mOption.setIsNeedAddress(true);
        //设置是否使用gps,默认false
        mOption.setOpenGps(true);
        //设置是否当gps有用时，按照1S/1次频率输出GPS结果
        mOption.setLocationNotify(true);
        //设置stop时是否不杀死定位服务进程
        mOption.setIgnoreKillProcess(true);
        //返回的定位结果包含手机机头的方向,默认false
        mOption.setNeedDeviceDirect(false);

        mOption.setIsNeedLocationDescribe(false);//可选，设置是否需要地址描述
        mOption.setIsNeedLocationPoiList(false);//可选，设置是否需要POI结果
        mOption.SetIgnoreCacheException(false);//可选，默认false，设置是否收集CRASH信息，默认收集

        //设置locationClientOption
        client.setLocOption(mOption);

        //启动LocationClient
        client.start();

        //添加定位监听
        client.registerLocationListener(this);
    }

    /**
     * The popup is built once with the sort position current at that moment and reused on later
     * clicks.
     */
    @Override
    public void onClick(View v) {
        if (v == sortIv) {
            if (popupwindow == null) {
                popupwindow = new SortPopupwindow(getContext(), sortPosition);
            }

            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            int width = wm.getDefaultDisplay().getWidth();

            // An x offset of the screen width minus the popup's width sets the popup's left edge
            // so that a popup 300 px wide on a 1080 px screen starts at 780 px, below titleRl.
            popupwindow.showAsDropDown(titleRl, width - popupwindow.getWidth(), 0);
            // The listener is set again on each click. The chosen index is stored in sortPosition.
            popupwindow.setChooseSortListener(new SortPopupwindow.OnChooseSortListener() {
                @Override
                public void chooseSort(int position) {
                    sortPosition = position;
                    // The pages take the popup index plus one, so popup row 0 becomes sort type 1
                    // and row 2 becomes type 3.
                    allSkiDataFragment.changeSortType(position + 1);
                    friendsSkiDataFragment.changeSortType(position + 1);
                }
            });
        }
    }

    /**
     * Only GPS, network and offline fixes are passed on, as latitude and longitude in the gcj02
     * system set in initLocation. Null results and any other location type are dropped.
     */
    @Override
    public void onReceiveLocation(BDLocation bdLocation) {
        if (bdLocation != null) {
            if (bdLocation.getLocType() == BDLocation.TypeGpsLocation || bdLocation.getLocType() == BDLocation.TypeNetWorkLocation || bdLocation.getLocType() == BDLocation.TypeOffLineLocation) {
                allSkiDataFragment.setLocation(bdLocation.getLatitude(), bdLocation.getLongitude());
                friendsSkiDataFragment.setLocation(bdLocation.getLatitude(), bdLocation.getLongitude());
            }
        }
    }

    /**
     * Detaches this listener and stops the client before the fragment is torn down, so no further
     * fixes reach the page fragments.
     */
    @Override
    public void onDestroy() {
        client.unRegisterLocationListener(this);
        client.stop();

        super.onDestroy();
    }
}
