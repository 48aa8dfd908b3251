/*
 * Registers a user from the four strings given to the constructor and keeps the user the server
 * returns. The base class posts the fields, Gson maps the 200 body onto User, and doSomeWork saves
 * that user to preferences only when the mapping gives a non-null object.
 */
package com.velvevex.lidlapp.webservices;

import android.content.Context;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.velvevex.lidlapp.model.User;
import com.velvevex.lidlapp.utilities.PreferencesUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class Login_Task extends WebServiceCallTask {

	private final String TAG = Login_Task.class.getName();

	public static final String SERVICE_NAME = "createUser.php";

	private String name;
	private String surname;
	private String email;
	private String nickname;

	public Login_Task(Handler hand, Context c, String name, String surname, String email, String nickname) {
		super(hand, c);
		this.name = name;
		this.surname = surname;
		this.email = email;
		this.nickname = nickname;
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
		parameters.put("name", name);
		parameters.put("surname", surname);
		// The server receives the email under the key "mail", not "email".
		parameters.put("mail", email);
		parameters.put("nickname", nickname);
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
		// Runs on the background thread before onPostExecute, so the user is saved and flagged
		// logged in, with the game not completed yet, before the handler hears of success.
		PreferencesUtils.setUserCredentials(context, (User) result);
		PreferencesUtils.setLoggedIn(context, true);
		PreferencesUtils.setGameCompleted(context, false);
	}

	@Override
	protected int getTaskId() {
		return WebConstants.LOGIN_TASK_ID;
	}

	@Override
	protected void deserializeResponse(JsonReader reader) throws IOException {
		// Gson fills User by matching JSON field names, and fields missing from the reply keep
		// their defaults. A JSON null body leaves result null, so doSomeWork is skipped and the
		// call ends as RESPONSE_EXITCODE_ERROR.
		result = new Gson().fromJson(reader, User.class);
	}

}
