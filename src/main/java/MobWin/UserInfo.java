/*
 * Device details held in two string maps that start empty, plus ip (empty) and networkType (-1
 * until set).
 */
package MobWin;

import com.qq.taf.jce.JceStruct;

import java.util.HashMap;
import java.util.Map;

public final class UserInfo extends JceStruct {
    public Map<String, String> phoneInfo = new HashMap<String, String>();
    public Map<String, String> modelInfo = new HashMap<String, String>();
    public String ip = "";
    public int networkType = -1;
}
