/*
 * Hosts a browser game in a WebView, shows the score the page reports, and posts the final score
 * to a web service. The page calls the object exposed as "Android", which forwards to this
 * fragment's showScore and setGameTerminated; these update the shared gameScore string and reveal
 * the next panel on the UI thread. The host must call setUrl before loadUrl and before next is
 * pressed, because url picks both the page and the score key. Pressing next starts PostScore_Task,
 * whose result comes back as a Message to MyHandler, which notifies the attached
 * OnGamePlayListener and toasts any error.
 */
package com.velvevex.lidlapp.presentation.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvevex.lidlapp.R;
import com.velvevex.lidlapp.utilities.BridgeJSListener;
import com.velvevex.lidlapp.utilities.OnGamePlayListener;
import com.velvevex.lidlapp.utilities.Utils;
import com.velvevex.lidlapp.webservices.PostScore_Task;
import com.velvevex.lidlapp.webservices.WebConstants;

import java.lang.ref.WeakReference;

public class WebGameFragment extends Fragment implements BridgeJSListener
{
    public static final String TAG = WebGameFragment.class.getName();
    
    /**
     * loadUrl gives only this page the zoomed-out, wide-viewport settings.
     */
    public static final String GAME_3_URL = "https://game-host.example/g2016/Games/2048/Android/index.html";
    /**
     * Only this page's score is sent under SCORE1_KEY; any other url uses SCORE3_KEY.
     */
    public static final String GAME_1_URL = "https://game-host.example/g2016/Games/Hextris/Android/index.html";
    
    private WebView webview;
    private ImageButton nextBtn;
    private TextView scoreTv;
    private RelativeLayout nextRl;
    /**
     * Set by setUrl; while it is null, loadUrl shows a toast instead of loading.
     */
    private String url;
    private MediaPlayer mPlayer;
    private View view;
    /**
     * Playback position in milliseconds, saved by onPause and restored by onResume.
     */
    private int stopPosition;
    // game score
    private String gameScore;
    // game play callback
    private OnGamePlayListener mCallback;

    public static final int POS = 1;
    /**
     * Kept so onDestroyView can cancel a submission that is still running.
     */
    private PostScore_Task postScore_task;
    /**
     * Created with the fragment, so it exists before any task starts; it holds the fragment only
     * weakly, so a pending result does not keep a destroyed fragment alive.
     */
    private final MyHandler handler = new MyHandler(WebGameFragment.this);
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) 
    {
        Utils.showDebugLog(TAG, "onCreateView");
        
        // The later lifecycle methods use these views, so setupWebView and loadUrl depend on this
        // having run.
        view = inflater.inflate(R.layout.fragment_webgame, container, false);
        webview = view.findViewById(R.id.webView);
        nextBtn = view.findViewById(R.id.nextBtn);
        scoreTv = view.findViewById(R.id.scoreTv);
        nextRl = view.findViewById(R.id.nextRl);
        
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);
        Utils.showDebugLog(TAG, "onActivityCreated");

         // Reset before the page loads, so refreshScore and gameCompleted have a value before the
         // page reports one.
         gameScore = "0";
        setupWebView();

        // Pressing next submits the current gameScore through gameCompleted.
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) 
            {
                gameCompleted();
            }
        });
    }

    /**
     * Each call creates a new looping player for the background track; stopMusic releases it, and
     * onPause and onResume pause and resume it.
     */
    public void startMusic()
    {
        mPlayer = MediaPlayer.create(getActivity(), R.raw.game_loop);
        mPlayer.setLooping(true);
        mPlayer.start();
    }
    
    public void stopMusic()
    {
        try
        {
            // A player paused with the screen is released too, and nulled so it is released once.
            if(mPlayer != null)
            {
                if(mPlayer.isPlaying())
                {
                    mPlayer.stop();
                }
                mPlayer.release();
                mPlayer = null;
            }
        }
        catch (IllegalStateException ex) 
        {
            Utils.showErrorLog(TAG, ex.toString());
        }
    }
    
    private void refreshScore()
    {
        // The concatenation turns a null score into the text "null" instead of throwing.
        scoreTv.setText(""+gameScore);
    }

    private void setupWebView() 
    {
        // This is a static setting, so it applies to every WebView in the app process and lets a
        // desktop debugger inspect the pages.
        WebView.setWebContentsDebuggingEnabled(true);
        webview.setVerticalScrollBarEnabled(true);
        webview.setHorizontalScrollBarEnabled(true);
        
        // Passing true also removes cached files on disk, so each session fetches the game's files
        // again.
        webview.clearCache(true);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Lets an https page load http subresources; the constant exists only from Lollipop,
            // hence the version check.
            webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        
        WebSettings webSettings = webview.getSettings();
        // JavaScript is needed for the game to run and to call the bridge; DOM storage enables
        // localStorage for the page.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        
        webview.clearSslPreferences();

        // Page scripts see this object as window.Android and can call only the methods marked
        // @JavascriptInterface.
        webview.addJavascriptInterface(new LidlJavaScriptInterface(this), "Android");
        
        webview.setWebViewClient(new WebViewClient()
        {
            @Override 
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                Utils.showErrorLog(TAG, "onPageStarted----->" + url);
            }
            
            @Override
            public void onPageFinished(WebView view, String url) 
            {
                Utils.showErrorLog(TAG, "onPageFinished----->  " + url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) 
            {
                Utils.showErrorLog(TAG, "shouldOverrideUrlLoading");

                // Returning the superclass result, false, keeps navigation inside this WebView;
                // the other callbacks in this client only log.
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) 
            {
                Utils.showErrorLog(TAG, "onReceivedError " + error.toString());
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) 
            {
                Utils.showErrorLog(TAG, "onReceivedHttpError");
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) 
            {
                Utils.showErrorLog(TAG, "onReceivedSslError");
            }
        });
    }
    
    /**
     * The page calls this object, and it forwards each call to a BridgeJSListener. The listener is
     * held weakly, so the WebView's reference does not keep the fragment alive.
     */
    class LidlJavaScriptInterface
    {
        private WeakReference<BridgeJSListener> weak;
        
        public LidlJavaScriptInterface(BridgeJSListener bridge)
        {
            weak = new WeakReference<BridgeJSListener>(bridge);
        }
        
        /**
         * The WebView runs these methods on a background thread, not the UI thread, so the
         * listener must switch threads before it touches views.
         */
        @JavascriptInterface
        public void showScore(String score)
        {
            BridgeJSListener listener = weak.get();
            listener.showScore(score);
        }
        
        @JavascriptInterface
        public void setGameTerminated()
        {
            BridgeJSListener listener = weak.get();
            listener.setGameTerminated();
        }
    }

    @Override
    public void showScore(String score)
    {
        // Stored as the raw string from the page; gameCompleted later Base64-encodes it unchanged.
        gameScore = score;
        Utils.showErrorLog("showScore","ok"+score);
        // Posts to the UI thread because views may only be changed there, and skips the update
        // when the fragment is detached.
        if(getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable() 
            {
                @Override
                public void run() 
                {
                    refreshScore();
                }
            });
        }
    }

    @Override
    public void setGameTerminated()
    {
        Utils.showErrorLog("game terminated","ok");
        // Shows the panel that holds the next button so the player can submit; the update is
        // dropped if the fragment has no activity.
        if(getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable() 
            {
                @Override
                public void run() 
                {
                    nextRl.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * termina il gioco
     */
    private void gameCompleted()
    {
        // forma il payload
        String scoreKey = url.equals(GAME_1_URL) ? PostScore_Task.SCORE1_KEY : PostScore_Task.SCORE3_KEY;
        // Both the key and the score are Base64-encoded before they are handed to the task.
        String encodedScoreKey = Base64.encodeToString(scoreKey.getBytes(), Base64.DEFAULT);
        // Example: a score of "120" becomes "MTIw" followed by a newline, because Base64.DEFAULT
        // ends its output with a line break; getBytes uses the platform default charset.
        String encodedScore = Base64.encodeToString(gameScore.getBytes(), Base64.DEFAULT);

        // esegue l'invio del punteggio
        postScore_task = new PostScore_Task(handler, getActivity(), encodedScoreKey, encodedScore);
        // Runs on the thread pool instead of the default serial executor, so it does not wait
        // behind other AsyncTasks; the result arrives through handler.
        postScore_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            // The host must implement OnGamePlayListener; the cast fails here, at attach time,
            // with a clearer message instead of later when the game ends.
            mCallback = (OnGamePlayListener) context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString() + " must implement OnGamePlayListener");
        }
    }
    
    public void setUrl(String url)
    {
        // Only stores the value; the page is not shown until loadUrl is called.
        this.url = url; 
    }

    public void loadUrl()
    {
        if(url != null)
        {
            Utils.showErrorLog(TAG, "" + url);
            // Hides the submit panel and zeroes the score, so a reloaded game starts without a
            // stale result.
            nextRl.setVisibility(View.GONE);
            
            gameScore = "0";
            refreshScore();
            
            if(url.equals(GAME_3_URL))
            {
                // An initial scale of 1, together with overview mode and wide viewport, makes the
                // page start zoomed out to fit the screen width.
                webview.setInitialScale(1);
                WebSettings webSettings = webview.getSettings();
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setUseWideViewPort(true);
            }
            
            webview.loadUrl(url);
            
            Log.d("url: ", "url: "+url);
        
        }
        else
        {
            Utils.showToast(getActivity(), "URL NULL");
        }
    }

    @Override
    public void onPause()
    {
        Utils.showErrorLog(TAG, "onPause");
        try
        {
            // Saves the position only while the track is playing, so a player that is already
            // paused keeps its earlier position.
            if(mPlayer != null && mPlayer.isPlaying())
            {
                stopPosition = mPlayer.getCurrentPosition();
                mPlayer.pause();
            }
        }
        catch (IllegalStateException e)
        {
            Utils.showErrorLog(TAG, e.toString());
        }
       
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        
        Utils.showErrorLog(TAG, "onResume");
        
        try
        {
            // Music restarts only when the fragment is visible and a player exists; stopMusic
            // nulls mPlayer, so a released player is never restarted.
            if(isVisible())
            {
                if(mPlayer != null)
                {  
                    mPlayer.seekTo(stopPosition);
                    mPlayer.start();
                }
            }
        }
        catch (IllegalStateException e)
        {
            Utils.showErrorLog(TAG, e.toString());
        }
    }

    @Override
    public void onDestroyView()
    {
        Utils.showErrorLog(TAG, "onDestroyView");
        // Music and any running submission are stopped before the WebView is destroyed;
        // cancel(true) also interrupts the task's thread if it is running.
        stopMusic();
        
        if (postScore_task != null)
        {
            postScore_task.cancel(true);
        }
        
        // The WebView cannot be used after destroy, which fits here because its view hierarchy is
        // going away.
        webview.destroy();
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    
    private static class MyHandler extends Handler
    {
        private final WeakReference<WebGameFragment> mFragment;

        public MyHandler(WebGameFragment fragment)
        {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Null once the fragment has been garbage-collected; the message is then ignored.
            final WebGameFragment fragment = mFragment.get();

            if (fragment != null)
            {
                // The task reports through the message's Bundle: which task finished and its
                // result code.
                int task_id = msg.getData().getInt(WebConstants.TASK_ID_PARAM);
                int response_code = msg.getData().getInt(WebConstants.RESPONSE_CODE_PARAM);

                switch(task_id)
                {
                    case WebConstants.POSTSCORE_TASK_ID:

                        if(fragment.mCallback != null && fragment.getActivity() != null)
                        {
                            // The host is told the game is over whether or not the post succeeded;
                            // only a failure adds a toast.
                            fragment.mCallback.onGameCompleted();

                            
                            // restituita risposta, controlla se è errore verificato
                            if(response_code != WebConstants.RESPONSE_EXITCODE_SUCCESS)
                            {
                                String error;

                                switch (response_code)
                                {
                                    // A connection failure gets its own message; every other
                                    // non-success code falls through to the generic score-post
                                    // error.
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
