/*
 * Builds and sends the spot SDK's server requests and resource downloads. Each request method
 * fills a UniPacket with a shared header (UTF-8, a rising request id, servant "spot"), names the
 * remote function and attaches a request struct with user, app and, for some calls, location data
 * from DeviceInfoProvider. It then encodes the packet and hands it to ResponseCallback together
 * with a message type and the caller's Handler. decodeResponse maps that message type to one of
 * the static response objects to read a reply into. adjustBitmap scales or rotates image bytes,
 * and releaseResponses recycles the shared response objects.
 */
package com.tencent.spotmobwin.ad;

import MobWin.ReqActivateApp;
import MobWin.ReqAppLaunch;
import MobWin.ResActivateApp;
import MobWin.SettingVersions;

import MobWinSpot.ReqCheckSpot;
import MobWinSpot.ReqClickSpot;
import MobWinSpot.ReqGetSpot;
import MobWinSpot.ReqSpotPlay;
import MobWinSpot.ResCheckSpot;
import MobWinSpot.ResClickSpot;
import MobWinSpot.ResGetSpot;
import MobWinSpot.ResSpotAppLaunch;
import MobWinSpot.ResSpotPlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;

import com.qq.jce.wup.UniPacket;
import com.qq.taf.jce.JceStruct;
import com.tencent.spotmobwin.http.ResponseCallback;
import com.tencent.spotmobwin.http.ResponseListener;
import com.tencent.spotmobwin.core.model.DeviceInfoProvider;
import com.tencent.spotmobwin.utils.DensityUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public final class SpotRequester {
    /**
     * Log tag for the data sent in each outgoing request.
     */
    private static final String LINK_TAG = "SpotLinkData";

    /**
     * Values repeat across the groups below (1 is MSG_TYPE_LAUNCH_SPOT, MSG_TYPE_1_B, MSG_TYPE_1_C
     * and MSG_ACTIVE_SUCCESS), so a number alone does not say which constant it came from. Compare
     * only within the group a given switch uses.
     */
    public static final int MSG_TYPE_LAUNCH_SPOT = 1; // launch spot
    public static final int MSG_TYPE_GET_SPOT = 2; // get spot
    public static final int MSG_TYPE_SPOT_PLAY = 3; // send spot stats data
    public static final int MSG_TYPE_CLICK_SPOT = 4; // get click response
    public static final int MSG_TYPE_DOWNLOAD = 5; // 加载广告资源文件
    public static final int MSG_TYPE_ACTIVATE = 6; // 激活请求
    public static final int MSG_TYPE_CHECK_SPOT = 7; // check spot
    public static final int MSG_TYPE_8 = 8;
    public static final int MSG_TYPE_9 = 9;
    public static final int MSG_TYPE_10 = 10;
    public static final int MSG_TYPE_11 = 11;
    public static final int MSG_TYPE_12 = 12;
    public static final int MSG_TYPE_13 = 13;
    public static final int MSG_TYPE_14 = 14;
    /**
     * SpotMessageHandler switches on this value together with 23 to 26 and the result codes below,
     * so a new value there must avoid all of them.
     */
    public static final int MSG_PICTURE_DOWNLOAD = 15;
    public static final int MSG_TYPE_16 = 16;
    public static final int MSG_VERTICAL_DOWNLOAD = 23;
    public static final int MSG_HORIZONTAL_DOWNLOAD = 24;
    public static final int MSG_CHECK_SUCCESS = 25;
    public static final int MSG_CHECK_FAILED = 26;
	public static final int MSG_TYPE_0 = 0;
	public static final int MSG_TYPE_1_B = 1;
	public static final int MSG_TYPE_0_B = 0;
	public static final int MSG_TYPE_1_C = 1;
	public static final int MSG_TYPE_7_B = 7;
	public static final int MSG_TYPE_8_B = 8;
	public static final int MSG_TYPE_9_B = 9;
	public static final int MSG_TYPE_10_B = 10;
	
    public static final int MSG_ACTIVE_SUCCESS = 1; // 激活成功
    public static final int MSG_ACTIVE_FAILED = 2; // 激活失败
    public static final int MSG_APP_LAUNCH_SUCCESS = 3; // 启动上报成功
    public static final int MSG_APP_LAUNCH_FAILED = 4; // 启动上报失败
    public static final int MSG_GET_SPOT = 5;
    public static final int MSG_ACTIVATE = 6;
    public static final int MSG_CHECK_SPOT = 7;
    
    /**
     * Each reply type is decoded into one static instance that all SpotRequester objects share;
     * releaseResponses recycles all six.
     */
    static ResSpotAppLaunch appLaunchRes = new ResSpotAppLaunch();
    static ResActivateApp activateRes = new ResActivateApp();
    static ResGetSpot getSpotRes = new ResGetSpot();
    static ResSpotPlay spotPlayRes = new ResSpotPlay();
    static ResClickSpot clickSpotRes = new ResClickSpot();
    static ResCheckSpot checkSpotRes = new ResCheckSpot();
    // 请求顺序计数器
    private static int requestCounter = 1;
    /**
     * Created from the first request's context and reused after that.
     */
    private DeviceInfoProvider deviceInfo;

    ResponseListener responseListener = new SpotResponseListener(this);

    private void fillPacketHeader(Context context, UniPacket packet) {
    	// The request methods read deviceInfo right after calling this, which is why each calls
    	// fillPacketHeader first.
    	if(this.deviceInfo == null){
    		this.deviceInfo = new DeviceInfoProvider(context); 
    	}
        packet.setEncodeName("UTF-8");
        packet.setRequestId(requestCounter++);
        // XXX 采用固定的servantname,再根据funcName区分
        packet.setServantName("spot");
    }

    /**
     * requestId here is the message type given to ResponseCallback (e.g. MSG_CHECK_SPOT), not the
     * packet id set in fillPacketHeader. Returns null for null data or a type with no case. Values
     * 6 and 7 are also MSG_TYPE_ACTIVATE and MSG_TYPE_CHECK_SPOT, so a new case with either value
     * would be a duplicate label.
     */
    static JceStruct decodeResponse(byte[] d, int requestId) {
        JceStruct rt = null;
        if (d != null) {
            UniPacket unpacket = new UniPacket();
            unpacket.setEncodeName("UTF-8");
            // The packet is decoded once, and its "res" field is then read into the shared object
            // chosen by requestId.
            unpacket.decode(d);
            switch (requestId) {
                case MSG_TYPE_LAUNCH_SPOT: {
                    rt = unpacket.getByClass("res", appLaunchRes);
                    break;
                }
                case MSG_ACTIVATE: {
                    rt = unpacket.getByClass("res", activateRes);
                    break;
                }
                case MSG_TYPE_GET_SPOT: {
                    rt = unpacket.getByClass("res", getSpotRes);
                    break;
                }
                case MSG_TYPE_SPOT_PLAY: {
                    rt = unpacket.getByClass("res", spotPlayRes);
                    break;
                }
                case MSG_TYPE_CLICK_SPOT: {
                    rt = unpacket.getByClass("res", clickSpotRes);
                    break;
                }
                case MSG_CHECK_SPOT: {
                    rt = unpacket.getByClass("res", checkSpotRes);
                    break;
                }
            }
        }
        return rt;
    }

    /**
     * Reads the stream to its end; null input, or any read error, gives null rather than a partial
     * array.
     */
    static byte[] readStreamBytes(InputStream ins) {
        byte[] b = null;
        if (ins != null) {
            ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
            try {
                int c;
                // Bytes are read one at a time, and -1 marks the end of the stream.
                while ((c = ins.read()) != -1) {
                    byteArrayOS.write(c);
                }
                b = byteArrayOS.toByteArray();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    byteArrayOS.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return b;
    }

    public void releaseResponses() {
        activateRes.recyle();
        appLaunchRes.recyle();
        getSpotRes.recyle();
        spotPlayRes.recyle();
        clickSpotRes.recyle();
        checkSpotRes.recyle();
    }
    
    /**
     * 应用启动上报
     */
    public void launchSpotApp(final Context context, final String key, final long appSetting, final long sysSetting, final Handler h) {
        // The key is the caller's key with the function name appended: a key K gives
        // "Klaunch_spot_app".
        String urlKey = key + "launch_spot_app";
        UniPacket packet = new UniPacket();
        // The header comes first because fillPacketHeader creates deviceInfo on first use.
        fillPacketHeader(context, packet);
        packet.setFuncName("launch_spot_app");
        ReqAppLaunch launchRequest = new ReqAppLaunch();
        launchRequest.setUser_info(deviceInfo.getUserInfo(context));
        launchRequest.setApp_info(deviceInfo.getAppInfo(context));
        // The caller's current setting timestamps are sent with the launch request.
        SettingVersions sv = new SettingVersions(appSetting, sysSetting);
        SpotLog.logVerbose(LINK_TAG, "<==AppStartData: " + launchRequest.getSid());
        launchRequest.settingVersions = sv;
        packet.put("req", launchRequest);
        byte[] data = packet.encode();
        // The response is decoded as MSG_TYPE_LAUNCH_SPOT and reaches h asynchronously.
        ResponseCallback.execute(new ResponseCallback(urlKey, true, MSG_TYPE_LAUNCH_SPOT, data, responseListener, h));
    }
    
    /**
     * 汇报用户激活
     */
    public void activateSpotApp(final Context context, final String key, final Handler h) {
        // Same pattern as launchSpotApp, with "activate_spot_app" appended to the key.
        String urlKey = key + "activate_spot_app";
        UniPacket packet = new UniPacket();
        fillPacketHeader(context, packet);
        packet.setFuncName("activate_spot_app");
        ReqActivateApp activeRequest = new ReqActivateApp();
        activeRequest.setUser_info(deviceInfo.getUserInfo(context));
        activeRequest.setApp_info(deviceInfo.getAppInfo(context));
        SpotLog.logVerbose(LINK_TAG, "<==AdActivate: sid:" + activeRequest.getSid());
        packet.put("req", activeRequest);
        byte[] data = packet.encode();
        // MSG_TYPE_ACTIVATE equals MSG_ACTIVATE, so decodeResponse reads this reply as
        // ResActivateApp.
        ResponseCallback.execute(new ResponseCallback(urlKey, true, MSG_TYPE_ACTIVATE, data, responseListener, h));
    }
    
    /**
     * 请求展示广告
     */
    public ResGetSpot getSpot(final Context context, final String key, final ArrayList cache, final ArrayList lastSpots, final SettingVersions settingVersions, final Handler h) {
        String urlKey = key + "get_spot";
        UniPacket packet = new UniPacket();
        fillPacketHeader(context, packet);
        packet.setFuncName("get_spot");
        ReqGetSpot getRequest = new ReqGetSpot();
        getRequest.setUserInfo(deviceInfo.getUserInfo(context));
        getRequest.setAppInfo(deviceInfo.getAppInfo(context));
        // Sends the caller's setting timestamps and the cached and last-shown spot lists along
        // with the request.
        getRequest.setSettingVersions(settingVersions);
        getRequest.setCacheList(cache);
        getRequest.setLastSpotList(lastSpots);
        getRequest.setLocation(deviceInfo.getLocation(context));
        SpotLog.logVerbose(LINK_TAG, "<==GetSpotData:" + getRequest.getSid());
        packet.put("req", getRequest);
        byte[] data = packet.encode();
        // The reply reaches h asynchronously; the method itself always returns null.
        ResponseCallback.execute(new ResponseCallback(urlKey, true, MSG_TYPE_GET_SPOT, data, responseListener, h));
        // The request time is saved when the request is sent, not when the reply arrives.
        SpotUtils.saveLastRequestTime(context);
        return null;
    }

    /**
     * 上报插播广告数据上报
     */
    public void reportSpotPlay(final Context context, final String key, final String sid, final int id, final int millSecond, final int source, final boolean toliveTest,
            final Handler h) {
        // Nothing is sent in test mode, or when the id is 0 or the sid is null or empty.
        if (!SpotAdModel.isTestMode()) {
            if (id != 0 && sid != null && !"".equals(sid)) {
                String urlKey = key + "report_spot_play";
                UniPacket packet = new UniPacket();
                fillPacketHeader(context, packet);
                packet.setFuncName("report_spot_play");
                ReqSpotPlay playRequest = new ReqSpotPlay();
                playRequest.setUserInfo(deviceInfo.getUserInfo(context));
                playRequest.setAppInfo(deviceInfo.getAppInfo(context));
                playRequest.setCheckSid(sid);
                SpotLog.logVerbose(LINK_TAG, "<==SpotPlayData: spotid:" + id + " sid:" + playRequest.getSid() + " cost_millseconds:" + millSecond);
                playRequest.setCostMilliseconds(millSecond);
                playRequest.setSource(source);
                playRequest.setLiveTest(toliveTest);
                playRequest.setSpotId(id);
                // The report time is local device time formatted as "yyyy-MM-dd HH:mm:ss" in the
                // default time zone.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String curDate = formatter.format(new Date(System.currentTimeMillis()));
                playRequest.setReportTime(curDate);
                packet.put("req", playRequest);
                byte[] data = packet.encode();
                ResponseCallback.execute(new ResponseCallback(urlKey, true, MSG_TYPE_SPOT_PLAY, data, responseListener, h));
            }
        }
    }

    /**
     * 上报点击广告状态
     */
    public void clickSpot(final Context context, final String key, String sid, final int id, final int clickType, final Handler h) {
        // Test mode suppresses click reports; unlike reportSpotPlay, this method does not check id
        // or sid.
        if (!SpotAdModel.isTestMode()) {
            String urlKey = key + "click_spot";
            UniPacket packet = new UniPacket();
            fillPacketHeader(context, packet);
            packet.setFuncName("click_spot");
            ReqClickSpot clickRequest = new ReqClickSpot();
            clickRequest.setUserInfo(deviceInfo.getUserInfo(context));
            clickRequest.setAppInfo(deviceInfo.getAppInfo(context));
            clickRequest.setSpotId(id);
            clickRequest.setClickType(clickType);
            clickRequest.setCheckSid(sid);
            clickRequest.setLocation(deviceInfo.getLocation(context));
            SpotLog.logVerbose(LINK_TAG, "<==GetAdClickData: type: " + clickType + " check_sid: " + clickRequest.getCheckSid() + " spot_id: " + clickRequest.getSpotId() + " sid:"
                    + clickRequest.getSid());
            packet.put("req", clickRequest);
            byte[] data = packet.encode();
            ResponseCallback.execute(new ResponseCallback(urlKey, true, MSG_TYPE_CLICK_SPOT, data, responseListener, h));
        }
    }

    /**
     * 检查插播广告
     */
    public void checkSpot(final Context context, final String key, final ArrayList cache, final ArrayList lastSpots, final SettingVersions settingVersions, final Handler h) {
        String urlKey = key + "check_spot";
        UniPacket packet = new UniPacket();
        fillPacketHeader(context, packet);
        packet.setFuncName("check_spot");
        ReqCheckSpot checkRequest = new ReqCheckSpot();
        checkRequest.setUserInfo(deviceInfo.getUserInfo(context));
        checkRequest.setAppInfo(deviceInfo.getAppInfo(context));
        checkRequest.setSettingVersions(settingVersions);
        checkRequest.setCacheList(cache);
        checkRequest.setLastSpotList(lastSpots);
        checkRequest.setLocation(deviceInfo.getLocation(context));  
        SpotLog.logError("SPOTDEV","开始check:"+System.currentTimeMillis());
        SpotLog.logVerbose(LINK_TAG, "<==CheckSpotData: sid: " + checkRequest.getSid() + "checkList: " + checkRequest.getCheckList().toString());
        packet.put("req", checkRequest);
        byte[] data = packet.encode();
        // MSG_CHECK_SPOT (7) equals MSG_TYPE_CHECK_SPOT, so decodeResponse reads the reply as
        // ResCheckSpot.
        ResponseCallback.execute(new ResponseCallback(urlKey, true, MSG_CHECK_SPOT, data, responseListener, h));
    }

    /**
     * 下载插播广告资源
     */
    public void downloadResource(final Context context, String url, final Handler h, int type) {
        // Downloads send no encoded packet (null data); a DownloadListener built with the type,
        // context and h handles the result instead of responseListener.
        ResponseCallback.execute(new ResponseCallback(url, false, MSG_TYPE_DOWNLOAD, null, new DownloadListener(this, type, context, h), h));
    }

    /**
     * 调整插播广告的尺寸
     */
    public byte[] adjustBitmap(byte[] content, int operation, final Context context) {
        Matrix matrix = new Matrix();
        Bitmap adjustedBitmap = null;
        Bitmap bitmap = BitmapFactory.decodeByteArray(content, 0, content.length);
        // Operation 1 stretches the image to the screen, and 2 and 3 rotate it by 90 and -90
        // degrees; any other value leaves the identity matrix, so the image is only re-encoded.
        switch (operation) {
            case 1:
                // 拉伸到满屏大小
                int bmpWidth = bitmap.getWidth();
                int bmpHeight = bitmap.getHeight();
                int screenWidth = DensityUtil.getScreenWidth(context);
                int screenHeight = DensityUtil.getScreenHeight(context);
                // The screen sides are swapped to match the image's orientation, with square
                // images treated as portrait; a 400x300 bitmap on a 720x1280 screen uses 1280x720.
                if (bmpWidth > bmpHeight) {
                    if (screenWidth < screenHeight) {
                        int tmp = screenWidth;
                        screenWidth = screenHeight;
                        screenHeight = tmp;
                    }
                } else {
                    if (screenWidth > screenHeight) {
                        int tmp = screenWidth;
                        screenWidth = screenHeight;
                        screenHeight = tmp;
                    }
                }
                // Each axis gets its own ratio, so aspect is not kept: for 400x300 onto 1280x720
                // the ratios are 3.2 and 2.4.
                float widthRatio = (float) screenWidth / bmpWidth;
                float heightRatio = (float) screenHeight / bmpHeight;
                matrix.setScale(widthRatio, heightRatio);
                break;
            case 2:
                matrix.setRotate(90);
                break;
            case 3:
                matrix.setRotate(-90);
                break;
        }
        // Filtering is on, so scaled and rotated pixels are smoothed.
        adjustedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        // The output is always PNG, whatever format the input bytes were in.
        adjustedBitmap.compress(Bitmap.CompressFormat.PNG, 100, bs);
        return bs.toByteArray();
    }
}
