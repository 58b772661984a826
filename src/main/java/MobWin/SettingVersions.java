/*
 * Two long version stamps, both 0 by default; set them through the two-argument constructor or the
 * setters.
 */
package MobWin;

import com.qq.taf.jce.JceStruct;

public final class SettingVersions extends JceStruct {
    public long appSetting = 0L;
    public long sysSetting = 0L;

    public SettingVersions() {
    }

    /**
     * Arguments are stored in order, first appSetting and then sysSetting.
     */
    public SettingVersions(long appSetting, long sysSetting) {
        this.appSetting = appSetting;
        this.sysSetting = sysSetting;
    }

    public void setAppSetting(long appSetting) {
        this.appSetting = appSetting;
    }

    public void setSysSetting(long sysSetting) {
        this.sysSetting = sysSetting;
    }
}
