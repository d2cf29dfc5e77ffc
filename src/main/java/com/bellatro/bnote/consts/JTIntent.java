/*
 * Intent subclass that adds no behaviour: each constructor passes its arguments straight to the
 * matching Intent constructor, and the class also holds the action string for the sync-complete
 * broadcast.
 */
package com.bellatro.bnote.consts;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intent 基类
 */
public class JTIntent extends Intent {

	private static final String TAG = JTIntent.class.getSimpleName();
	
	/**
	 * 同步完成
	 */
	public static final String ACTION_SYNC_DATA_COMPLETE = "android.intent.action.SYNC_DATA_COMPLETE";

	public JTIntent() {
		super();
	}

	public JTIntent(Context packageContext, Class<?> cls) {
		super(packageContext, cls);
	}

	/**
	 * Copy constructor: the Intent(Intent) constructor copies the action, data, extras and other
	 * fields of o.
	 */
	public JTIntent(Intent o) {
		super(o);
	}

	public JTIntent(String action, Uri uri, Context packageContext, Class<?> cls) {
		super(action, uri, packageContext, cls);
	}

	public JTIntent(String action, Uri uri) {
		super(action, uri);
	}

	public JTIntent(String action) {
		super(action);
	}
}
