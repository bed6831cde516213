/*
 * Reads the Play Store listing page for a package and pulls out the version text. Separately, it
 * tells whether the device is a Samsung on API level 21 or 22.
 */
package com.velvonia.app.mgf.util;

import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class VersionChecker {
	
	/**
	 * Returns null on any connection or read exception. With a non-200 response or a page lacking
	 * the softwareVersion marker, the page text is empty or unmatched and it also returns null.
	 * Lines are joined without separators, and only the connect timeout is set. It does network
	 * I/O, so it cannot run on the main thread.
	 */
	public static String getMarketVersionFast(String packageName) {
		String version = null;
		String source = "";
		
		try {
			URL marketUrl = new URL("https://play.google.com/store/apps/details?id=" + packageName);
			HttpURLConnection conn = (HttpURLConnection) marketUrl.openConnection();
			if (conn == null) {
				return null;
			}

			try {
				conn.setConnectTimeout(5000);
				conn.setUseCaches(false);
				conn.setDoOutput(false);
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
						String buffer = "";
						while ((buffer = reader.readLine()) != null) {
							source += buffer;
						}
					}
				}
			} finally {
				conn.disconnect();
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		String versionStartToken = "softwareVersion\">";
			int varStartIndex = source.indexOf(versionStartToken);
			if(varStartIndex != -1) {
				varStartIndex += versionStartToken.length();
				// The version is the text between the marker and the next "<" within the following
				// 100 characters, trimmed.
				String versionText = source.substring(varStartIndex, Math.min(varStartIndex + 100, source.length()));
				
				version = versionText.substring(0, versionText.indexOf("<"));
				version = version.trim();
			}
		return version;
	}
	
	public static boolean isBrokenSamsungDevice() {
	    return (Build.MANUFACTURER.equalsIgnoreCase("samsung") && isBetweenAndroidVersions(Build.VERSION_CODES.LOLLIPOP
	        , Build.VERSION_CODES.LOLLIPOP_MR1));
	}

	  /**
	   * @param min The minimum sdk version intended.
	   * @param max The maximum sdk version intended.
	   * @return Returns true if the current android framework version is between min and max.
	   */
	  private static boolean isBetweenAndroidVersions(int min, int max) {
	    return Build.VERSION.SDK_INT >= min && Build.VERSION.SDK_INT <= max;
	  }

}
