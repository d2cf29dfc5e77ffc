/*
 * Gives every OnHttpCallback method an empty body, so a caller can subclass it and override only
 * the callbacks it needs.
 */
package com.bellatro.bnote.net;

import com.bellatro.bnote.net.response.HttpResponseBaseInfo;

import org.apache.http.Header;

/**
 * 封装{@link OnHttpCallback}的匿名实现，在创建{@link IHttpResponseHandle}时
 * 可以简化代码，可选覆盖特定的方法
 */
public class HttpCallbackAdapter implements OnHttpCallback {

	@Override
	public void onHttpSuccess(int whichRequest, int statusCode, Header[] headers,
			HttpResponseBaseInfo responseContent) {
	}

	@Override
	public void onHttpFailtrue(int whichRequest, int statusCode, Header[] headers, Throwable error,
			HttpResponseBaseInfo responseContent) {
	}

	@Override
	public int getWhichRequest() {
		// Returns 0 rather than -1, so HttpHelper treats such requests as id 0 and caches their
		// build type under that key.
		return 0;
	}

	@Override
	public void onFinish(int whichRequest) {
	}

}
