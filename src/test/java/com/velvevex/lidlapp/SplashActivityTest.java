/*
 * Checks where SplashActivity leads. It opens Login when nobody is logged in or the game is
 * completed, and Home for a logged-in player who has not finished. It opens nothing if the splash
 * is torn down before its timer fires. It needs no server, so it does not extend BackendTest.
 */
package com.velvevex.lidlapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.velvevex.lidlapp.presentation.activities.HomeActivity;
import com.velvevex.lidlapp.presentation.activities.LoginActivity;
import com.velvevex.lidlapp.presentation.activities.SplashActivity;
import com.velvevex.lidlapp.utilities.PreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Shows the splash screen and returns what it opens within 4 s (its timer runs in real time). */
    private String opensAfterSplash(boolean leaveEarly) throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        if (leaveEarly) {
            // Destroying the activity before its three-second timer fires must cancel the pending
            // start.
            splash.pause().stop().destroy();
        }
        Intent next = null;
        // Polls in real time, 80 times 50 ms = 4 s, one second longer than the splash delay.
        for (int i = 0; i < 80 && next == null; i++) {
            Thread.sleep(50);
            next = shadowOf(app).getNextStartedActivity();
        }
        // Null means nothing was started within the 4 s.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void opensLoginAfterThreeSecondsWhenNobodyIsLoggedIn() throws Exception {
        assertEquals(LoginActivity.class.getName(), opensAfterSplash(false));
    }

    @Test
    public void opensHomeForAPlayerWhoHasNotCompletedTheGameElseLogin() throws Exception {
        PreferencesUtils.setLoggedIn(app, true);
        assertEquals(HomeActivity.class.getName(), opensAfterSplash(false));

        // Completed plus logged in still goes to Login.
        PreferencesUtils.setGameCompleted(app, true);
        assertEquals(LoginActivity.class.getName(), opensAfterSplash(false));
    }

    @Test
    public void leavingEarlyCancelsTheJump() throws Exception {
        assertNull(opensAfterSplash(true));
    }
}
