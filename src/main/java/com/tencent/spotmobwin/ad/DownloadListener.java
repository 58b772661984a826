package com.tencent.spotmobwin.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tencent.spotmobwin.http.ResponseCallback;
import com.tencent.spotmobwin.http.ResponseListener;
import com.tencent.spotmobwin.utils.DensityUtil;

import org.apache.http.HttpResponse;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stores a downloaded picture. Type 0 is a toolbar picture, kept in the app's files and sent to
 * the handler as a Bitmap (MSG_PICTURE_DOWNLOAD). Types 7 to 10 are ad images, written to the
 * files that SpotAdModel.prepareSpot names for the URL, each adjusted by the operation in its
 * name: 7 vertical (1), 8 horizontal (1), 9 vertical only (1 and 3), 10 horizontal only (1 and 2).
 * They report MSG_VERTICAL_DOWNLOAD (7, 9) or MSG_HORIZONTAL_DOWNLOAD (8, 10). Every message
 * carries "url" in its data, and a null obj when the download or a write failed.
 */
class DownloadListener implements ResponseListener {
	private static final String AD_DIR = "/AdVendor/SpotMobWIN/";

	private final SpotRequester requester;
	private final int type;
	private final Context context;
	private final Handler handler;

	DownloadListener(SpotRequester requester, int type, Context context, Handler handler) {
		this.requester = requester;
		this.type = type;
		this.context = context;
		this.handler = handler;
	}

	@Override
	public void handleResponse(HttpResponse response, ResponseCallback callback) {
		Object result = null;
		try {
			byte[] content = SpotRequester.readStreamBytes(response.getEntity().getContent());
			String url = callback.getUrl();
			switch (type) {
			case 0:
				Bitmap bitmap = BitmapFactory.decodeByteArray(content, 0, content.length);
				if (bitmap != null) {
					SpotFileStore.writeFile(DensityUtil.getImageFileName(url, 0), content, context);
				}
				result = bitmap;
				break;
			case 7:
			case 8:
				result = writeImage(content, url, 1);
				break;
			case 9:
				writeImage(content, url, 1);
				result = writeImage(content, url, 3);
				break;
			case 10:
				writeImage(content, url, 1);
				result = writeImage(content, url, 2);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		send(callback, result);
	}

	@Override
	public void handleResponse(int code, ResponseCallback callback) {
		SpotLog.logError("DownloadListener", "download " + callback.getUrl() + " failed: " + code);
		send(callback, null);
	}

	/**
	 * Returns the path written; a picture that cannot be adjusted or stored throws.
	 */
	private String writeImage(byte[] content, String url, int operation) throws IOException {
		String path = SpotUtils.getStorageDir(context, AD_DIR) + DensityUtil.getImageFileName(url, operation);
		FileOutputStream out = new FileOutputStream(path);
		try {
			out.write(requester.adjustBitmap(content, operation, context));
		} finally {
			out.close();
		}
		return path;
	}

	private void send(ResponseCallback callback, Object result) {
		int what;
		switch (type) {
		case 0:
			what = SpotRequester.MSG_PICTURE_DOWNLOAD;
			break;
		case 7:
		case 9:
			what = SpotRequester.MSG_VERTICAL_DOWNLOAD;
			break;
		case 8:
		case 10:
			what = SpotRequester.MSG_HORIZONTAL_DOWNLOAD;
			break;
		default:
			return;
		}
		Message msg = Message.obtain(handler, what, result);
		Bundle data = new Bundle();
		data.putString("url", callback.getUrl());
		msg.setData(data);
		handler.sendMessage(msg);
	}
}
