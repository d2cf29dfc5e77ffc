/*
 * Adapts the app's request interface onto the asynchronous AsyncHttpClient. Each verb unwraps the
 * app's parameter wrapper into the library's RequestParams, logs the call when LogUtil.isBebug()
 * is true, and hands it to the library with the context stored at construction. The handler's
 * getResponseHandler result is cast to ResponseHandlerInterface, so callers must pass a handler
 * that returns such an object, as JTHttpResponseHandler does. A null handler fails with
 * NullPointerException.
 */
package com.bellatro.bnote.net.request;

import android.content.Context;

import com.bellatro.bnote.net.IHttpConnectable;
import com.bellatro.bnote.net.response.IHttpResponseHandle;
import com.bellatro.bnote.util.LogUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

public class JTHttpClient extends AsyncHttpClient implements IHttpConnectable {
	/**
	 * Uses JTHttpProxy's name, so this client's log lines appear under that tag.
	 */
	private final static String TAG = JTHttpProxy.class.getSimpleName();
	private Context context;

	protected JTHttpClient(Context context) {
		this.context = context;
	}

	@Override
	public void get(String url, JTHttpRequestParams params, IHttpResponseHandle handler) {
		// A null wrapper is passed on as null RequestParams, so the request goes out with no
		// parameters.
		RequestParams requestParams = null;
		if (params != null) {
			requestParams = params.getRequestParams();
		}
		printLog(url, requestParams);
		get(context, url, requestParams, (ResponseHandlerInterface) handler.getResponseHandler());
	}

	@Override
	public void post(String url, JTHttpRequestParams params, IHttpResponseHandle handler) {
		RequestParams requestParams = null;
		if (params != null) {
			requestParams = params.getRequestParams();
		}
		printLog(url, requestParams);
		post(context, url, requestParams, (ResponseHandlerInterface) handler.getResponseHandler());
	}

	@Override
	public void put(String url, JTHttpRequestParams params, IHttpResponseHandle handler) {
		RequestParams requestParams = null;
		if (params != null) {
			requestParams = params.getRequestParams();
		}
		printLog(url, requestParams);
		put(context, url, requestParams, (ResponseHandlerInterface) handler.getResponseHandler());
	}

	@Override
	public void delete(String url, IHttpResponseHandle handler) {
		printLog(url, null);
		delete(context, url, (ResponseHandlerInterface) handler.getResponseHandler());
	}

	/**
	 * Writes "url:", the url, "?" and the params text. With null params the line ends in a bare
	 * "?".
	 */
	private void printLog(String url, RequestParams params) {
		if (LogUtil.isBebug()) {
			String paramsstr = params == null ? "" : params.toString();
			LogUtil.d(TAG, "url:" + url + "?" + paramsstr);
		}
	}

}
