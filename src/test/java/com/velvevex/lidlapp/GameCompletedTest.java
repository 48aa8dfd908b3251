/*
 * Checks the completion screen. playSession posts three equal scores; the screen then fetches the
 * total and shows it with a percent sign and a message image chosen by the score. It also plays
 * video4, and its button opens the careers page and closes the screen. Recreation and a server
 * that is down are covered too.
 */
package com.velvevex.lidlapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.velvevex.lidlapp.presentation.activities.GameCompletedActivity;
import com.velvevex.lidlapp.presentation.fragments.VideoFragment;
import com.velvevex.lidlapp.utilities.PreferencesUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

public class GameCompletedTest extends BackendTest {

    /** Plays a session whose three games scored score each, then opens the completion screen. */
    private GameCompletedActivity completeWith(int score) throws Exception {
        // Three equal scores make the average that same score, e.g. 50, 50 and 50 give 50.
        playSession(score, score, score);
        return Robolectric.buildActivity(GameCompletedActivity.class).setup().get();
    }

    private int message(GameCompletedActivity end) throws Exception {
        // The total arrives from a background call, so the image is read only after the score text
        // fills in.
        await(() -> ((TextView) end.findViewById(R.id.scoreTv)).getText().length() > 0);
        // getCreatedFromResId tells which drawable resource was set, so the message is compared by
        // resource id.
        return shadowOf(((ImageView) end.findViewById(R.id.userMsgTv)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsTheTotalWithItsMessageAndOpensTheCareersPage() throws Exception {
        GameCompletedActivity end = completeWith(50);
        // A score of 50 shows the thanks image and 51 shows the compliments image, so the switch
        // lies between 50 and 51.
        assertEquals(R.drawable.grazie_per_aver_giocato, message(end));
        assertEquals("50", ((TextView) end.findViewById(R.id.scoreTv)).getText().toString());
        TextView percent = end.findViewById(R.id.scorePercTv);
        assertEquals(View.VISIBLE, percent.getVisibility());
        assertEquals("%", percent.getText().toString());

        VideoFragment video = (VideoFragment) end.getSupportFragmentManager().findFragmentByTag(VideoFragment.TAG);
        ShadowVideoView videoView = shadowOf((VideoView) video.getView().findViewById(R.id.videoView));
        assertTrue(videoView.getVideoURIString().endsWith("/raw/video4"));
        // Ending the video by hand must remove its fragment; the wait below fails after 10 s if
        // the fragment stays.
        videoView.getOnCompletionListener().onCompletion(null);
        await(() -> end.getSupportFragmentManager().findFragmentByTag(VideoFragment.TAG) == null);

        end.findViewById(R.id.clickBtn).performClick();
        Intent page = shadowOf(end).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://careers.example/", page.getDataString());
        assertTrue(end.isFinishing());
    }

    @Test
    public void recreatedScreenKeepsOneCompletionScreenAndOneVideo() throws Exception {
        playSession(60, 60, 60);
        // Recreating right after setup checks that the restored activity does not add its
        // fragments again: each container must hold exactly one child.
        GameCompletedActivity end = Robolectric.buildActivity(GameCompletedActivity.class).setup().recreate().get();
        assertEquals(R.drawable.complimenti_punteggio, message(end));
        assertEquals(1, ((ViewGroup) end.findViewById(R.id.gameCompContainer)).getChildCount());
        assertEquals(1, ((ViewGroup) end.findViewById(R.id.videoContainer)).getChildCount());
    }

    @Test
    public void aboveFiftyGetsTheCompliments() throws Exception {
        assertEquals(R.drawable.complimenti_punteggio, message(completeWith(51)));
    }

    @Test
    public void aFailedCallToastsConnectionError() throws Exception {
        // With the server stopped the total request fails; the session id is set by hand because
        // no session was played.
        backend.stop(0);
        PreferencesUtils.setSessionId(app, "1");
        GameCompletedActivity end = Robolectric.buildActivity(GameCompletedActivity.class).setup().get();

        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(end.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        // The percent sign stays hidden when no total arrives.
        assertEquals(View.INVISIBLE, end.findViewById(R.id.scorePercTv).getVisibility());
    }
}
