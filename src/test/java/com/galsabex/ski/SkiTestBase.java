package com.galsabex.ski;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.galsabex.ski.api.AccountApi;
import com.galsabex.ski.api.CaptchaApi;
import com.galsabex.ski.api.SkiDataApi;
import com.galsabex.ski.bean.Account;
import com.galsabex.ski.bean.PointData;
import com.galsabex.ski.bean.PointDataCollection;
import com.galsabex.ski.bean.SkiData;
import com.galsabex.ski.net.HttpCallback;
import com.galsabex.ski.net.NetMessage;
import com.galsabex.ski.util.PreferencesHelper;
import com.google.gson.Gson;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.xutils.HttpManager;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import server.SkiServer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server once, points the app at it (setting ski.base.url) and drives the
 * app's screens as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SkiTestBase {
    protected static SkiServer server;
    private static final AtomicLong phones = new AtomicLong(System.currentTimeMillis() % 10000000L);
    protected final Gson gson = new Gson();

    @BeforeClass
    public static void startServer() throws IOException {
        if (server == null) {
            server = new SkiServer();
            server.start(0, "/Ski");
            System.setProperty("ski.base.url", server.getBaseUrl());
        }
    }

    /** A phone number no other test uses. */
    protected static String newPhone() {
        return "138" + String.format("%08d", phones.incrementAndGet() % 100000000L);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until cond holds: the server's answers arrive on xUtils' threads. */
    protected static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /** The app's start as Android makes it: the launcher activity of the manifest. */
    protected static Activity launch() throws Exception {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertNotNull(intent);
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    protected static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The next activity the app started, or null. */
    protected static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** The class name of the next activity the app started, or null. */
    protected static String nextScreen() {
        Intent intent = nextStarted();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for the app to start the activity and opens it. */
    protected static Activity open(Class<? extends Activity> cls) throws Exception {
        final AtomicReference<Intent> next = new AtomicReference<>();
        waitFor(() -> {
            Intent intent = nextStarted();
            while (intent != null && !cls.getName().equals(intent.getComponent().getClassName())) {
                intent = nextStarted();
            }
            next.set(intent);
            return intent != null;
        });
        return start(next.get());
    }

    /** Back to a screen: Android pauses and resumes it. */
    protected static void resume(Activity activity) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
        idleFor(0);
    }

    /** The user leaves a screen: it finishes and Android destroys it. */
    protected static void leave(Activity activity) {
        activity.finish();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnDestroy(activity);
    }

    /** From now on, the names of the parameters that the app's requests carry in their URL. */
    protected static List<String> urlParameters() {
        HttpManager http = x.http();
        List<String> names = new ArrayList<>();
        x.Ext.setHttpManager((HttpManager) Proxy.newProxyInstance(HttpManager.class.getClassLoader(),
                new Class<?>[]{HttpManager.class}, (proxy, method, args) -> {
                    if (args != null && args.length > 0 && args[0] instanceof RequestParams) {
                        ((RequestParams) args[0]).getQueryStringParams().forEach(p -> names.add(p.key));
                    }
                    return method.invoke(http, args);
                }));
        return names;
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String string(int resId) {
        return app().getString(resId);
    }

    /** Sends one request through the app's Api classes and returns the server's answer. */
    protected static NetMessage call(java.util.function.Consumer<HttpCallback> request) {
        final AtomicReference<NetMessage> answer = new AtomicReference<>();
        request.accept(new HttpCallback() {
            @Override
            public void onSuccess(NetMessage result) {
                answer.set(result);
            }

            @Override
            public void onError(int errorTip) {
                throw new AssertionError(string(errorTip));
            }

            @Override
            public void onFinish() {
            }
        });
        waitFor(() -> answer.get() != null);
        return answer.get();
    }

    /** Registers an account on the server with a head image, as SetHeadNicknameActivity does. */
    protected Account register(String phone, String password, String nickname) throws IOException {
        call(c -> new CaptchaApi().requestRegisterSmsCaptcha(phone, c));
        File head = File.createTempFile("head", ".jpg");
        try (FileOutputStream out = new FileOutputStream(head)) {
            out.write(new byte[]{1, 2, 3});
        }
        NetMessage answer = call(c -> new AccountApi().register(phone, password, server.lastCode(phone), nickname, head, c));
        return gson.fromJson(answer.getData(), Account.class);
    }

    /** Saves the login as LoginActivity does, then launches the app, which signs in and opens MainActivity. */
    protected Activity signIn(String phone, String password) throws Exception {
        PreferencesHelper.get(app()).put("key_phone", phone);
        PreferencesHelper.get(app()).put("key_password", password);
        launch();
        waitFor(() -> !PreferencesHelper.get(app()).getString("key_account").isEmpty());
        idleFor(3000);
        return open(com.galsabex.ski.ui.MainActivity.class);
    }

    /** Uploads a run of the account the way SportRecordActivity does and returns the stored run. */
    protected SkiData uploadRun(Account account, long start, double distance, double speed, long time) {
        PointDataCollection points = new PointDataCollection();
        points.setAccountId(account.getId());
        PointData point = new PointData();
        point.setLat(39.9);
        point.setLng(116.4);
        point.setTime(start);
        points.getDatas().add(point);
        SkiData run = new SkiData();
        run.setStartSkiTime(start);
        run.setMovedDistance(distance);
        run.setAverageSpeed(speed);
        run.setExerciseTime(time);
        run.setLat(39.9);
        run.setLng(116.4);
        run.setSkiFieldName("雪场" + distance);
        NetMessage answer = call(c -> new SkiDataApi().uploadPointDataCollection(gson.toJson(points), gson.toJson(run), c));
        return gson.fromJson(answer.getData("SkiData"), SkiData.class);
    }
}
