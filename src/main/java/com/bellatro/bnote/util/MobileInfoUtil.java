package com.bellatro.bnote.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class MobileInfoUtil {

	/** The SIM's own number as the phone knows it (may be null or empty, e.g. "+8613800138000"). */
	public static String getPhoneNumber(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getLine1Number();
	}
}
