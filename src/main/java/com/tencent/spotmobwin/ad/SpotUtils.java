package com.tencent.spotmobwin.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.tencent.spotmobwin.core.model.DeviceInfo;

import java.io.File;

public class SpotUtils {
	private static final String LOCATION_FILE = "spot_location";

	public static void deleteFile(String path) {
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * The folder sub (given with its leading and trailing slash) on external storage, created when
	 * missing. Returned with the trailing slash, so a file name can be appended.
	 */
	public static String getStorageDir(Context context, String sub) {
		String dir = Environment.getExternalStorageDirectory().getPath() + sub;
		new File(dir).mkdirs();
		return dir;
	}

	/**
	 * The last location bytes that saveLocationData kept, across starts; null when none.
	 */
	public static byte[] loadLocationData(Context context) {
		return SpotFileStore.readFile(LOCATION_FILE, context);
	}

	public static void saveLocationData(Context context, byte[] data) {
		SpotFileStore.writeFile(LOCATION_FILE, data, context);
	}

	/**
	 * DeviceInfo's code for the active network: 1 wifi, 2 to 9 the mobile APNs, 0 any other APN,
	 * -1 unknown.
	 */
	public static int getNetworkType(Context context) {
		DeviceInfo.updateNetworkType(context);
		return DeviceInfo.networkType;
	}

	/**
	 * When the last get_spot request was sent, in ms; 0 before the first.
	 */
	public static Long getLastRequestTime(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("spot_mobwin", Context.MODE_PRIVATE);
		return prefs.getLong("lastRequestTime", 0L);
	}

	public static void saveLastRequestTime(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("spot_mobwin", Context.MODE_PRIVATE).edit();
		editor.putLong("lastRequestTime", System.currentTimeMillis());
		editor.commit();
	}
}
