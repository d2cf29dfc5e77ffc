/*
 * Callback contract for request results, mirroring the library's response handler callbacks. The
 * clients cast getResponseHandler's result to the library's handler type before sending.
 */
package com.bellatro.bnote.net.response;

import org.apache.http.Header;

public interface IHttpResponseHandle {

	public void onStart();

	public void onFinish();

	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody);

	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);

	public void onRetry(int retryNo);

	public void onProgress(int bytesWritten, int totalSize);

	public void onCancel();

	public IHttpResponseHandle getResponseHandler();
}
