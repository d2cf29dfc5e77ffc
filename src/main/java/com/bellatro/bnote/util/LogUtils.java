package com.bellatro.bnote.util;

/**
 * Stack traces, printed only in debug builds.
 */
public class LogUtils {

	public static void printStackTrace(Throwable e) {
		if (LogUtil.isBebug()) {
			e.printStackTrace();
		}
	}
}
