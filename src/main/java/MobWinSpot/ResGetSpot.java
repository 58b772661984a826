/*
 * Reply carrying optional settings and a SpotInfo list; the list starts empty, and getSpotList
 * returns it directly rather than a copy.
 */
package MobWinSpot;

import com.qq.taf.jce.JceStruct;

import java.util.ArrayList;

public final class ResGetSpot extends JceStruct {
    public SpotSysSetting sysSetting = null;
    public SpotAppSetting appSetting = null;
    public ArrayList<SpotInfo> spotList = new ArrayList<SpotInfo>();

    public SpotSysSetting getSysSetting() {
        return sysSetting;
    }

    public SpotAppSetting getAppSetting() {
        return appSetting;
    }

    public ArrayList<SpotInfo> getSpotList() {
        return spotList;
    }
}
