package com.bellatro.bnote.util;

import android.content.Context;
import android.text.Html;

import java.util.UUID;
import java.util.regex.Pattern;

public class StringUtils {

	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	/** True for null or "". */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/** An 11-digit mainland mobile number, such as 13800138000. */
	public static boolean isMobile(String str) {
		return str != null && MOBILE.matcher(str).matches();
	}

	public static boolean isEmail(String str) {
		return str != null && EMAIL.matcher(str.trim()).matches();
	}

	/** A new random id, used as the app's own id of a record. */
	public static String getUUID() {
		return UUID.randomUUID().toString();
	}

	/** The string resource formatted with args, read as HTML. */
	public static CharSequence getFormatedString(Context context, int resId, Object... args) {
		return Html.fromHtml(context.getString(resId, args));
	}
}
