/*
 * Plays a video from the app's raw resources, named by the FILENAME_PARAM argument, and tells the
 * host activity when it ends. onActivityCreated reads the name and starts playback. onPause saves
 * the position and onResume seeks back to it. The host must implement OnVideoPlayListener, which
 * onAttach enforces.
 */
package com.velvevex.lidlapp.presentation.fragments;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.velvevex.lidlapp.R;
import com.velvevex.lidlapp.utilities.Utils;

import java.util.Timer;

public class VideoFragment extends Fragment {

    public static final String TAG = VideoFragment.class.getName();
    public static final String FILENAME_PARAM = "filename";
    public static final int POS = 0;
    public static final String VIDEO_1 = "video1";
    public static final String VIDEO_2 = "video2";
    public static final String VIDEO_3 = "video3";
    public static final String VIDEO_4 = "video4";
    protected int _Time = 1000;
    private Timer _timer;
    private View view;
    private VideoView videoView;
    private String fileName;
    private OnVideoPlayListener mCallback;
    /**
     * Playback position in ms, set by onPause and reset to 0 for each new video.
     */
    private int stopPosition;


    public VideoFragment() {

    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Utils.showErrorLog(TAG, "onCreateView");
        view = inflater.inflate(R.layout.fragment_video,
                container, false);
        videoView = view.findViewById(R.id.videoView);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Utils.showErrorLog(TAG, "onActivityCreated");
        // Without arguments or a file name, no video starts.
        if (getArguments() != null) {
            fileName = getArguments().getString(FILENAME_PARAM);
            if (fileName != null) {
                playVideo();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Utils.showErrorLog(TAG, "onStart");
    }

    public void playVideo() {

        // The name is appended to the package's raw resource path, so it must be a raw resource
        // entry name such as video1, without an extension.
        String uriPath = "android.resource://com.velvevex.lidlapp/raw/" + fileName;
        Uri uri = Uri.parse(uriPath);
        videoView.setVideoURI(uri);

        videoView.requestFocus();
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

                // The host is notified first, then playback is stopped; mCallback was set in
                // onAttach.
                mCallback.onVideoCompleted();
                videoView.stopPlayback();
            }
        });
        // Resetting the saved position keeps a resume after a new video from seeking into the
        // previous one.
        stopPosition = 0;
        videoView.start();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement OnVideoPlayListener, or attaching fails with a
            // message naming the interface.
            mCallback = (OnVideoPlayListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnVideoPlayListener");
        }
    }

    /**
     * Only stores the name; playback starts from onActivityCreated or from a call to playVideo.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public void onPause() {
        Utils.showErrorLog(TAG, "onPause");
        if (videoView != null && videoView.isPlaying()) {
            stopPosition = videoView.getCurrentPosition(); //stopPosition is an int
            videoView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.showErrorLog(TAG, "onResume" + isVisible() + " " + stopPosition);
        // Playback resumes only while the fragment is visible; a saved position of 0 starts the
        // video from the beginning.
        if (isVisible() && videoView != null) {
            videoView.seekTo(stopPosition);
            videoView.start();
        }
    }

    @Override
    public void onDestroyView() {
        Utils.showErrorLog(TAG, "onDestroyView");
        super.onDestroyView();
    }


    /**
     * Implemented by the host activity, which is notified from the completion listener set in
     * playVideo.
     */
    public interface OnVideoPlayListener {
        void onVideoCompleted();
    }

}
