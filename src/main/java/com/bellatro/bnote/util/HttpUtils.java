/*
 * Checks connectivity through ConnectivityManager.
 */
package com.bellatro.bnote.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class HttpUtils {

	/** True when the device has a connected network. */
	public static boolean isNetworkAvaiable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no network is active, which yields false instead of
		// an exception.
		return info != null && info.isConnected();
	}
}
