/*
 * Fragment counterpart of the activity HTTP base: it sends requests through a JTHttpProxy bound to
 * the host activity and gets results through the OnHttpCallback methods. Setup runs in
 * onActivityCreated because the proxy, the dialog and the handler all need mActivity. One response
 * handler is shared by every request, and each request method records its id for getWhichRequest
 * before sending.
 */
package com.bellatro.bnote.base;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.bellatro.bnote.net.HttpHelper;
import com.bellatro.bnote.net.OnHttpCallback;
import com.bellatro.bnote.net.request.JTHttpProxy;
import com.bellatro.bnote.net.request.JTHttpRequestParams;
import com.bellatro.bnote.net.response.HttpResponseBaseInfo;
import com.bellatro.bnote.net.response.IHttpResponseHandle;
import com.bellatro.bnote.sign.LoginActivity;
import com.bellatro.bnote.util.LogUtil;
import com.bellatro.bnote.widget.SimpleProgressDialog;

import org.apache.http.Header;

public abstract class BaseHttpFragment extends BaseFragment implements OnHttpCallback {
	protected static String TAG;
	protected Gson gson;
	protected JsonParser parser;
	private JTHttpProxy httpProxy;
	/**
	 * Keeps only the latest request id; there is no setter, so only the request methods change it.
	 */
	private int whichRequest;// 所进行的请求
	private IHttpResponseHandle responesHandler = null;

	protected Dialog loadingDialog = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		gson = new Gson();
		parser = new JsonParser();
		httpProxy = new JTHttpProxy(mActivity);
		// The handler and its dialog are built only when none exists, so every request from this
		// fragment shares them.
		if (responesHandler == null) {
			loadingDialog = SimpleProgressDialog.createDialog(mActivity);
			loadingDialog.setTitle("正在加载...");
			HttpHelper.ResponseHandlerBuilder builder = new HttpHelper.ResponseHandlerBuilder();
			// The host's parent activity is passed along with the dialog; getParent() returns null
			// when the host is not embedded in another activity.
			builder.setDialog(loadingDialog, mActivity.getParent());
			builder.setCallback(this);
			responesHandler = builder.build();
		}
	}

	@Override
	public void onHttpSuccess(int whichRequest, int statusCode,
			Header[] headers, HttpResponseBaseInfo responseContent) {
		switch (responseContent.getRet()) {
		// ret 2 is the not-logged-in result: the account is logged out, the login screen is
		// opened, and the whole host activity is finished, not just this fragment.
		case 2:
			// 清除用户的信息
			mAccount.logout();
			// 跳转到登录界面
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setClass(mActivity, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			// 关闭当前界面
			mActivity.finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onHttpFailtrue(int whichRequest, int statusCode,
			Header[] headers, Throwable error,
			HttpResponseBaseInfo responseContent) {
		// Unlike the activity version, this logs without a debug check; responseContent and error
		// must be non-null because both are dereferenced.
		LogUtil.d(TAG, "statusCode=" + statusCode + ","
					+ responseContent.toString());
		getHelper().showMessage(responseContent.getMsg());
		error.printStackTrace();
	}

	@Override
	public void onFinish(int whichRequest) {

	}

	protected void httpGet(String url, JTHttpRequestParams params,
			int whichRequest) {
		this.whichRequest = whichRequest;
		httpProxy.get(url, params, responesHandler);
	}

	/**
	 * Public, unlike the other request methods, so code outside the fragment's subclasses can post
	 * through it; the id is stored before sending.
	 */
	public void httpPost(String url, JTHttpRequestParams params,
			int whichRequest) {
		this.whichRequest = whichRequest;
		httpProxy.post(url, params, responesHandler);
	}
	
	protected void httpPut(String url, JTHttpRequestParams params,
			int whichRequest) {
		this.whichRequest = whichRequest;
		httpProxy.put(url, params, responesHandler);
	}

	protected void httpDelete(String url, int whichRequest) {
		this.whichRequest = whichRequest;
		httpProxy.delete(url, responesHandler);
	}

	@Override
	public int getWhichRequest() {
		return whichRequest;
	}

}
