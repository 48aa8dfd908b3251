/*
 * Shows the end screen: on a fresh start GameCompletedFragment is added to gameCompContainer and a
 * VideoFragment playing VIDEO_4 to videoContainer. When VideoFragment reports through
 * onVideoCompleted that the video ended, that fragment is removed and the end screen fragment
 * stays. Fragments come from getRegisteredFragment, which creates one per POS value and caches it
 * in registeredFragments.
 */
package com.velvevex.lidlapp.presentation.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;

import com.velvevex.lidlapp.R;
import com.velvevex.lidlapp.presentation.fragments.GameCompletedFragment;
import com.velvevex.lidlapp.presentation.fragments.VideoFragment;
import com.velvevex.lidlapp.utilities.Utils;

public class GameCompletedActivity extends FragmentActivity implements VideoFragment.OnVideoPlayListener {

    private final String TAG = GameCompletedActivity.class.getName();
    /**
     * One fragment per POS constant; it is not kept across recreation, so it starts empty each
     * time onCreate runs.
     */
    private SparseArray<Fragment> registeredFragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gamecompleted);
        Utils.showErrorLog(TAG, "onCreate");
        registeredFragments = new SparseArray<>();
        // A recreated activity keeps the fragments restored from its saved state.
        if (savedInstanceState != null) {
            return;
        }
        GameCompletedFragment gameCompletedFragment = (GameCompletedFragment) getRegisteredFragment(GameCompletedFragment.POS);
        addFragment(gameCompletedFragment, R.id.gameCompContainer, GameCompletedFragment.TAG);
        VideoFragment videoFragment = (VideoFragment) getRegisteredFragment(VideoFragment.POS);
        Bundle bundle = new Bundle();
        bundle.putString(VideoFragment.FILENAME_PARAM, VideoFragment.VIDEO_4);
        // The file to play goes in through arguments set before the fragment is added.
        videoFragment.setArguments(bundle);
        addFragment(videoFragment, R.id.videoContainer, VideoFragment.TAG);
    }

    /**
     * Builds and caches a fragment the first time a known position is asked for; an unknown
     * position returns null.
     */
    public Fragment getRegisteredFragment(int position) {
        if (registeredFragments.get(position) == null) {
            switch (position) {
                case VideoFragment.POS:
                    VideoFragment videoFragment = new VideoFragment();
                    addFragment(position, videoFragment);
                    break;
                case GameCompletedFragment.POS:
                    GameCompletedFragment gameCompletedFragment = new GameCompletedFragment();
                    addFragment(position, gameCompletedFragment);
                    break;
            }
        }
        return registeredFragments.get(position);
    }

    public void addFragment(int position, Fragment fragment) {
        registeredFragments.put(position, fragment);
    }

    /**
     * Uses add, not replace, so it must run once per container; the early return in onCreate keeps
     * a recreated activity from stacking a second copy on the restored one.
     */
    private void addFragment(Fragment fragment, int containerId, String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(containerId, fragment, tag);
        ft.commitAllowingStateLoss();

    }

    /**
     * Removes the fragment found by tag; if none is found, an empty transaction is still
     * committed.
     */
    private void removeFragment(String tag) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            fragmentTransaction.remove(fragment);
        }
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onVideoCompleted() {
        // Removed rather than hidden, since nothing in this activity shows the video again.
        removeFragment(VideoFragment.TAG);
    }

    @Override
    protected void onDestroy() {
        Utils.showErrorLog(TAG, "onDestroy");
        super.onDestroy();
    }


}
