/*
 * Fetches the points stored under the current session and reduces the reply to one rounded total.
 * The session id is read from preferences where Session_Task saved it, so a session must exist
 * first; the total left in result is what the handler reads through getResult.
 */
package com.velvevex.lidlapp.webservices;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.velvevex.lidlapp.utilities.PreferencesUtils;
import com.velvevex.lidlapp.utilities.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class GetScore_Task extends WebServiceCallTask {

	private final String TAG = GetScore_Task.class.getName();

	public static final String SERVICE_NAME = "getPointsForSession.php";

	public GetScore_Task(Handler hand, Context c) {
		super(hand, c);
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
		// If getSessionId returned null, getBytes would throw inside doInBackground and the call
		// would report CONNECTION_ERROR.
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
		return WebConstants.GETSCORE_TASK_ID;
	}

	@Override
	protected void deserializeResponse(JsonReader reader) throws IOException {
		int score1 = 0;
		int score2 = 0;
		int score3 = 0;
		int total = 0;
		// Fields may arrive in any order, and unknown or null fields are skipped, so a missing
		// score stays 0. Scores must be whole numbers: "3.5" makes parseInt throw, which ends as
		// RESPONSE_EXITCODE_ERROR.
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals(PostScore_Task.SCORE1_KEY)) {
				if (reader.peek() != JsonToken.NULL) {
					score1 = Integer.parseInt(reader.nextString());
				} else {
					reader.skipValue();
				}
			} else if (name.equals(PostScore_Task.SCORE2_KEY)) {
				if (reader.peek() != JsonToken.NULL) {
					score2 = Integer.parseInt(reader.nextString());
				} else {
					reader.skipValue();
				}
			} else if (name.equals(PostScore_Task.SCORE3_KEY)) {
				if (reader.peek() != JsonToken.NULL) {
					score3 = Integer.parseInt(reader.nextString());
				} else {
					reader.skipValue();
				}
			} else if (name.equals("total")) {
				if (reader.peek() != JsonToken.NULL) {
					// The total may be fractional and is rounded half up, so "12.5" gives 13 and
					// "12.4" gives 12.
					total = Math.round(Float.parseFloat(reader.nextString()));
				} else {
					reader.skipValue();
				}
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		Utils.showDebugLog("score1", "" + score1);
		Utils.showDebugLog("score2", "" + score2);
		Utils.showDebugLog("score3", "" + score3);
		Utils.showDebugLog("total", "" + total);
		// The boxed Integer is never null, so even an object with no known keys succeeds with a
		// total of 0.
		result = total;
	}

}
