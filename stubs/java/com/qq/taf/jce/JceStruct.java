/*
 * A small stand-in written for this project for an outside codec library that can't be had here.
 * It is only the common base type of the protocol structs, so that UniPacket can carry them.
 */
package com.qq.taf.jce;

public abstract class JceStruct implements java.io.Serializable {
    /**
     * Does nothing: the stand-in's structs keep no decode state, so there is nothing to clear.
     */
    public void recyle() {
    }
}
