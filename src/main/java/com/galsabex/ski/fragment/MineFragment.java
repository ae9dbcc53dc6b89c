/*
 * Shows the signed-in user's profile totals and a paged list of their ski records, and lets them
 * open, delete or page through those records. The account is read as JSON from preferences when
 * the fragment starts and again on each resume, which refreshes the head image and nickname.
 * Records load from the server in pages: pulling down clears the list and fetches from the start,
 * and pulling up passes the last record's id as the cursor. A long click asks for confirmation,
 * then deletes the record on the server and removes it locally. A broadcast receiver, registered
 * in initData and unregistered in onDestroy, marks matching records as visible.
 */
package com.galsabex.ski.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galsabex.ski.R;
import com.galsabex.ski.adapter.SkiRecordTransparentAdapter;
import com.galsabex.ski.api.SkiDataApi;
import com.galsabex.ski.bean.Account;
import com.galsabex.ski.bean.SkiData;
import com.galsabex.ski.constant.BroadcastAction;
import com.galsabex.ski.constant.PreferencesKey;
import com.galsabex.ski.dialog.DeleteSkiDataDialog;
import com.galsabex.ski.net.HttpCallback;
import com.galsabex.ski.net.HttpConstant;
import com.galsabex.ski.net.NetMessage;
import com.galsabex.ski.ui.HistoryRecordActivity;
import com.galsabex.ski.ui.SettingActivity;
import com.galsabex.ski.ui.SportDetailActivity;
import com.galsabex.ski.util.Arith;
import com.galsabex.ski.util.ImageLoadOptions;
import com.galsabex.ski.util.PreferencesHelper;
import com.galsabex.ski.util.T;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.xutils.x;

/**
 * Acts as the click, item-click, long-click and two-way pull-to-refresh listener for its own
 * views.
 */
public class MineFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, PullToRefreshBase.OnRefreshListener2 {
    /**
     * 设置
     */
    private ImageView settingIv;

    private ImageView headIv;

    private TextView nameTv;

    private TextView timeTv;

    private TextView distanceTv;

    private TextView speedTv;

    private TextView glideDropTv;

    private ImageView moreIv;

    private PullToRefreshListView pullToRefreshListView;
    private ListView skiDataLv;

    private SkiRecordTransparentAdapter adapter;

    /**
     * Unit suffixes read from resources and appended after the rounded numbers, so a distance of
     * 1234.5 shows as the rounded value followed by the metre string.
     */
    private String speed;
    private String metre;

    /**
     * Backing list shared with the adapter. It is changed in place (cleared, appended, removed
     * from) and then notifyDataSetChanged is called.
     */
    private ArrayList<SkiData> skiDataList = new ArrayList<>();

    /**
     * 获取滑雪数据
     */
    private SkiDataApi skiDataApi = new SkiDataApi();
    private Gson gson = new Gson();

    /**
     * Paging cursor. Null asks for the first page, and otherwise it holds the id of the last
     * record already loaded.
     */
    private String preSkiDataId = null;

    /**
     * Parsed from the JSON stored under KEY_ACCOUNT. initView and the paging request read from it,
     * so it is set before they run.
     */
    private Account account;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mine, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
        initView(getView());
        initListener();
    }

    /**
     * Runs before initView because initView binds account fields. The receiver registered here is
     * the one unregistered in onDestroy.
     */
    private void initData() {
        String accountJson = PreferencesHelper.get(getContext()).getString(PreferencesKey.KEY_ACCOUNT);
        account = new Gson().fromJson(accountJson, Account.class);

        //获取速度和米的描述
        speed = getString(R.string.speed);
        metre = getString(R.string.metre);

        //定义意图过滤器，过滤广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BroadcastAction.ACTION_UPDATE_VISIBLE);
        //注册广播
        getActivity().registerReceiver(updateVisibleReceiver, intentFilter);
    }

    private void initView(View view) {
        settingIv = view.findViewById(R.id.imageView_setting);
        headIv = view.findViewById(R.id.imageView_head);
        // The head image loads from the account's URL, with the default head drawable used as the
        // placeholder.
        x.image().bind(headIv, account.getHeadImgUrl(), ImageLoadOptions.getOptions(R.mipmap.ic_default_head, true));

        nameTv = view.findViewById(R.id.textView_account);
        nameTv.setText(account.getNickname());

        timeTv = view.findViewById(R.id.textView_time);
        timeTv.setText(getTime(account.getExerciseTime()));

        distanceTv = view.findViewById(R.id.textView_distance);
        // Distance, average speed and drop are each rounded by Arith.round before the unit suffix
        // is added.
        distanceTv.setText(Arith.round(account.getMovedDistance()) + metre);

        speedTv = view.findViewById(R.id.textView_average_speed);
        speedTv.setText(Arith.round(account.getAverageSpeed()) + speed);

        glideDropTv = view.findViewById(R.id.textView_glide_drop);
        glideDropTv.setText(Arith.round(account.getTheDrop()) + metre);

        moreIv = view.findViewById(R.id.imageView_calendar);

        pullToRefreshListView = view.findViewById(R.id.listview_ski_record);
        skiDataLv = pullToRefreshListView.getRefreshableView();
        adapter = new SkiRecordTransparentAdapter(getContext(), skiDataList);
        skiDataLv.setAdapter(adapter);

        pullToRefreshListView.setOnRefreshListener(this);
        // Starts the list in its refreshing state so the first page is requested when the view is
        // shown.
        pullToRefreshListView.setRefreshing(true);
    }

    private void initListener() {
        settingIv.setOnClickListener(this);
        moreIv.setOnClickListener(this);
        skiDataLv.setOnItemClickListener(this);
        skiDataLv.setOnItemLongClickListener(this);
    }

    /**
     * 将时长由毫秒转换为时分秒的形式
     */
    private String getTime(long time) {
        // Splits milliseconds into whole hours, minutes and seconds without zero padding. For
        // example, 3,725,000 ms gives 1 hour, 125,000 ms left over, which is 2 minutes, 5,000 ms
        // left over, which is 5 seconds, and the result is "1:2:5".
        int hour = (int) (time / (1000 * 60 * 60));
        long m = time % (1000 * 60 * 60);
        int minute = (int) (m / (1000 * 60));
        m = m % (1000 * 60);
        int second = (int) (m / 1000);

        return hour + ":" + minute + ":" + second;
    }

    @Override
    public void onClick(View view) {
        if (view == settingIv) {
            Intent intent = new Intent(getActivity(), SettingActivity.class);
            startActivity(intent);
        } else if (view == moreIv) { //查看历史记录
            Intent intent = new Intent(getActivity(), HistoryRecordActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), SportDetailActivity.class);
        // Positions count the header row that the pull-to-refresh list adds, so position 1 maps to
        // skiDataList index 0.
        intent.putExtra("skiData", skiDataList.get(position - 1));
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

        // The confirmation dialog is shown first. Only its sure button starts the server delete
        // and the progress dialog.
        DeleteSkiDataDialog deleteDialog = new DeleteSkiDataDialog(getContext());
        deleteDialog.show();
        deleteDialog.setOnSureClickListener(new DeleteSkiDataDialog.OnSureClickListener() {
            @Override
            public void sureClick() {
                //显示等待框
                final ProgressDialog dialog = ProgressDialog.show(getContext(), "", "");

                // The record is taken when the long click happens and removed by itself after the
                // server replies, so a reload in between cannot shift it.
                final SkiData skiData = skiDataList.get(position - 1);
                skiDataApi.deleteSkiData(skiData.getId(), new HttpCallback() {
                    @Override
                    public void onSuccess(NetMessage netMessage) {
                        // The record is removed locally only when the server reports success. Any
                        // other code shows the server's message and the list is left as it was.
                        if (netMessage.getCode() == HttpConstant.VALUE.RESULT_SUCCESS) {
                            skiDataList.remove(skiData);
                            adapter.notifyDataSetChanged();
                            T.showShort(getActivity(), R.string.delete_ski_data_success);
                        } else {
                            T.showShort(getActivity(), netMessage.getMsg());
                        }
                    }

                    @Override
                    public void onError(int error) {
                        T.showShort(getActivity(), error);
                    }

                    @Override
                    public void onFinish() {
                        //隐藏等待框
                        dialog.dismiss();
                    }
                });

            }
        });

        // Returning true consumes the long press, so it is not also handled as a normal item
        // click.
        return true;
    }

    /**
     * Reloads the account because another screen, such as settings, may have rewritten it. Only
     * the head image and nickname are refreshed here, not the totals.
     */
    @Override
    public void onResume() {
        super.onResume();
        String accountJson = PreferencesHelper.get(getContext()).getString(PreferencesKey.KEY_ACCOUNT);
        account = new Gson().fromJson(accountJson, Account.class);
        x.image().bind(headIv, account.getHeadImgUrl(), ImageLoadOptions.getOptions(R.mipmap.ic_default_head, true));
        nameTv.setText(account.getNickname());
    }

    /**
     * 下拉刷新监听
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Resetting the cursor to null makes the response replace the list rather than add to it.
        preSkiDataId = null;
        getUserSkiDataList(preSkiDataId);
    }

    /**
     * 上拉加载监听
     */
    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {

        if (skiDataList != null && skiDataList.size() > 0) {
            // The last loaded record's id, turned into a string, becomes the cursor. An empty list
            // falls back to null, which behaves like a fresh load.
            preSkiDataId = skiDataList.get(skiDataList.size() - 1).getId() + "";
        } else {
            preSkiDataId = null;
        }
        getUserSkiDataList(preSkiDataId);
    }

    /**
     * 从服务器端获取指定用户的滑雪数据
     */
    private void getUserSkiDataList(final String preSkiDataId) {

        // The parameter shadows the field of the same name, so the callback checks the cursor this
        // request was sent with, not a later value.
        skiDataApi.getUserSkiDataList(account.getId(), preSkiDataId, new HttpCallback() {
            @Override
            public void onSuccess(NetMessage netMessage) {
                if (netMessage.getCode() == HttpConstant.VALUE.RESULT_SUCCESS) {
                    ArrayList<SkiData> list = gson.fromJson(netMessage.getData(), new TypeToken<ArrayList<SkiData>>() {
                    }.getType());
                    // An empty cursor means a first page, so old rows are cleared before the new
                    // ones are added. A later page is appended after the existing rows.
                    if (TextUtils.isEmpty(preSkiDataId)) {
                        skiDataList.clear();
                    }
                    skiDataList.addAll(list);
                    adapter.notifyDataSetChanged();
                } else {
                    T.showShort(getActivity(), netMessage.getMsg());
                }
            }

            @Override
            public void onError(int error) {
                T.showShort(getActivity(), error);
            }

            @Override
            public void onFinish() {
                // Ends the pull animation for both pull directions whatever the response was.
                pullToRefreshListView.onRefreshComplete();
            }
        });

    }


    /**
     * 修改滑雪记录可见性的广播接收器
     */
    private BroadcastReceiver updateVisibleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0. Every loaded record with that id has its object changed
            // in place, and the list is not redrawn here.
            long skiDataId = intent.getLongExtra("skiDataId", 0);
            for (SkiData data : skiDataList) {
                if (skiDataId == data.getId()) {
                    data.setSkiDataCanVisible(true);
                }
            }
        }
    };

    /**
     * Unregisters the receiver registered in initData, so each registration is paired with exactly
     * one removal.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        //注销广播
        getActivity().unregisterReceiver(updateVisibleReceiver);
    }
}
