/*
 * Shows on a scrolling calendar the days for which the logged-in account has ski records. onCreate
 * loads the account from preferences, sets the header to today's month and date, registers itself
 * as the calendar's controller, and then fetches the history timestamps. The response fills
 * dataMap, which the calendar uses to mark days and which is passed to
 * HistoryRecordOfMonthActivity when a month is chosen.
 */
package com.galsabex.ski.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galsabex.ski.R;
import com.galsabex.ski.api.SkiDataApi;
import com.galsabex.ski.bean.Account;
import com.galsabex.ski.constant.PreferencesKey;
import com.galsabex.ski.net.HttpCallback;
import com.galsabex.ski.net.HttpConstant;
import com.galsabex.ski.net.NetMessage;
import com.galsabex.ski.util.PreferencesHelper;
import com.galsabex.ski.util.T;
import com.galsabex.ski.util.TimeUtils;
import com.galsabex.ski.view.calendar.ScrollerCalendar;
import com.galsabex.ski.view.calendar.ScrollerCalendarController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class HistoryRecordActivity extends Activity implements View.OnClickListener, ScrollerCalendarController {

    private ImageView backIv;
    private ScrollerCalendar calendarView;
    private TextView monthTv;
    private TextView monthDayTv;

    private SkiDataApi api = new SkiDataApi();

    /**
     * Keyed by the string TimeUtils.getYearMonthDay returns for each timestamp. When several
     * timestamps fall on the same key, only the last one in the response list is kept. It is
     * filled only in getHistorySkiTime.
     */
    HashMap<String, Long> dataMap = new HashMap<>();
    private Gson gson = new Gson();
    private Account account;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_record);
        initData();
        initView();
        initListener();
        // Runs after initView, so calendarView already exists when the response arrives.
        getHistorySkiTime();
    }

    private void initData() {
        String accountJson = PreferencesHelper.get(this).getString(PreferencesKey.KEY_ACCOUNT);
        account = gson.fromJson(accountJson, Account.class);
    }

    private void initView() {
        backIv = findViewById(R.id.imageView_back);
        calendarView = findViewById(R.id.scrollerCalendar);
        monthTv = findViewById(R.id.textView_month);
        monthDayTv = findViewById(R.id.textView_month_day);

        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH counts from zero, so it indexes the month array directly and gets +1 for
        // display; in March it gives 2, which shows months[2] and a date such as "3-14".
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        String months[] = getResources().getStringArray(R.array.array_month);
        monthTv.setText(months[month]);
        monthDayTv.setText((month + 1) + "-" + day);
    }

    private void initListener() {
        backIv.setOnClickListener(this);

        calendarView.setController(this);
    }

    @Override
    public void onClick(View v) {
        if (v == backIv) {
            finish();
        }
    }


    /**
     * 获取历史滑雪日期
     */
    private void getHistorySkiTime() {
        final ProgressDialog dialog = ProgressDialog.show(this, "", "");
        api.getHistorySkiTime(account.getId(), new HttpCallback() {

            @Override
            public void onSuccess(NetMessage message) {
                if (message.getCode() == HttpConstant.VALUE.RESULT_SUCCESS) {
                    // The response data is parsed as a JSON array of Long timestamps.
                    ArrayList<Long> list = gson.fromJson(message.getData(), new TypeToken<ArrayList<Long>>() {
                    }.getType());
                    for (Long time : list) {
                        String key = TimeUtils.getYearMonthDay(time);
                        dataMap.put(key, time);
                    }
                    // The whole map is handed to the calendar once, after every timestamp has been
                    // added.
                    calendarView.setSkiTime(dataMap);
                } else {
                    T.showShort(HistoryRecordActivity.this, message.getMsg());
                }
            }

            @Override
            public void onError(int resId) {
                T.showShort(HistoryRecordActivity.this, resId);
            }

            @Override
            public void onFinish() {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onMonthOfYearSelected(int year, int month) {
        Intent intent = new Intent(this, HistoryRecordOfMonthActivity.class);
        intent.putExtra("year", year);
        intent.putExtra("month", month + 1);
        intent.putExtra("data", dataMap);
        startActivity(intent);
    }
}
