/*
 * Base for response handlers. The library supplies the callback plumbing, and getResponseHandler
 * hands back this same object.
 */
package com.bellatro.bnote.net.response;

import com.loopj.android.http.AsyncHttpResponseHandler;

public abstract class JTHttpResponseHandler extends AsyncHttpResponseHandler implements IHttpResponseHandle {

	@Override
	public final IHttpResponseHandle getResponseHandler() {
		return this;
	}

}
