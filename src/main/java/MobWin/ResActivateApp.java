/*
 * Empty JceStruct: a reply that carries no fields of its own.
 */
package MobWin;

import com.qq.taf.jce.JceStruct;

public final class ResActivateApp extends JceStruct {
}
