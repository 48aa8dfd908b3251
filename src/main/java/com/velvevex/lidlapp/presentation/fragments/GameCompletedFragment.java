/*
 * Shows the player's final score after the game. Once the activity is created, it loads the
 * background and starts GetScore_Task. The static handler takes the task's result, truncates it to
 * a whole number, shows it, and chooses one of two message images depending on whether the score
 * is above 50. The button opens a web page and closes the activity, and destroying the view
 * cancels the score request.
 */
package com.velvevex.lidlapp.presentation.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvevex.lidlapp.R;
import com.velvevex.lidlapp.utilities.Utils;
import com.velvevex.lidlapp.webservices.GetScore_Task;
import com.velvevex.lidlapp.webservices.WebConstants;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;

public class GameCompletedFragment extends Fragment {

    public static final String TAG = GameCompletedFragment.class.getName();
    public static final int POS = 1;
    private final MyHandler handler = new MyHandler(this);
    private View view;
    private TextView scoreTv, scorePercTv;
    /**
     * Whole-number score, set only from a successful GetScore_Task result.
     */
    private int score;
    private ImageView userMsgIv;
    private ImageButton clickBtn;
    private GetScore_Task getScore_task;

    public GameCompletedFragment() {

    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Utils.showDebugLog(TAG, "onCreateView");
        view = inflater.inflate(R.layout.fragment_gamecompleted,
                container, false);
        scoreTv = view.findViewById(R.id.scoreTv);
        scorePercTv = view.findViewById(R.id.scorePercTv);
        // userMsgIv is bound to the view with id userMsgTv and is used as an ImageView.
        userMsgIv = view.findViewById(R.id.userMsgTv);
        clickBtn = view.findViewById(R.id.clickBtn);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Utils.showDebugLog(TAG, "onActivityCreated");

        Picasso.with(getContext()).load(R.drawable.bg).into((ImageView) view.findViewById(R.id.backIv));

        //get score
        getScore();

        clickBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCandidateBtnClick();
            }
        });
    }

    /**
     * The task stays in a field so handleMessage can read its result and onDestroyView can cancel
     * it.
     */
    private void getScore() {
        getScore_task = new GetScore_Task(handler, getContext());
        getScore_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Opens the external page and then finishes the hosting activity, so this screen is removed
     * rather than left behind the browser.
     */
    public void onCandidateBtnClick() {
        Utils.openWebPage(getActivity(), "http://careers.example/");
        getActivity().finish();
    }

    @Override
    public void onDestroyView() {
        if (getScore_task != null) {
            getScore_task.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The WeakReference lets a late result be dropped once the fragment has been collected.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<GameCompletedFragment> mFragment;

        public MyHandler(GameCompletedFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            GameCompletedFragment fragment = mFragment.get();
            if (fragment != null) {
                int task_id = msg.getData().getInt(WebConstants.TASK_ID_PARAM);
                int response_code = msg.getData().getInt(WebConstants.RESPONSE_CODE_PARAM);
                switch (task_id) {
                    case WebConstants.GETSCORE_TASK_ID:
                        if (response_code == WebConstants.RESPONSE_EXITCODE_SUCCESS) {
                            // The result text is parsed as a float and cut toward zero: "72.6"
                            // gives 72 and "50.9" gives 50. Text that is not a number throws
                            // NumberFormatException here.
                            fragment.score = (int) Float.parseFloat(fragment.getScore_task.getResult().toString());
                            fragment.scoreTv.setText("" + fragment.score);
                            fragment.scorePercTv.setVisibility(View.VISIBLE);
                            // Scores up to and including 50 get the first image, and 51 and above
                            // get the second.
                            if (fragment.score <= 50) {
                                fragment.userMsgIv.setImageResource(R.drawable.grazie_per_aver_giocato);
                            } else {
                                fragment.userMsgIv.setImageResource(R.drawable.complimenti_punteggio);
                            }
                        } else {
                            String error;
                            // Both branches choose the connection_error text, so every failure
                            // shows the same toast.
                            switch (response_code) {
                                case WebConstants.CONNECTION_ERROR:
                                    error = fragment.getString(R.string.connection_error);
                                    break;
                                default:
                                    error = fragment.getString(R.string.connection_error);
                                    break;
                            }
                            // The toast needs an attached activity; when the fragment is detached,
                            // the error is dropped.
                            if (fragment.getActivity() != null) {
                                Utils.showToast(fragment.getActivity(), error);
                            }
                        }
                        break;
                }
            }
        }
    }

}
