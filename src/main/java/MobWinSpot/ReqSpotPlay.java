/*
 * Play request for one spot: spotId, checkSid, costMilliseconds, source, the liveTest flag and
 * reportTime, plus user and app structs. Numbers start at 0, strings start empty, liveTest starts
 * false, and the structs stay null until set. reportTime is a String, so its format is whatever
 * the caller writes.
 */
package MobWinSpot;

import MobWin.AppInfo;
import MobWin.UserInfo;

import com.qq.taf.jce.JceStruct;

public final class ReqSpotPlay extends JceStruct {
    public UserInfo userInfo;
    public AppInfo appInfo;
    public String checkSid = "";
    public int costMilliseconds = 0;
    public int source = 0;
    public boolean liveTest = false;
    public int spotId = 0;
    public String reportTime = "";
    public String sid = "";

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public void setCheckSid(String checkSid) {
        this.checkSid = checkSid;
    }

    public void setCostMilliseconds(int costMilliseconds) {
        this.costMilliseconds = costMilliseconds;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public void setLiveTest(boolean liveTest) {
        this.liveTest = liveTest;
    }

    public void setSpotId(int spotId) {
        this.spotId = spotId;
    }

    public void setReportTime(String reportTime) {
        this.reportTime = reportTime;
    }

    public String getSid() {
        return sid;
    }
}
