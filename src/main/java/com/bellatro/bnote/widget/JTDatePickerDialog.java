/*
 * The platform date picker dialog with the title "选择日期"; the caller's OnDateSetListener receives
 * the chosen date.
 */
package com.bellatro.bnote.widget;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * 日期选择对话框: 选定日期后由调用者的监听器决定是否接受
 */
public class JTDatePickerDialog extends DatePickerDialog {

	public JTDatePickerDialog(Context context, OnDateSetListener callBack,
			int year, int monthOfYear, int dayOfMonth) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
		setTitle("选择日期");
	}
}
