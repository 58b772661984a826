/*
 * Reads and writes whole files by name in the app's private storage through Context.openFileInput
 * and openFileOutput. Reading returns the bytes or null, and writing returns true or false;
 * exceptions are caught here and never thrown to the caller. DownloadListener stores toolbar
 * pictures through writeFile.
 */
package com.tencent.spotmobwin.ad;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Files in the app's private storage.
 */
public class SpotFileStore {

	/**
	 * Returns null when the file is missing or cannot be read.
	 */
	public static byte[] readFile(String name, Context context) {
		FileInputStream in = null;
		try {
			in = context.openFileInput(name);
			return SpotRequester.readStreamBytes(new BufferedInputStream(in));
		} catch (Exception e) {
			return null;
		} finally {
			// Closing errors are ignored, so a successful read's result still returns.
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
	}

	public static boolean writeFile(String name, byte[] data, Context context) {
		FileOutputStream out = null;
		try {
			// MODE_PRIVATE replaces any existing file of that name rather than appending to it.
			out = context.openFileOutput(name, Context.MODE_PRIVATE);
			out.write(data);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
		}
	}
}
