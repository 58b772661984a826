/*
 * Builds a new user, app or location struct on each call, reading the static fields of DeviceInfo
 * and the app settings of SpotAdModel. Nothing is cached between calls, so every request carries
 * the values current when it is built. The user and location methods refresh DeviceInfo's static
 * fields first, because those fields hold only what the last refresh left.
 */
package com.tencent.spotmobwin.core.model;

import MobWin.AppInfo;
import MobWin.LocationInfo;
import MobWin.UserInfo;

import android.content.Context;

import com.tencent.spotmobwin.ad.SpotAdModel;

/**
 * Fills the device, app and location structs that every request carries, from DeviceInfo and
 * SpotAdModel. Each call reads the current values again.
 */
public class DeviceInfoProvider {
	private final Context context;

	public DeviceInfoProvider(Context context) {
		this.context = context;
	}

	public UserInfo getUserInfo(Context context) {
		UserInfo userInfo = new UserInfo();
		userInfo.phoneInfo = DeviceInfo.collectPhoneInfo(context);
		userInfo.modelInfo = DeviceInfo.getDeviceBuildInfo();
		userInfo.ip = DeviceInfo.getLocalIpAddress();
		// networkType is a static field that reflects only the last updateNetworkType, so it is
		// refreshed right before being read.
		DeviceInfo.updateNetworkType(context);
		userInfo.networkType = DeviceInfo.networkType;
		return userInfo;
	}

	public AppInfo getAppInfo(Context context) {
		AppInfo appInfo = new AppInfo();
		appInfo.appId = SpotAdModel.getAppId();
		appInfo.appTag = SpotAdModel.getAppTag();
		appInfo.sdkVersion = SpotAdModel.getSdkVersion();
		appInfo.testMode = SpotAdModel.isTestMode();
		appInfo.signature = DeviceInfo.getAppSignature(context);
		appInfo.versionName = DeviceInfo.getAppVersionName(context);
		return appInfo;
	}

	public LocationInfo getLocation(Context context) {
		LocationInfo location = new LocationInfo();
		// The E6 fields are statics filled by refreshLocation; reading them without it would
		// return the previous fix.
		DeviceInfo.refreshLocation(context);
		location.longitudeE6 = DeviceInfo.longitudeE6;
		location.latitudeE6 = DeviceInfo.latitudeE6;
		location.altitudeE6 = DeviceInfo.altitudeE6;
		location.lbsData = SpotAdModel.getLocationData();
		return location;
	}
}
