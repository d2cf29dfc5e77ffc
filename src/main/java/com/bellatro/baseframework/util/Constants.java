/*
 * Holds one shared compile-time boolean, LOG, which is set to true.
 */
package com.bellatro.baseframework.util;

public class Constants {
	public final static boolean LOG = true;   // 日志开关
}
