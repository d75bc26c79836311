/*
 * Holds the portal endpoints, all built from one base address, and the local file names used by
 * the update classes.
 */
package com.aliyun.odps.xlib.autoupdate;

public class UpdateConstant {
	private static final String XLAB_POARTAL = "http://update-server.example/portal";
	//几个servlet地址
	public static final String XLAB_PORTAL_LATEST_VERSION_URL = XLAB_POARTAL+"/getVersionAction?isNew=true";
	public static final String XLAB_PORTAL_UPDATEMSG_URL = XLAB_POARTAL+"/getUpdateMessageAction";
	public static final String XLAB_PORTAL_DOWNLOAD_URL = XLAB_POARTAL+"/downloadAction";
	public static final String XLAB_POATAL_SAVE_LOGIN_INFO_URL = XLAB_POARTAL+"/saveLoginInfoAction";
	//文件位置
	public static final String LOCAL_VERSION_FILE_PATH = "/version.properties";
	/**
	 * Resolved against the base directory passed to AutoUpdateTool.
	 */
	public static final String LOCAL_ZIP_FILE_PATH = "XLab.zip";
	public static final String LOCAL_JAR_FILE_NAME = "XLab.jar";
}
