/*
 * Runs the spot ad lifecycle from state held mostly in static fields, so every instance shares the
 * same context, app id, settings, cache, requester and location data. The constructor runs init,
 * which must come before any other call because the other methods read that static state. fetchAds
 * and reportPlayData send the ids of cached spot records to the server, and each request is given
 * this model's handler. handleSpotResponse stores any returned settings and then passes the first
 * usable spot to prepareSpot, which works out local image paths and starts the image downloads.
 * destroy releases the location service, the requester and the picture manager, and clears the
 * shared config and cache for all instances.
 */
package com.tencent.spotmobwin.ad;

import MobWin.SettingVersions;

import MobWinSpot.ResGetSpot;
import MobWinSpot.SpotInfo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.widget.Toast;

import com.tencent.lbsapi.QLBSNotification;
import com.tencent.lbsapi.QLBSService;
import com.tencent.spotmobwin.SpotAdManager;
import com.tencent.spotmobwin.ad.cache.AdCache;
import com.tencent.spotmobwin.core.model.SpotAdData;
import com.tencent.spotmobwin.ad.model.SpotRecord;
import com.tencent.spotmobwin.core.model.SpotSettings;
import com.tencent.spotmobwin.utils.DensityUtil;

import java.util.ArrayList;
import java.util.Map;

/**
 * Implements QLBSNotification so the location service created in init can report its results back
 * through onLocationNotification.
 */
public final class SpotAdModel implements QLBSNotification {

	/**
	 * Starts true and is set false by checkPermissions at the first required permission it finds
	 * denied.
	 */
	private static boolean hasPermissions = true;

	private static final String logTag = "SpotAdModel";

	private static final String sdkVersion = "1.0";

	// Ad server
	private static final String spotUrl = "http://ads.example/spot/";
	
	private static final String appIdKey = "SPOT_APP_ID";

	private static final String testModeKey = "SPOT_APP_TESTMODE";

	private static QLBSService qLbsService = null;

	// QLBS 获取位置信息相关
	private static byte[] locationData = null;
	/**
	 * Set true when coarse location, fine location or CHANGE_WIFI_STATE is denied. While true, no
	 * location service is created or released, and getLocationData returns null.
	 */
	private static boolean noLocation = false;

	static Context appContext;
	private static String appId = "-";
	static SpotSettings config;
	private static boolean hasSettings = false;
	static SettingVersions settingVersions;

	private static String appTag = "";

	private static boolean testMode = false;
	private static SpotRequester req;

	/**
	 * This one handler is passed to every requester call and to SpotPictureManager.init.
	 */
	private Handler handler = new SpotMessageHandler(this);
	SpotInfo spotInfo = null;
	SpotAdData adInfo;
	SpotAdData pendingInfo;
	/**
	 * Reset to 0 for each server response, then set to the number of image entries in the spot
	 * being prepared.
	 */
	int imageCount = 0;
	long lastReportTime = 0;
	Context context;
	boolean destroyed = false;
	static AdCache selectAdCache;
	static boolean isReady = false;

	/**
	 * The context must be an Activity, because init casts it when it initialises the picture
	 * manager.
	 */
	public SpotAdModel(Context context, String appId, String appTag) {
		init(context, appId, appTag);
	}

	private void onAdEvent(int eventCode) {
	}

	final SpotAdData getSpot(int spotId) {
		return selectAdCache.getSpot(spotId);
	}

	public static String getAppId() {
		return appId;
	}

	public static String getAppTag() {
		return appTag;
	}

	public static boolean isTestMode() {
		return testMode;
	}

	public static String getSdkVersion() {
		return sdkVersion;
	}

	public static Context getContext() {
		return appContext;
	}

	public static String getSpotUrl() {
		return spotUrl;
	}

	/**
	 * Checks five required permissions in a fixed order and stops at the first one denied, showing
	 * a toast that names it. Only when all five are granted does it check the optional location
	 * permissions and whether SpotActivity is declared. Any exception is printed and swallowed, so
	 * a failed check never stops init.
	 */
	private void checkPermissions() {
		try {
			PackageManager pm = appContext.getPackageManager();
			String pn = appContext.getPackageName();
			pm.getApplicationInfo(pn,
					PackageManager.GET_META_DATA);
			if (pm.checkPermission(android.Manifest.permission.INTERNET, pn) == PackageManager.PERMISSION_DENIED) {
				hasPermissions = false;
				showToast("没有在manifest.xml中赋予权限android.permission.INTERNET");
			} else if (pm.checkPermission(
					android.Manifest.permission.ACCESS_NETWORK_STATE, pn) == PackageManager.PERMISSION_DENIED) {
				hasPermissions = false;
				showToast("没有在manifest.xml中赋予权限android.permission.ACCESS_NETWORK_STATE");
			} else if (pm.checkPermission(
					android.Manifest.permission.ACCESS_WIFI_STATE, pn) == PackageManager.PERMISSION_DENIED) {
				hasPermissions = false;
				showToast("没有在manifest.xml中赋予权限android.permission.ACCESS_WIFI_STATE");
			} else if (pm.checkPermission(
					android.Manifest.permission.READ_PHONE_STATE, pn) == PackageManager.PERMISSION_DENIED) {
				hasPermissions = false;
				showToast("没有在manifest.xml中赋予权限android.permission.READ_PHONE_STATE");
			} else if (pm.checkPermission(
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE, pn) == PackageManager.PERMISSION_DENIED) {
				hasPermissions = false;
				showToast("没有在manifest.xml中赋予权限android.permission.WRITE_EXTERNAL_STORAGE");
			} else {
				if (pm.checkPermission(
						android.Manifest.permission.ACCESS_COARSE_LOCATION, pn) == PackageManager.PERMISSION_DENIED) {
					noLocation = true;
				} else if (pm.checkPermission(
						android.Manifest.permission.ACCESS_FINE_LOCATION, pn) == PackageManager.PERMISSION_DENIED) {
					noLocation = true;
				} else if (pm.checkPermission(
							android.Manifest.permission.CHANGE_WIFI_STATE, pn)== PackageManager.PERMISSION_DENIED) {
					noLocation = true;
				}
				// The activity is looked up under the host app's own package. If it is not
				// declared, a toast is shown and the method returns before the verbose logging.
				String acn = "com.tencent.spotmobwin.SpotActivity";
				ComponentName cn = new ComponentName(getContext()
						.getPackageName(), acn);
				try {
					pm.getActivityInfo(cn, PackageManager.GET_ACTIVITIES);
				} catch (PackageManager.NameNotFoundException nne) {
					showToast("没有在manifest.xml中添加" + acn);
					return;
				}
				SpotLog.logVerbose(logTag, "appidstr" + appId);
				SpotLog.logVerbose(logTag, "appid" + appId);
				SpotLog.logVerbose(logTag, "testFlag" + testMode);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Always clears the stored play-report failure flag first. It then sends a getSpot request
	 * only when the play status option is 2.
	 */
	final void reportPlayData() {
		SpotLog.logVerbose(logTag, "" + req);
		SharedPreferences sp = appContext.getSharedPreferences(
				"spot_mobwin", Context.MODE_PRIVATE);
		if (sp.getBoolean("REPORTADPLAYDATAFAILED", false)) {
			SharedPreferences.Editor e = sp.edit();
			e.putBoolean("REPORTADPLAYDATAFAILED", false);
			e.commit();
			
		}
		if (config.getAppPlayStatusOption() == 2) {
			// These two lists are filled in step, so index i in both comes from the same
			// SpotRecord.
			ArrayList spotid = new ArrayList();
			ArrayList pushId = new ArrayList();
			ArrayList<SpotRecord> list = selectAdCache.getRecords();
			try {
				if(list!=null&&list.size()>0){
					for (SpotRecord ac:list) {
						spotid.add(ac.getSpotId());
						pushId.add(ac.getPushId());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			req.getSpot(appContext, spotUrl, spotid, pushId, settingVersions, handler);
		}
	}

	void handleErrorCode(int code) {
		SpotLog.logError(logTag, "request failed, error code: " + code);
	}

	/**
	 * For each id, deletes any non-empty vertical and horizontal image files and then removes the
	 * spot from the cache. Ids that are not in the cache are skipped.
	 */
	void deleteLocalAds(ArrayList<Integer> spotId) {
		for (int i = 0; i < spotId.size(); i++) {
			SpotAdData spot = selectAdCache.getSpot(spotId.get(i));
			if (spot != null) {
				if (spot.getVerticalImagePath() != null && !"".equals(spot.getVerticalImagePath())) {
					SpotUtils.deleteFile(spot.getVerticalImagePath());
				}
				if (spot.getHorizontalImagePath() != null && !"".equals(spot.getHorizontalImagePath())) {
					SpotUtils.deleteFile(spot.getHorizontalImagePath());
				}
				selectAdCache.removeSpot(spotId.get(i));
				SpotLog.logVerbose(logTag, "删除本地广告："+spotId.get(i));
			}
		}
	}

	/**
	 * Collects the ids of the cached records the same way reportPlayData does. For example, an
	 * empty cache leaves spotid at size 0, so the listener's onSpotActivityFinished is called and
	 * no request is made. The same happens when the network is down or when destroy has already
	 * cleared req.
	 */
	public void fetchAds(Context context) {
		this.context = context;
		ArrayList spotid = new ArrayList();
		ArrayList pushId = new ArrayList();
		ArrayList<SpotRecord> list = selectAdCache.getRecords();
		try {
			if(list!=null&&list.size()>0){
				for (SpotRecord ac:list) {
					spotid.add(ac.getSpotId());
					pushId.add(ac.getPushId());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!DensityUtil.isNetworkAvailable(context) || spotid == null || spotid.size() < 1 || req == null) {
			SpotAdManager.getListener().onSpotActivityFinished();
			return;
		}
		// The passed-time counter is reset before each check request, and lastReportTime is
		// stamped only after the request has been issued.
		resetSpotPassedTime();
		req.checkSpot(context, spotUrl, spotid, pushId, settingVersions, handler);
		lastReportTime = System.currentTimeMillis();
	}

	private void onResume() {
	}

	public static AdCache getAdCache(){
		return selectAdCache;
	}
	
	public static byte[] getLocationData() {
		if (noLocation) {
			return null;
		} else
			return locationData;
	}
	
	/**
	 * Writes 0 to the spotPassedTime preference. It runs once in init and again on every fetch
	 * that reaches the server.
	 */
	public void resetSpotPassedTime() {
		SharedPreferences mobwinInfo = appContext.getSharedPreferences("spot_mobwin", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mobwinInfo.edit();
		editor.putInt("spotPassedTime", 0);
		editor.commit();
	}
	
	/**
	 * Must run after config has loaded its stored values. Test mode follows the server's app mode
	 * (0 means test) unless the settings say to use the SDK default. hasSettings is set only when
	 * the play status option is not 2.
	 */
	public void loadSettings() {
		
		if (!config.getAppModeSetting().isUseSDKDefault) {
			testMode = config.getAppModeSetting().appMode == 0;
		}
		if (config.getAppPlayStatusOption() != 2) {
			hasSettings = true;
		}
	}
	
	
	private void showToast(String message) {
		Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Because config and selectAdCache are static, clearing them here affects every instance. The
	 * location service is stopped and released only when it was started, meaning noLocation is
	 * false.
	 */
	public void destroy() {
		this.destroyed = true;
		SpotLog.logError("SpotDebug", "admodel destroy");
		try {
			if (qLbsService != null && noLocation == false) {
				qLbsService.stopLocation();
				// 清理qLbsService 内存
				qLbsService.release();
				SpotLog.logVerbose("SpotDebugLBS", "qLbsService release.");
				qLbsService = null;
			}
			if (req != null) {
				req.releaseResponses();
				req = null;
			}
			SpotPictureManager.destroy();
			
			config = null;
			selectAdCache = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Order matters here: appContext and the cache are set before checkPermissions, which reads
	 * appContext, and before checkPermissions sets noLocation, which decides whether location
	 * starts. config is created once and reused, but reloaded on every init.
	 */
	private void init(Context context, String appIdStr, String appTagStr) {
		SpotAdModel.appContext = context;
		appId = appIdStr;
		appTag = appTagStr;
		selectAdCache = new AdCache(appContext);
		checkPermissions();
		req = new SpotRequester();

		if (config == null) {
			config = new SpotSettings();
		}
		config.loadSettings(context);
		loadSettings();
		if (qLbsService == null && noLocation == false) {
			
			qLbsService = new QLBSService(appContext, this, "YOUR_LBS_APP_NAME", "YOUR_LBS_APP_KEY", "MobWIN_TEST");
			// Any old value is cleared, then replaced with location data saved by an earlier
			// onLocationNotification, so requests have something to send before a fresh fix
			// arrives.
			locationData = null;
			qLbsService.startLocation(3);
			locationData = SpotUtils.loadLocationData(appContext);
			SpotLog.logVerbose("SpotDebugLBS", "qLbsService create.");
		}
		SpotPictureManager.init((Activity) context, handler);
		resetSpotPassedTime();
		requestSpotConfig();
		if (settingVersions == null) {
			settingVersions = new SettingVersions();
		}
	}

	/**
	 * The activation request is sent only while the app is not yet recorded as activated. The
	 * launch request is always sent, carrying the stored app and system setting timestamps.
	 */
	private void requestSpotConfig() {
		if (!ActivationReporter.isActivated(appContext)) {
			req.activateSpotApp(appContext, spotUrl, handler);
		}
		req.launchSpotApp(appContext, spotUrl, config.getAppTimeStamp(), config.getSysTimeStamp(), handler);
	}
	
	/**
	 * Chooses the refetch interval by network type: 1 uses the wifi rate, 2 and 3 use the 3g rate,
	 * and 0 or any other value uses the 2g rate. For example, a lastTime of 1000, a rate of 600000
	 * and a current time of 500000 give 499000, which is below the rate, so it returns false.
	 */
	final boolean shouldRefresh() {
		Long lastTime = SpotUtils.getLastRequestTime(appContext);
		Long rateTime = 0L;
		switch (SpotUtils.getNetworkType(appContext)) {
		case 1:
			rateTime = config.getRegetRateWifi();
			break;
		case 2:
		case 3:
			rateTime = config.getRegetRate3g();
			break;
		case 0:
		default:
			rateTime = config.getRegetRate2g();
		}
		return System.currentTimeMillis() - lastTime >= rateTime;
	}
	
	/**
	 * System and app settings are saved separately, and settingVersions is updated from the saved
	 * timestamps so later requests send them. New app settings also re-run loadSettings. Only the
	 * first spot in the list is used, and its id must be positive. Any exception, including a null
	 * spot list, is printed and swallowed.
	 */
	void handleSpotResponse(ResGetSpot o) {
		try {
			imageCount = 0;
			if (o.getSysSetting() != null) {
				config.saveSettings(appContext, null, o.getSysSetting() );
				if (settingVersions != null) {
					settingVersions.setSysSetting(config.getSysTimeStamp());
				}
			}
			if (o.getAppSetting() != null) {
				config.saveSettings(appContext, o.getAppSetting(), null);
				if (settingVersions != null) {
					settingVersions.setAppSetting(config.getAppTimeStamp());
				}
				loadSettings();
			}
			ArrayList<SpotInfo> spotlist = o.getSpotList();
			if (spotlist.size() > 0) {
				spotInfo = spotlist.get(0);
				if (spotInfo != null&&spotInfo.getSpotId()>0) {
					prepareSpot(spotInfo);
				} else {
					SpotLog.logError(logTag, "no avalible spot !");
					spotInfo = null;
				}
			} else {
				SpotLog.logError(logTag, "no avalible spot ");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the server spot into a new SpotAdData. For type 3, the first resource URL is used,
	 * with null becoming an empty string. The number of image entries picks the paths: with two
	 * entries both URLs are used; with one, both paths come from whichever URL is present, using
	 * different file-name variants. Zero entries, or more than two, return without any download.
	 */
	void prepareSpot(SpotInfo si) {
		// 1: vertical and horizontal image, 2: horizontal image only, 3: vertical image only
		int imageType = 3;
		if (si == null)
			return;
		this.spotInfo = si;
		adInfo = new SpotAdData();
		adInfo.setSpotId(this.spotInfo.getSpotId());
		adInfo.setDisplayMode(this.spotInfo.getDisplayMode());
		adInfo.setFlag("1");
		adInfo.setType(this.spotInfo.getType());
		adInfo.setLinkUrl(this.spotInfo.getLinkUrl());
		if (this.spotInfo.getType() == 3) {
			String resourceUrl = this.spotInfo.getResourceUrls().get(0);
			if(resourceUrl == null){
				resourceUrl = "";
			}
			adInfo.setResourceUrl(resourceUrl);
		} 
		adInfo.setExpireTime(this.spotInfo.getExpireTime());
		Map<String, String> images = this.spotInfo.getImages();
		if (images != null) {
			imageCount = images.size();
			String vUrl = images.get("vertical");
			String hUrl = images.get("horizontal");
			String vPath, hPath;
			switch (imageCount) {
			case 2:
				vPath = SpotUtils.getStorageDir(appContext, "/AdVendor/SpotMobWIN/") + DensityUtil.getImageFileName(vUrl, 1);
				hPath = SpotUtils.getStorageDir(appContext, "/AdVendor/SpotMobWIN/") + DensityUtil.getImageFileName(hUrl, 1);
				adInfo.setVerticalImagePath(vPath);
				adInfo.setHorizontalImagePath(hPath);
				imageType = 1;
				break;
			case 1:
				// If there is a single vertical URL, it supplies both paths (variants 1 and 3) and
				// imageType stays 3. Otherwise the horizontal URL supplies both (variants 2 and 1)
				// and imageType becomes 2.
				if(vUrl != null && !"".equals(vUrl)) {
					vPath = SpotUtils.getStorageDir(appContext, "/AdVendor/SpotMobWIN/") + DensityUtil.getImageFileName(vUrl, 1);
					hPath = SpotUtils.getStorageDir(appContext, "/AdVendor/SpotMobWIN/") + DensityUtil.getImageFileName(vUrl, 3);
				} else {
					vPath = SpotUtils.getStorageDir(appContext, "/AdVendor/SpotMobWIN/") + DensityUtil.getImageFileName(hUrl, 2);
					hPath = SpotUtils.getStorageDir(appContext, "/AdVendor/SpotMobWIN/") + DensityUtil.getImageFileName(hUrl, 1);
					imageType = 2;
				}
					adInfo.setVerticalImagePath(vPath);
					adInfo.setHorizontalImagePath(hPath);

				break;
			default:
				return;
			}

			// Each download gets its own code: 7 and 8 for the vertical and horizontal pair, 9 for
			// vertical only, and 10 for horizontal only.
			switch (imageType) {
			case 1:
				req.downloadResource(appContext, vUrl, handler, 7);
				req.downloadResource(appContext, hUrl, handler, 8);
				break;
			case 2:
				req.downloadResource(appContext, hUrl, handler, 10);
				break;
			case 3:
				req.downloadResource(appContext, vUrl, handler, 9);
				break;
			default:
				break;
			}
		} else {
			SpotLog.logError(logTag, "no image in spot ad");
			this.spotInfo = null;
		}
	}
	
	/**
	 * Ignored when location is disabled or the service has been released. On result 1, non-empty
	 * device data is saved so the next init can load it. Result 0 and any other code are only
	 * logged.
	 */
	@Override
	public void onLocationNotification(int result) {
		if(!noLocation&&qLbsService != null)
			if (result == 1) {
				qLbsService.isGpsEnabled();
				qLbsService.getCarrierId();
				locationData = qLbsService.getDeviceData();
				if (locationData != null && locationData.length > 0) {
					SpotUtils.saveLocationData(appContext, locationData);
					SpotLog.logError("SpotAdModel", "获取硬件位置信息失败." + locationData);
				}
				SpotLog.logError("SpotAdModel", "获取位置信息成功.");
			} else if (result == 0) {
				SpotLog.logError("SpotAdModel", "获取硬件位置信息失败.");
			} else {
				SpotLog.logError("SpotAdModel", "LBS启动失败,错误码=" + result);
			}
	}
}
