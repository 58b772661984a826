/*
 * Empty JceStruct: a reply with no fields of its own.
 */
package MobWinSpot;

import com.qq.taf.jce.JceStruct;

public final class ResSpotPlay extends JceStruct {
}
