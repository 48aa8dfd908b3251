/*
 * Checks how WebServiceCallTask reports results. run starts a task on the thread pool and waits
 * until the handler, on the main looper, records the task id and response code. One test walks
 * through success, connection error, a bad reply and a missing service; the other checks the
 * averaged total that GetScore_Task returns.
 */
package com.velvevex.lidlapp.webservices;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velvevex.lidlapp.BackendTest;
import com.velvevex.lidlapp.utilities.PreferencesUtils;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class WebServiceCallTaskTest extends BackendTest {

    /**
     * outcome[0] holds the task id and outcome[1] the response code from the last message.
     */
    private final int[] outcome = new int[2];
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            outcome[0] = msg.getData().getInt(WebConstants.TASK_ID_PARAM);
            outcome[1] = msg.getData().getInt(WebConstants.RESPONSE_CODE_PARAM);
        }
    };

    /** Runs the task as the app does and returns the outcome code that its handler gets. */
    private int run(WebServiceCallTask task) throws Exception {
        // Zero marks no answer yet; await stops at the first non-zero code.
        outcome[1] = 0;
        task.executeOnExecutor(WebServiceCallTask.THREAD_POOL_EXECUTOR);
        await(() -> outcome[1] != 0);
        assertEquals(task.getTaskId(), outcome[0]);
        return outcome[1];
    }

    private Login_Task signUpTask() {
        return new Login_Task(handler, app, base64("Mario"), base64("Rossi"), base64("m@test.example"), base64("mario"));
    }

    @Test
    public void eachOutcomeReachesTheHandler() throws Exception {
        assertEquals(WebConstants.RESPONSE_EXITCODE_SUCCESS, run(signUpTask()));

        // No session 404 exists at BackendStub, so posting the score is expected to give
        // CONNECTION_ERROR.
        PreferencesUtils.setSessionId(app, "404");
        assertEquals(WebConstants.CONNECTION_ERROR,
                run(new PostScore_Task(handler, app, base64(PostScore_Task.SCORE1_KEY), base64("3"))));

        // Replies 200 with an HTML page, so the body can't be read as the expected JSON and the
        // task reports RESPONSE_EXITCODE_ERROR.
        backend.createContext("/broken/getPointsForSession.php", exchange -> {
            byte[] page = "<html>not json</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        // With "broken/" added to the base, the method name lands on the context just created.
        System.setProperty(WebServiceUtils.SERVER_PROPERTY, baseAddress() + "broken/");
        assertEquals(WebConstants.RESPONSE_EXITCODE_ERROR, run(new GetScore_Task(handler, app)));

        // Nothing is served under this prefix, which the task reports as SERVICE_NOT_AVAILABLE.
        System.setProperty(WebServiceUtils.SERVER_PROPERTY, baseAddress() + "missing/");
        assertEquals(WebConstants.SERVICE_NOT_AVAILABLE, run(signUpTask()));
    }

    @Test
    public void totalCountsUnpostedScoresAsZeroAndRoundsHalfUp() throws Exception {
        // Only score1 and score2 are posted; score3 is never sent.
        playSession(10, 10);

        GetScore_Task total = new GetScore_Task(handler, app);
        assertEquals(WebConstants.RESPONSE_EXITCODE_SUCCESS, run(total));
        // (10 + 10 + 0) / 3 = 6.67 on the stand-in
        assertEquals(7, total.getResult());
    }
}
