/*
 * A list view whose rows are months counted as one integer, so the row at position p is month
 * firstMonth + p, and the range is recomputed from the map each time it changes. The constructor
 * runs before any map is set, giving the last 12 months; setSkiTime widens the range, refreshes
 * the adapter and jumps to the last row. Each getView builds a fresh month grid from the shared
 * map.
 */
package com.galsabex.ski.view.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galsabex.ski.util.DisplayUtil;
import com.galsabex.ski.view.CalendarMonthView;

import java.util.Calendar;
import java.util.HashMap;

/**
 * 【滚动日历】
 * One row per month, the current month last: a "yyyy年M月" title above a CalendarMonthView. The
 * months start at the earliest run in the map, or 12 months back when that is later. Tapping a
 * row tells the controller the month (0-based).
 */
public class ScrollerCalendar extends ListView {

    /**
     * The range always holds at least this many months, ending with the current one.
     */
    private static final int MIN_MONTHS = 12;

    private ScrollerCalendarController controller;
    private HashMap<String, Long> skiTimeMap;
    private MonthAdapter adapter;

    /**
     * Months counted as year * 12 + Calendar.MONTH.
     */
    private int firstMonth;
    private int lastMonth;

    public ScrollerCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMonths();
        adapter = new MonthAdapter();
        setAdapter(adapter);
        // Starts scrolled to the last row, the current month.
        setSelection(adapter.getCount() - 1);
        initListener();
    }

    private void initListener() {
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (controller != null) {
                    // Splitting the index back: 25 gives year 2 and month 1, February as Calendar
                    // counts.
                    int month = firstMonth + position;
                    controller.onMonthOfYearSelected(month / 12, month % 12);
                }
            }
        });
    }

    /**
     * 计算显示的月份范围
     */
    private void initMonths() {
        Calendar calendar = Calendar.getInstance();
        lastMonth = calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
        // Subtracting 11 makes lastMonth - firstMonth + 1 equal to 12 rows.
        firstMonth = lastMonth - (MIN_MONTHS - 1);
        if (skiTimeMap != null) {
            // The map's values (times in millis) set the range, not its keys; min only ever moves
            // firstMonth earlier, and a time after the current month does not extend lastMonth.
            for (Long time : skiTimeMap.values()) {
                calendar.setTimeInMillis(time);
                firstMonth = Math.min(firstMonth, calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH));
            }
        }
    }

    public void setController(ScrollerCalendarController controller) {
        this.controller = controller;
    }

    /**
     * Marks the days in map (keys from TimeUtils.getYearMonthDay) and scrolls back to the current
     * month.
     */
    public void setSkiTime(HashMap<String, Long> map) {
        skiTimeMap = map;
        initMonths();
        adapter.notifyDataSetChanged();
        setSelection(adapter.getCount() - 1);
    }

    private class MonthAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Both ends count, so firstMonth equal to lastMonth gives one row.
            return lastMonth - firstMonth + 1;
        }

        /**
         * The row's title, e.g. "2026年12月".
         */
        @Override
        public Object getItem(int position) {
            int month = firstMonth + position;
            return (month / 12) + "年" + (month % 12 + 1) + "月";
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            LinearLayout rowView = (LinearLayout) convertView;
            // A recycled row keeps its title view; its month view is replaced.
            if (rowView == null) {
                rowView = new LinearLayout(context);
                rowView.setOrientation(LinearLayout.VERTICAL);
                TextView titleTv = new TextView(context);
                titleTv.setGravity(Gravity.CENTER);
                int padding = DisplayUtil.dip2px(context, 10);
                titleTv.setPadding(0, padding, 0, padding);
                rowView.addView(titleTv);
            } else {
                // Child 0 is the title, so index 1 is the month view added last time.
                rowView.removeViewAt(1);
            }
            int month = firstMonth + position;
            ((TextView) rowView.getChildAt(0)).setText((String) getItem(position));
            // month % 12 + 1 turns the 0-based month into the 1-based one the month view expects.
            rowView.addView(new CalendarMonthView(context, month / 12, month % 12 + 1, skiTimeMap));
            return rowView;
        }
    }
}
