/*
 * Stores one score for the current session. The caller picks the field with one of the SCORE keys,
 * which GetScore_Task reads back, and passes the value as text. The session id comes from
 * preferences, so Session_Task must run first.
 */
package com.velvevex.lidlapp.webservices;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;

import com.google.gson.stream.JsonReader;
import com.velvevex.lidlapp.utilities.PreferencesUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class PostScore_Task extends WebServiceCallTask {

	private final String TAG = PostScore_Task.class.getName();

	public static final String SERVICE_NAME = "insertPointsForSession.php";

	public static final String SCORE1_KEY = "score1";
	public static final String SCORE2_KEY = "score2";
	public static final String SCORE3_KEY = "score3";
	
	private String scoreKey;
	private String scoreValue;

	public PostScore_Task(Handler hand, Context c, String scoreKey, String scoreValue) {
		super(hand, c);
		this.scoreKey = scoreKey;
		this.scoreValue = scoreValue;
	}

	@Override
	protected Map<String, String> getHeaderParams() {
		return null;
	}
	
	@Override
	protected String getQueryParams() {
		return null;
	}

	@Override
	protected HashMap<String, String> getPayload() {
		HashMap<String, String> parameters = new HashMap<String, String>();
		// The key and value are sent as given, which lets one task type serve all three score
		// fields.
		parameters.put("key", scoreKey);
		parameters.put("value", scoreValue);
		String encodedSessionId = Base64.encodeToString(PreferencesUtils.getSessionId(context).getBytes(), Base64.DEFAULT);
		parameters.put("session_id", encodedSessionId);
		return parameters;
	}

	@Override
	protected String getMethodName() {
		return SERVICE_NAME;
	}

	@Override
	protected String getMethodType() {
		return "POST";
	}

	@Override
	protected void doSomeWork() {
	}

	@Override
	protected int getTaskId() {
		return WebConstants.POSTSCORE_TASK_ID;
	}

	@Override
	protected void deserializeResponse(JsonReader reader) throws IOException {
		// The body is consumed without being inspected, so any well-formed JSON value gives the
		// fixed "ok" result. An empty body makes skipValue throw, which ends as
		// RESPONSE_EXITCODE_ERROR.
		reader.skipValue();
		result="ok";
	}

}
