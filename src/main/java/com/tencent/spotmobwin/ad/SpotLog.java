/*
 * Forwards verbose and error messages to the Android log only while the static debug flag is set,
 * and swallows any exception from logging.
 */
package com.tencent.spotmobwin.ad;

import android.util.Log;

public class SpotLog {
	private static boolean DEBUG_ENABLED = false;
		
	public static void logVerbose(String tag, String msg) {
		try {
			if (DEBUG_ENABLED) {
				Log.v(tag, msg);
			}
		} catch (Exception e) {
		}
	}
	
	 public static void logError(String tag, String msg) {
		 try{
			if(DEBUG_ENABLED){
				Log.e(tag, msg);
			}
		}catch(Exception e){
		}
	}
}
