package com.tencent.spotmobwin.ad.model;

import java.io.Serializable;

/**
 * A cached ad's id, and its push id: the order in which the cache received it.
 */
public class SpotRecord implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int spotId;
	private final int pushId;

	public SpotRecord(int spotId, int pushId) {
		this.spotId = spotId;
		this.pushId = pushId;
	}

	public int getSpotId() {
		return spotId;
	}

	public int getPushId() {
		return pushId;
	}
}
