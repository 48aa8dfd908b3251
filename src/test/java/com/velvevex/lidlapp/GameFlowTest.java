/*
 * Drives GameActivity from Home's Enter button through find-the-errors and two web games to
 * GameCompletedActivity. Every MediaPlayer the app creates is collected in players, and the last
 * one is the music now in use. Timers are moved on by advancing the main looper with idleFor, and
 * videos are ended by calling their completion listener. step() sums up what is shown so
 * pressNextWhenShown can wait for Next to take effect.
 */
package com.velvevex.lidlapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.VideoView;
import android.webkit.WebView;

import com.velvevex.lidlapp.presentation.activities.GameActivity;
import com.velvevex.lidlapp.presentation.activities.GameCompletedActivity;
import com.velvevex.lidlapp.presentation.activities.HomeActivity;
import com.velvevex.lidlapp.presentation.fragments.WebGameFragment;
import com.velvevex.lidlapp.utilities.PreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The three games in a row, from Home's Enter to the completion screen, as the device would play
 * them: media info stands in for the sound files, the test ends each video and plays the page's
 * bridge calls.
 */
public class GameFlowTest extends BackendTest {

    /**
     * Filled by the create listener in creation order; tests take the last entry as the current
     * music.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private ActivityController<GameActivity> controller;
    private GameActivity game;

    @Before
    public void enterTheGame() throws Exception {
        // Every sound source reports 60000 ms and no preparation delay, so players are ready at
        // once and run long enough for the pause tests.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Enter needs a stored user id to open a session, so the sign-up comes first.
        signUp();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.enterBtn).performClick();
        // The intent Home started is replayed into the game activity, so the game gets whatever
        // extras Home put on it.
        controller = Robolectric.buildActivity(GameActivity.class, awaitStarted()).setup();
        game = controller.get();
    }

    private View view(int id) {
        return game.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void idleFor(int seconds) {
        // Moves the main looper's clock forward and runs every delayed task due in that span, so
        // timers advance without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Waits for the countdown, which starts 1.5 s after the screen on a timer of its own. */
    private void awaitCountdown() throws Exception {
        // The time text is empty until the clock starts; one more second of looper time then makes
        // it read 1:59.
        await(() -> text(R.id.timeTv).length() > 0);
        idleFor(1);
    }

    private List<ImageButton> errorSpots() {
        // The error spots are the ImageButton siblings of the view R.id.iv, found by walking its
        // parent; children of other types are skipped.
        ViewGroup picture = (ViewGroup) view(R.id.iv).getParent();
        List<ImageButton> spots = new ArrayList<>();
        for (int i = 0; i < picture.getChildCount(); i++) {
            if (picture.getChildAt(i) instanceof ImageButton) {
                spots.add((ImageButton) picture.getChildAt(i));
            }
        }
        return spots;
    }

    private Fragment in(int containerId) {
        return game.getSupportFragmentManager().findFragmentById(containerId);
    }

    private ShadowVideoView video() {
        return shadowOf((VideoView) in(R.id.videoContainer).getView().findViewById(R.id.videoView));
    }

    private WebView webView() {
        return (WebView) view(R.id.webView);
    }

    /** Calls the page's bridge as the page's script does, through window.Android. */
    private void bridge(String method, Object... args) throws Exception {
        // The object registered under the name Android is what the page sees as window.Android.
        // Every public method with the given name is invoked, overloads included, so args must fit
        // each one or invoke throws.
        Object android = shadowOf(webView()).getJavascriptInterface("Android");
        for (Method m : android.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                // Needed when the bridge's class is not public; otherwise its public methods
                // cannot be invoked from here.
                m.setAccessible(true);
                m.invoke(android, args);
            }
        }
    }

    /** What the game shows: its fragment, the video's file and whether it is leaving. */
    private String step() {
        Fragment video = in(R.id.videoContainer);
        // The fragment, the video file and the finishing flag are joined into one text, so any
        // change made by Next shows as a different string.
        return in(R.id.gameContainer) + " " + (video == null ? "" : video().getVideoURIString()) + " " + game.isFinishing();
    }

    private void pressNextWhenShown() throws Exception {
        assertEquals(View.VISIBLE, view(R.id.nextRl).getVisibility());
        String before = step();
        view(R.id.nextBtn).performClick();
        // Next may act asynchronously, so the test waits for the step text to change instead of
        // checking at once.
        await(() -> !step().equals(before));
    }

    /** Finds every error and presses Next, which shows web game 1 under video2. */
    private void playFindTheErrors() throws Exception {
        for (ImageButton spot : errorSpots()) {
            spot.performClick();
        }
        pressNextWhenShown();
    }

    @Test
    public void findTheErrorsCountsEachSpotOnceAndShowsNextAtFifteen() throws Exception {
        awaitCountdown();
        assertEquals("1:59", text(R.id.timeTv));
        idleFor(56);
        // 1 + 56 = 57 s have gone, and 120 - 57 = 63 s are left, shown as 1:03.
        assertEquals("1:03", text(R.id.timeTv));

        List<ImageButton> spots = errorSpots();
        assertEquals(15, spots.size());
        for (int i = 0; i < 15; i++) {
            assertEquals(View.GONE, view(R.id.nextRl).getVisibility());
            spots.get(i).performClick();
            assertEquals("" + (i + 1), text(R.id.scoreTv));
            // A found spot stops taking clicks, so each one adds to the score only once.
            assertFalse(spots.get(i).isClickable());
            assertEquals(R.drawable.ics_errore, shadowOf(spots.get(i).getDrawable()).getCreatedFromResId());
        }
        assertEquals(View.VISIBLE, view(R.id.nextRl).getVisibility());
        idleFor(10);
        // Finding all fifteen stops the clock: ten more seconds still read 1:03.
        assertEquals("1:03", text(R.id.timeTv));

        pressNextWhenShown();
        assertTrue(in(R.id.gameContainer) instanceof WebGameFragment);
        assertTrue(video().getVideoURIString().endsWith("/raw/video2"));
    }

    @Test
    public void timeRunningOutShowsNext() throws Exception {
        awaitCountdown();
        // The full two minutes, counted from one second in, run the clock down to 0:00 and bring
        // up Next.
        idleFor(120);
        assertEquals("0:00", text(R.id.timeTv));
        assertEquals(View.VISIBLE, view(R.id.nextRl).getVisibility());
    }

    @Test
    public void musicPausedWithTheScreenGoesOnFromTheSamePlace() throws Exception {
        // Right after entering, the last player created is the game's music.
        MediaPlayer music = players.get(players.size() - 1);
        idleFor(5);
        int position = music.getCurrentPosition();
        controller.pause();
        assertFalse(music.isPlaying());
        idleFor(3);
        controller.resume();
        assertTrue(music.isPlaying());
        // Five seconds of looper time played before the pause, so the position is at least 5000
        // ms; it must not move during the three paused seconds.
        assertTrue(position >= 5000);
        assertEquals(position, music.getCurrentPosition());
    }

    @Test
    public void threeGamesPostTheirScoresAndEndOnTheCompletionScreen() throws Exception {
        playFindTheErrors();

        // Web game 1: the page loads and its music starts when video2 ends.
        int playersBefore = players.size();
        // Ending video2 must hide the video, load web game 1 and create a new player for its music
        // that is already playing.
        video().getOnCompletionListener().onCompletion(null);
        await(() -> in(R.id.videoContainer).isHidden());
        assertEquals(WebGameFragment.GAME_1_URL, shadowOf(webView()).getLastLoadedUrl());
        assertTrue(players.size() > playersBefore && players.get(players.size() - 1).isPlaying());
        // The text that showScore passes through the bridge becomes the shown score.
        bridge("showScore", "30");
        assertEquals("30", text(R.id.scoreTv));
        // Next stays hidden until the page reports the game over with setGameTerminated.
        assertEquals(View.GONE, view(R.id.nextRl).getVisibility());
        bridge("setGameTerminated");
        pressNextWhenShown();

        // Web game 2: video3 is shown over the page, which loads at once; the music waits for the
        // video's end.
        assertTrue(video().getVideoURIString().endsWith("/raw/video3"));
        assertFalse(in(R.id.videoContainer).isHidden());
        assertEquals(WebGameFragment.GAME_3_URL, shadowOf(webView()).getLastLoadedUrl());
        assertFalse(players.get(players.size() - 1).isPlaying());
        video().getOnCompletionListener().onCompletion(null);
        assertTrue(players.get(players.size() - 1).isPlaying());
        bridge("showScore", "60");
        bridge("setGameTerminated");
        pressNextWhenShown();

        Intent completed = awaitStarted();
        assertEquals(GameCompletedActivity.class.getName(), completed.getComponent().getClassName());
        assertTrue(game.isFinishing());
        // Reaching the end marks the game completed in preferences; SplashActivityTest shows that
        // this sends a logged-in player to Login.
        assertTrue(PreferencesUtils.isGameCompleted(app));

        // score1 30, score2 15 and score3 60 reached the stand-in: (30 + 15 + 60) / 3 = 35
        GameCompletedActivity end = Robolectric.buildActivity(GameCompletedActivity.class, completed).setup().get();
        await(() -> ((TextView) end.findViewById(R.id.scoreTv)).getText().length() > 0);
        assertEquals("35", ((TextView) end.findViewById(R.id.scoreTv)).getText().toString());
    }

    @Test
    public void webMusicPausedWithTheScreenIsReleasedWhenItGoes() throws Exception {
        playFindTheErrors();
        video().getOnCompletionListener().onCompletion(null);
        MediaPlayer music = players.get(players.size() - 1);
        assertTrue(music.isPlaying());
        // Tearing the screen down while the web music plays must release the player, leaving it in
        // END.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
    }

    @Test
    public void recreatedGameGoesOnWithTheWebGameItShowed() throws Exception {
        playFindTheErrors();
        video().getOnCompletionListener().onCompletion(null);
        // Recreating during web game 1 brings back its fragment and shows video2 again, visible,
        // before the page is used.
        game = controller.recreate().get();
        assertTrue(in(R.id.gameContainer) instanceof WebGameFragment);
        assertFalse(in(R.id.videoContainer).isHidden());
        assertTrue(video().getVideoURIString().endsWith("/raw/video2"));
        video().getOnCompletionListener().onCompletion(null);
        assertEquals(WebGameFragment.GAME_1_URL, shadowOf(webView()).getLastLoadedUrl());
        bridge("setGameTerminated");
        pressNextWhenShown();

        // A second recreate, during web game 2, restores video3 together with the GAME_3_URL page
        // already loaded.
        game = controller.recreate().get();
        assertTrue(video().getVideoURIString().endsWith("/raw/video3"));
        assertFalse(in(R.id.videoContainer).isHidden());
        assertEquals(WebGameFragment.GAME_3_URL, shadowOf(webView()).getLastLoadedUrl());
        bridge("setGameTerminated");
        pressNextWhenShown();
        assertEquals(GameCompletedActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }
}
