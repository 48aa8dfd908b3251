/*
 * Sign-up form: login reads name, surname, email and nickname, puts placeholders in blank fields,
 * stops on a non-empty invalid email, Base64-encodes the four values and starts Login_Task on the
 * thread pool. The task's result comes back as a Message to MyHandler, which reads the task id and
 * response code from its data and either opens HomeActivity and finishes, or shows a connection or
 * login error toast. onDestroy cancels a running task.
 */
package com.velvevex.lidlapp.presentation.activities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.velvevex.lidlapp.R;
import com.velvevex.lidlapp.utilities.Utils;
import com.velvevex.lidlapp.webservices.Login_Task;
import com.velvevex.lidlapp.webservices.WebConstants;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;

public class LoginActivity extends Activity {

    private EditText nameEt, surnameEt, emailEt, nickEt;
    /**
     * Static handler holding the activity only weakly, so queued messages do not keep a destroyed
     * activity in memory.
     */
    private final MyHandler handler = new MyHandler(this);
    /**
     * Kept so onDestroy can cancel it; if login runs again, only the newest task is kept.
     */
    private Login_Task login_task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Picasso loads the bg drawable rotated by 90 degrees into backIv.
        Picasso.with(this).load(R.drawable.bg).rotate(90).into((ImageView) findViewById(R.id.backIv));
        nameEt = findViewById(R.id.nameEt);
        surnameEt = findViewById(R.id.surnameEt);
        emailEt = findViewById(R.id.emailEt);
        nickEt = findViewById(R.id.nickEt);
    }

    /**
     * The View is used only for its window token when hiding the keyboard.
     */
    public void login(View view) {

        final String email = emailEt.getText().toString(),
                name = nameEt.getText().toString(),
                surname = surnameEt.getText().toString(),
                nickname = nickEt.getText().toString();

        // invalidEmail is set only by a non-empty, invalid email. Blank fields are replaced by
        // placeholders, so no field reaches the task empty.
        boolean invalidEmail = false;
        String em, na, sur, nick;
        if (name.isEmpty()) {
            na = "-";
        } else {
            na = name;
        }
        if (surname.isEmpty()) {
            sur = "-";
        } else {
            sur = surname;
        }
        if (email.isEmpty()) {
            // Placeholder address used when email is blank, so the request still carries a value.
            em = "vuota@test.example";
        } else if (!Utils.isEmailValid(email)) {
            em = email;
            // The error shows on the field and no task starts; the user must correct it and call
            // login again.
            emailEt.setError(getString(R.string.email_error));
            invalidEmail = true;
        } else {
            em = email;
        }
        if (nickname.isEmpty()) {
            nick = "-";
        } else {
            nick = nickname;
        }

        if (!invalidEmail) {
            // Base64.DEFAULT wraps long output and ends it with a newline, so a placeholder "-" is
            // sent as "LQ==" plus a line break; getBytes uses the platform default charset.
            final String encodedEmail = Base64.encodeToString(em.getBytes(), Base64.DEFAULT);
            final String encodedName = Base64.encodeToString(na.getBytes(), Base64.DEFAULT);
            final String encodedSurname = Base64.encodeToString(sur.getBytes(), Base64.DEFAULT);
            final String encodedNickname = Base64.encodeToString(nick.getBytes(), Base64.DEFAULT);
            hideKeyBoard(view);
            login_task = new Login_Task(handler, getApplicationContext(), encodedName, encodedSurname, encodedEmail, encodedNickname);
            // THREAD_POOL_EXECUTOR runs the task alongside other AsyncTasks instead of queuing it
            // on the default serial executor.
            login_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void hideKeyBoard(View v) {
        InputMethodManager imm
                = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);
        // Flags 0 hide the keyboard even if it was opened explicitly.
        imm.hideSoftInputFromWindow(
                v.getApplicationWindowToken(), 0);
    }

    @Override
    protected void onDestroy() {
        if (login_task != null) {
            // cancel(true) may interrupt the task's thread; a cancelled AsyncTask calls
            // onCancelled instead of onPostExecute.
            login_task.cancel(true);
        }
        super.onDestroy();
    }

    private static class MyHandler extends Handler {

        private final WeakReference<LoginActivity> mActivity;

        public MyHandler(LoginActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null once the activity was collected; the message is then ignored.
            LoginActivity activity = mActivity.get();
            if (activity != null) {
                // Both ints come from the message's data Bundle; a missing key reads as 0.
                int task_id = msg.getData().getInt(WebConstants.TASK_ID_PARAM),
                        response_code = msg.getData().getInt(WebConstants.RESPONSE_CODE_PARAM);
                Log.d("", "" + response_code);
                // task 0 is the login; 2000 means success, 1001 a connection failure
                switch (task_id) {
                    case WebConstants.LOGIN_TASK_ID:
                        if (response_code == WebConstants.RESPONSE_EXITCODE_SUCCESS) {
                            Utils.startActivity(activity, HomeActivity.class);
                            // Finishing removes the form from the back stack, so back from
                            // HomeActivity does not return to it.
                            activity.finish();
                        } else if (response_code == 1001) {
                            Utils.showToast(activity, activity.getString(R.string.connection_error));
                        } else {
                            Utils.showToast(activity, activity.getString(R.string.login_error));
                        }
                        break;
                }
            }
        }
    }
}
