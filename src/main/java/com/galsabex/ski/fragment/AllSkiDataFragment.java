/*
 * Shows ski records from getAllUserSkiDataList in a pull-to-refresh list, paged with the current
 * sort type, and opens SportDetailActivity when a row is tapped. Pulling down restarts at page 1
 * and replaces the list, while pulling up appends the next page. onActivityCreated sets up data
 * before views because the adapter wraps the same skiDataList that the network callback and the
 * visibility receiver change in place.
 */
package com.galsabex.ski.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galsabex.ski.R;
import com.galsabex.ski.adapter.SkiDataAdapter;
import com.galsabex.ski.api.SkiDataApi;
import com.galsabex.ski.bean.SkiData;
import com.galsabex.ski.constant.BroadcastAction;
import com.galsabex.ski.net.HttpCallback;
import com.galsabex.ski.net.HttpConstant;
import com.galsabex.ski.net.NetMessage;
import com.galsabex.ski.ui.SportDetailActivity;
import com.galsabex.ski.util.T;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

public class AllSkiDataFragment extends Fragment implements PullToRefreshBase.OnRefreshListener2, AdapterView.OnItemClickListener {

    /**
     * The next page to request; it advances only after a page comes back non-empty.
     */
    private int currentPage = 1;
    private SkiDataApi skiDataApi;
    private Gson gson;
    private ArrayList<SkiData> skiDataList;

    private SkiDataAdapter adapter;
    private PullToRefreshListView pullToRefreshListView;
    private ListView skiDataLv;

    /**
     * The sort type sent with each request; changeSortType replaces it.
     */
    private int sortType = 1;

    /**
     * Marks entries carrying the broadcast's skiDataId as visible; a missing extra reads as 0,
     * which matches only an entry whose id is 0.
     */
    private BroadcastReceiver updateVisibleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long skiDataId = intent.getLongExtra("skiDataId", 0l);
            for (SkiData skiData: skiDataList) {
                if (skiDataId == skiData.getId()) {
                    skiData.setSkiDataCanVisible(true);
                }
            }
        }
    };

    public AllSkiDataFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ski_data, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
        initView(getView());
        initListener();
    }

    private void initData() {
        skiDataApi = new SkiDataApi();
        gson = new Gson();
        skiDataList = new ArrayList<>();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BroadcastAction.ACTION_UPDATE_VISIBLE);
        // Registered on the host activity, so onDestroy unregisters it from that same activity.
        getActivity().registerReceiver(updateVisibleReceiver, intentFilter);
    }

    private void initView(View view) {
        pullToRefreshListView = view.findViewById(R.id.listView_ski_data);
        skiDataLv = pullToRefreshListView.getRefreshableView();
        adapter = new SkiDataAdapter(getContext(), skiDataList);
        skiDataLv.setAdapter(adapter);
        pullToRefreshListView.setOnRefreshListener(this);
        // Starts in the refreshing state so the first page loads through the refresh callbacks,
        // without a separate fetch call.
        pullToRefreshListView.setRefreshing(true);
    }

    private void initListener() {
        skiDataLv.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), SportDetailActivity.class);
        // position - 1: the code treats ListView position 1 as the first record, with one row
        // above the data.
        intent.putExtra("skiData", skiDataList.get(position - 1));
        startActivity(intent);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Resetting to page 1 makes the success callback clear the old rows before it adds the new
        // page.
        currentPage = 1;
        getAllUserSkiDataList();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // Keeps currentPage, so the request asks for the page after the last non-empty one; for
        // example, once pages 1 and 2 have loaded it requests page 3.
        getAllUserSkiDataList();
    }

    private void getAllUserSkiDataList() {
        skiDataApi.getAllUserSkiDataList(currentPage, sortType, new HttpCallback() {
            @Override
            public void onSuccess(NetMessage netMessage) {
                if (netMessage.getCode() == HttpConstant.VALUE.RESULT_SUCCESS) {
                    ArrayList<SkiData> list = gson.fromJson(netMessage.getData(), new TypeToken<ArrayList<SkiData>>() {}.getType());
                    if (currentPage == 1) {
                        skiDataList.clear();
                    }
                    // A null or empty page leaves currentPage unchanged, so the next pull-up
                    // requests the same page again.
                    if (list != null && list.size() > 0) {
                        currentPage += 1;
                        skiDataList.addAll(list);
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    T.showShort(getActivity(), netMessage.getMsg());
                }
            }

            @Override
            public void onError(int resId) {
                T.showShort(getActivity(), resId);
            }

            @Override
            public void onFinish() {
                // Ends the refresh indicator only if it is still showing, after success and after
                // error alike.
                if (pullToRefreshListView.isRefreshing()) {
                    pullToRefreshListView.onRefreshComplete();
                }
            }
        });
    }

    public void changeSortType(int type) {
        sortType = type;
        // No fetch is made here; the refresh state drives the reload with the new sort.
        pullToRefreshListView.setRefreshing(true);
    }

    public void setLocation(double latitude, double longitude) {
        // Ignored until the adapter exists, which happens in initView.
        if(adapter!=null){
            adapter.setLocation(latitude,longitude);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(updateVisibleReceiver);
    }
}
