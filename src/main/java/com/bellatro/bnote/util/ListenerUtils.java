package com.bellatro.bnote.util;

import android.content.DialogInterface;

public class ListenerUtils {

	/** An alert's OK button that only closes the alert. */
	public static final DialogInterface.OnClickListener ALERT_DIALOG_OK_CLICK = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};
}
