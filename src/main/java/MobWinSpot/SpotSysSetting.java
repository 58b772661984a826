/*
 * System settings: update flag, safeLevel, a period in days, a timestamp, and two maps that stay
 * null until set.
 */
package MobWinSpot;

import com.qq.taf.jce.JceStruct;

import java.util.HashMap;

public final class SpotSysSetting extends JceStruct {
    public boolean hasUpdate = false;
    public int safeLevel = 0;
    public int fileDeletePeriodDays = 0;
    public long timeStamp = 0L;
    public HashMap<String, String> resourceUrls = null;
    public HashMap<String, Long> regetRates = null;
}
