/*
 * Holds SDK settings persisted in the "spot_mobwin" SharedPreferences file. loadSettings fills the
 * fields from stored values or defaults, and saveSettings merges server-sent app and system
 * settings whose hasUpdate flag is set, then writes them back and commits. safeLevel, resourceUrl
 * and the three reget rates are static, so every instance sees the last loaded or saved values.
 * appModeSetting stays null until loadSettings runs.
 */
package com.tencent.spotmobwin.core.model;

import MobWin.AppModeSetting;

import MobWinSpot.SpotAppSetting;
import MobWinSpot.SpotSysSetting;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.spotmobwin.ad.SpotAdModel;
import com.tencent.spotmobwin.ad.SpotLog;

import java.util.HashMap;

public class SpotSettings
{
  public static final String SPOT_RES_KEY = "res_spot";
  /**
   * Static, so getSafeLevel works without an instance; 0 until loaded or saved.
   */
  private static int safeLevel = 0;
	
  /**
   * Only visible before loadSettings, which replaces it with the stored value or
   * defaultResourceUrl.
   */
  private static String resourceUrl="http://files.example:8080/mobwin/spot_res/480_1_0/";
  private final String defaultResourceUrl = "http://files.example:8080/mobwin/spot_res/320_1_0/";
  
  private AppModeSetting appModeSetting;
  private int appPlayStatusOption;
  private String sdkVersion = "";
  private long appTimeStamp = 0L;
  private long sysTimeStamp = 0L;
  private static long ONE_DAY_MS = 86400000L;
  private static long ONE_HOUR_MS =3600000L;
  private String defaultPrompt = "广告之后更加精彩，请稍候。";
  /**
   * 2592000000 ms is 30 days, the default file delete period.
   */
  private long timeFileDeletePeriod = 2592000000L;
  
  /**
   * Rates are in milliseconds; loadSettings defaults 3G to 24 hours / 10, i.e. 8640000 ms (2.4
   * hours), and Wi-Fi to 0.
   */
  private static long regetRate2g = 24*ONE_HOUR_MS;
  private static long regetRate3g = 0;
  private static long regetRateWifi = 0;
  
  public static int getSafeLevel()
  {
    return safeLevel;
  }
  
  public static String getResourceUrl(){
  	return resourceUrl;
  }

  public void loadSettings(Context context)
  {
    SharedPreferences prefs = context.getSharedPreferences("spot_mobwin", Context.MODE_PRIVATE);
    this.appTimeStamp = prefs.getLong("appTimeStamp", 0L);
    this.sysTimeStamp = prefs.getLong("sysTimeStamp", 0L);
    this.sdkVersion = prefs.getString("sdkVersion", "");
    safeLevel = prefs.getInt("safeLevel", 0);
    // After an SDK version change getSysTimeStamp reports 0; the stored value is unchanged until
    // saveSettings runs.
    if (!this.sdkVersion.equals(SpotAdModel.getSdkVersion()))
      this.sysTimeStamp = 0L;
    
    this.timeFileDeletePeriod = prefs.getLong("timeFileDeletePeriodic", 2592000000L);
    this.regetRate2g = prefs.getLong("reget_rate_2g", 24*ONE_HOUR_MS);
    this.regetRate3g = prefs.getLong("reget_rate_3g", 24*ONE_HOUR_MS/10);
    this.regetRateWifi = prefs.getLong("reget_rate_wifi", 0);

    // With nothing stored, isUseSDKDefault is true and appMode is 1; the play status option
    // defaults to 2.
    this.appModeSetting = new AppModeSetting();
    this.appModeSetting.isUseSDKDefault = prefs.getBoolean("AppModeSetting.isUseSDKDefault", true);
    this.appModeSetting.appMode = prefs.getInt("AppModeSetting.appMode", 1);
    
    this.appPlayStatusOption = prefs.getInt("APP_PLAY_STATUS_OPTION", 2);
    this.defaultPrompt = prefs.getString("defaultPrompt", this.defaultPrompt);
    this.resourceUrl = prefs.getString("SPOT_RESOURCE", defaultResourceUrl);
  }

  public void saveSettings(Context context, SpotAppSetting appSettings, SpotSysSetting sysSettings)
  {
    SharedPreferences.Editor editor = context.getSharedPreferences("spot_mobwin", Context.MODE_PRIVATE).edit();
    // Always written, so a later loadSettings under the same SDK keeps the stored sysTimeStamp.
    editor.putString("sdkVersion", SpotAdModel.getSdkVersion());
    SpotLog.logVerbose("SDK", "appSetting" + appSettings);
    SpotLog.logVerbose("SDK", "sysSettings" + sysSettings);

    // App fields are replaced by the server's values; appModeSetting is kept when the server sends
    // none.
    if ((appSettings != null) && (appSettings.hasUpdate))
    {
      this.appTimeStamp = appSettings.timeStamp;
      editor.putLong("appTimeStamp", this.appTimeStamp);
      this.appPlayStatusOption = appSettings.playStatusOption;
      editor.putInt("APP_PLAY_STATUS_OPTION", this.appPlayStatusOption);
      this.defaultPrompt = appSettings.defaultPrompt;
      editor.putString("defaultPrompt", this.defaultPrompt);
      if (appSettings.appModeSetting != null)
      {
        this.appModeSetting = appSettings.appModeSetting;
        editor.putBoolean("AppModeSetting.isUseSDKDefault", this.appModeSetting.isUseSDKDefault);
        editor.putInt("AppModeSetting.appMode", this.appModeSetting.appMode);
      }
    }
    if ((sysSettings != null) && (sysSettings.hasUpdate))
    {
      // Negative levels are ignored; 0 is accepted.
      if (sysSettings.safeLevel >=0 )
	  {
      	safeLevel = sysSettings.safeLevel;
      	editor.putInt("safeLevel", safeLevel);
      }
      // Days become milliseconds, e.g. 7 gives 604800000; 0 or less keeps the current period.
      if(sysSettings.fileDeletePeriodDays > 0)
      {
      	this.timeFileDeletePeriod = sysSettings.fileDeletePeriodDays*ONE_DAY_MS ;
	    editor.putLong("timeFileDeletePeriodic",this.timeFileDeletePeriod);
      }
      
      // The system timestamp is stored on every system update, even when no other field changed.
      this.sysTimeStamp = sysSettings.timeStamp;
      editor.putLong("sysTimeStamp", this.sysTimeStamp);
      if(sysSettings.resourceUrls != null && sysSettings.resourceUrls.get(SPOT_RES_KEY) != null)
      {
    	// A map without the "res_spot" key keeps the current resourceUrl, as a missing rate does.
    	this.resourceUrl = sysSettings.resourceUrls.get(SPOT_RES_KEY);
		editor.putString("SPOT_RESOURCE", this.resourceUrl);
      }
	  
      if(sysSettings.regetRates != null)
      {
    	// Rates arrive in hours and are stored in milliseconds, e.g. "3G" = 2 gives 7200000; a
    	// missing key keeps that rate.
    	HashMap<String,Long> rates = sysSettings.regetRates;
    	if(rates.get("2G") != null)
    	{
    		this.regetRate2g = rates.get("2G") * ONE_HOUR_MS;
    		editor.putLong("reget_rate_2g", this.regetRate2g);
		}
		if(rates.get("3G") != null)
		{
			this.regetRate3g = rates.get("3G") * ONE_HOUR_MS;
			editor.putLong("reget_rate_3g", this.regetRate3g);
		}
		if(rates.get("WIFI") != null)
		{
			this.regetRateWifi = rates.get("WIFI") * ONE_HOUR_MS;
    		editor.putLong("reget_rate_wifi", this.regetRateWifi);
		}
      }
    }
    // commit writes every staged value at once and returns only after the write.
    editor.commit();
  }

  /**
   * Null until loadSettings or a saveSettings carrying an app mode.
   */
  public AppModeSetting getAppModeSetting()
  {
    return this.appModeSetting;
  }
  
  public long getTimeFileDeletePeriod()
  {
    return this.timeFileDeletePeriod;
  }

  public int getAppPlayStatusOption()
  {
    return this.appPlayStatusOption;
  }

  public long getAppTimeStamp()
  {
    return this.appTimeStamp;
  }

  public long getSysTimeStamp()
  {
    return this.sysTimeStamp;
  }

  public String getDefaultPrompt()
  {
    return this.defaultPrompt;
  }
  
  public long getRegetRate2g()
  {
	  return this.regetRate2g;
  }
  
  public long getRegetRate3g()
  {
	  return this.regetRate3g;
  }

  public long getRegetRateWifi()
  {
	  return this.regetRateWifi;
  }
}
