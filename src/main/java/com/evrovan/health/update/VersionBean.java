/*
 * Carries the details of one update release between the update check, the dialogs, the download
 * notification and the installer. It is Serializable so that DownloadNotification can put it into
 * an Intent extra. The APK file name and local path are built from the version name each time they
 * are requested.
 */
package com.evrovan.health.update;

import com.evrovan.health.utils.FileUtils;

import java.io.Serializable;

public class VersionBean implements Serializable{

	private String fileName = "";
	
	private String versionName = "";
	private String versionDesp = "";
	private String updateUrl = "";

	private String updateTime = "";
	private int control;
	
	private boolean forceUpdate;
	private boolean downloadInBackground;
	private String channelId;
	
	private int versionCode;
	private int fileSize;

	public VersionBean() {

	}
	
	public String getFileName() {
		// Rebuilt from the version name with a fixed prefix on every call, so the field only
		// mirrors the most recent call; getApkFileName and getLocalPath add ".apk" to this result.
		fileName = "WechatHeadline_" + getVersionName();
		return fileName;
	}

	public String getLocalPath() {
		// Plain concatenation with no separator added, so the download directory string itself has
		// to end with one.
		return FileUtils.getDownloadDir() + getFileName() + ".apk";
	}

	public String getApkFileName() {
		return getFileName() + ".apk";
	}

	/**
	 * 设置文件长度,字符串转int
	 */
	public void setFileSize(String file_size) {
		// A missing size is stored as -1; a non-numeric string makes Integer.parseInt throw a
		// NumberFormatException.
		if (file_size == null) {
			fileSize = -1;
		} else {
			fileSize = Integer.parseInt(file_size);
		}
	}

	public String getVersionName() {
		// A null name reads back as an empty string, so the dialogs and the derived file name get
		// "" instead of null.
		return (versionName == null) ? "" : versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getUpdateTime() {
		return (updateTime == null) ? "" : updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public void setControl(int control) {
		this.control = control;
	}

	public boolean isForceUpdate() {
		return forceUpdate;
	}

	public void setForceUpdate(boolean forceUpdate) {
		this.forceUpdate = forceUpdate;
	}

	public String getUpdateUrl() {
		return updateUrl;
	}

	public void setUpdateUrl(String updateUrl) {
		this.updateUrl = updateUrl;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionDesp() {
		// Returned exactly as it was set, with no null mapping; the dialogs call trim on the
		// result.
		return versionDesp;
	}

	public void setVersionDesp(String versionDesp) {
		this.versionDesp = versionDesp;
	}

	public boolean isDownloadInBackground() {
		return this.downloadInBackground;
	}

	public void setDownloadInBackground(boolean isNeedDownloadInBackground) {
		this.downloadInBackground = isNeedDownloadInBackground;
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String notAllowDownloadInBackgroundChannelId) {
		this.channelId = notAllowDownloadInBackgroundChannelId;
	}

	@Override
	public String toString() {
		// control and fileSize have no getters and are read only here.
		return "versionName = " + versionName + "\n" 
				+ "versionDesp = " + versionDesp + "\n"
				+ "updateUrl = " + updateUrl + "\n" 
				+ "isNeedForceUpdate = " + forceUpdate + "\n"
				+ "isNeedDownloadInBackground = " + downloadInBackground + "\n"
				+ "notAllowDownloadInBackgroundChannelId = " + channelId + "\n"
				+ "updateTime = " + updateTime + "\n"
				+ "control = " + control +  "\n"
				+ "fileSize = " + fileSize;
	}
}
