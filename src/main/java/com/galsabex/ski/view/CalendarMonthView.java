package com.galsabex.ski.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsabex.ski.R;
import com.galsabex.ski.util.DisplayUtil;
import com.galsabex.ski.util.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * 【一个月的日历】
 * A header row of week days, then week rows of day numbers starting on Sunday. Days found in
 * dataMap (keys from TimeUtils.getYearMonthDay) have an orange background and white text.
 */
public class CalendarMonthView extends LinearLayout {

    private static final String[] WEEK_DAYS = {"日", "一", "二", "三", "四", "五", "六"};

    private int year;
    /**
     * 1-based.
     */
    private int month;
    private HashMap<String, Long> dataMap;

    /**
     * The day views in order, day 1 first.
     */
    private ArrayList<TextView> dayViews = new ArrayList<TextView>();

    public CalendarMonthView(Context context, int year, int month, HashMap<String, Long> dataMap) {
        super(context);
        this.year = year;
        this.month = month;
        this.dataMap = dataMap;
        setOrientation(VERTICAL);
        initView(context);
    }

    private void initView(Context context) {
        LinearLayout weekRow = newRow(context);
        for (String weekDay : WEEK_DAYS) {
            weekRow.addView(newCell(context, weekDay));
        }
        addView(weekRow);

        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        // Blank cells before the 1st: 0 when it is a Sunday.
        int blank = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        int orange = getResources().getColor(R.color.text_color_orange);
        LinearLayout row = null;
        for (int i = 0; i < blank + days; i++) {
            if (i % 7 == 0) {
                row = newRow(context);
                addView(row);
            }
            if (i < blank) {
                row.addView(newCell(context, ""));
                continue;
            }
            int day = i - blank + 1;
            TextView dayTv = newCell(context, String.valueOf(day));
            if (isRecord(day)) {
                dayTv.setBackgroundColor(orange);
                dayTv.setTextColor(Color.WHITE);
            }
            row.addView(dayTv);
            dayViews.add(dayTv);
        }
    }

    /**
     * A row of 7 equal cells; the last week's row keeps the widths though it holds fewer.
     */
    private LinearLayout newRow(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setWeightSum(7);
        return row;
    }

    private TextView newCell(Context context, String text) {
        TextView cell = new TextView(context);
        cell.setText(text);
        cell.setGravity(Gravity.CENTER);
        int padding = DisplayUtil.dip2px(context, 8);
        cell.setPadding(0, padding, 0, padding);
        cell.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return cell;
    }

    /**
     * 这天是否有滑雪记录
     */
    private boolean isRecord(int day) {
        return dataMap != null
                && dataMap.containsKey(TimeUtils.getYearMonthDay(TimeUtils.getDayTime(year, month, day)));
    }

    /**
     * Makes the day views clickable. Until this is called they take no clicks, so a list row
     * holding the month gets them.
     */
    public void setOnDayClickListener(final OnDayClickListener listener) {
        for (int i = 0; i < dayViews.size(); i++) {
            final int day = i + 1;
            dayViews.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onDayClick(isRecord(day), day);
                }
            });
        }
    }

    public interface OnDayClickListener {
        void onDayClick(boolean isRecord, int day);
    }
}
