/*
 * Request naming one spot by spotId and clickType, with a checkSid string and user, app and
 * location structs. Ints start at 0, strings start empty, and structs stay null until their
 * setters run. Getters expose checkSid, spotId and sid; sid has no setter, so it stays empty
 * unless the field is assigned directly.
 */
package MobWinSpot;

import MobWin.AppInfo;
import MobWin.LocationInfo;
import MobWin.UserInfo;

import com.qq.taf.jce.JceStruct;

public final class ReqClickSpot extends JceStruct {
    public UserInfo userInfo;
    public AppInfo appInfo;
    public int spotId = 0;
    public int clickType = 0;
    public String checkSid = "";
    public LocationInfo location;
    public String sid = "";

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public void setSpotId(int spotId) {
        this.spotId = spotId;
    }

    public void setClickType(int clickType) {
        this.clickType = clickType;
    }

    public void setCheckSid(String checkSid) {
        this.checkSid = checkSid;
    }

    public void setLocation(LocationInfo location) {
        this.location = location;
    }

    public String getCheckSid() {
        return checkSid;
    }

    public int getSpotId() {
        return spotId;
    }

    public String getSid() {
        return sid;
    }
}
