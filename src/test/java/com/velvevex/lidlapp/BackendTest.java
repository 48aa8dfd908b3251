/*
 * Base class for tests that need the server. Before each test it starts a BackendStub on a free
 * port and points the app's base address at it; after each test it stops the server and clears the
 * property. Helpers drive the app's own tasks to sign up, open a session and post scores. await
 * pumps the main looper while background calls finish, so tests wait through it instead of
 * sleeping.
 */
package com.velvevex.lidlapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;
import com.velvevex.lidlapp.utilities.PreferencesUtils;
import com.velvevex.lidlapp.webservices.Login_Task;
import com.velvevex.lidlapp.webservices.PostScore_Task;
import com.velvevex.lidlapp.webservices.Session_Task;
import com.velvevex.lidlapp.webservices.WebServiceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubs.BackendStub;

/**
 * Runs each test against a backend stand-in of its own, which the app's base address points at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {

    protected HttpServer backend;
    protected final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        // Port 0 lets the system pick a free port, so repeated runs don't collide; baseAddress
        // reads the chosen port back.
        backend = BackendStub.start(0);
        System.setProperty(WebServiceUtils.SERVER_PROPERTY, baseAddress());
    }

    @After
    public void stopBackend() {
        backend.stop(0);
        // Clearing it sends later requests to the default address again, so one test's server
        // never leaks into the next.
        System.clearProperty(WebServiceUtils.SERVER_PROPERTY);
    }

    protected String baseAddress() {
        return "http://localhost:" + backend.getAddress().getPort() + "/";
    }

    /** Lets the background calls and the main looper run until done holds, for 10 s at most. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds with a 20 ms sleep make the 10 s limit; the looper is idled before each check
        // so results posted from background threads are delivered.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** The next activity started, waited for. */
    protected Intent awaitStarted() throws InterruptedException {
        final Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent, which getNextStartedActivity
        // removes from the queue when it returns it.
        await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Signs a user up at the stand-in through the app's own task. */
    protected void signUp() throws InterruptedException {
        new Login_Task(null, app, base64("Mario"), base64("Rossi"), base64("m@test.example"), base64("mario")).execute();
        // Waits until the sign-up is saved in preferences; the later helpers read the user id from
        // there.
        await(() -> PreferencesUtils.isLoggedIn(app));
    }

    /** Signs up, starts a session and posts the scores given, score1 first, through the app's tasks. */
    protected void playSession(int... scores) throws InterruptedException {
        signUp();
        new Session_Task(null, app, PreferencesUtils.getUserCredentials(app).getId()).execute();
        await(() -> PreferencesUtils.getSessionId(app) != null);
        // Score n goes under key n, so more than three scores would run past this array.
        String[] keys = {PostScore_Task.SCORE1_KEY, PostScore_Task.SCORE2_KEY, PostScore_Task.SCORE3_KEY};
        for (int i = 0; i < scores.length; i++) {
            PostScore_Task post = new PostScore_Task(null, app, base64(keys[i]), base64("" + scores[i]));
            post.execute();
            // Each post is awaited before the next starts, so the server gets score1, score2 and
            // score3 in that order.
            await(() -> post.getResult() != null);
        }
    }

    public static String base64(String text) {
        // DEFAULT ends the text with a line break; callers pass it on unchanged.
        return Base64.encodeToString(text.getBytes(), Base64.DEFAULT);
    }
}
