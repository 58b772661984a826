/*
 * Request carrying user, app, setting-version and location structs, two Integer lists and a sid.
 * The structs stay null until their setters run; the lists start empty. Each setter stores the
 * reference it is given, so later changes to a list passed in show up in the request. sid has a
 * getter but no setter.
 */
package MobWinSpot;

import MobWin.AppInfo;
import MobWin.LocationInfo;
import MobWin.SettingVersions;
import MobWin.UserInfo;

import com.qq.taf.jce.JceStruct;

import java.util.ArrayList;

public final class ReqCheckSpot extends JceStruct {
    public UserInfo userInfo;
    public AppInfo appInfo;
    public SettingVersions settingVersions;
    public ArrayList<Integer> cacheList = new ArrayList<Integer>();
    public ArrayList<Integer> lastSpotList = new ArrayList<Integer>();
    public LocationInfo location;
    public String sid = "";

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public void setSettingVersions(SettingVersions settingVersions) {
        this.settingVersions = settingVersions;
    }

    public void setCacheList(ArrayList<Integer> cacheList) {
        this.cacheList = cacheList;
    }

    public void setLastSpotList(ArrayList<Integer> lastSpotList) {
        this.lastSpotList = lastSpotList;
    }

    public void setLocation(LocationInfo location) {
        this.location = location;
    }

    public String getSid() {
        return sid;
    }

    /**
     * Returns cacheList itself, the same list that setCacheList stored, not a copy.
     */
    public ArrayList<Integer> getCheckList() {
        return cacheList;
    }
}
