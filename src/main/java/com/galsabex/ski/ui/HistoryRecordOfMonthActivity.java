/*
 * Shows one month's calendar of ski days. When a recorded day is tapped, it fetches that day's ski
 * records into the list below. Year, month and a map of day data come from the launching Intent,
 * and the logged-in account is parsed back from the JSON stored in preferences. A day tap builds a
 * one-day time window, requests the records for it and replaces the list contents. Tapping a row
 * opens its detail, and a long press asks for confirmation, then deletes that record on the server
 * and from the list. Each request shows a progress dialog that is dismissed in the callback's
 * onFinish.
 */
package com.galsabex.ski.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galsabex.ski.R;
import com.galsabex.ski.adapter.SkiRecordAdapter;
import com.galsabex.ski.api.SkiDataApi;
import com.galsabex.ski.bean.Account;
import com.galsabex.ski.bean.SkiData;
import com.galsabex.ski.constant.PreferencesKey;
import com.galsabex.ski.dialog.DeleteSkiDataDialog;
import com.galsabex.ski.net.HttpCallback;
import com.galsabex.ski.net.HttpConstant;
import com.galsabex.ski.net.NetMessage;
import com.galsabex.ski.util.PreferencesHelper;
import com.galsabex.ski.util.T;
import com.galsabex.ski.util.TimeUtils;
import com.galsabex.ski.view.CalendarMonthView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 【历史记录的月份】
 */
public class HistoryRecordOfMonthActivity extends Activity implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private ImageView backIv;
    private LinearLayout calendarView;
    private CalendarMonthView calendarMonthView;
    private ListView skiDataLv;
    private Gson gson = new Gson();
    private Account account;
    private SkiDataApi skiDataApi = new SkiDataApi();
    private SkiRecordAdapter adapter;
    /**
     * Backing data for the list, and the same instance handed to the adapter, so it is only ever
     * changed in place and each change is followed by notifyDataSetChanged.
     */
    private ArrayList<SkiData> skiDataList = new ArrayList<SkiData>();

    private int year;
    private int month;
    /**
     * Passed unchanged to CalendarMonthView; this activity never reads it itself.
     */
    private HashMap<String, Long> dataMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_record_of_month);

        // Order matters: initView needs year, month and dataMap from initData to build the
        // calendar, and initListener attaches to views that initView looked up.
        initData();
        initView();
        initListener();
    }

    private void initData() {
        // Missing extras fall back to fixed defaults, so the screen still builds a calendar if
        // launched without them.
        year = getIntent().getIntExtra("year", 2016);
        month = getIntent().getIntExtra("month", 1);
        // Unchecked cast of the serialized extra; it is null if the Intent carried no "data"
        // extra.
        dataMap = (HashMap<String, Long>) getIntent().getSerializableExtra("data");

        String accountJson = PreferencesHelper.get(this).getString(PreferencesKey.KEY_ACCOUNT);
        // The stored account supplies the id sent with the period query, so it must be parsed
        // before any day can be tapped.
        account = gson.fromJson(accountJson, Account.class);
    }

    private void initView() {
        backIv = findViewById(R.id.imageView_back);

        calendarView = findViewById(R.id.view_calendar);
        calendarMonthView = new CalendarMonthView(this, year, month, dataMap);
        calendarView.addView(calendarMonthView);

        skiDataLv = findViewById(R.id.listView_ski_data);
        adapter = new SkiRecordAdapter(this, skiDataList);
        skiDataLv.setAdapter(adapter);
    }

    private void initListener() {

        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        calendarMonthView.setOnDayClickListener(new CalendarMonthView.OnDayClickListener() {
            @Override
            public void onDayClick(boolean isRecord, int day) {
                // A day without a record clears the list instead of querying, so rows from a
                // previously tapped day do not linger.
                if (!isRecord) {
                    skiDataList.clear();
                    adapter.notifyDataSetChanged();
                } else {
                    long beginTime = TimeUtils.getDayTime(year, month, day);
                    // The window is inclusive on both ends: for a start of B ms it ends at B +
                    // 86,399,999, the last millisecond before B + 86,400,000 where the next day's
                    // window would begin.
                    long endTime = beginTime + 24 * 60 * 60 * 1000 - 1;
                    getSkiDataListOfPeriod(beginTime, endTime);
                }
            }
        });

        skiDataLv.setOnItemClickListener(this);
        skiDataLv.setOnItemLongClickListener(this);
    }

    private void getSkiDataListOfPeriod(long beginTime, long endTime) {
        final ProgressDialog dialog = ProgressDialog.show(this, "", "");
        skiDataApi.getSkiDataListOfPeriod(account.getId(), beginTime, endTime, new HttpCallback() {
            @Override
            public void onSuccess(NetMessage netMessage) {
                if (netMessage.getCode() == HttpConstant.VALUE.RESULT_SUCCESS) {
                    // The anonymous TypeToken subclass keeps the generic type, so Gson builds a
                    // list of SkiData objects rather than generic maps.
                    ArrayList<SkiData> list = gson.fromJson(netMessage.getData(), new TypeToken<ArrayList<SkiData>>() {
                    }.getType());
                    // Old rows are removed before adding, so the list shows only the most recently
                    // fetched day.
                    skiDataList.clear();
                    skiDataList.addAll(list);
                    adapter.notifyDataSetChanged();
                } else {
                    T.showShort(HistoryRecordOfMonthActivity.this, netMessage.getMsg());
                }
            }

            @Override
            public void onError(int resId) {
                T.showShort(HistoryRecordOfMonthActivity.this, resId);
            }

            @Override
            public void onFinish() {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, SportDetailActivity.class);
        // The row's SkiData travels as an extra, so it must be a type putExtra accepts, such as
        // Serializable or Parcelable.
        intent.putExtra("skiData", skiDataList.get(position));
        startActivity(intent);
    }

    /**
     * 删除滑雪记录
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   final int position, long id) {

        // The dialog is only a confirmation; nothing is deleted unless its sure listener fires.
        DeleteSkiDataDialog deleteDialog = new DeleteSkiDataDialog(this);
        deleteDialog.show();
        deleteDialog.setOnSureClickListener(new DeleteSkiDataDialog.OnSureClickListener() {
            @Override
            public void sureClick() {
                final ProgressDialog dialog = ProgressDialog.show(HistoryRecordOfMonthActivity.this, "", "");
                // The position captured at long-press time picks both the record id sent to the
                // server and the row removed on success.
                skiDataApi.deleteSkiData(skiDataList.get(position).getId(), new HttpCallback() {
                    @Override
                    public void onSuccess(NetMessage netMessage) {
                        if (netMessage.getCode() == HttpConstant.VALUE.RESULT_SUCCESS) {
                            // The local row is removed only after the server reports success, so a
                            // failed delete leaves the list unchanged.
                            skiDataList.remove(position);
                            adapter.notifyDataSetChanged();
                            T.showShort(HistoryRecordOfMonthActivity.this, R.string.delete_ski_data_success);
                        } else {
                            T.showShort(HistoryRecordOfMonthActivity.this, netMessage.getMsg());
                        }
                    }

                    @Override
                    public void onError(int resId) {
                        T.showShort(HistoryRecordOfMonthActivity.this, resId);
                    }

                    @Override
                    public void onFinish() {
                        dialog.dismiss();
                    }
                });
            }
        });

        // Returning true consumes the long press, so the regular item click does not also open the
        // detail screen.
        return true;
    }
}
