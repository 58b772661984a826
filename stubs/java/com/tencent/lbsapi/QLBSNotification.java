/*
 * A small stand-in written for this project for an outside location library that can't be had
 * here. It is the callback QLBSService calls when a location request ends.
 */
package com.tencent.lbsapi;

public interface QLBSNotification {
    /**
     * result is 1 when a fix is available, 0 when there is none.
     */
    void onLocationNotification(int result);
}
