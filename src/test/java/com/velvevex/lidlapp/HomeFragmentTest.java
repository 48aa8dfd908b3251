/*
 * Checks Home's Enter button and its recreation. Enter starts a session for the stored user and
 * opens GameActivity. An unknown user gets a session-error toast and the button is freed again. A
 * video that has already ended is not shown again after recreation.
 */
package com.velvevex.lidlapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.velvevex.lidlapp.model.User;
import com.velvevex.lidlapp.presentation.activities.GameActivity;
import com.velvevex.lidlapp.presentation.activities.HomeActivity;
import com.velvevex.lidlapp.presentation.fragments.VideoFragment;
import com.velvevex.lidlapp.utilities.PreferencesUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class HomeFragmentTest extends BackendTest {

    private HomeActivity pressEnter() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // An always-true check returns after one idle of the main looper, which lets work Home
        // posted during setup run before the click.
        await(() -> true);
        activity.findViewById(R.id.enterBtn).performClick();
        return activity;
    }

    @Test
    public void enterStartsASessionAndOpensTheGame() throws Exception {
        signUp();

        pressEnter();

        assertEquals(GameActivity.class.getName(), awaitStarted().getComponent().getClassName());
        // The session task stores the id the server returns, and BackendStub's first session is
        // expected to be 1.
        assertEquals("1", PreferencesUtils.getSessionId(app));
    }

    @Test
    public void unknownUserToastsSessionErrorAndFreesTheButton() throws Exception {
        // A user holding only id 42, which was never signed up at BackendStub, makes the session
        // call fail.
        PreferencesUtils.setUserCredentials(app, new Gson().fromJson("{\"id\":\"42\"}", User.class));

        HomeActivity activity = pressEnter();
        // The progress view shows right after the click while the call runs, and hides again once
        // the error comes back.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressView).getVisibility());

        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.session_error), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.enterBtn).isClickable());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressView).getVisibility());
    }

    @Test
    public void recreatedHomeKeepsOneScreenAndDoesNotReplayTheEndedVideo() throws Exception {
        signUp();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        VideoFragment video = (VideoFragment) controller.get().getSupportFragmentManager().findFragmentByTag(VideoFragment.TAG);
        // Ending the video removes its fragment. After recreation the video container must stay
        // empty, so the ended video is not replayed, and Home's container must hold one screen,
        // not two.
        shadowOf((VideoView) video.getView().findViewById(R.id.videoView)).getOnCompletionListener().onCompletion(null);
        await(() -> controller.get().getSupportFragmentManager().findFragmentByTag(VideoFragment.TAG) == null);

        HomeActivity home = controller.recreate().get();
        await(() -> true);
        assertEquals(1, ((ViewGroup) home.findViewById(R.id.homeContainer)).getChildCount());
        assertEquals(0, ((ViewGroup) home.findViewById(R.id.videoContainer)).getChildCount());
        home.findViewById(R.id.enterBtn).performClick();
        assertEquals(GameActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }
}
