/*
 * Signs in against the server and works the main screen through its fragments. It covers tab
 * switching, the all-runs list (paging, reload, sort popup, distance from a GPS fix) and the
 * friends list filtered by a faked contacts cursor. It also covers a run's detail with playback
 * and sharing, and the Mine page with totals, paging, deletion and links to other screens. Runs
 * are uploaded with start times about 200 years ahead, so they lead any time-ordered list. pull
 * fakes drag gestures, and openDetail sends the started Intent through a Parcel before starting
 * it. In these lists, position 0 holds no run, so a count of 11 means ten runs.
 */
package com.galsabex.ski;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.galsabex.ski.api.AccountApi;
import com.galsabex.ski.api.BaseApi;
import com.galsabex.ski.api.SkiDataApi;
import com.galsabex.ski.bean.Account;
import com.galsabex.ski.bean.SkiData;
import com.galsabex.ski.fragment.AllSkiDataFragment;
import com.galsabex.ski.fragment.FriendsSkiDataFragment;
import com.galsabex.ski.fragment.HomeFragment;
import com.galsabex.ski.fragment.MineFragment;
import com.galsabex.ski.ui.HistoryRecordActivity;
import com.galsabex.ski.ui.MotionPlaybackActivity;
import com.galsabex.ski.ui.SettingActivity;
import com.galsabex.ski.ui.SportDetailActivity;
import com.galsabex.ski.ui.StartSkiSportActivity;
import com.galsabex.ski.util.Arith;
import com.galsabex.ski.util.PreferencesHelper;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main tabs, all and friends' runs, a run's detail and sharing, Mine. */
public class MainScreenTest extends SkiTestBase {
    private static final String PW = "pw123456";
    /** 200 years on: these runs come first by start time whatever else the server holds. */
    private static long future() {
        // The 200L makes the whole product long, about 6.3e12 ms; with int factors alone it would
        // overflow.
        return System.currentTimeMillis() + 200L * 365 * 24 * 3600 * 1000;
    }

    private static <T extends Fragment> T fragment(Activity main, Class<T> cls) {
        // Returns the first fragment of the class; if none is attached, it fails with the class
        // name.
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        throw new AssertionError(cls.getName());
    }

    private static PullToRefreshListView list(Fragment f, int id) {
        return (PullToRefreshListView) f.getView().findViewById(id);
    }

    /** A finger drag on the list: down at its top reloads, up at its end loads more. */
    private static void pull(PullToRefreshListView v, boolean down) {
        ListView lv = v.getRefreshableView();
        // Moving the list to its first or last row decides whether the drag reloads or loads more;
        // the idle lets the list lay out that position first.
        lv.setSelection(down ? 0 : lv.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        // The finger goes down at y = 300, moves 30 px four times 10 ms apart, and lifts 120 px
        // away at 420 or 180.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        for (int i = 1; i <= 4; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, 300 + (down ? 30 : -30) * i, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 300 + (down ? 120 : -120), 0));
    }

    private static void loaded(PullToRefreshListView v) {
        // Waits until the list is no longer refreshing.
        waitFor(() -> !v.isRefreshing());
    }

    private static long id(ListView lv, int position) {
        // Reads the item behind a position; lists here put runs from position 1 on.
        return ((SkiData) lv.getItemAtPosition(position)).getId();
    }

    private static View row(ListView lv, int position) {
        // Builds a fresh row from the adapter rather than reading an on-screen child, so rows that
        // are scrolled off can be read too.
        return lv.getAdapter().getView(position, null, lv);
    }

    private static String text(ListView lv, int position, int id) {
        return ((TextView) row(lv, position).findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Opens the detail the app started; as on a phone, the run crosses a Parcel, so the screen has a copy. */
    private static Activity openDetail() throws Exception {
        // setDataPosition(0) rewinds so the Intent is read from the start of what was written; the
        // parcel is recycled only after that read.
        Parcel parcel = Parcel.obtain();
        nextStarted().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(SportDetailActivity.class.getName(), intent.getComponent().getClassName());
        return start(intent);
    }

    private static String headOf(ImageView head) {
        // The shadow bitmap's description records where the bitmap was decoded from, which the
        // Mine test uses to find the cached file.
        return shadowOf(((BitmapDrawable) head.getDrawable()).getBitmap()).getDescription();
    }

    /**
     * Home is shown first; each tab button shows its own fragment and hides the other, and the
     * start button opens StartSkiSportActivity.
     */
    @Test
    public void tabsSwitchPagesAndStartButtonOpensStartSport() throws Exception {
        String phone = newPhone();
        register(phone, PW, "主页");
        Activity main = signIn(phone, PW);
        Fragment home = fragment(main, HomeFragment.class);
        Fragment mine = fragment(main, MineFragment.class);
        assertTrue(home.isVisible());
        assertFalse(mine.isVisible());
        tap(main, R.id.button_mine);
        assertTrue(mine.isVisible());
        assertFalse(home.isVisible());
        assertTrue(main.findViewById(R.id.button_mine).isSelected());
        tap(main, R.id.button_home);
        assertTrue(home.isVisible());
        assertFalse(mine.isVisible());
        tap(main, R.id.imageView_sport_record);
        assertEquals(StartSkiSportActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void allRunsPageReloadSortDistanceAndDetail() throws Exception {
        long t = future();
        // As a distance, t is about 6.3e12, far beyond any other run's.
        double d = t;   // far larger than other runs' distances
        Account a = register(newPhone(), PW, "甲");
        Account b = register(newPhone(), PW, "乙");
        SkiData[] runs = new SkiData[12];
        // A later start, a shorter distance: by time and by distance the orders are reversed
        for (int i = 0; i < 11; i++) {
            // Runs alternate owners, with even runs from a and odd runs from b; run i starts i
            // seconds after t and is i shorter than d.
            runs[i] = uploadRun(i % 2 == 0 ? a : b, t + i * 1000, d - i, 5, 60000);
        }
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled so the fix simulated later reaches the app.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Activity main = signIn(a.getUsername(), PW);
        PullToRefreshListView all = list(fragment(main, AllSkiDataFragment.class), R.id.listView_ski_data);
        ListView lv = all.getRefreshableView();
        waitFor(() -> lv.getCount() == 11 && !all.isRefreshing());
        // The first page shows ten runs newest first, runs[10] down to runs[1], and runs[0] is
        // left for the next page.
        assertEquals((long) runs[10].getId(), id(lv, 1));
        assertEquals((long) runs[1].getId(), id(lv, 10));
        // runs[10] is a's and runs[9] is b's, so the names alternate.
        assertEquals("甲", text(lv, 1, R.id.textView_name));
        assertEquals("乙", text(lv, 2, R.id.textView_name));

        // Dragging up at the end loads the next page, which puts runs[0] at position 11.
        pull(all, false);
        loaded(all);
        assertEquals((long) runs[10].getId(), id(lv, 1));
        assertEquals((long) runs[0].getId(), id(lv, 11));

        // A newer run is added, and a reload brings back only a first page of ten with it on top.
        runs[11] = uploadRun(b, t + 11000, d - 11, 5, 60000);
        pull(all, true);
        loaded(all);
        assertEquals(11, lv.getCount());
        assertEquals((long) runs[11].getId(), id(lv, 1));

        tap(main, R.id.imageView_sort);
        ListView sorts = (ListView) shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.listView_sort);
        // Picking sort item 1 reverses the order: runs[0] now leads and runs[1] follows.
        sorts.performItemClick(row(sorts, 1), 1, 1);
        loaded(all);
        assertEquals(11, lv.getCount());
        assertEquals((long) runs[0].getId(), id(lv, 1));
        assertEquals((long) runs[1].getId(), id(lv, 2));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.0);
        fix.setLongitude(116.5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The distance column is the Baidu distance from this fix at (40.0, 116.5) to (39.9,
        // 116.4), rounded with Arith.round, with the metre string after it.
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        double metres = DistanceUtil.getDistance(new LatLng(40.0, 116.5), new LatLng(39.9, 116.4));
        assertEquals(Arith.round(metres) + string(R.string.metre), text(lv, 1, R.id.textView_distance));

        // Tapping row 1 passes runs[0] to SportDetailActivity under "skiData".
        lv.performItemClick(row(lv, 1), 1, 1);
        Intent detail = nextStarted();
        assertEquals(SportDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(runs[0].getId(), ((SkiData) detail.getSerializableExtra("skiData")).getId());
    }

    @Test
    public void friendsRunsAreContactsOnlyUnderContactNames() throws Exception {
        String friend = newPhone();
        String me = newPhone();
        // Only the friend's run should show; the stranger's run, uploaded at the same time, should
        // not.
        SkiData run = uploadRun(register(friend, PW, "朋友"), future(), 1000, 5, 60000);
        uploadRun(register(newPhone(), PW, "路人"), future(), 1000, 5, 60000);
        register(me, PW, "我");
        RoboCursor contacts = new RoboCursor();
        contacts.setColumnNames(Arrays.asList(Phone.NUMBER, Phone.DISPLAY_NAME));
        // The friend's number is stored with a +86 prefix, a space and dashes after the third and
        // seventh digits, yet it still matches; 10086 matches no account.
        contacts.setResults(new Object[][]{
                {"+86 " + friend.substring(0, 3) + "-" + friend.substring(3, 7) + "-" + friend.substring(7), "老王"},
                {"10086", "客服"}});
        shadowOf(app().getContentResolver()).setCursor(Phone.CONTENT_URI, contacts);
        Activity main = signIn(me, PW);
        ((TabLayout) main.findViewById(R.id.tabLayout_ski_data)).getTabAt(1).select();
        PullToRefreshListView friends = list(fragment(main, FriendsSkiDataFragment.class), R.id.listView_ski_data);
        ListView lv = friends.getRefreshableView();
        loaded(friends);
        // A count of 2 is one run, and it carries the contact name rather than the nickname.
        assertEquals(2, lv.getCount());
        assertEquals((long) run.getId(), id(lv, 1));
        assertEquals("老王", text(lv, 1, R.id.textView_name));

        // Reading contacts switched off in Settings
        PreferencesHelper.get(app()).put(me, false);
        pull(friends, true);
        idleFor(500);
        // With contacts off, the pull stops refreshing within 500 ms, shows no_contact, and leaves
        // only position 0.
        assertFalse(friends.isRefreshing());
        assertEquals(string(R.string.no_contact), toast());
        assertEquals(1, lv.getCount());
    }

    @Test
    public void detailPlaysLongRunsSharesAndMakesOwnHiddenRunVisible() throws Exception {
        long t = future();
        String phone = newPhone();
        Account me = register(phone, PW, "分享者");
        // The account's runs are hidden from others before they are uploaded.
        call(c -> new AccountApi().changeSkiDataCanVisible(me.getId(), false, c));
        SkiData run = uploadRun(me, t, 3456.78, 12.34, 60000);
        // This 19999 ms run starts 1000 ms before the main run.
        uploadRun(me, t - 1000, 10, 1, 19999);
        Activity main = signIn(phone, PW);
        PullToRefreshListView all = list(fragment(main, AllSkiDataFragment.class), R.id.listView_ski_data);
        loaded(all);
        // Hiding works if the main run is not the first entry of the all-runs list, or if the list
        // holds no runs at all.
        assertTrue(all.getRefreshableView().getCount() == 1 || id(all.getRefreshableView(), 1) != run.getId());
        tap(main, R.id.button_mine);
        ListView mine = list(fragment(main, MineFragment.class), R.id.listview_ski_record).getRefreshableView();
        // Mine lists runs oldest first, so the 19999 ms run is at position 1 and the main run is
        // at position 2.
        waitFor(() -> mine.getCount() == 3);

        mine.performItemClick(row(mine, 1), 1, 1);
        Activity detail = openDetail();
        tap(detail, R.id.imageView_play);
        // Playing the 19999 ms run shows animation_fail and opens nothing.
        assertEquals(string(R.string.animation_fail), toast());
        assertNull(nextStarted());

        mine.performItemClick(row(mine, 2), 2, 2);
        detail = openDetail();
        View screen = detail.findViewById(android.R.id.content);
        assertEquals("分享者", text(screen, R.id.textView_account));
        assertEquals(Arith.round(3456.78) + string(R.string.metre), text(screen, R.id.textView_move_distance));
        assertEquals(Arith.round(12.34) + string(R.string.speed), text(screen, R.id.textView_average_speed));
        // 60000 ms shows as hours:minutes:seconds without padding.
        assertEquals("0:1:0", text(screen, R.id.textView_sport_time));
        tap(detail, R.id.imageView_play);
        Activity play = open(MotionPlaybackActivity.class);
        // Playback loads the run's animation URL into the WebView, and resuming the screen resumes
        // the WebView.
        String url = shadowOf((WebView) play.findViewById(R.id.webView_sport_detail)).getLastLoadedUrl();
        assertEquals(BaseApi.getAnimationUrl(run.getId()), url);
        resume(play);
        assertTrue(shadowOf((WebView) play.findViewById(R.id.webView_sport_detail)).wasOnResumeCalled());
        // The page served at that URL holds the point (39.9, 116.4) in a table cell.
        assertTrue(new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next().contains("<td>39.9</td><td>116.4</td>"));

        tap(detail, R.id.imageView_shared);
        Dialog share = ShadowDialog.getLatestDialog();
        share.findViewById(R.id.textView_wechat).performClick();
        // The WeChat option starts a chooser whose wrapped Intent has text that ends with the
        // run's shared URL.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith(BaseApi.getSharedUrl(run.getId())));

        tap(detail, R.id.imageView_shared);
        share = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, share.findViewById(R.id.textView_platform).getVisibility());
        // The platform option is shown for the owner's hidden run; using it reports share_success.
        share.findViewById(R.id.textView_platform).performClick();
        waitFor(() -> string(R.string.share_success).equals(toast()));
        // The Mine list's own item now reads visible, even though the detail screen works on a
        // Parcel copy.
        assertTrue(((SkiData) mine.getItemAtPosition(2)).isSkiDataCanVisible());
        tap(main, R.id.button_home);
        pull(all, true);
        loaded(all);
        // Once visible, the run starts latest of all and heads the reloaded all-runs list.
        assertEquals((long) run.getId(), id(all.getRefreshableView(), 1));
    }

    @Test
    public void mineShowsAccountPagesOwnRunsDeletesAndOpensSettingsAndHistory() throws Exception {
        String phone = newPhone();
        Account me = register(phone, PW, "我的");
        SkiData[] runs = new SkiData[11];
        for (int i = 0; i < 11; i++) {
            // Run i starts i seconds earlier, is 100 + i m long and lasts 60 + i s.
            runs[i] = uploadRun(me, future() - i * 1000, 100 + i, 5, 60000 + i * 1000);
        }
        Activity main = signIn(phone, PW);
        tap(main, R.id.button_mine);
        View page = fragment(main, MineFragment.class).getView();
        assertEquals("我的", text(page, R.id.textView_account));
        ImageView head = (ImageView) page.findViewById(R.id.imageView_head);
        // The head drawn is the account's image, fetched into xUtils' cache
        waitFor(() -> head.getDrawable() instanceof BitmapDrawable && headOf(head).contains("xUtils_img"));
        // The path after "file:" in the description names the cached file, whose bytes must be 1,
        // 2, 3.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(Paths.get(headOf(head).replaceAll("(?s).*file:(\\S+) .*", "$1"))));
        // 11 runs: 715 s (0:11:55) and 1155 m in all
        assertEquals("0:11:55", text(page, R.id.textView_time));
        assertEquals(Arith.round(1155) + string(R.string.metre), text(page, R.id.textView_distance));
        assertEquals(Arith.round((float) (1.155 / (715 / 3600.0))) + string(R.string.speed),
                text(page, R.id.textView_average_speed));

        PullToRefreshListView records = (PullToRefreshListView) page.findViewById(R.id.listview_ski_record);
        ListView lv = records.getRefreshableView();
        // The first page holds runs[10] to runs[1], oldest first; loading more adds runs[0] at
        // position 11, for a count of 12.
        waitFor(() -> lv.getCount() == 11 && !records.isRefreshing());
        assertEquals((long) runs[10].getId(), id(lv, 1));
        pull(records, false);
        loaded(records);
        assertEquals(12, lv.getCount());
        assertEquals((long) runs[0].getId(), id(lv, 11));

        lv.setSelection(1);
        idleFor(100);
        // Position 1 is scrolled into view, and its child index is the position minus the first
        // visible one.
        lv.getChildAt(1 - lv.getFirstVisiblePosition()).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_sure).performClick();
        waitFor(() -> string(R.string.delete_ski_data_success).equals(toast()));
        // Deleting runs[10] leaves eleven entries with runs[9] first, and ten runs on the server.
        assertEquals(11, lv.getCount());
        assertEquals((long) runs[9].getId(), id(lv, 1));
        SkiData[] left = gson.fromJson(call(c -> new SkiDataApi().getUserSkiDataList(me.getId(), null, c)).getData(), SkiData[].class);
        assertEquals(10, left.length);
        assertEquals(runs[9].getId(), left[0].getId());

        // The setting and calendar icons open SettingActivity and HistoryRecordActivity.
        tap(main, R.id.imageView_setting);
        assertEquals(SettingActivity.class.getName(), nextStarted().getComponent().getClassName());
        tap(main, R.id.imageView_calendar);
        assertEquals(HistoryRecordActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
