package com.bellatro.bnote.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.bellatro.bnote.R;

/**
 * A small loading dialog: a spinner over one line of text (default "正在加载...").
 */
public class SimpleProgressDialog extends Dialog {

	private SimpleProgressDialog(Context context) {
		super(context, R.style.SimpleProgressDialog);
		setContentView(R.layout.simple_progress_dialog);
	}

	public static SimpleProgressDialog createDialog(Context context) {
		return new SimpleProgressDialog(context);
	}

	public SimpleProgressDialog setMessage(String message) {
		((TextView) findViewById(R.id.simple_progress_message)).setText(message);
		return this;
	}
}
