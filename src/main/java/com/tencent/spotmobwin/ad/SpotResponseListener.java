/*
 * Receives each finished request from ResponseCallback on that request's own thread, through one
 * of two handleResponse overloads. A 200 answer is read and decoded by SpotRequester for the
 * callback's type; any error on the way falls through to the code overload, which logs and reports
 * failure. Both paths end in send, which turns the request type and outcome into a message for the
 * callback's Handler, with the code as arg1 and the decoded struct as obj.
 */
package com.tencent.spotmobwin.ad;

import android.os.Handler;
import android.os.Message;

import com.qq.taf.jce.JceStruct;
import com.tencent.spotmobwin.http.ResponseCallback;
import com.tencent.spotmobwin.http.ResponseListener;

import org.apache.http.HttpResponse;

/**
 * Decodes the server's answers and sends SpotMessageHandler the message for each request type.
 * An answer that cannot be read or decoded fails with RESULT_CODE_7F010. Play and click answers
 * need no message.
 */
class SpotResponseListener implements ResponseListener {
	private final SpotRequester requester;

	SpotResponseListener(SpotRequester requester) {
		this.requester = requester;
	}

	@Override
	public void handleResponse(HttpResponse response, ResponseCallback callback) {
		JceStruct res = null;
		try {
			// Any exception while reading or decoding is caught, so res stays null and the failure
			// path below takes over.
			byte[] body = SpotRequester.readStreamBytes(response.getEntity().getContent());
			res = SpotRequester.decodeResponse(body, callback.getType());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (res == null) {
			// A body that cannot be decoded is reported the same way as a network failure, so
			// receivers need only one failure path.
			handleResponse(RESULT_CODE_7F010, callback);
		} else {
			// Code 0 marks success in arg1.
			send(callback, true, res, 0);
		}
	}

	@Override
	public void handleResponse(int code, ResponseCallback callback) {
		SpotLog.logError("SpotResponseListener", "request " + callback.getType() + " failed: " + code);
		send(callback, false, null, code);
	}

	private void send(ResponseCallback callback, boolean success, JceStruct res, int code) {
		int what;
		switch (callback.getType()) {
		case SpotRequester.MSG_TYPE_LAUNCH_SPOT:
			what = success ? SpotRequester.MSG_APP_LAUNCH_SUCCESS : SpotRequester.MSG_APP_LAUNCH_FAILED;
			break;
		case SpotRequester.MSG_TYPE_ACTIVATE:
			what = success ? SpotRequester.MSG_ACTIVE_SUCCESS : SpotRequester.MSG_ACTIVE_FAILED;
			break;
		case SpotRequester.MSG_TYPE_GET_SPOT:
			// get_spot uses one message for both outcomes, so the receiver tells them apart by obj
			// and arg1: a decode failure arrives as MSG_GET_SPOT, arg1 RESULT_CODE_7F010, obj
			// null.
			what = SpotRequester.MSG_GET_SPOT;
			break;
		case SpotRequester.MSG_CHECK_SPOT:
			what = success ? SpotRequester.MSG_CHECK_SUCCESS : SpotRequester.MSG_CHECK_FAILED;
			break;
		// Any type without a case returns without sending.
		default:
			return;
		}
		Handler handler = callback.getHandler();
		// Without a Handler the result is dropped.
		if (handler != null) {
			handler.sendMessage(Message.obtain(handler, what, code, 0, res));
		}
	}
}
