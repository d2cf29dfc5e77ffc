/*
 * Shared base for the request proxies. It turns relative request paths into full server URLs and
 * checks connectivity before a request goes out. When the network is down, it posts to a
 * main-looper handler, so the warning is shown on the UI thread whichever thread made the call.
 * Subclasses set mContext and helper in their constructors; helper is read only when that message
 * is handled.
 */
package com.bellatro.bnote.net.request;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bellatro.bnote.util.ActivityHelper;
import com.bellatro.bnote.util.HttpUtils;

public abstract class BaseProxy {

	/**
	 * Read once, when the class loads, from the bnote.server.url system property, with a built-in
	 * default.
	 */
	private static final String BASE_URL = System.getProperty("bnote.server.url", "http://app.company.example/bnote-phone/");

	protected Context mContext = null;

	protected ActivityHelper helper = null;

	/**
	 * A relative url keeps only its path, so "user/list?x=1" becomes BASE_URL + "user/list". An
	 * absolute url passes through unchanged.
	 */
	protected String getRealUrl(String url) {
		Uri uri = Uri.parse(url);
		if (!uri.isAbsolute()) {
			return BASE_URL + uri.getPath();
		} else {
			return url;
		}
	}

	public String getImageUrl(String url) {
		Uri uri = Uri.parse(url);
		return BASE_URL + "/" + "resources/" + uri.getPath();

	}

	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			helper.showMessage("网络链接异常，请检查网络链接");
		}
	};

	protected boolean networkAvaiable() {
		boolean bFlag = false;
		if (!HttpUtils.isNetworkAvaiable(mContext)) {
			// show the message on the main thread
			handler.sendEmptyMessage(0);
		} else {
			bFlag = true;
		}
		return bFlag;
	}
}
