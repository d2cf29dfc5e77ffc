/*
 * Base for activities that send HTTP requests through a JTHttpProxy and get the results back
 * through the OnHttpCallback methods. onCreate builds one response handler, wired to a loading
 * dialog and to this activity, and every call to httpGet, httpPost, httpPut and httpDelete reuses
 * it. Each call first stores its request id so that callback code can read it back through
 * getWhichRequest. Success handling here reacts only to a not-logged-in result; subclasses
 * override onHttpSuccess for everything else.
 */
package com.bellatro.bnote.base;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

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

public abstract class BaseHttpActivity extends BaseActivity implements
		OnHttpCallback,View.OnClickListener {
	protected static String TAG = BaseHttpActivity.class.getSimpleName();
	protected Gson gson;
	protected JsonParser parser;
	protected JTHttpProxy httpProxy;
	/**
	 * Holds only the id of the most recently started request; each new call overwrites the
	 * previous id whether or not that request has finished.
	 */
	private int whichRequest;// 所进行的请求
	protected IHttpResponseHandle responesHandler = null;
	protected Dialog loadingDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gson = new Gson();
		parser = new JsonParser();
		httpProxy = new JTHttpProxy(this);
		// The handler and its dialog are built only when no handler has been set, so one handler
		// serves every request of this activity.
		if (responesHandler == null) {
			loadingDialog = SimpleProgressDialog.createDialog(this);
			loadingDialog.setTitle("正在加载...");
			HttpHelper.ResponseHandlerBuilder builder = new HttpHelper.ResponseHandlerBuilder();
			builder.setDialog(loadingDialog, getParent());
			builder.setCallback(this);
			responesHandler = builder.build();
		}
	}

	@Override
	public void onHttpSuccess(int whichRequest, int statusCode,
			Header[] headers, HttpResponseBaseInfo responseContent) {
		switch (responseContent.getRet()) {
		// For ret 2 the local account state is cleared, the login screen is opened and this screen
		// is closed; any other ret value is left to subclasses.
		case 2:// 未登录
			//清除用户的信息
			mAccount.logout();
			//跳转到登录界面
			Intent intent=new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setClass(this,LoginActivity.class);
			// If a LoginActivity is already in the task, CLEAR_TOP closes the activities above it
			// instead of adding another one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			// 关闭当前界面
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onHttpFailtrue(int whichRequest, int statusCode,
			Header[] headers, Throwable error,
			HttpResponseBaseInfo responseContent) {
		// Logging is skipped unless LogUtil reports debug mode; responseContent and error are
		// dereferenced here and below, so both must be non-null.
		if (LogUtil.isBebug()) {
			LogUtil.d(TAG, "statusCode=" + statusCode + ","
					+ responseContent.toString());
		}
		getHelper().showMessage(responseContent.getMsg());
		error.printStackTrace();
	}

	@Override
	public void onFinish(int whichRequest) {

	}

	protected void httpGet(String url, JTHttpRequestParams params,
			int whichRequest) {
		this.whichRequest = whichRequest;
		// The id is stored before sending, so it is already set when the callbacks read it.
		httpProxy.get(url, params, responesHandler);
	}

	protected void httpPost(String url, JTHttpRequestParams params,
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

	public void setWhichRequest(int whichRequest) {
		this.whichRequest = whichRequest;
	}

}
