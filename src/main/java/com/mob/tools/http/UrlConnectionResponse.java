/*
 * Adapts an HttpURLConnection to HttpResult by passing each call straight to the connection.
 */
package com.mob.tools.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public class UrlConnectionResponse implements HttpResult {
	private HttpURLConnection connection;

	/**
	 * Creates an instance of UrlConnectionResponse
	 * 
	 * @param connection
	 *            an instance of {@link HttpURLConnection}
	 */
	public UrlConnectionResponse(HttpURLConnection connection) {
		this.connection = connection;
	}

	@Override
	public int getStatusCode() throws IOException {
		// Sends the request if it has not been sent yet and blocks until the status line arrives.
		return connection.getResponseCode();
	}

	@Override
	public InputStream getContent() throws IOException {
		// HttpURLConnection throws an IOException here for error statuses such as 404; read
		// getErrorContent in that case.
		return connection.getInputStream();
	}

	@Override
	public InputStream getErrorContent() throws IOException {
		// Gives null when the request succeeded or the server sent no error body.
		return connection.getErrorStream();
	}
	
	@Override
	public Map<String, List<String>> getHeaders() throws IOException {
		// HttpURLConnection lists the status line under a null key.
		return connection.getHeaderFields();
	}

}
