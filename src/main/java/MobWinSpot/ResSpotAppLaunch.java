/*
 * Reply holding app and system settings, each null when absent.
 */
package MobWinSpot;

import com.qq.taf.jce.JceStruct;

public final class ResSpotAppLaunch extends JceStruct {
    public SpotAppSetting appSetting = null;
    public SpotSysSetting sysSetting = null;
}
