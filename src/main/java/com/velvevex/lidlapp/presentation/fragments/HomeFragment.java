/*
 * Shows the entry screen and opens a session before the game starts. onActivityCreated sets up the
 * background and the button, then reads the stored user. A tap runs Session_Task with that user's
 * id while a progress bar is shown. The static handler hides the bar, makes the button clickable
 * again, and either starts GameActivity or shows a toast; destroying the view cancels a pending
 * request.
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
import android.widget.ProgressBar;

import com.velvevex.lidlapp.R;
import com.velvevex.lidlapp.model.User;
import com.velvevex.lidlapp.presentation.activities.GameActivity;
import com.velvevex.lidlapp.utilities.PreferencesUtils;
import com.velvevex.lidlapp.utilities.Utils;
import com.velvevex.lidlapp.webservices.Session_Task;
import com.velvevex.lidlapp.webservices.WebConstants;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;

public class HomeFragment extends Fragment {

    public static final String TAG = HomeFragment.class.getName();
    public static final int POS = 1;
    private final MyHandler handler = new MyHandler(this);
    private View view;
    private ImageButton enterBtn;
    private ProgressBar progressView;
    private Session_Task session_task;
    /**
     * Credentials read from preferences in onActivityCreated; enter passes their id to the session
     * request.
     */
    private User user;

    public HomeFragment() {

    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Utils.showDebugLog(TAG, "onCreateView");
        view = inflater.inflate(R.layout.fragment_home,
                container, false);
        progressView = view.findViewById(R.id.progressView);
        enterBtn = view.findViewById(R.id.enterBtn);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Utils.showDebugLog(TAG, "onActivityCreated");
        initInterface();
        // enter reads this field, so it has to be loaded before the first tap on the button.
        user = PreferencesUtils.getUserCredentials(getActivity());
    }

    private void initInterface() {
        Picasso.with(getContext()).load(R.drawable.home_bg).into((ImageView) view.findViewById(R.id.backIv));
        enterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enter();
            }
        });
    }


    /**
     * Makes the button unclickable while the request runs so repeated taps do not start several
     * sessions; MyHandler makes it clickable again when the result arrives.
     */
    public void enter() {
        progressView.setVisibility(View.VISIBLE);
        enterBtn.setClickable(false);
        session_task = new Session_Task(handler, getContext(), user.getId());
        session_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroyView() {
        // Stops the request with the view. MyHandler also skips results when the fragment has been
        // collected or has no activity.
        if (session_task != null) {
            session_task.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private static class MyHandler extends Handler {
        private final WeakReference<HomeFragment> mFragment;

        public MyHandler(HomeFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            HomeFragment fragment = mFragment.get();
            if (fragment != null) {
                int task_id = msg.getData().getInt(WebConstants.TASK_ID_PARAM);
                int response_code = msg.getData().getInt(WebConstants.RESPONSE_CODE_PARAM);
                switch (task_id) {
                    case WebConstants.SESSION_TASK_ID:
                        // The progress bar and button are restored whatever the outcome, but only
                        // while the fragment is attached.
                        if (fragment.getActivity() != null) {
                            fragment.progressView.setVisibility(View.INVISIBLE);
                            fragment.enterBtn.setClickable(true);
                            if (response_code == WebConstants.RESPONSE_EXITCODE_SUCCESS) {
                                Utils.startActivity(fragment.getActivity(), GameActivity.class);
                            } else {
                                String error;
                                // Connection failures and all other failures get different
                                // messages.
                                switch (response_code) {
                                    case WebConstants.CONNECTION_ERROR:
                                        error = fragment.getString(R.string.connection_error);
                                        break;
                                    default:
                                        error = fragment.getString(R.string.session_error);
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
