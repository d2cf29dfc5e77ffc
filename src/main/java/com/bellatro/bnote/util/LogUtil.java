package com.bellatro.bnote.util;

import android.util.Log;

import com.bellatro.bnote.BuildConfig;

/**
 * Debug logging, on only in debug builds. A null tag is logged under "bnote".
 */
public class LogUtil {

	public static boolean isBebug() {
		return BuildConfig.DEBUG;
	}

	public static void d(String tag, String msg) {
		if (isBebug()) {
			Log.d(tag == null ? "bnote" : tag, String.valueOf(msg));
		}
	}

	public static void v(String tag, String msg) {
		if (isBebug()) {
			Log.v(tag == null ? "bnote" : tag, String.valueOf(msg));
		}
	}
}
