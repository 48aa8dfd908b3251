/*
 * Base for the web service tasks. Each subclass supplies the request parts, parses the reply and
 * may act on the parsed result. doInBackground builds the request from the subclass getters off
 * the main thread, parses a 200 body, runs doSomeWork only when result is non-null, and records an
 * outcome code. onPostExecute then sends the task id and that code to the handler, which can fetch
 * the parsed object through getResult.
 */
package com.velvevex.lidlapp.webservices;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.gson.stream.JsonReader;
import com.velvevex.lidlapp.utilities.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

abstract class WebServiceCallTask extends AsyncTask<Void, Void, Void> {

	private static final String TAG = WebServiceCallTask.class.getSimpleName();

	/**
	 * The subclass parser sets this; a null value means parsing produced nothing, which blocks
	 * both doSomeWork and the success code.
	 */
	protected Object result;
	/**
	 * The outcome code of the call, reported to the callback handler
	 */
	private int response_code;
	protected Handler handCallback;
	protected Context context;

	public WebServiceCallTask(Handler handCallback, Context c) {
		super();
		this.handCallback = handCallback;
		this.context = c;
		this.result = null;
	}

	@Override
	protected Void doInBackground(Void... params) {
		HttpURLConnection conn = null;
		try {
			conn = WebServiceUtils.doRequest(getMethodName(), getHeaderParams(), getQueryParams(), getPayload(), getMethodType());

			int resultCode = conn.getResponseCode();

			// Only status 200 is parsed; other 2xx codes such as 201 go to the error branch.
			if (resultCode == HttpURLConnection.HTTP_OK) {
				deserializeResponse(conn.getInputStream());
				if (result != null) {
					doSomeWork();
					response_code = WebConstants.RESPONSE_EXITCODE_SUCCESS;
				}
			} else {
				Utils.showErrorLog(TAG, conn.getResponseCode() + " : " + conn.getResponseMessage());
				if (conn.getErrorStream() != null) {
					Utils.showErrorLog("error stream", ".." + fromInputStreamToString(conn.getErrorStream()));
				}
				// 404 maps to SERVICE_NOT_AVAILABLE, while a gateway timeout and every other
				// status map to CONNECTION_ERROR.
				switch (conn.getResponseCode()) {
				case HttpURLConnection.HTTP_NOT_FOUND:
					response_code = WebConstants.SERVICE_NOT_AVAILABLE;
					break;
				case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
					response_code = WebConstants.CONNECTION_ERROR;
					break;
				default:
					response_code = WebConstants.CONNECTION_ERROR;
					break;
				}
			}
		} catch (Exception e) {
			// Any exception, including one thrown while building the payload or inside doSomeWork,
			// is reported as CONNECTION_ERROR.
			Utils.showErrorLog(TAG, e.toString());
			response_code = WebConstants.CONNECTION_ERROR;
		} catch (OutOfMemoryError e) {
			Utils.showErrorLog(TAG, "OUT OF MEMORY ERROR---> " + e.toString());
			response_code = WebConstants.RESPONSE_EXITCODE_ERROR;
		} finally {
			// Also after a failure once the connection is open, so its socket is not left open.
			if (conn != null) {
				conn.disconnect();
			}
		}
		return null;
	}

	protected abstract void doSomeWork();

	protected abstract Map<String, String> getHeaderParams();
	
	protected abstract String getQueryParams();

	protected abstract HashMap<String, String> getPayload();

	protected abstract String getMethodName();

	protected abstract int getTaskId();

	protected abstract String getMethodType();

	protected abstract void deserializeResponse(JsonReader reader) throws IOException;

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// This runs on the main thread after doInBackground; without a handler the outcome is
		// dropped.
		if (handCallback != null) {
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putInt(WebConstants.TASK_ID_PARAM, getTaskId());
			data.putInt(WebConstants.RESPONSE_CODE_PARAM, response_code);
			msg.setData(data);
			handCallback.sendMessage(msg);
		}
	}

	public Object getResult() {
		return result;
	}

	/**
	 * Reads the body as UTF-8 JSON and hands it to the subclass parser. A null result or any
	 * exception sets RESPONSE_EXITCODE_ERROR, and an exception also clears result so doSomeWork is
	 * skipped.
	 */
	private void deserializeResponse(InputStream response) {
		try {
			JsonReader read = new JsonReader(new InputStreamReader(response, "UTF-8"));
			deserializeResponse(read);
			read.close();
			if (result != null) {
				Utils.showDebugLog(TAG, result.toString());
			} else {
				Utils.showErrorLog(TAG, "deserialize error");
				response_code = WebConstants.RESPONSE_EXITCODE_ERROR;
			}
			response.close();
		} catch (Exception e) {
			Utils.showErrorLog(TAG, "deserialize exception---> " + e.toString());
			result = null;
			response_code = WebConstants.RESPONSE_EXITCODE_ERROR;
		}
	}

	/**
	 * Used only to log the error body. Lines are joined with no separator, so "a\nb" becomes "ab".
	 */
	private String fromInputStreamToString(InputStream is) throws IOException {
		StringBuilder sb = new StringBuilder();
		String line = "";
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		while ((line = br.readLine()) != null) {
			sb.append(line);
		}
		br.close();
		return sb.toString();
	}

}
