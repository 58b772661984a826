/*
 * App settings: update flag, timestamp, playStatusOption (defaults to 2), prompt text and a nested
 * AppModeSetting that starts null.
 */
package MobWinSpot;

import MobWin.AppModeSetting;

import com.qq.taf.jce.JceStruct;

public final class SpotAppSetting extends JceStruct {
    public boolean hasUpdate = false;
    public long timeStamp = 0L;
    public int playStatusOption = 2;
    public String defaultPrompt = "";
    public AppModeSetting appModeSetting = null;
}
