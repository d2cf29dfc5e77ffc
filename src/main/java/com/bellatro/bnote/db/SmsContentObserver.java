package com.bellatro.bnote.db;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.bellatro.bnote.consts.UniqueCode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Watches the SMS store. On each change it reads the newest inbox message and, when it holds a
 * 4-digit code, sends the handler message SIGN_MESSAGE_GET_TOKEN with the code under "sms_code".
 */
public class SmsContentObserver extends ContentObserver {

	private static final Pattern CODE = Pattern.compile("(?<!\\d)\\d{4}(?!\\d)");
	private final Handler mHandler;
	private final Context mContext;

	public SmsContentObserver(Handler handler, Context context) {
		super(handler);
		mHandler = handler;
		mContext = context;
	}

	@Override
	public void onChange(boolean selfChange) {
		Cursor c = mContext.getContentResolver().query(Uri.parse("content://sms/inbox"),
				new String[] { "body" }, null, null, "date desc");
		if (c == null) {
			return;
		}
		try {
			if (c.moveToFirst()) {
				Matcher m = CODE.matcher(String.valueOf(c.getString(0)));
				if (m.find()) {
					Message msg = mHandler.obtainMessage(UniqueCode.SIGN_MESSAGE_GET_TOKEN);
					Bundle data = new Bundle();
					data.putString("sms_code", m.group());
					msg.setData(data);
					msg.sendToTarget();
				}
			}
		} finally {
			c.close();
		}
	}
}
