/*
 * App mode options: SDK default on, mode 1, until set.
 */
package MobWin;

import com.qq.taf.jce.JceStruct;

public final class AppModeSetting extends JceStruct {
    public boolean isUseSDKDefault = true;
    public int appMode = 1;
}
