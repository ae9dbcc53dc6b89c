/*
 * Drives the ski recording flow: the start screen's GPS prompt and countdown, the record screen
 * fed simulated GPS fixes through a LocationService built by hand, and the stop that uploads the
 * run and opens the detail screen. Further tests run LocationService alone to check how it filters
 * fixes and sums distances, slopes and time. Every fix advances Robolectric's clock by one second,
 * and the service's totals are read back from the extras of the latest broadcast. The Config gives
 * every place the same address and makes the service and ui packages follow Robolectric's clock.
 * The service field is shared by the helpers within one test.
 */
package com.galsabex.ski;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.galsabex.ski.api.BaseApi;
import com.galsabex.ski.bean.PointDataCollection;
import com.galsabex.ski.bean.SkiData;
import com.galsabex.ski.constant.BroadcastAction;
import com.galsabex.ski.service.LocationService;
import com.galsabex.ski.ui.SportDetailActivity;
import com.galsabex.ski.ui.SportRecordActivity;
import com.galsabex.ski.ui.StartSkiSportActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start skiing, record a run with GPS fixes, upload it; LocationService's rules.
 * The app's System.currentTimeMillis() (the points' times) follows Robolectric's clock only in
 * instrumented packages.
 */
@Config(shadows = SportTest.AddressGeocoder.class, instrumentedPackages = {"com.galsabex.ski.service", "com.galsabex.ski.ui"})
public class SportTest extends SkiTestBase {

    /** Geocoder's answer for every place (Robolectric's own keeps one per Geocoder object). */
    @Implements(Geocoder.class)
    public static class AddressGeocoder {
        /**
         * Ignores the coordinates and max and always answers with the one address.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address address = new Address(Locale.CHINA);
            address.setAddressLine(0, "北京南山滑雪场");
            return Collections.singletonList(address);
        }
    }

    // Set by runStartedService or by a service test directly; stopped destroys it.
    private ServiceController<LocationService> service;

    // Returns the manager so that fix can simulate a location on the same provider it has just
    // enabled.
    private static LocationManager gps(boolean on) {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        return lm;
    }

    @Before
    public void gpsOn() {
        gps(true);
    }

    /** Runs the service the app started, as Android would. */
    private void runStartedService() {
        // Builds the service from the intent the app sent, then calls create and startCommand with
        // flags 0 and start id 1, as Android would.
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(LocationService.class.getName(), intent.getComponent().getClassName());
        service = Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1);
        idleFor(0);
    }

    /** Destroys the service once the app has stopped it, as Android would. */
    private void stopped() {
        // Fails unless the app itself asked to stop the service before it is destroyed.
        assertNotNull(shadowOf(app()).getNextStoppedService());
        service.destroy();
    }

    /** One GPS fix a second after the last; speed in m/s. */
    private static void fix(double lat, double alt, float speed) {
        // Advancing first makes each fix exactly one second after the last, on both the wall clock
        // and the elapsed-realtime clock.
        idleFor(1000);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(116.4);
        location.setAltitude(alt);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(gps(true)).simulateLocation(location);
        idleFor(0);
    }

    private static Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // Throws if nothing was broadcast yet.
        return sent.get(sent.size() - 1);
    }

    private static SkiData ski() {
        return (SkiData) lastBroadcast().getSerializableExtra("skiData");
    }

    private static int points() {
        return ((PointDataCollection) lastBroadcast().getSerializableExtra("pointLists")).getDatas().size();
    }


    // Fails unless the latest dialog is still showing.
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.textView_content)).getText().toString();
    }

    private Activity startScreen() throws Exception {
        String phone = newPhone();
        register(phone, "pw123456", "雪友");
        tap(signIn(phone, "pw123456"), R.id.imageView_sport_record);
        return open(StartSkiSportActivity.class);
    }

    private Activity recordScreen() throws Exception {
        tap(startScreen(), R.id.imageView_start);
        // Four seconds cover the countdown's 3, 2, 1 and Go!, shown a second apart, after which
        // the record screen opens.
        idleFor(4000);
        Activity record = open(SportRecordActivity.class);
        runStartedService();
        return record;
    }

    @Test
    public void startPromptsWithoutGpsThenCountsDownAndOpensRecordOnce() throws Exception {
        Activity start = startScreen();
        gps(false);
        tap(start, R.id.imageView_start);
        // With GPS off, the start tap shows the GPS dialog, and OK closes it without starting
        // anything, even five seconds later.
        assertEquals(string(R.string.gps), dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        idleFor(5000);
        assertNull(nextStarted());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        gps(true);
        tap(start, R.id.imageView_start);
        TextView countdown = start.findViewById(R.id.textView_countdown);
        for (String shown : new String[]{"3", "2", "1", "Go!"}) {
            assertEquals(shown, countdown.getText().toString());
            assertNull(nextStarted());
            idleFor(1000);
        }
        // The record screen starts only after Go!, and exactly once, since ten more seconds start
        // nothing else.
        assertEquals(SportRecordActivity.class.getName(), nextStarted().getComponent().getClassName());
        idleFor(10000);
        assertNull(nextStarted());
        assertEquals(View.GONE, countdown.getVisibility());

        tap(start, R.id.imageView_start);
        // Leaving the screen mid-countdown cancels the start.
        leave(start);
        idleFor(10000);
        assertNull(nextStarted());
    }

    @Test
    public void recordShowsFixesLiveDropsJumpsAndUploadsTheRun() throws Exception {
        Activity record = recordScreen();
        fix(39.9, 1000, 10);
        assertEquals("北京南山滑雪场", text(record, R.id.textView_address));
        fix(39.9001, 997, 10);
        // 0.0001 degree of latitude is about 11.1 m, so 3 m down gives about 11.5 m along the
        // slope and a slope of about atan(3/11.1), near 15 degrees.
        assertEquals("11.53米", text(record, R.id.textView_downhill));
        assertEquals("15.08°", text(record, R.id.textView_max_slope));
        fix(39.9002, 999, 10);
        fix(39.91, 999, 10);    // 1 km in a second
        fix(39.9003, 1039, 50); // 40 m up over 11 m
        // The two dropped fixes add nothing: 22.84 is the 11.53 m down plus the 11.31 m up, and
        // the glide drop is the 1000 to 997 spread.
        assertEquals("22.84米", text(record, R.id.textView_move_distance));
        assertEquals("11.31米", text(record, R.id.textView_upslope));
        assertEquals("3.0米", text(record, R.id.textView_glide_drop));
        assertEquals("12.64°", text(record, R.id.textView_average_slope));
        assertEquals("0:0:2", text(record, R.id.textView_sport_time));
        String maxSpeed = text(record, R.id.textView_max_speed);
        // Only a nonzero km/h reading is required; the detail screen must then show the same text.
        assertTrue(maxSpeed, maxSpeed.matches("[1-9][0-9.]*km/h"));

        tap(record, R.id.imageView_stop_record);
        stopped();
        Activity detail = open(SportDetailActivity.class);
        assertEquals(string(R.string.upload_skidata_success), toast());
        assertEquals("22.84米", text(detail, R.id.textView_move_distance));
        assertEquals(maxSpeed, text(detail, R.id.textView_max_speed));
        assertEquals("北京南山滑雪场", text(detail, R.id.textView_address));
        SkiData run = (SkiData) detail.getIntent().getSerializableExtra("skiData");
        String page = new Scanner(new URL(BaseApi.getAnimationUrl(run.getId())).openStream(), "UTF-8")
                .useDelimiter("\\A").next();
        // The animation page lists just the three fixes that were kept.
        assertTrue(page, page.contains("3 个轨迹点") && page.contains("<td>39.9002</td>"));
    }

    @Test
    public void leavingTheRecordScreenStopsItsClock() throws Exception {
        Activity record = recordScreen();
        fix(39.9, 1000, 10);
        String shown = text(record, R.id.textView_sport_time);
        leave(record);
        idleFor(5000);
        // Advancing Robolectric's clock alone would not tick that timer, so the test also sleeps
        // in real time.
        Thread.sleep(1500); // the clock ticks on a timer thread, in real time
        idleFor(0);
        assertEquals(shown, text(record, R.id.textView_sport_time));
    }

    @Test
    public void stopWithoutFixSaysNoDataAndFirstLocatingErrorStops() throws Exception {
        Activity record = recordScreen();
        tap(record, R.id.imageView_stop_record);
        stopped();
        // Stopping before any fix gives the no-data toast, opens no detail screen and shows the
        // start button again.
        assertEquals(string(R.string.no_ski_data), toast());
        assertNull(nextStarted());
        assertEquals(View.VISIBLE, record.findViewById(R.id.imageView_start_record).getVisibility());

        tap(record, R.id.imageView_start_record);
        gps(false);
        // With GPS off, the restarted service stops itself and the screen shows the
        // location-failed dialog.
        runStartedService();
        stopped();
        assertEquals(string(R.string.location_faild), dialogText());
        assertEquals(View.GONE, record.findViewById(R.id.imageView_stop_record).getVisibility());
    }

    @Test
    public void serviceDropsStillTooFastAndTooSteepFixes() {
        // Built without an intent, since no screen is involved.
        service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        fix(39.9, 1000, 10);
        fix(39.9, 1000, 0);        // still: time only
        assertEquals(1, points());
        assertEquals(1000, ski().getExerciseTime());
        // Speed is taken from the last kept point, two seconds back because the still fix added
        // only time: about 333 m over 2 s, near 600 km/h.
        fix(39.903, 1000, 200);    // 601 km/h: over 300
        // 22.2 m over 3 s is 7.4 m/s, above the reported 0.5 plus 5 m/s, so the fix is dropped.
        fix(39.9002, 1000, 0.5f);  // 26.7 km/h: over (0.5 + 5) m/s
        assertEquals(1, points());
        // 22.2 m over 4 s is 5.56 m/s, or 20.0 km/h, under 8 m/s, so the point is kept and becomes
        // the max speed.
        fix(39.9002, 1000, 3);     // 20.0 km/h: under (3 + 5) m/s
        assertEquals(2, points());
        assertEquals(20.04, ski().getTheMaxSpeed(), 0);
        // atan(31/11.1) is dropped while atan(30/11.1) is kept, so the slope limit lies between
        // the two.
        fix(39.9003, 1031, 40);    // 70.25°
        assertEquals(2, points());
        fix(39.9003, 1030, 40);    // 69.64°
        assertEquals(3, points());
        assertEquals(69.64, ski().getTheMaxSlope(), 0);

        BDLocation error = new BDLocation();
        error.setLocType(BDLocation.TypeCriteriaException);
        service.get().onReceiveLocation(error);
        idleFor(0);
        // A locating error after fixes were recorded leaves the data-update broadcast as the
        // latest one.
        assertEquals(BroadcastAction.ACTION_UPDATE_SKI_DATA, lastBroadcast().getAction());
    }

    @Test
    public void serviceSumsUpAndDownAlongTheSlopeAndDropIsTheSpread() {
        service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        fix(39.9, 1000, 15);
        fix(39.9001, 990, 15);     // 10 m down
        // Distance is measured along the slope: sqrt(11.1² + 10²) is about 14.96 m.
        assertEquals(14.96, ski().getDownSlopeDistance(), 0);
        assertEquals(10, ski().getTheDrop(), 0);
        fix(39.9002, 990, 15);     // level counts as up
        fix(39.9003, 994, 15);     // 4 m up
        assertEquals(22.96, ski().getUpSlopeDistance(), 0);
        // The level fix and the 4 m rise both count as up, and the moved distance is up plus down:
        // 22.96 + 14.96.
        assertEquals(37.92, ski().getMovedDistance(), 0);
        assertEquals(10, ski().getTheDrop(), 0);
        fix(39.9004, 1006, 15);    // 12 m up, above the start
        // The 12 m rise adds sqrt(11.1² + 12²), about 16.4 m, up; the drop becomes the whole
        // spread, 1006 - 990 = 16.
        assertEquals(39.33, ski().getUpSlopeDistance(), 0);
        assertEquals(14.96, ski().getDownSlopeDistance(), 0);
        assertEquals(16, ski().getTheDrop(), 0);
        assertEquals(47.15, ski().getTheMaxSlope(), 0);
        assertEquals(27.22, ski().getTheMixSlope(), 0);
        // The max speed is that 16.37 m slope step over one second, times 3.6: 58.93 km/h; the
        // exercise time is four one-second steps.
        assertEquals(58.93, ski().getTheMaxSpeed(), 0);
        assertEquals(4000, ski().getExerciseTime());
    }
}
