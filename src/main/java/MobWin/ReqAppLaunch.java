/*
 * Like the activation request, plus SettingVersions, which has no setter here and stays null
 * unless the field is assigned directly.
 */
package MobWin;

import com.qq.taf.jce.JceStruct;

public final class ReqAppLaunch extends JceStruct {
    public UserInfo user_info;
    public AppInfo app_info;
    public SettingVersions settingVersions;
    public String sid = "";

    public void setUser_info(UserInfo user_info) {
        this.user_info = user_info;
    }

    public void setApp_info(AppInfo app_info) {
        this.app_info = app_info;
    }

    public String getSid() {
        return sid;
    }
}
