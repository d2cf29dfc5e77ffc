/*
 * Blocking counterpart of JTHttpProxy. Each verb checks connectivity, resolves a relative url
 * against the server base and runs the request through a JTSyncHttpClient, so the caller waits for
 * the response. The network warning is posted to the main looper, so it still reaches the UI when
 * this proxy runs on a background thread; the request itself is then skipped.
 */
package com.bellatro.bnote.net.request;

import android.content.Context;

import com.bellatro.bnote.net.IHttpConnectable;
import com.bellatro.bnote.net.response.IHttpResponseHandle;
import com.bellatro.bnote.util.ActivityHelper;

public class JTSyncHttpProxy extends BaseProxy implements IHttpConnectable {

	private JTSyncHttpClient client;

	public JTSyncHttpProxy(Context context) {
		super();
		mContext = context;
		helper = new ActivityHelper(context);
		client = new JTSyncHttpClient(context);
	}

	@Override
	public void get(String url, JTHttpRequestParams params, IHttpResponseHandle handler) {
		if (networkAvaiable()) {
			url = getRealUrl(url);
			client.get(url, params, handler);
		}
	}

	@Override
	public void post(String url, JTHttpRequestParams params, IHttpResponseHandle handler) {
		if (networkAvaiable()) {
			url = getRealUrl(url);
			client.post(url, params, handler);
		}
	}

	@Override
	public void put(String url, JTHttpRequestParams params, IHttpResponseHandle handler) {
		if (networkAvaiable()) {
			url = getRealUrl(url);
			client.put(url, params, handler);
		}
	}

	@Override
	public void delete(String url, IHttpResponseHandle handler) {
		if (networkAvaiable()) {
			url = getRealUrl(url);
			client.delete(url, handler);
		}
	}

}
