/*
 * Starts a session for a user id and keeps the id the server returns. The base class posts the
 * Base64 user id, deserializeResponse picks session_id out of the reply, and doSomeWork saves it
 * to preferences, where PostScore_Task and GetScore_Task read it.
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
public class Session_Task extends WebServiceCallTask {

	private final String TAG = Session_Task.class.getName();

	public static final String SERVICE_NAME = "startSession.php";

	private String userId;

	public Session_Task(Handler hand, Context c, String userId) {
		super(hand, c);
		this.userId = userId;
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
		String encodedUserId = Base64.encodeToString(userId.getBytes(), Base64.DEFAULT);
		parameters.put("userId", encodedUserId);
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
		// This runs only when result is non-null, which requires the reply to contain session_id;
		// without that field no session id is stored.
		PreferencesUtils.setSessionId(context, result.toString());
	}

	@Override
	protected int getTaskId() {
		return WebConstants.SESSION_TASK_ID;
	}

	@Override
	protected void deserializeResponse(JsonReader reader) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			// nextString also accepts a numeric id and returns its text, but it throws on a JSON
			// null.
			if (name.equals("session_id")) {
				result=reader.nextString();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}

}
