/*
 * Launches the app and advances the main looper in steps to check StartActivity's 3 s wait. It
 * covers four cases: nothing saved, leaving during the wait, a saved login the server accepts, and
 * a saved login it refuses. nextScreen names the activity started after the wait.
 */
package com.galsabex.ski;

import com.galsabex.ski.ui.LoginActivity;
import com.galsabex.ski.ui.MainActivity;
import com.galsabex.ski.util.PreferencesHelper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** StartActivity waits 3 s, then signs in with what was saved or opens LoginActivity. */
public class LaunchTest extends SkiTestBase {

    @Test
    public void nothingSavedOpensLoginAfterThreeSeconds() throws Exception {
        launch();
        // At 2900 ms nothing has started; the next 100 ms reaches 3000 ms, and LoginActivity
        // opens.
        idleFor(2900);
        assertNull(nextStarted());
        idleFor(100);
        assertEquals(LoginActivity.class.getName(), nextScreen());
    }

    @Test
    public void leavingDuringTheWaitOpensNothing() throws Exception {
        leave(launch());
        idleFor(3000);
        assertNull(nextStarted());
    }

    @Test
    public void savedLoginSignsInAndOpensMain() throws Exception {
        String phone = newPhone();
        register(phone, "pw123456", "阿雪");
        PreferencesHelper.get(app()).put("key_phone", phone);
        PreferencesHelper.get(app()).put("key_password", "pw123456");
        launch();
        // Signing in stores the account before the wait ends, so the test waits for that before
        // idling past 3 s.
        waitFor(() -> !PreferencesHelper.get(app()).getString("key_account").isEmpty());
        idleFor(3000);
        assertEquals(MainActivity.class.getName(), nextScreen());
        assertEquals("阿雪", gson.fromJson(PreferencesHelper.get(app()).getString("key_account"),
                com.galsabex.ski.bean.Account.class).getNickname());
    }

    @Test
    public void refusedSavedLoginIsClearedAndOpensLogin() throws Exception {
        PreferencesHelper.get(app()).put("key_phone", newPhone());
        PreferencesHelper.get(app()).put("key_password", "wrong");
        launch();
        // A refused login empties the saved phone and, as the last assertion checks, the saved
        // password.
        waitFor(() -> PreferencesHelper.get(app()).getString("key_phone").isEmpty());
        idleFor(3000);
        assertEquals(LoginActivity.class.getName(), nextScreen());
        assertEquals("", PreferencesHelper.get(app()).getString("key_password"));
    }
}
