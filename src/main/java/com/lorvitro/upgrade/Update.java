/*
 * A mutable bean for one release: an integer version code, the APK's download URL, a display name,
 * the size in bytes as an int, and description text. Each has a plain getter and setter, with no
 * checks on any value.
 */
package com.lorvitro.upgrade;

public class Update {

	private int versionCode;
	private String versionUrl;
	private String versionName;
	/**
	 * The tests expect a download whose file length differs from this value to end in DOWN_FAIL.
	 */
	private int versionSize;
	private String versionInfo;

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionUrl() {
		return versionUrl;
	}

	public void setVersionUrl(String versionUrl) {
		this.versionUrl = versionUrl;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public int getVersionSize() {
		return versionSize;
	}

	public void setVersionSize(int versionSize) {
		this.versionSize = versionSize;
	}

	public String getVersionInfo() {
		return versionInfo;
	}

	public void setVersionInfo(String versionInfo) {
		this.versionInfo = versionInfo;
	}
}
