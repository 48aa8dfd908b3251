/*
 * Shows the home screen: on a fresh start HomeFragment is added to homeContainer and a
 * VideoFragment playing VIDEO_1 to videoContainer. The video fragment is removed once
 * onVideoCompleted reports that it ended, leaving HomeFragment. Fragments come from
 * getRegisteredFragment, which creates one per POS value and caches it in registeredFragments.
 */
package com.velvevex.lidlapp.presentation.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;

import com.velvevex.lidlapp.R;
import com.velvevex.lidlapp.presentation.fragments.HomeFragment;
import com.velvevex.lidlapp.presentation.fragments.VideoFragment;
import com.velvevex.lidlapp.presentation.fragments.WebGameFragment;
import com.velvevex.lidlapp.utilities.Utils;

public class HomeActivity extends FragmentActivity implements VideoFragment.OnVideoPlayListener {

    private final String TAG = HomeActivity.class.getName();
    /**
     * Cache of fragments by POS; it is not restored with the activity, so it starts empty after
     * recreation.
     */
    private SparseArray<Fragment> registeredFragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        Utils.showErrorLog(TAG, "onCreate");
        registeredFragments = new SparseArray<>();
        // A recreated activity keeps the fragments restored from its saved state.
        if (savedInstanceState != null) {
            return;
        }
        HomeFragment homeFragment = (HomeFragment) getRegisteredFragment(HomeFragment.POS);
        // The fragment manager knows HomeFragment by WebGameFragment.TAG, so a lookup by that tag
        // in this activity returns it.
        addFragment(homeFragment, R.id.homeContainer, WebGameFragment.TAG);
        VideoFragment videoFragment = (VideoFragment) getRegisteredFragment(VideoFragment.POS);
        Bundle bundle = new Bundle();
        bundle.putString(VideoFragment.FILENAME_PARAM, VideoFragment.VIDEO_1);
        // Arguments set before the add carry the file the video fragment plays.
        videoFragment.setArguments(bundle);
        addFragment(videoFragment, R.id.videoContainer, VideoFragment.TAG);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Utils.showErrorLog(TAG, "onRestart");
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
                case HomeFragment.POS:
                    HomeFragment homeFragment = new HomeFragment();
                    addFragment(position, homeFragment);
                    break;
            }
        }
        return registeredFragments.get(position);
    }

    public void addFragment(int position, Fragment fragment) {
        registeredFragments.put(position, fragment);
    }

    /**
     * Uses add, so each call stacks a fragment in the container; onCreate calls it once per
     * container and only on a fresh start.
     */
    private void addFragment(Fragment fragment, int containerId, String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(containerId, fragment, tag);
        ft.commitAllowingStateLoss();
    }

    /**
     * If the tag finds nothing, an empty transaction is still committed.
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
        // Removed rather than hidden; showing a video again would need a new add.
        removeFragment(VideoFragment.TAG);
    }

    @Override
    protected void onDestroy() {
        Utils.showErrorLog(TAG, "onDestroy");
        super.onDestroy();
    }


}
