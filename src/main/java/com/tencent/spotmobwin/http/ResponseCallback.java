package com.tencent.spotmobwin.http;

import android.os.Handler;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.params.HttpConnectionParams;

import java.io.IOException;
import java.net.ProxySelector;
import java.net.SocketTimeoutException;

/**
 * One request, run off the main thread by execute. A POST sends data as the body, a GET sends
 * nothing. On HTTP 200 the listener gets the response; on any failure it gets one of
 * ResponseListener's codes:
 * RESULT_CODE_7F001 the server answered with another status,
 * RESULT_CODE_7F002 the connection or the transfer failed,
 * RESULT_CODE_7F003 the connection or the answer timed out,
 * RESULT_CODE_7F004 the request could not be made (for example a malformed URL).
 * Both calls come on the request's own thread, so listeners hand results on through the Handler.
 */
public class ResponseCallback implements Runnable {
	private static final int CONNECT_TIMEOUT_MS = 20000;
	private static final int SOCKET_TIMEOUT_MS = 30000;

	private final String url;
	private final boolean post;
	private final int type;
	private final byte[] data;
	private final ResponseListener listener;
	private final Handler handler;

	public ResponseCallback(String url, boolean post, int type, byte[] data, ResponseListener listener, Handler handler) {
		this.url = url;
		this.post = post;
		this.type = type;
		this.data = data;
		this.listener = listener;
		this.handler = handler;
	}

	public static void execute(ResponseCallback callback) {
		new Thread(callback).start();
	}

	public String getUrl() {
		return url;
	}

	public int getType() {
		return type;
	}

	public Handler getHandler() {
		return handler;
	}

	@Override
	public void run() {
		DefaultHttpClient client = new DefaultHttpClient();
		// The JVM's proxy settings (http.proxyHost, http.proxyPort) choose the route of each request.
		client.setRoutePlanner(new ProxySelectorRoutePlanner(client.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
		HttpConnectionParams.setConnectionTimeout(client.getParams(), CONNECT_TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(client.getParams(), SOCKET_TIMEOUT_MS);
		int code = 0;
		HttpResponse response = null;
		try {
			HttpUriRequest request;
			if (post) {
				HttpPost httpPost = new HttpPost(url);
				httpPost.setEntity(new ByteArrayEntity(data == null ? new byte[0] : data));
				request = httpPost;
			} else {
				request = new HttpGet(url);
			}
			response = client.execute(request);
			if (response.getStatusLine().getStatusCode() != 200) {
				code = ResponseListener.RESULT_CODE_7F001;
			}
		} catch (ConnectTimeoutException e) {
			code = ResponseListener.RESULT_CODE_7F003;
		} catch (SocketTimeoutException e) {
			code = ResponseListener.RESULT_CODE_7F003;
		} catch (IOException e) {
			code = ResponseListener.RESULT_CODE_7F002;
		} catch (Exception e) {
			code = ResponseListener.RESULT_CODE_7F004;
		}
		try {
			if (code == 0) {
				listener.handleResponse(response, this);
			} else {
				listener.handleResponse(code, this);
			}
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
