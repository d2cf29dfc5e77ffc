/*
 * Checks whether a string contains any of a fixed set of punctuation characters; a null string
 * throws.
 */
package com.bellatro.baseframework.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    // 包含特殊字符
	public static boolean checkStr(String str) 
	{
		Pattern p = Pattern.compile("[-,.?:;'\"!`]");
		Matcher m = p.matcher(str);
		return m.find();
	}
}
