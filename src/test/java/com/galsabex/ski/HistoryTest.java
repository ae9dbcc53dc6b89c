/*
 * Drives the history calendar against the server from start to finish. It registers an account,
 * uploads five runs and signs in, then opens the calendar from the Mine tab. It checks which days
 * are marked in the scrolling list of months and in one month's view. It then lists a chosen day's
 * runs, opens one run's detail and deletes another. at builds the run times, marked reads the day
 * cells of a month view, and ids reads the run ids a list shows.
 */
package com.galsabex.ski;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galsabex.ski.api.SkiDataApi;
import com.galsabex.ski.bean.Account;
import com.galsabex.ski.bean.SkiData;
import com.galsabex.ski.ui.HistoryRecordActivity;
import com.galsabex.ski.ui.HistoryRecordOfMonthActivity;
import com.galsabex.ski.ui.SportDetailActivity;
import com.galsabex.ski.view.calendar.ScrollerCalendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;

/** The history calendar, from MineFragment's button to a day's runs. */
public class HistoryTest extends SkiTestBase {

    /** A time on a day of this month or of a month some months back. */
    private static long at(int monthsBack, int day, int hour, int minute) {
        // Day 1 is set before stepping back months so a day such as the 31st cannot roll into the
        // following month; seconds and milliseconds keep their current values.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, -monthsBack);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c.getTimeInMillis();
    }

    /** The numbers of the marked days of a month view; its day views go into days, day 1 first. */
    private static TreeSet<Integer> marked(View month, List<TextView> days) {
        TreeSet<Integer> set = new TreeSet<>();
        ViewGroup weeks = (ViewGroup) month;
        // Child 0 is not read as a row of days; rows of day cells are read from index 1 on.
        for (int r = 1; r < weeks.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) weeks.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) {
                TextView day = (TextView) row.getChildAt(i);
                // Cells with empty text are not days, so days ends up holding day n at index n -
                // 1, which days.get(16) for the 17th relies on.
                if (day.getText().length() > 0) {
                    days.add(day);
                    // A day counts as marked only when its background is a ColorDrawable.
                    if (day.getBackground() instanceof ColorDrawable) {
                        set.add(Integer.valueOf(day.getText().toString()));
                    }
                }
            }
        }
        return set;
    }

    private static List<Long> ids(ListView list) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((SkiData) list.getAdapter().getItem(i)).getId());
        }
        return ids;
    }

    @Test
    public void calendarMarksSkiedDaysAndListsADaysRuns() throws Exception {
        String phone = newPhone();
        Account account = register(phone, "pw123456", "历史");
        // Runs a and b fall at the very start and very end of the 17th, and the next run starts at
        // the first minute of the 18th; these days, the 3rd, and the 9th of two months back should
        // be marked.
        SkiData a = uploadRun(account, at(0, 17, 0, 0), 1000, 10, 60000);
        SkiData b = uploadRun(account, at(0, 17, 23, 59), 2000, 10, 60000);
        uploadRun(account, at(0, 18, 0, 0), 3000, 10, 60000);
        uploadRun(account, at(0, 3, 12, 0), 4000, 10, 60000);
        uploadRun(account, at(2, 9, 12, 0), 5000, 10, 60000);
        Activity main = signIn(phone, "pw123456");
        tap(main, R.id.button_mine);
        tap(main, R.id.imageView_calendar);
        Activity history = open(HistoryRecordActivity.class);

        Calendar now = Calendar.getInstance();
        // array_month is indexed by Calendar.MONTH, which counts from 0, while the month-day label
        // adds 1, so the fifth of March reads "3-5".
        assertEquals(app().getResources().getStringArray(R.array.array_month)[now.get(Calendar.MONTH)],
                ((TextView) history.findViewById(R.id.textView_month)).getText().toString());
        assertEquals((now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DAY_OF_MONTH),
                ((TextView) history.findViewById(R.id.textView_month_day)).getText().toString());
        ScrollerCalendar calendar = (ScrollerCalendar) history.findViewById(R.id.scrollerCalendar);
        // Months are read only after the loading dialog has closed.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The adapter's last item is the current month, and last - 2 is two months back, where the
        // run on the 9th lies.
        int last = calendar.getAdapter().getCount() - 1;
        ViewGroup thisMonth = (ViewGroup) calendar.getAdapter().getView(last, null, calendar);
        assertEquals(now.get(Calendar.YEAR) + "年" + (now.get(Calendar.MONTH) + 1) + "月",
                ((TextView) thisMonth.getChildAt(0)).getText().toString());
        assertEquals(new TreeSet<>(Arrays.asList(3, 17, 18)), marked(thisMonth.getChildAt(1), new ArrayList<>()));
        ViewGroup earlier = (ViewGroup) calendar.getAdapter().getView(last - 2, null, calendar);
        assertEquals(new TreeSet<>(Arrays.asList(9)), marked(earlier.getChildAt(1), new ArrayList<>()));

        calendar.performItemClick(thisMonth, last, last);
        Activity month = open(HistoryRecordOfMonthActivity.class);
        List<TextView> days = new ArrayList<>();
        assertEquals(new TreeSet<>(Arrays.asList(3, 17, 18)),
                marked(((ViewGroup) month.findViewById(R.id.view_calendar)).getChildAt(0), days));
        ListView list = (ListView) month.findViewById(R.id.listView_ski_data);
        // Index 16 is the 17th; b starts later on that day than a and is listed first.
        days.get(16).performClick();
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals(Arrays.asList(b.getId(), a.getId()), ids(list));
        // The 5th has no runs, so the list is empty, which is checked here without a wait.
        days.get(4).performClick();
        assertEquals(0, list.getAdapter().getCount());

        days.get(16).performClick();
        waitFor(() -> list.getAdapter().getCount() > 0);
        idleFor(100);
        // Row 1 is run a, which is the run passed to the detail screen as "skiData".
        list.performItemClick(list.getChildAt(1), 1, 1);
        android.content.Intent detail = nextStarted();
        assertEquals(SportDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(a.getId(), ((SkiData) detail.getSerializableExtra("skiData")).getId());
        // A long press on row 0 followed by confirming deletes run b, which leaves a as the only
        // run that day.
        list.getChildAt(0).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_sure).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList(a.getId()), ids(list));
        assertEquals(string(R.string.delete_ski_data_success), toast());
        // Five runs were uploaded and one was deleted, so the server's history returns four times.
        assertEquals(4, gson.fromJson(call(c -> new SkiDataApi().getHistorySkiTime(account.getId(), c)).getData(),
                long[].class).length);
    }
}
