package com.galsabex.ski;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as Android does (the Application, then the launcher activity
 * of the manifest) against the server that -Dski.base.url names, runs the main looper until the
 * first screen after the 3 s wait opens and prints which one it is. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    public static void main(String[] args) {
        System.exit(new JUnitCore().run(AppLauncher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        SkiTestBase.launch();
        long end = System.currentTimeMillis() + 20000;
        Intent next = SkiTestBase.nextStarted();
        while (next == null && System.currentTimeMillis() < end) {
            SkiTestBase.idleFor(100);
            Thread.sleep(10);
            next = SkiTestBase.nextStarted();
        }
        System.out.println("Opened: " + (next == null ? "nothing" : next.getComponent().getClassName()));
    }
}
