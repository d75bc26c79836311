/*
 * Decides whether an update is needed by comparing the version from a classpath properties file
 * with a version line fetched from the portal, and fetches the portal's update message text. The
 * local version is read once and kept in a static field. Network failures are swallowed:
 * getLatestVersion and getUpdateMessage then return their initial empty string, and checkUpdate
 * turns any exception into false.
 */
package com.aliyun.odps.xlib.autoupdate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

public class CheckUpdateTool {
	/**
	 * Cache for getLocalVersion; only a non-null result is kept, so a missing property is looked
	 * up again on later calls.
	 */
	private static String localVersion = null;
	
	public static void main(String[] args){
		try{
			String localversion = getLocalVersion();
			// This second call returns the cached value without reopening the resource.
			localversion = getLocalVersion();
			System.out.println(localversion);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public static boolean checkUpdate() {
		try {
			String version = getLocalVersion();
			// A local version that cannot be determined is treated as needing an update.
			if (version == null || version.length() < 0) {
				return true;
			}
			String newversion = getLatestVersion();
			if (version.compareToIgnoreCase(newversion) == 0) {
				return false;
			}
			// Dotted parts are compared as integers, so 1.2.3 against 1.10 finds 2 < 10 at the
			// second part and returns true; a non-numeric part throws and ends in the catch as
			// false.
			String[] v = version.split("\\.");
			String[] nv = newversion.split("\\.");
			int len = v.length > nv.length ? nv.length : v.length;
			for (int i = 0; i < len; i++) {
				int v1 = Integer.parseInt(v[i]);
				int nv1 = Integer.parseInt(nv[i]);
				if (v1 < nv1) {
					return true;
				} else if (v1 > nv1) {
					return false;
				}
			}
			// With equal common parts, the longer local version counts as newer: 1.2.1 against 1.2
			// gives false, while 1.2 against 1.2.1 gives true.
			if (v.length > nv.length) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public static String getLocalVersion(){
		if(null == localVersion){
			try{
				InputStream in = CheckUpdateTool.class.getResourceAsStream(UpdateConstant.LOCAL_VERSION_FILE_PATH);
				Properties p = new Properties();
				p.load(in);
				localVersion = p.getProperty("version");
			}catch(IOException ex){
				ex.printStackTrace();
			}
		}
		return localVersion;
	}
	
	private static String getLatestVersion(){
		String ver = "";
		try{
			URL target = new URL(UpdateConstant.XLAB_PORTAL_LATEST_VERSION_URL);
	        HttpURLConnection conn = (HttpURLConnection) target.openConnection();
	        conn.setDoOutput(true);
	        conn.setDoInput(true);
	        conn.setRequestMethod("GET");
	        conn.setRequestProperty("Content-Type", "text/xml");
	        conn.setRequestProperty("Accept", "text/xml");
	        conn.setConnectTimeout(30*1000);
	        conn.setReadTimeout(30*1000);
	        conn.connect();

	        // Anything other than HTTP success leaves the version empty
	        int code = conn.getResponseCode();
	        boolean success = code >= 200 && code < 300;
	        if (success) {
	            String result = "";
	            BufferedReader in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
	            // Only the first line of the body is taken as the version.
	            ver = in.readLine();	           
	        }
		}catch(Exception e){
		}
        return ver;
	}
	public static String getUpdateMessage(){
		String msg = "";
		try{
			URL target = new URL(UpdateConstant.XLAB_PORTAL_UPDATEMSG_URL);
	        HttpURLConnection conn = (HttpURLConnection) target.openConnection();
	        conn.setDoOutput(true);
	        conn.setDoInput(true);
	        conn.setRequestMethod("GET");
	        conn.setRequestProperty("Content-Type", "text/xml");
	        conn.setRequestProperty("Accept", "text/xml");
	        // This request uses 10-second timeouts rather than the 30 seconds used for the version
	        // and download requests.
	        conn.setConnectTimeout(10*1000);
	        conn.setReadTimeout(10*1000);
	        conn.connect();
	     
	        int code = conn.getResponseCode();
	        boolean success = code >= 200 && code < 300;
	        if (success) {
	            String result = "";
	            BufferedReader in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
	            String tmp = in.readLine();	            
	            // All lines are joined, each followed by a newline, so a two-line body becomes
	            // "a\nb\n".
	            while(tmp != null){
		            msg += (tmp+"\n");
		            tmp = in.readLine();
	            }
	        }
		}catch(Exception e){
		}
		return msg;
	}
}
