/*
 * Comparator that orders the adapter's mixed calendar items by start time: a birthday string
 * parsed with DateUtil.parseToChinaDate, the map's dtstart string, or a Biz's remindTime. Both
 * arguments are resolved the same way, and a map without dtstart, or any other type, throws
 * RuntimeException.
 */
package com.bellatro.bnote.calendar;

import android.text.TextUtils;

import com.bellatro.bnote.pojo.BirthDayInfo;
import com.bellatro.bnote.pojo.Biz;
import com.bellatro.bnote.util.DateUtil;

import java.util.Comparator;
import java.util.HashMap;

class CalendarEventOrderByTime implements Comparator<Object> {
	@Override
	public int compare(Object obj1 , Object obj2) {
		
		long firstTime = 0;
		if (obj1 instanceof BirthDayInfo) {
			String birthday = ((BirthDayInfo)obj1).birthday;
			firstTime = DateUtil.parseToChinaDate(birthday);
		} else if (obj1 instanceof HashMap) {
			@SuppressWarnings("unchecked")
			String dtstart = ((HashMap<String, String>)obj1).get("dtstart");
			// isEmpty covers both a missing key and an empty string.
			if (TextUtils.isEmpty(dtstart)) {
				throw new RuntimeException("The parameter map haven't dtstart key");
			}
			firstTime = Long.valueOf(dtstart);
		} else if (obj1 instanceof Biz) {
			Biz event = (Biz)obj1;
			firstTime = event.remindTime;
		} else {
			throw new RuntimeException("Type parameter mismatch");
		}
		long secondTime = 0;
		if (obj2 instanceof BirthDayInfo) {
			String birthday = ((BirthDayInfo)obj2).birthday;
			secondTime = DateUtil.parseToChinaDate(birthday);
		} else if (obj2 instanceof HashMap) {
			@SuppressWarnings("unchecked")
			String dtstart = ((HashMap<String, String>)obj2).get("dtstart");
			if (TextUtils.isEmpty(dtstart)) {
				throw new RuntimeException("The parameter map haven't dtstart key");
			}
			secondTime = Long.valueOf(dtstart);
		} else if (obj2 instanceof Biz) {
			Biz event = (Biz)obj2;
			secondTime = event.remindTime;
		} else {
			throw new RuntimeException("Type parameter mismatch");
		}
		
		// Compares explicitly instead of subtracting, so far-apart longs cannot overflow an int
		// result; e.g. 1000 vs 2000 gives -1, and equal times give 0.
		return firstTime < secondTime ? -1 : (firstTime == secondTime ? 0 : 1);
	}
}
