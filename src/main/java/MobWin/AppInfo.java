/*
 * Host app fields carried in requests; strings start empty and testMode starts false.
 */
package MobWin;

import com.qq.taf.jce.JceStruct;

public final class AppInfo extends JceStruct {
    public String appId = "";
    public String appTag = "";
    public String sdkVersion = "";
    public boolean testMode = false;
    public String signature = "";
    public String versionName = "";
}
