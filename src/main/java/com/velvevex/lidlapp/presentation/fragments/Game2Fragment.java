/*
 * Runs a timed game screen in which the player taps target buttons while looping background music
 * plays, and then posts the score. onActivityCreated loads the images, resets the score and starts
 * the music. startTimer counts down two minutes after a short delay, and errorFound raises the
 * score for each tapped button. When time runs out or fifteen buttons are found, the next panel
 * appears, and its button sends the Base64-encoded score through PostScore_Task. The static
 * handler passes the task's result to the host activity, and the lifecycle callbacks pause, resume
 * and finally release the player, timers and task.
 */
package com.velvevex.lidlapp.presentation.fragments;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvevex.lidlapp.R;
import com.velvevex.lidlapp.utilities.OnGamePlayListener;
import com.velvevex.lidlapp.utilities.Utils;
import com.velvevex.lidlapp.webservices.PostScore_Task;
import com.velvevex.lidlapp.webservices.WebConstants;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class Game2Fragment extends Fragment {

    public static final String TAG = Game2Fragment.class.getName();
    public static final int POS = 2;
    /**
     * Length of the countdown in minutes; startTimer turns 2 into 2 * 60 * 1000 = 120000 ms. The
     * hand-made format in onTick only covers values below two minutes.
     */
    private final int maxMin = 2;
    /**
     * Milliseconds between the call to startTimer and the countdown actually starting.
     */
    private final int countdownDelay = 1500;
    /**
     * MyHandler holds the fragment only through a WeakReference, so a message still queued after
     * the fragment is gone does not keep it in memory, and handleMessage then does nothing.
     */
    private final MyHandler handler = new MyHandler(this);
    private View view;
    private ImageView iv, backIv;
    private TextView scoreTv, timeTv;
    /**
     * stopPosition is the music position in ms, saved by onPause and sought back to by onResume.
     */
    private int score, stopPosition;
    private ImageButton nextBtn;
    private RelativeLayout nextRl;
    private OnGamePlayListener mCallback;
    private CountDownTimer timer;
    private Timer delayTimer;
    private PostScore_Task postScore_task;
    private MediaPlayer mPlayer;

    public Game2Fragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Utils.showDebugLog(TAG, "onCreateView");
        view = inflater.inflate(R.layout.fragment_game2,
                container, false);
        iv = view.findViewById(R.id.iv);
        backIv = view.findViewById(R.id.backIv);
        scoreTv = view.findViewById(R.id.scoreTv);
        timeTv = view.findViewById(R.id.timeTv);
        nextBtn = view.findViewById(R.id.nextBtn);
        nextRl = view.findViewById(R.id.nextRl);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Utils.showDebugLog(TAG, "onActivityCreated");
        Picasso.with(getActivity()).load(R.drawable.bg).into(backIv);
        Picasso.with(getActivity()).load(R.drawable.gioco2_bg).into(iv);

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameCompleted();
            }
        });
        // The score starts at zero each time the activity is created, and the label is filled
        // before any tap.
        score = 0;
        refreshScore();
        startMusic();
    }

    private void startMusic() {
        // MediaPlayer.create returns an already prepared player, which is why start can follow
        // directly.
        mPlayer = MediaPlayer.create(getActivity(), R.raw.game_loop);
        mPlayer.setLooping(true);
        mPlayer.start();
    }

    /**
     * Stops and releases the player and clears the field, so onPause and onResume see null
     * afterwards and skip the player. A player in an illegal state is logged instead of crashing
     * the teardown in onDestroyView.
     */
    public void stopMusic() {
        try {
            if (mPlayer != null) {
                if (mPlayer.isPlaying()) {
                    mPlayer.stop();
                }
                mPlayer.release();
                mPlayer = null;
            }
        } catch (IllegalStateException e) {
            Utils.showErrorLog(TAG, e.toString());
        }
    }

    private void refreshScore() {
        // Concatenating with an empty string turns the int into text; passing the int alone would
        // pick the setText overload that treats it as a string resource id.
        scoreTv.setText("" + score);
    }

    /**
     * Builds a countdown with one-second ticks and schedules its start countdownDelay ms later.
     * errorFound and onDestroyView rely on the timer field this sets.
     */
    public void startTimer() {
        int maxMilliSecs = maxMin * 60 * 1000;
        timer = new CountDownTimer(maxMilliSecs, 1000) {
            public void onTick(long millisUntilFinished) {
                long remainingSecs = millisUntilFinished / 1000;
                // Seconds are formatted as m:ss by hand: 75 gives "1:" + 15 = "1:15", 65 gives
                // "1:05", 42 gives "0:42" and 7 gives "0:07".
                if (remainingSecs >= 60) {
                    if (remainingSecs >= 70) {
                        timeTv.setText("1:" + (remainingSecs - 60));
                    } else {
                        timeTv.setText("1:0" + (remainingSecs - 60));
                    }
                } else if (remainingSecs < 60) {
                    if (remainingSecs >= 10) {
                        timeTv.setText("0:" + (remainingSecs));
                    } else {
                        timeTv.setText("0:0" + (remainingSecs));
                    }
                }

            }

            public void onFinish() {
                // At the end the clock shows zero and the panel holding the button that posts the
                // score appears.
                timeTv.setText("0:00");
                nextRl.setVisibility(View.VISIBLE);
            }
        };
        // The countdown starts countdownDelay ms later. delayTask runs on this java.util.Timer's
        // own thread, not the UI thread.
        delayTimer = new Timer();
        delayTimer.schedule(delayTask, countdownDelay);
    }

    /**
     * A TimerTask can be scheduled only once, and this instance belongs to the fragment, so
     * startTimer can start the countdown once per fragment instance.
     */
    private TimerTask delayTask = new TimerTask() {
        @Override
        public void run() {
            timer.start();
        }
    };

    /**
     * Key and score are sent as Base64 text made with Base64.DEFAULT, which ends the output with a
     * newline: a score of 7 becomes "7" and then "Nw==\n". MyHandler expects the result under
     * POSTSCORE_TASK_ID.
     */
    private void gameCompleted() {
        String encodedScoreKey = Base64.encodeToString(PostScore_Task.SCORE2_KEY.getBytes(), Base64.DEFAULT);
        String encodedScore = Base64.encodeToString(Integer.toString(score).getBytes(), Base64.DEFAULT);
        postScore_task = new PostScore_Task(handler, getActivity(), encodedScoreKey, encodedScore);
        postScore_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Utils.showErrorLog(TAG, "onAttach");
        try {
            // The host activity must implement OnGamePlayListener; any other host fails right at
            // attach with a message naming the interface.
            mCallback = (OnGamePlayListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnGamePlayListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Expects the tapped view to be an ImageButton. It swaps its image and disables clicks, so the
     * same button cannot raise the score twice.
     */
    public void errorFound(View view) {
        ((ImageButton) view).setImageResource(R.drawable.ics_errore);
        view.setClickable(false);
        score++;
        refreshScore();
        // Reaching 15 ends the round early: the countdown stops and the next panel appears, as it
        // does at timeout. This relies on startTimer having created timer.
        if (score==15){
            timer.cancel();
            nextRl.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        Utils.showErrorLog(TAG, "onPause");
        try {
            // Only a playing player is paused and has its position saved; otherwise the last saved
            // position is kept.
            if (mPlayer != null && mPlayer.isPlaying()) {
                stopPosition = mPlayer.getCurrentPosition(); //stopPosition is an int
                mPlayer.pause();
            }
        } catch (IllegalStateException e) {
            Utils.showErrorLog(TAG, e.toString());
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.showErrorLog(TAG, "onResume");
        try {
            // Music restarts only while the fragment is visible and the player still exists, from
            // the position onPause saved.
            if (isVisible() && mPlayer != null) {
                mPlayer.seekTo(stopPosition);
                mPlayer.start();
            }
        } catch (IllegalStateException e) {
            Utils.showErrorLog(TAG, e.toString());
        }
    }

    @Override
    public void onDestroyView() {
        Utils.showErrorLog(TAG, "onDestroyView");
        // The player, the countdown, the delayed start and any pending score post are all stopped
        // together with the view.
        stopMusic();
        if (timer != null) {
            timer.cancel();
        }
        if (delayTimer != null) {
            delayTimer.cancel();
        }
        if (postScore_task != null) {
            postScore_task.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private static class MyHandler extends Handler {
        private final WeakReference<Game2Fragment> mFragment;

        public MyHandler(Game2Fragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            Game2Fragment fragment = mFragment.get();
            if (fragment != null) {
                int task_id = msg.getData().getInt(WebConstants.TASK_ID_PARAM);
                int response_code = msg.getData().getInt(WebConstants.RESPONSE_CODE_PARAM);
                switch (task_id) {
                    case WebConstants.POSTSCORE_TASK_ID:
                        // The host is told the game is completed whether or not the post
                        // succeeded, but only while the fragment is attached. A failure only adds
                        // a toast, with the connection text or the generic post-score text.
                        if (fragment.mCallback != null && fragment.getActivity() != null) {
                            fragment.mCallback.onGameCompleted();
                            if (response_code != WebConstants.RESPONSE_EXITCODE_SUCCESS) {
                                String error;
                                switch (response_code) {
                                    case WebConstants.CONNECTION_ERROR:
                                        error = fragment.getString(R.string.connection_error);
                                        break;
                                    default:
                                        error = fragment.getString(R.string.postscore_error);
                                        break;
                                }
                                Utils.showToast(fragment.getActivity(), error);
                            }
                        }
                        break;
                }
            }
        }
    }
}
