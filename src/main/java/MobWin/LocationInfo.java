package MobWin;

import com.qq.taf.jce.JceStruct;

/**
 * Position fields, each -1 until set; lbsData starts null.
 */
public final class LocationInfo extends JceStruct {
    public int longitudeE6 = -1;
    public int latitudeE6 = -1;
    public int altitudeE6 = -1;
    public byte[] lbsData = null;
}
