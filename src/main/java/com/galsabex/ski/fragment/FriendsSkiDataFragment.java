/*
 * Fetches ski records for the device's phone contacts. On each refresh it reads the contacts into
 * phoneMap, sends the map's keys as a JSON array to SkiDataApi, and pages the results into a
 * pull-to-refresh list using the same page and sort rules as AllSkiDataFragment. A per-account
 * boolean preference, keyed by the username and defaulting to true, can block contact reading.
 * When reading is blocked, or when no contacts are found, the list is emptied and the refresh ends
 * after 500 ms.
 */
package com.galsabex.ski.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.galsabex.ski.bean.Account;
import com.galsabex.ski.bean.SkiData;
import com.galsabex.ski.constant.PreferencesKey;
import com.galsabex.ski.net.HttpCallback;
import com.galsabex.ski.net.HttpConstant;
import com.galsabex.ski.net.NetMessage;
import com.galsabex.ski.ui.SportDetailActivity;
import com.galsabex.ski.util.ContactUtil;
import com.galsabex.ski.util.PreferencesHelper;
import com.galsabex.ski.util.T;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FriendsSkiDataFragment extends Fragment implements PullToRefreshBase.OnRefreshListener2, AdapterView.OnItemClickListener {

    /**
     * Shared with the adapter; this class only adds to it, so contacts from every refresh
     * accumulate and a repeated key keeps its latest value.
     */
    private HashMap<String, String> phoneMap = new HashMap<>();
    private int currentPage = 1;
    private SkiDataApi skiDataApi;
    private Gson gson;
    private ArrayList<SkiData> skiDataList;

    /**
     * Read from preferences in initData; getFriendSkiDataList uses its username as a preference
     * key.
     */
    private Account account;

    private SkiDataAdapter adapter;
    private PullToRefreshListView pullToRefreshListView;
    private ListView skiDataLv;

    private int sortType = 1;

    private Handler handler = new Handler();

    /**
     * Ends the refresh and redraws the list after the early-exit paths have cleared skiDataList.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            pullToRefreshListView.onRefreshComplete();
            adapter.notifyDataSetChanged();
        }
    };

    public FriendsSkiDataFragment() {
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

        String accountJson = PreferencesHelper.get(getActivity()).getString(PreferencesKey.KEY_ACCOUNT);
        account = new Gson().fromJson(accountJson, Account.class);
    }

    private void initView(View view) {
        pullToRefreshListView = view.findViewById(R.id.listView_ski_data);
        skiDataLv = pullToRefreshListView.getRefreshableView();
        // This adapter constructor also receives phoneMap, which later refreshes fill in place.
        adapter = new SkiDataAdapter(getContext(), skiDataList, phoneMap);
        skiDataLv.setAdapter(adapter);
        pullToRefreshListView.setOnRefreshListener(this);
        pullToRefreshListView.setRefreshing(true);
    }

    private void initListener() {
        skiDataLv.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), SportDetailActivity.class);
        // position - 1 maps the ListView position to a skiDataList index, as in
        // AllSkiDataFragment.
        intent.putExtra("skiData", skiDataList.get(position - 1));
        startActivity(intent);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Page 1 makes the success callback replace the list instead of appending to it.
        currentPage = 1;
        getFriendSkiDataList();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        getFriendSkiDataList();
    }

    private void getFriendSkiDataList() {
        // A missing preference counts as allowed; only a stored false skips contact reading.
        boolean readDirectory = PreferencesHelper.get(getActivity()).getBoolean(account.getUsername(), true);
        if (!readDirectory) {
            T.showShort(getActivity(), R.string.no_contact);
            skiDataList.clear();
            // Delayed by 500 ms; runnable then ends the refresh and redraws the now empty list.
            handler.postDelayed(runnable, 500);
        } else {
            HashMap<String, String> map = ContactUtil.getPhoneContacts(getContext());
            // Merged into phoneMap instead of replacing it, so contacts from earlier refreshes
            // stay.
            phoneMap.putAll(map);
            if (phoneMap != null && phoneMap.size() > 0) {
                // Only the keys are sent; for example, keys "a" and "b" become the JSON array
                // ["a","b"] in the map's iteration order.
                ArrayList<String> phoneList = new ArrayList<>();
                Iterator<Map.Entry<String, String>> iter = phoneMap.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, String> entry = iter.next();
                    String key = entry.getKey();
                    phoneList.add(key);
                }
                // The paging is the same as in AllSkiDataFragment: page 1 clears the list, and
                // only a non-empty page is added and advances currentPage.
                skiDataApi.getFriendSkiDataList(gson.toJson(phoneList), currentPage, sortType, new HttpCallback() {
                    @Override
                    public void onSuccess(NetMessage netMessage) {
                        if (netMessage.getCode() == HttpConstant.VALUE.RESULT_SUCCESS) {
                            ArrayList<SkiData> list = gson.fromJson(netMessage.getData(), new TypeToken<ArrayList<SkiData>>() {}.getType());
                            if (currentPage == 1) {
                                skiDataList.clear();
                            }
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
                        // Ends the indicator only while it is still refreshing, after success or
                        // error.
                        if (pullToRefreshListView.isRefreshing()) {
                            pullToRefreshListView.onRefreshComplete();
                        }
                    }
                });
            } else {
                // No contacts is handled like blocked access, with the same message, clearing and
                // delayed completion.
                T.showShort(getActivity(), R.string.no_contact);
                skiDataList.clear();
                handler.postDelayed(runnable, 500);
            }
        }
    }

    public void changeSortType(int type) {
        sortType = type;
        // No request is made here; the refresh state leads to the reload with the new sort.
        pullToRefreshListView.setRefreshing(true);
    }

    public void setLocation(double latitude, double longitude) {
        // Does nothing until initView has built the adapter.
        if(adapter!=null){
            adapter.setLocation(latitude,longitude);
        }
    }
}
