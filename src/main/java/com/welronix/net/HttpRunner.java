package com.welronix.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP GET. {@link #run()} performs it on the calling thread; {@link #getResponseAsByteArray()}
 * then returns the body, or throws when the request failed. Uses a plain HttpURLConnection, so the
 * http.proxyHost/http.proxyPort system properties apply.
 */
public class HttpRunner implements Runnable {
	private final String url;
	private final int timeout;
	private byte[] response;
	private Exception failure;
	
	/**
	 * @param timeout connect and read timeout in milliseconds; 0 waits as long as the connection does
	 */
	public HttpRunner(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}
	
	public void run() {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			int status = connection.getResponseCode();
			if (status < 200 || status > 299) {
				throw new IOException("HTTP " + status + " from " + url);
			}
			try (InputStream in = connection.getInputStream()) {
				response = in.readAllBytes();
			}
		} catch (Exception e) {
			failure = e;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
	
	/** The response body. Throws the failure when the request failed, or when it has not run. */
	public byte[] getResponseAsByteArray() throws Exception {
		if (failure != null) {
			throw failure;
		}
		if (response == null) {
			throw new IllegalStateException("The request has not run");
		}
		return response;
	}
}
