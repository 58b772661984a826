/*
 * Reply with optional system and app settings, Integer deleteList, recommendSpotId, checkSid and
 * an optional preloadSpot; absent structs read as null.
 */
package MobWinSpot;

import com.qq.taf.jce.JceStruct;

import java.util.ArrayList;

public final class ResCheckSpot extends JceStruct {
    public SpotSysSetting sysSetting = null;
    public SpotAppSetting appSetting = null;
    public ArrayList<Integer> deleteList = new ArrayList<Integer>();
    public int recommendSpotId = 0;
    public String checkSid = "";
    public SpotInfo preloadSpot = null;

    public SpotSysSetting getSysSetting() {
        return sysSetting;
    }

    public SpotAppSetting getAppSetting() {
        return appSetting;
    }

    public String getCheckSid() {
        return checkSid;
    }
}
