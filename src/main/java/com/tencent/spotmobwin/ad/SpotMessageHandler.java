/*
 * Dispatches messages carrying SpotRequester results and image downloads onto a SpotAdModel,
 * switching on each message's what value. Launch and check replies save server settings into the
 * shared static config, copy the new timestamps into settingVersions and reload them on the model.
 * Get-spot and activation results go to the model's own handlers. Image downloads either fill the
 * picture cache or count down the images the model's current ad still needs. A check result ends
 * in either starting SpotActivity with a chosen cached spot or telling the SpotAdManager listener
 * that the spot session finished.
 */
package com.tencent.spotmobwin.ad;

import MobWinSpot.ResCheckSpot;
import MobWinSpot.ResGetSpot;
import MobWinSpot.ResSpotAppLaunch;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tencent.spotmobwin.SpotActivity;
import com.tencent.spotmobwin.SpotAdManager;

class SpotMessageHandler extends Handler {
    /**
     * The model whose fields every branch reads and changes; it is set once at construction.
     */
    final SpotAdModel owner;

    SpotMessageHandler(SpotAdModel model) {
        this.owner = model;
    }

    @Override
    public void handleMessage(Message msg) {
        // Once the model is marked destroyed, later messages are dropped, so late replies cannot
        // change a torn-down model; null messages are dropped too.
        if (!owner.destroyed && msg != null) {
            switch (msg.what) {
                case SpotRequester.MSG_ACTIVE_SUCCESS:
                    SpotLog.logVerbose("SDK", "ACTIVE_SUCCESS");
                    // Activation is recorded through ActivationReporter using the static
                    // application context, not the owner's context.
                    ActivationReporter.markActivated(SpotAdModel.appContext);
                    break;
                case SpotRequester.MSG_ACTIVE_FAILED:
                    SpotLog.logVerbose("SDK", "ACTIVE_Failed:" + msg.arg1);
                    break;
                case SpotRequester.MSG_APP_LAUNCH_SUCCESS:
                    SpotLog.logVerbose("SDK", "APP_LAUNCH_REPORT_SUCCESS:" + msg.arg1);
                    // isReady becomes true on any launch success, even when the reply carries no
                    // settings object.
                    SpotAdModel.isReady = true;
                    if (msg.obj != null) {
                        ResSpotAppLaunch appLaunchRes = (ResSpotAppLaunch) msg.obj;
                        // Both setting blocks are saved before the timestamps are read, so
                        // settingVersions receives the values just stored and sends them on later
                        // requests.
                        SpotAdModel.config.saveSettings(SpotAdModel.appContext, appLaunchRes.appSetting, appLaunchRes.sysSetting);
                        // 更新settingVersions
                        if (SpotAdModel.settingVersions != null && SpotAdModel.config != null) {
                            SpotAdModel.settingVersions.setAppSetting(SpotAdModel.config.getAppTimeStamp());
                            SpotAdModel.settingVersions.setSysSetting(SpotAdModel.config.getSysTimeStamp());
                        }
                        
                        // Reloads the model's working settings from the config just saved; only
                        // after that is it decided whether pending play data should be reported.
                        owner.loadSettings();

                        if (owner.shouldRefresh()) {
                            owner.reportPlayData();
                        }
                    }
                    break;
                case SpotRequester.MSG_APP_LAUNCH_FAILED:
                	SpotLog.logVerbose("SDK", "APP_LAUNCH_REPORT_FAILED:" + msg.arg1);
                  break;
                case SpotRequester.MSG_GET_SPOT:
                    // A GET_SPOT message whose obj is not a ResGetSpot, such as a null obj, is
                    // treated as a failure, and arg1 is passed on as the error code.
                    if (msg.obj instanceof ResGetSpot) {
                    	owner.handleSpotResponse((ResGetSpot) msg.obj);
                    } else {
                        owner.handleErrorCode(msg.arg1);
                    }
                    break;
                case SpotRequester.MSG_ACTIVATE:
                    // ACTIVATE results always go to the error handler with arg1, whatever obj
                    // holds.
                    owner.handleErrorCode(msg.arg1);
                    break;
                case SpotRequester.MSG_PICTURE_DOWNLOAD:
                    // Any exception in this case, for example from a missing "url" entry or an obj
                    // that is not a Bitmap, is swallowed and leaves the cache unchanged.
                    try {
                        Bundle params = msg.getData();
                        String url = params.getString("url");
                        // 处理位图
                        Bitmap bitmap =  (Bitmap)msg.obj;
                        if(bitmap!=null){
                        	// DENSITY_NONE keeps Android from rescaling the image by screen
                        	// density when it is drawn.
                        	bitmap.setDensity(Bitmap.DENSITY_NONE);
                        }
                        // The cache key is the URL's last path segment, so a URL ending in
                        // "/quit.png" is stored as "quit.png", the same form of name
                        // SpotPictureManager looks up.
                        String key = Uri.parse(url).getLastPathSegment();
                        SpotPictureManager.getInstance().getBitmapCache().put(key, bitmap);
                        SpotLog.logVerbose("SpotActivity", "download SpotRes ok file:"
                                + key);
                    } catch (Exception e) {
                    }
                    break;
                case SpotRequester.MSG_VERTICAL_DOWNLOAD:
                    String verticalUrl = msg.getData().getString("url");
                    // Only the current spot's vertical image counts, and downloads for an earlier
                    // spot's URL, or with no current spot, are ignored. A failed download (null
                    // obj) never decrements the count, so that ad is not cached. The ad is cached
                    // once, when the count reaches exactly 0.
                    if(verticalUrl!=null&&owner.spotInfo!=null&&verticalUrl.equals(owner.spotInfo.imageUrls.get("vertical"))){
                    	if (msg.obj != null) {
                    	owner.imageCount--;
                        if(owner.imageCount==0){
                            SpotAdModel.selectAdCache.add(owner.adInfo);
                            SpotLog.logVerbose("SPOTDEV","插入本地广告："+owner.adInfo.getSpotId());
                        }
                    }
                    }
                    break;
                case SpotRequester.MSG_HORIZONTAL_DOWNLOAD:
                    String horizontalUrl = msg.getData().getString("url");
                    // Same rule as the vertical case, applied to the current spot's horizontal
                    // image; whichever image arrives last brings imageCount to 0 and caches the
                    // ad.
                    if(horizontalUrl!=null&&owner.spotInfo!=null&&horizontalUrl.equals(owner.spotInfo.imageUrls.get("horizontal"))){
                    	if (msg.obj != null) {
                    	owner.imageCount--; 	
                        if(owner.imageCount==0){
                            SpotAdModel.selectAdCache.add(owner.adInfo);
                            SpotLog.logVerbose("SPOTDEV","插入本地广告："+owner.adInfo.getSpotId());
                        }
                    }
                    }
                    break;
                case SpotRequester.MSG_CHECK_SUCCESS:
                	SpotLog.logError("SPOTDEV","结束check_success:"+System.currentTimeMillis());
                	// With no reply object, or no context to start an activity from, the session
                	// ends at once through the listener.
                	if (msg.obj != null && owner.context != null) {
                		 ResCheckSpot res = (ResCheckSpot)msg.obj;
                		 // The system and app setting blocks are saved separately, each only when
                		 // present, with null passed for the other block.
                		 if(res.getSysSetting()!=null){
                			 SpotAdModel.config.saveSettings(SpotAdModel.appContext, null, res.getSysSetting());
                	            if (SpotAdModel.settingVersions != null) {
                	                SpotAdModel.settingVersions.setSysSetting(SpotAdModel.config.getSysTimeStamp());
                	            }
                		 }
                		 if(res.getAppSetting()!=null){
                			 SpotAdModel.config.saveSettings(SpotAdModel.appContext, res.getAppSetting(), null);
                	            if (SpotAdModel.settingVersions != null) {
                	                SpotAdModel.settingVersions.setAppSetting(SpotAdModel.config.getAppTimeStamp());
                	            }
                	           // Only an app-settings update reloads the model's settings; a
                	           // system-only update does not.
                	           owner.loadSettings();
                		 }
                		 
                		 // A non-empty deleteList removes those ads locally before the recommended
                		 // spot is looked up in the cache.
                		 if(res.deleteList!=null){
                			 if(res.deleteList.size()>0){
                				 owner.deleteLocalAds(res.deleteList); 
                			 }
                		 }
                		
                		 // A positive recommendSpotId picks a locally cached spot to show now; a spot
                		 // that is not cached ends the session.
                		 // Otherwise a preload spot with a positive id is prepared for later and
                		 // the session ends.
                		 if(res.recommendSpotId>0){
                			 // Load time is the gap since the model's lastReportTime, narrowed to
                			 // int milliseconds; a reply 850 ms after that time gives a load time
                			 // of 850.
                			 long loadedTime = System.currentTimeMillis();
                			 SpotLog.logVerbose("SPOTDEV","check成功recommend_spot_id："+res.recommendSpotId);
                     	   owner.pendingInfo = owner.getSpot(res.recommendSpotId);
                    	   if(owner.pendingInfo!=null){
                    		   owner.pendingInfo.setPrompt(SpotAdModel.config.getDefaultPrompt());
                    		   owner.pendingInfo.setCheckSid(res.getCheckSid());
                    		   owner.pendingInfo.setLoadTime((int)(loadedTime - owner.lastReportTime));
                    		   Intent intent = new Intent(owner.context, SpotActivity.class);
                    		   // A spot with an empty URL and no data has nothing to show, so the
                    		   // session ends instead of SpotActivity being opened.
                    		   if("".equals(owner.pendingInfo.getUrl())&&owner.pendingInfo.getData()==null){
                    			   SpotAdManager.getListener().onSpotActivityFinished();
                    		   }else{
                    			   // The whole pendingInfo object is passed as the "spotAdData"
                    			   // extra, so its type must be storable in an Intent.
                    			   intent.putExtra("spotAdData", owner.pendingInfo);
                        		   owner.context.startActivity(intent);
                    		   }
                    		 
                    	   }else{
                    		   SpotAdManager.getListener().onSpotActivityFinished();
                    	   }
                		 }else{
                			 // A preload needs a positive spot id; the listener is told the
                			 // session finished whether or not a preload starts.
                			 if(res.preloadSpot!=null&&res.preloadSpot.getSpotId()>0){
             				   owner.prepareSpot(res.preloadSpot);
             			   }
                			 SpotAdManager.getListener().onSpotActivityFinished();
                		 }
                	
                	}else{
                		SpotAdManager.getListener().onSpotActivityFinished();
                	}
                	break;  
                case SpotRequester.MSG_CHECK_FAILED:
                	SpotLog.logError("SPOTDEV","结束check_failed:"+System.currentTimeMillis());
                	 // A failed check ends the session straight away; this handler makes no retry.
                	 SpotAdManager.getListener().onSpotActivityFinished();
                	 break;
                default:
                    break;
            }
        }
    }

}
