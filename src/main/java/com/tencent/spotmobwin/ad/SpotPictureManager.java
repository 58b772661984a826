/*
 * Keeps a process-wide cache of the image files named in SPOT_IMAGE_FILE_NAMES, keyed by file
 * name. init binds an Activity and a Handler, then loads each name from local storage and asks a
 * SpotRequester to download any missing file, passing it that Handler. SpotMessageHandler's
 * picture-download case stores downloaded bitmaps into getBitmapCache under their file name.
 * getBitmap repeats the same local-then-download lookup for one name, and destroy drops the
 * context, cache and requester.
 */
package com.tencent.spotmobwin.ad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.tencent.spotmobwin.core.model.SpotSettings;
import com.tencent.spotmobwin.utils.DensityUtil;

import java.util.HashMap;

public class SpotPictureManager {
    /**
     * Each entry is both a cache key and the suffix appended to the resource base URL.
     */
    public static final String[] SPOT_IMAGE_FILE_NAMES = { "back.png", "back_disable.png", "back_pressed.png", "forward.png", "forward_disable.png",
            "forward_pressed.png", "jumpout.png", "jumpout_pressed.png", "quit.png", "quit_pressed.png", "refresh.png", "refresh_pressed.png", "close_album.png",
            "close_album_pressed.png", "toolbar_body.png", "toolbar_body_pressed.png", "toolbar_header.png", "divideline.png", "process_bar.png",  "prompt_bar_frame.png",
            "spot_quit.png", "spot_quit_pressed.png", "button.png", "button_pressed.png"};
    private static SpotPictureManager instance = null;
    private Context context;
    private String resUrlBase;

    private HashMap bitmapCache = new HashMap();
    private SpotRequester spotRequester = null;
    private static final String LOG_TAG = "SpotPictureManager";
    private static Object instanceLock = new Object();
    private Handler handler = null;

    private SpotPictureManager() {
    }

    /**
     * Creates the singleton on first use; later calls return the same instance.
     */
    public static SpotPictureManager getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                instance = new SpotPictureManager();
            }
        }
        return instance;
    }

    /**
     * init must run before getBitmap, because file reads and downloads use the bound context and
     * Handler; it also replaces any earlier cache.
     */
    public static void init(Activity activity, Handler h) {
        getInstance().bindActivity(activity, h);
        getInstance().preloadBitmaps();
    }
    
    private String buildResUrl(String fileName){
    	// The base is read again from SpotSettings on every call, so a changed resource URL takes
    	// effect on the next lookup.
    	resUrlBase = SpotSettings.getResourceUrl();
    	String url = resUrlBase + fileName;
    	SpotLog.logVerbose(LOG_TAG, "SpotResUrl" + url);
    	return url;
    }

    private void bindActivity(Activity activity, Handler h) {
        context = activity;
        this.handler = h;
        DisplayMetrics metric = new DisplayMetrics();
        if (null != activity) {
            activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        }
        // A new map on each bind means rebinding starts with an empty cache.
        bitmapCache = new HashMap();
    }

    private void requestDownload(String url) {
    	SpotLog.logVerbose(LOG_TAG, "downloadSpotBitmap" + url);
        // One requester is created lazily and reused for every download until clearResources
        // discards it.
        if (spotRequester == null) {
            spotRequester = new SpotRequester();
        }
        spotRequester.downloadResource(context, url, handler, 0);
    }

    private Bitmap loadLocalBitmap(String url) {
        Bitmap bitmap = null;
        // Reads the file that DensityUtil maps this URL to; a missing file or bytes that fail to
        // decode give null, which makes callers request a download instead.
        String file = DensityUtil.getImageFileName(url, 0);
        byte[] data = SpotFileStore.readFile(file, context);
        SpotLog.logVerbose(LOG_TAG, "getSpotLocalImage" + file);
        if (data != null) {
            try {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap != null) {
                    bitmap.setDensity(Bitmap.DENSITY_NONE);
                }
            } catch (Exception e) {
                bitmap = null;
            }
        }
        return bitmap;
    }

    public static void destroy() {
        if (instance != null) {
            instance.clearResources();
        }
    }

    private void clearResources() {
        context = null;
        bitmapCache.clear();
        if (spotRequester != null) {
            // The responses it releases are static, so this affects every SpotRequester, not just
            // this one.
            spotRequester.releaseResponses();
        }
        spotRequester = null;
    }

    public Bitmap getBitmap(String key) {
        Bitmap bitmap = (Bitmap) instance.bitmapCache.get(key);
        if (bitmap == null) {
            String url = buildResUrl(key);
            // A null or empty URL means no address could be built, so nothing is read or
            // downloaded.
            if (url == null || url.equals("")) {
            	SpotLog.logError(LOG_TAG, "没有获取到图片地址");
                bitmap = null;
            } else {
                bitmap = loadLocalBitmap(url);
                if (bitmap == null) {
                    // Returns null for now; the image is only available after the download result
                    // is put into the cache.
                    requestDownload(url);
                } else {
                    instance.bitmapCache.put(key, bitmap);
                }
            }
        }
        return bitmap;
    }

    public void preloadBitmaps() {
        int len = SPOT_IMAGE_FILE_NAMES.length;
        for (int i = 0; i < len; i++) {
        	String url = buildResUrl(SPOT_IMAGE_FILE_NAMES[i]);
        	SpotLog.logVerbose(LOG_TAG, "initSpotBitmaps: " + url);
            Bitmap bitmap = loadLocalBitmap(url);
            // Files found locally are cached at once; the rest are requested and arrive later
            // through the Handler.
            if (bitmap != null) {
                bitmapCache.put(SPOT_IMAGE_FILE_NAMES[i], bitmap);
            } else {
                requestDownload(url);
            }
        }
    }

	public HashMap getBitmapCache() {
		// The map is recreated if null, so callers never receive null.
		if(bitmapCache==null){
			bitmapCache = new HashMap();
		}
		return bitmapCache;
	}
}
