/*
 * Builds and sends one HTTP request per call, then hands back the open connection so the caller
 * reads the status and response. The URL is the base address from the system property plus the
 * method name and optional query, and the request carries the map's headers and an optional
 * form-encoded body. The property is read on every call, so tests can repoint it between requests.
 */
package com.velvevex.lidlapp.webservices;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Opens the connections of the web calls. The server's base address is the system property
 * lidlapp.server, by default the backend on this machine.
 */
public class WebServiceUtils {

	public static final String SERVER_PROPERTY = "lidlapp.server";
	public static final String DEFAULT_SERVER = "http://localhost:8080/";

	/**
	 * Sends the request and returns the connection, ready for its response. headerParams,
	 * queryParams and payload may each be null; the payload goes form-URL-encoded.
	 */
	public static HttpURLConnection doRequest(String methodName, Map<String, String> headerParams, String queryParams,
			Map<String, String> payload, String methodType) throws IOException {
		// Plain concatenation, so the base must end with a slash; queryParams is appended raw and
		// must already be encoded.
		String address = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER) + methodName;
		if (queryParams != null) {
			address += "?" + queryParams;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
		conn.setRequestMethod(methodType);
		if (headerParams != null) {
			for (Map.Entry<String, String> header : headerParams.entrySet()) {
				// Headers go on before the body is written, because request properties can no
				// longer be set once the output stream has connected.
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		if (payload != null) {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> param : payload.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				// Each key and value is encoded separately, e.g. {k: "a b+"} gives "k=a+b%2B"; a
				// null key or value makes encode throw.
				body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			conn.setDoOutput(true);
			// Set after the header map, so it overrides any Content-Type passed there whenever a
			// body is sent.
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
		}
		return conn;
	}
}
