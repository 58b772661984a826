/*
 * Describes one ad spot: id, display mode, type, link URL, resource URLs, expiry time and a map of
 * image URLs. Every field has a plain getter that returns the stored object itself. resourceUrls
 * starts as an empty list, but imageUrls starts null, so getImages returns null until the map is
 * assigned.
 */
package MobWinSpot;

import com.qq.taf.jce.JceStruct;

import java.util.ArrayList;
import java.util.HashMap;

public final class SpotInfo extends JceStruct {
    public int spotId = 0;
    public int displayMode = 0;
    public int type = 0;
    public String linkUrl = "";
    public ArrayList<String> resourceUrls = new ArrayList<String>();
    public long expireTime = 0L;
    /** Image URLs keyed "vertical" and "horizontal". */
    public HashMap<String, String> imageUrls = null;

    public int getSpotId() {
        return spotId;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public int getType() {
        return type;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public ArrayList<String> getResourceUrls() {
        return resourceUrls;
    }

    public long getExpireTime() {
        return expireTime;
    }

    /** Same map as imageUrls. */
    public HashMap<String, String> getImages() {
        return imageUrls;
    }
}
