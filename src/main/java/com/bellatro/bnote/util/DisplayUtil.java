/*
 * Converts dp or sp to pixels, adding 0.5 so truncation rounds to nearest.
 */
package com.bellatro.bnote.util;

public class DisplayUtil {

	public static int dip2px(float dip, float density) {
		return (int) (dip * density + 0.5f);
	}

	public static int sp2px(float sp, float scaledDensity) {
		return (int) (sp * scaledDensity + 0.5f);
	}
}
