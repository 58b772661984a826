/*
 * Collects device, telephony, network and location data through static helpers that keep no
 * per-instance state. collectPhoneInfo and getDeviceBuildInfo each return a fresh map keyed by the
 * KEY_ constants, and most unknown values are stored as "-". collectPhoneInfo calls
 * checkSystemFeature, which uses reflection to ask the package manager about a platform feature.
 * getLocation and refreshLocation share lastLocation and lastLocationTime: getLocation only starts
 * update requests and returns whatever is cached, and refreshLocation copies a cached fix into the
 * E6 fields. updateNetworkType reduces the active connection to a code in networkType.
 */
package com.tencent.spotmobwin.core.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.tencent.spotmobwin.ad.SpotLog;
import com.tencent.spotmobwin.utils.DensityUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class DeviceInfo
{
  /**
   * Map keys used by collectPhoneInfo and getDeviceBuildInfo.
   */
  public static final String KEY_SIM = "sim";
  public static final String KEY_TEL = "tel";
  public static final String KEY_IMEI = "imei";
  public static final String KEY_MEID = "meid";
  public static final String KEY_IMSI = "imsi";
  public static final String KEY_TEL_SUPPORT = "tel_support";
  public static final String KEY_WIFI_SUPPORT = "wifi_support";
  public static final String KEY_LWP_SUPPORT = "lwp_support";
  public static final String KEY_MCC = "mcc";
  public static final String KEY_MNC = "mnc";
  public static final String KEY_CID = "cid";
  public static final String KEY_LAC = "lac";
  public static final String KEY_BRAND = "brand";
  public static final String KEY_MODEL = "model";
  public static final String KEY_MANUFACTURER = "manufacturer";
  public static final String KEY_SDK = "sdk";
  public static final String KEY_RELEASE = "release";
  public static final String KEY_MAC = "mac";
  public static final String KEY_LANG = "lang";
  /**
   * Names of public PackageManager fields that checkSystemFeature reads by reflection; the text
   * each field holds is what gets passed to hasSystemFeature.
   */
  public static final String TELEPHONY_FEATURE_KEY = "FEATURE_TELEPHONY";
  public static final String WIFI_FEATURE_KEY = "FEATURE_WIFI";
  public static final String LIVE_WALLPAPER_FEATURE_KEY = "FEATURE_LIVE_WALLPAPER";
  private static final String LOG_TAG = "TargetData";
  /**
   * 900000 ms is 15 minutes, the least time between two location update requests made by
   * getLocation.
   */
  private static final long LOCATION_MAX_AGE_MS = 900000L;
  /**
   * These stay at -1 until refreshLocation finds a cached fix.
   */
  public static int longitudeE6 = -1;
  public static int latitudeE6 = -1;
  public static int altitudeE6 = -1;
  /**
   * Stays at -1 until updateNetworkType sees an active connection with a known type.
   */
  public static int networkType = -1;
  public static String NO_VALUE = "-";
  private static LocationListener locationListener = new DefaultLocationListener();
  static Location lastLocation;
  static LocationManager locationManager;
  /**
   * Start time of the last location request; 0 makes the first getLocation call always request.
   */
  static long lastLocationTime = 0L;

  /**
 * @param context  current context
 * @param packageManager the package manager to query
 * @param key target key
 * @return the value of the feature
 */
private static Object checkSystemFeature(Context context, PackageManager packageManager, String key)
  {
	  // Looks up hasSystemFeature(String) and the public field named key on the manager's runtime
	  // class, reads the field, then invokes the method with its text. The result is the method's
	  // boxed Boolean, or null if any step throws, e.g. when the field is absent and getField
	  // throws NoSuchFieldException.
	  Object result = null;
	  try {
      	  Class<? extends PackageManager> managerClass = packageManager.getClass(); 
      	  Method mHasSysFeatureMethod = managerClass.getMethod("hasSystemFeature", new Class[]{ String.class});
      	  Field featureField = managerClass.getField(key);
      	  if(mHasSysFeatureMethod != null)
      		  mHasSysFeatureMethod.setAccessible(true);
      	  if(featureField != null)
      	  {
      		  // The field is static, so Field.get ignores the argument passed here.
      		  Object featureName = featureField.get(String.class);
      		SpotLog.logError("DEVINFO","localfield:"+featureField.getName()+"---"+featureField.toString() + "---" + featureName.toString());
      		  if(featureName != null)
      			  result = mHasSysFeatureMethod.invoke(packageManager, new Object[]{featureName.toString()});
      	  }
      } catch (Exception e) {
    	  e.printStackTrace();
    	  // Any failure leaves result null, and callers then store "-".
    	  SpotLog.logError("reflect","can't get reflect method");
      }
	  return result;
  }
  
/**
 * @return the last non-loopback local ip address found
 */
public static String getLocalIpAddress()
  {
    // "-" is returned when there is no non-loopback address or the interfaces cannot be listed.
    String str = "-";
    try
    {
      Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
      while (interfaces.hasMoreElements())
      {
        Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
        while (addresses.hasMoreElements())
        {
          InetAddress address = addresses.nextElement();
          // Each match overwrites str, so the last non-loopback address in enumeration order wins,
          // whether IPv4 or IPv6.
          if (!address.isLoopbackAddress())
          {
            str = address.getHostAddress();
          }
        }
      }
    }
    catch (SocketException e)
    {
      e.printStackTrace();
    }
    return str;
  }

  /**
 * @param context current context
 * @return phone info related: imei,sim,mmc,mnc...
 */
public static Map collectPhoneInfo(Context context)
  {
	// All telephony entries are put inside one try, so an exception at any step leaves the entries
	// put before it and skips those after it.
	Map info = new HashMap();
    
    // phone info
    if (context.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_DENIED)
    {
      try
      {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService("phone");
        int phonetype = telephonyManager.getPhoneType();
        String uuid;
        
        // archive imei ,meid
        if(phonetype == TelephonyManager.PHONE_TYPE_GSM){
        	uuid = telephonyManager.getDeviceId();
        	info.put(KEY_IMEI, uuid == null ? "-" : uuid);
        	info.put(KEY_MEID, "-");
        }else if(phonetype == TelephonyManager.PHONE_TYPE_CDMA){
        	uuid = telephonyManager.getDeviceId();
        	info.put(KEY_MEID, uuid == null ? "-" : uuid);
        	info.put(KEY_IMEI, "-");
        }else{
        	info.put(KEY_MEID, "-");
        	info.put(KEY_IMEI, "-");
        }
       
        PackageManager packageMgr = context.getPackageManager();
        
        //wifi
        Object wifiFeature = checkSystemFeature(context, packageMgr, WIFI_FEATURE_KEY);
        if(wifiFeature != null)
        {
          	//FEATURE_WIFI
      	 	SpotLog.logError("DEVINFO","WIFI支持："+wifiFeature.toString());
    	 	info.put(KEY_WIFI_SUPPORT, wifiFeature.toString());
        }
        else
        {
        	info.put(KEY_WIFI_SUPPORT, "-");
        }
        
        //lwp
        Object lwpFeature = checkSystemFeature(context, packageMgr, LIVE_WALLPAPER_FEATURE_KEY);
        if(lwpFeature != null)
        {
        	SpotLog.logError("DEVINFO","LWP支持："+lwpFeature.toString());
        	info.put(KEY_LWP_SUPPORT, lwpFeature.toString());
        }
        else
        info.put(KEY_LWP_SUPPORT, "-");
        
        //pstn
        Object telFeature = checkSystemFeature(context, packageMgr, TELEPHONY_FEATURE_KEY);
        if(telFeature != null)
        {
        	info.put(KEY_TEL_SUPPORT, telFeature.toString());
        	SpotLog.logError("DEVINFO","TELEPHONE支持："+telFeature.toString());
        }
        else
        	info.put(KEY_TEL_SUPPORT, "-");
                
        // archive tel
        uuid = telephonyManager.getLine1Number();
        // A missing line number is stored as "-1", not "-".
        info.put(KEY_TEL, uuid == null ? "-1" : uuid);

        // archive  sim 
        uuid = telephonyManager.getSimSerialNumber();
        info.put(KEY_SIM, uuid == null ? "-" : uuid);

        // archive  imsi 
        uuid = telephonyManager.getSubscriberId();
        info.put(KEY_IMSI, uuid == null ? "-" : uuid);

        // archive  mmc mnc
        String mcc = "";
        String mnc = "";
        // The SIM operator string is the MCC's three digits followed by the MNC, so "31026" gives
        // mcc "310" and mnc "26"; both stay "" unless the SIM is ready.
        if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY)
        {
          String simOperator = telephonyManager.getSimOperator();
          mcc = simOperator.substring(0, 3);
          mnc = simOperator.substring(3);
        }
        info.put(KEY_MCC, mcc);
        info.put(KEY_MNC, mnc);

        
        // archive   cid lac
        GsmCellLocation cellLocation = (GsmCellLocation)telephonyManager.getCellLocation();
        String cid = Integer.toString(cellLocation.getCid());
        String lac = Integer.toString(cellLocation.getLac());
        info.put(KEY_CID, cid);
        info.put(KEY_LAC, lac);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  
    // Without this permission no mac key is put; with it, a failure stores "-".
    if (context.checkCallingOrSelfPermission("android.permission.ACCESS_WIFI_STATE") != PackageManager.PERMISSION_DENIED)
    {
      try
      {
        WifiManager wifiManager = (WifiManager)context.getSystemService("wifi");
        String mac = wifiManager.getConnectionInfo().getMacAddress();
        SpotLog.logVerbose("TargetData", "mac:"+mac);
        info.put(KEY_MAC, mac );
      }
      catch (Exception e)
      {
    	  e.printStackTrace();
    	  info.put(KEY_MAC, "-" );
      }
    }

    // archive language
    info.put(KEY_LANG, context.getResources().getConfiguration().locale.getDisplayLanguage());

    return info;

  }

  /**
 * @param context current context
 * @return app signature, encoded
 */
public static String getAppSignature(Context context)
  {
    // Takes the first signing certificate as hex characters, then applies DensityUtil.encode; "-"
    // is returned if the package lookup fails.
    String str = "-";
    PackageManager pm = context.getPackageManager();
    try
    {
      PackageInfo packageinfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
      str = packageinfo.signatures[0].toCharsString();
      str = DensityUtil.encode(str);
    }
    catch (NameNotFoundException e) {
      e.printStackTrace();
    }

    return str;
  }

  /**
 * @return phone model info
 */
public static Map getDeviceBuildInfo()
  {
    // brand takes Build.MANUFACTURER; no entry under KEY_MANUFACTURER is made, and sdk is the
    // string form of the API level.
    Map info = new HashMap();
    info.put(KEY_BRAND, Build.MANUFACTURER);
    info.put(KEY_MODEL, Build.MODEL);
    info.put(KEY_SDK, Build.VERSION.SDK);
    info.put(KEY_RELEASE, Build.VERSION.RELEASE);
    return info;
  }

  
  public static String getAppVersionName(Context context) {
      PackageManager pm = context.getPackageManager();
      // "-" is returned when versionName is null or the package lookup fails.
      String version = "-";
      try {
          PackageInfo packinfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
          version = packinfo.versionName;
          return version == null ? "-" : version;
      } catch (NameNotFoundException e) {
          e.printStackTrace();
      }
      return version;
  }

  
  /**
   * Never waits for a fix: it returns the cached lastLocation, which may be null, and starts
   * requestLocationUpdates at most once per 15 minutes. A coarse provider is tried first and a
   * fine one only when none was found. A null context returns the cache without any request.
   */
  public static Location getLocation(Context context)
  {
    boolean allowedByCoarse = false;
    boolean allowedByFine = false;
    String provider = null;
    
    if (context != null)
    {
      // A new fix is requested while nothing is cached or the last request is over
      // LOCATION_MAX_AGE_MS (15 minutes) old. The check repeats under a lock on the given Context.
      if ((lastLocation == null) || (System.currentTimeMillis() > lastLocationTime + LOCATION_MAX_AGE_MS))
        synchronized (context)
        {
          if ((lastLocation == null) || (System.currentTimeMillis() > lastLocationTime + LOCATION_MAX_AGE_MS))
          {
    	    // Set before any provider lookup, so even a failed lookup or missing permissions
    	    // delays the next try by 15 minutes.
    	    lastLocationTime = System.currentTimeMillis();
    	    LocationManager manager = null;
            if (context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)
    	    {
    	      allowedByCoarse = true;
    	      manager = (LocationManager)context.getSystemService("location");
    	      
    	      if (manager != null)
    	      {
    	        Criteria criteria = new Criteria();
    	        // The fine search below runs only if no enabled, no-cost coarse provider was found.
    	        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
    	        criteria.setCostAllowed(false);
    	        provider = manager.getBestProvider(criteria, true);
    	        
    	      }

    	    }

    	    if ((provider == null) && (context.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) )
    	    {
    	      allowedByFine = true;
    	      manager = (LocationManager)context.getSystemService("location");
    	      if (manager != null)
    	      {
    	        Criteria criteria = new Criteria();
    	        criteria.setAccuracy(Criteria.ACCURACY_FINE);
    	        criteria.setCostAllowed(false);
    	        provider = manager.getBestProvider(criteria, true);
    	      }

    	    }

    	    // Zero minimum time and distance ask for every update; the listener receives the
    	    // manager, and callbacks arrive on the main looper.
    	    if (((allowedByCoarse) || (allowedByFine)) && (provider != null))
    	      manager.requestLocationUpdates(provider, 0L, 0.0F, new LocationUpdateListener(manager), context.getMainLooper());
          }
        }
    }

    return lastLocation;
  }

  public static void refreshLocation(Context context)
  {
    // Degrees are scaled by one million and truncated, e.g. longitude 116.397 becomes 116397000;
    // when no fix is cached, the previous E6 values remain.
    lastLocation = getLocation(context);
    if (lastLocation != null)
    {
      longitudeE6 = (int)(lastLocation.getLongitude() * 1000000.0D);
      latitudeE6 = (int)(lastLocation.getLatitude() * 1000000.0D);
      altitudeE6 = (int)(lastLocation.getAltitude() * 1000000.0D);
    }
  }
  
  public static void updateNetworkType(Context context)
  {
	    // Wi-Fi gives 1; otherwise the lowercased APN name is matched against eight fixed names
	    // giving 2 to 9, and any other APN gives 0. With permission denied, no active network, or
	    // a null APN, networkType keeps its previous value.
	    if(context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_DENIED)
	    {		    
	    	ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
		    NetworkInfo networkinfo = connectivityManager.getActiveNetworkInfo();
		    if(networkinfo != null)
		    {
		    	int type = networkinfo.getType();
		    	
		    	if(type == ConnectivityManager.TYPE_WIFI)
		    		networkType = 1;
		    	else
		    	{
		    		String apn = networkinfo.getExtraInfo();
		    		if(apn != null)
		    		{
		    			apn = apn.toLowerCase();
		    			if(apn.equals("cmnet"))
		    				networkType = 6;
		    			else if(apn.equals("cmwap"))
		    				networkType = 7;
		    			else if(apn.equals("3gnet"))
		    				networkType = 2;
		    			else if(apn.equals("3gwap"))
		    				networkType = 3;
		    			else if(apn.equals("uninet"))
		    				networkType = 4;
		    			else if(apn.equals("uniwap"))
		    				networkType = 5;
		    			else if(apn.equals("ctnet"))
		    				networkType = 8;
		    			else if(apn.equals("ctwap"))
		    				networkType = 9;
		    			else
		    				networkType = 0;
		    		}
		    	}
		    }
	    }
  }
}
