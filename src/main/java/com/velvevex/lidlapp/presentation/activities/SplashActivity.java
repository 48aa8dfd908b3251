/*
 * Shows a rotated background and, after _splashTime milliseconds, starts HomeActivity for a
 * logged-in user who has not completed the game and LoginActivity otherwise, then finishes. The
 * choice runs in afterSplashTask on the Timer's own thread, not the main thread; onDestroy cancels
 * both the timer and the task so nothing starts after the splash is gone.
 */
package com.velvevex.lidlapp.presentation.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.velvevex.lidlapp.R;
import com.velvevex.lidlapp.utilities.PreferencesUtils;
import com.velvevex.lidlapp.utilities.Utils;
import com.squareup.picasso.Picasso;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {

    /**
     * Delay in milliseconds before afterSplashTask runs: 3000, three seconds.
     */
    private final int _splashTime = 3000;
    private Timer _timer;

    private TimerTask afterSplashTask = new TimerTask() {
        @Override
        public void run() {
            // Both flags are needed for Home: a logged-in user who has completed the game goes to
            // Login.
            if(PreferencesUtils.isLoggedIn(getApplicationContext()) && !PreferencesUtils.isGameCompleted(getApplicationContext()))
                Utils.startActivity(SplashActivity.this, HomeActivity.class);
            else
                Utils.startActivity(SplashActivity.this, LoginActivity.class);
            finish();
        }

    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        Picasso.with(this).load(R.drawable.bg).rotate(90).into((ImageView) findViewById(R.id.backIv));
        _timer = new Timer();
        _timer.schedule(afterSplashTask, _splashTime);
    }


    @Override
    public void onDestroy() {
        if (_timer != null) {
            _timer.cancel();
        }
        if(afterSplashTask != null) {
            afterSplashTask.cancel();
        }
        super.onDestroy();
    }

}
