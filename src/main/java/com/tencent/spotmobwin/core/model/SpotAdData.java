package com.tencent.spotmobwin.core.model;

import java.io.File;
import java.io.Serializable;

/**
 * One cached ad. It travels to SpotActivity inside the Intent, so it stays Serializable. The image
 * paths are local files written by DownloadListener.
 */
public class SpotAdData implements Serializable {
	private static final long serialVersionUID = 1L;

	private int spotId;
	private int displayMode;
	private String flag;
	private int type;
	private String linkUrl;
	// Only type 3 ads set it; image ads leave it null.
	private String resourceUrl;
	private long expireTime;
	private String verticalImagePath;
	private String horizontalImagePath;
	private String prompt;
	private String checkSid;
	private int loadTime;
	private int durationSeconds = 5;

	public int getSpotId() {
		return spotId;
	}

	public void setSpotId(int spotId) {
		this.spotId = spotId;
	}

	public void setDisplayMode(int displayMode) {
		this.displayMode = displayMode;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * A type 3 ad with its resource URL keeps its type; any other ad is shown from its image files.
	 */
	public int getEffectiveType() {
		return resourceUrl != null && !"".equals(resourceUrl) ? type : 1;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	public String getAdLink() {
		return linkUrl;
	}

	public void setResourceUrl(String resourceUrl) {
		this.resourceUrl = resourceUrl;
	}

	public String getUrl() {
		return resourceUrl;
	}

	/**
	 * The local image to show, vertical first; null when the ad has none.
	 */
	public String getData() {
		return verticalImagePath != null ? verticalImagePath : horizontalImagePath;
	}

	/**
	 * expireTime is in milliseconds; 0 means the ad does not expire.
	 */
	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}

	/**
	 * Usable while it has not expired and its image file is there.
	 */
	public boolean canUse() {
		return (expireTime == 0 || expireTime > System.currentTimeMillis()) && getData() != null && new File(getData()).exists();
	}

	public String getVerticalImagePath() {
		return verticalImagePath;
	}

	public void setVerticalImagePath(String verticalImagePath) {
		this.verticalImagePath = verticalImagePath;
	}

	public String getHorizontalImagePath() {
		return horizontalImagePath;
	}

	public void setHorizontalImagePath(String horizontalImagePath) {
		this.horizontalImagePath = horizontalImagePath;
	}

	/**
	 * The prompt is the scrolling title of the ad screen's prompt bar.
	 */
	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	public String getTitle() {
		return prompt;
	}

	public String getCheckSid() {
		return checkSid;
	}

	public void setCheckSid(String checkSid) {
		this.checkSid = checkSid;
	}

	public int getLoadTime() {
		return loadTime;
	}

	public void setLoadTime(int loadTime) {
		this.loadTime = loadTime;
	}

	public int getDurationSeconds() {
		return durationSeconds;
	}
}
