/*
 * Runs the game sequence as a step counter that moves one screen at a time: step 0 shows
 * Game2Fragment, step 1 a web game with a video over it, step 2 a second web game with another
 * video, and step 3 marks the games done and opens GameCompletedActivity. onGameCompleted, the
 * OnGamePlayListener callback, stops any music, advances step and calls showNextStep, which builds
 * the screen for the new step. onVideoCompleted, from VideoFragment, loads the page or starts its
 * music and then hides the video. Fragments are created lazily and cached by position in
 * registeredFragments, and step survives recreation through the saved state.
 */
package com.velvevex.lidlapp.presentation.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.View;

import com.velvevex.lidlapp.R;
import com.velvevex.lidlapp.presentation.fragments.Game2Fragment;
import com.velvevex.lidlapp.presentation.fragments.VideoFragment;
import com.velvevex.lidlapp.presentation.fragments.WebGameFragment;
import com.velvevex.lidlapp.utilities.OnGamePlayListener;
import com.velvevex.lidlapp.utilities.PreferencesUtils;
import com.velvevex.lidlapp.utilities.Utils;

public class GameActivity extends FragmentActivity implements VideoFragment.OnVideoPlayListener, OnGamePlayListener {

    private final String TAG = GameActivity.class.getName();
    private static final String STEP_PARAM = "step";
    /**
     * Current stage, from 0 to 3; only onGameCompleted increases it, and each switch in this class
     * picks the screen, video or music from its value.
     */
    private int step;
    /**
     * Fragments keyed by each fragment class's POS constant, so every callback reaches the
     * instance that sits in a container; filled by getRegisteredFragment or, after recreation, by
     * onPostCreate, and emptied in onDestroy.
     */
    private SparseArray<Fragment> registeredFragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        Utils.showErrorLog(TAG, "onCreate");
        // A recreated activity goes on at the step it had saved.
        step = savedInstanceState == null ? 0 : savedInstanceState.getInt(STEP_PARAM);
        registeredFragments = new SparseArray<>();
        if (step > 0) {
            return;
        }
        // step is 0 here, so the first screen is Game2Fragment in gameContainer.
        Game2Fragment game2Fragment = (Game2Fragment) getRegisteredFragment(Game2Fragment.POS);
        addFragment(game2Fragment, R.id.gameContainer, Game2Fragment.TAG);
        game2Fragment.startTimer();
    }

    /**
     * A web game step that was restored starts again: the restored fragments are registered once
     * their views exist, the video is shown and played from its start, and the page of the step is
     * set, loaded at step 2 and at the video's end at step 1.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (step > 0) {
            // Without these lines the cache would be empty after recreation and
            // getRegisteredFragment would build new fragments that are in no container; a tag that
            // finds nothing stores null, which getRegisteredFragment treats as absent and replaces
            // with a new instance.
            addFragment(VideoFragment.POS, getSupportFragmentManager().findFragmentByTag(VideoFragment.TAG));
            addFragment(WebGameFragment.POS, getSupportFragmentManager().findFragmentByTag(WebGameFragment.TAG));
            if (step == 1) {
                ((WebGameFragment) getRegisteredFragment(WebGameFragment.POS)).setUrl(WebGameFragment.GAME_1_URL);
                showFragment(VideoFragment.TAG);
            } else {
                showNextStep();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate so a recreated activity resumes the same step.
        outState.putInt(STEP_PARAM, step);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Utils.showErrorLog(TAG, "onRestart");

    }

    /**
     * Returns the cached fragment, creating and caching one on the first request for the three
     * known positions; any other position gives null. A new instance is in no container until the
     * private addFragment places it.
     */
    public Fragment getRegisteredFragment(int position) {
        if (registeredFragments.get(position) == null) {
            switch (position) {
                case VideoFragment.POS:
                    VideoFragment videoFragment = new VideoFragment();
                    addFragment(position, videoFragment);
                    break;
                case WebGameFragment.POS:
                    WebGameFragment webGameFragment = new WebGameFragment();
                    addFragment(position, webGameFragment);
                    break;
                case Game2Fragment.POS:
                    Game2Fragment game2Fragment = new Game2Fragment();
                    addFragment(position, game2Fragment);
                    break;
            }
        }
        return registeredFragments.get(position);
    }

    public void addFragment(int position, Fragment fragment) {
        registeredFragments.put(position, fragment);
    }

    public void removeFragment(int position) {
        registeredFragments.remove(position);
    }

    /**
     * Replaces whatever is in containerId, so at step 1 the web game takes the place of
     * Game2Fragment. commitAllowingStateLoss lets this run even after the state was saved, at the
     * cost that such a change may not be restored.
     */
    private void addFragment(Fragment fragment, int containerId, String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(containerId, fragment, tag);
        ft.commitAllowingStateLoss();
    }

    /**
     * Hides rather than removes, so the VideoFragment stays in videoContainer for step 2 to show
     * again; if the tag finds nothing, an empty transaction is committed.
     */
    private void hideFragment(String tag) {

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            fragmentTransaction.hide(fragment);
        }
        fragmentTransaction.commitAllowingStateLoss();

    }

    private void showFragment(String tag) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            fragmentTransaction.show(fragment);
        }
        fragmentTransaction.commitAllowingStateLoss();

    }

    @Override
    public void onVideoCompleted() {
        // At step 1 the page was only given its URL, so it loads when the video ends; at step 2
        // showNextStep already loaded it, so only the music starts. Other steps only hide the
        // video.
        switch(step) {
            case 1:
                WebGameFragment webGameFragment = (WebGameFragment) getRegisteredFragment(WebGameFragment.POS);
                webGameFragment.loadUrl();
                webGameFragment.startMusic();
                break;
            case 2:
                webGameFragment = (WebGameFragment) getRegisteredFragment(WebGameFragment.POS);
                webGameFragment.startMusic();
                break;
            default:
                break;
        }
        hideFragment(VideoFragment.TAG);
    }

    @Override
    public void onGameCompleted() {
        // Music plays only in the web game steps, so only steps 1 and 2 stop it; ending
        // Game2Fragment at step 0 goes straight to the increment.
        switch(step) {
            case 1:
            case 2:
                WebGameFragment webGameFragment = (WebGameFragment) getRegisteredFragment(WebGameFragment.POS);
                webGameFragment.stopMusic();
                break;
            default:
                break;
        }
        // Advance first so showNextStep builds the next screen: for example ending the step 0 game
        // makes step 1, which shows the first web game with VIDEO_2.
        step++;
        showNextStep();
    }

    private void showNextStep() {
        switch(step) {
            case 1:
                WebGameFragment webGameFragment = (WebGameFragment) getRegisteredFragment(WebGameFragment.POS);
                webGameFragment.setUrl(WebGameFragment.GAME_1_URL);
                addFragment(webGameFragment, R.id.gameContainer, WebGameFragment.TAG);
                VideoFragment videoFragment = (VideoFragment) getRegisteredFragment(VideoFragment.POS);
                Bundle bundle = new Bundle();
                // The new VideoFragment gets its file through arguments set before it is added;
                // step 2 reuses this same instance and sets the file with setFileName instead.
                bundle.putString(VideoFragment.FILENAME_PARAM, VideoFragment.VIDEO_2);
                videoFragment.setArguments(bundle);
                addFragment(videoFragment, R.id.videoContainer, VideoFragment.TAG);
                break;
            case 2:
                videoFragment = (VideoFragment) getRegisteredFragment(VideoFragment.POS);
                videoFragment.setFileName(VideoFragment.VIDEO_3);
                // The fragment hidden after VIDEO_2 ended is shown again and played while the step
                // 2 page loads.
                showFragment(VideoFragment.TAG);
                videoFragment.playVideo();
                webGameFragment = (WebGameFragment) getRegisteredFragment(WebGameFragment.POS);
                webGameFragment.setUrl(WebGameFragment.GAME_3_URL);
                webGameFragment.loadUrl();
                break;
            case 3:
                // All games are done: the flag sends the player to sign-up at the next start, and
                // this activity is finished so that back does not return to it.
                PreferencesUtils.setGameCompleted(this, true);
                Utils.startActivity(this, GameCompletedActivity.class);
                finish();
                break;
        }
    }

    public void errorFound(View v) {
        // Reads registeredFragments directly, so unlike getRegisteredFragment it never creates a
        // Game2Fragment; it forwards to the one already cached.
        Game2Fragment game2Fragment = (Game2Fragment) registeredFragments.get(Game2Fragment.POS);
        game2Fragment.errorFound(v);
    }

    @Override
    protected void onDestroy() {
        Utils.showErrorLog(TAG, "onDestroy");
        // Drops the cached references; a recreated activity fills its new cache again in
        // onPostCreate.
        removeFragment(VideoFragment.POS);
        removeFragment(WebGameFragment.POS);
        removeFragment(Game2Fragment.POS);
        super.onDestroy();
    }
}
