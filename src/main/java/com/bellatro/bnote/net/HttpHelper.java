/*
 * Builds the response handler passed to the HTTP proxy, which converts responses into
 * HttpResponseBaseInfo objects and forwards them to an OnHttpCallback. A ResponseHandlerBuilder
 * needs setCallback before its handler runs, because every handler method dereferences the
 * callback; setDialog and setBuildType are optional. In onStart the handler reads the request id,
 * fixes the build type and shows the dialog. parseResponeContent uses that build type to choose
 * between JSON parsing and raw bytes. Every failure, including a parse error, reaches
 * onHttpFailtrue with ret 0 and a message.
 */
package com.bellatro.bnote.net;

import android.app.Activity;
import android.app.Dialog;
import android.util.SparseArray;

import com.bellatro.bnote.net.response.HttpResponseBaseInfo;
import com.bellatro.bnote.net.response.HttpResponseRawInfo;
import com.bellatro.bnote.net.response.HttpResponseStringInfo;
import com.bellatro.bnote.net.response.IHttpResponseHandle;
import com.bellatro.bnote.net.response.JTHttpResponseHandler;
import com.bellatro.bnote.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;

import org.apache.http.Header;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpHelper {

	/**
	 * Read in onFinish to choose between dismissing the dialog directly and posting the dismissal
	 * to the activity's UI thread.
	 */
	static boolean isMainThread;

	public enum BuildType {
		BUILD_TYPE_RAW, BUILD_TYPE_STRING
	}

	/**
	 * 用于创建符当应用场景的线程回调对象{@link IHttpResponseHandle}
	 */
	public static class ResponseHandlerBuilder {

		String TAG = getClass().getSimpleName();
		OnHttpCallback mCallback;
		Dialog mDialog;
		Activity mActivity;

		/**
		 * Per-builder map from request id to build type; the first type recorded for an id is
		 * kept.
		 */
		SparseArray<BuildType> mTypeCache = new SparseArray<>();
		BuildType mBuildType = BuildType.BUILD_TYPE_STRING;

		/**
		 * Holds the most recent handler; each call to build replaces it.
		 */
		private JTHttpResponseHandler mResponesHandler;

		/**
		 * 设置操作的对话框
		 * 
		 * @param dialog
		 * @param activity
		 * @return
		 */
		public ResponseHandlerBuilder setDialog(Dialog dialog, Activity activity) {
			// Both are needed: the dialog is shown and dismissed only through the activity's UI
			// thread or while isMainThread is set.
			this.mDialog = dialog;
			this.mActivity = activity;
			return this;
		}

		/**
		 * 设置回调
		 * 
		 * @param callback
		 * @return
		 */
		public ResponseHandlerBuilder setCallback(OnHttpCallback callback) {
			this.mCallback = callback;
			return this;
		}

		public ResponseHandlerBuilder setBuildType(BuildType type) {
			this.mBuildType = type;
			return this;
		}

		/**
		 * httpResponseHandlder构造器
		 * 
		 * @return
		 */
		public IHttpResponseHandle build() {
			mResponesHandler = new JTHttpResponseHandler() {
				// which stays -1 until onStart; an id of -1 skips the type cache.
				int which = -1;

				@Override
				public void onStart() {
					which = mCallback.getWhichRequest();
					LogUtil.d(TAG, "回调请求类型:" + which);
					if (which != -1) {
						// 以第一次出现的回调类型为准，也就是说第一次回调返回类型不一致时，请在JTHttpResponeHandler的每个回调方法中实现
						if (mTypeCache.indexOfKey(which) < 0) {
							mTypeCache.put(which, mBuildType);
						} else {
							mBuildType = mTypeCache.get(which);
						}
					}

					if (mDialog != null && mActivity != null) {
						// Posted to the UI thread because onStart may run off it, and a dialog
						// must be shown on the UI thread.
						mActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mDialog.show();
							}
						});
					}
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					try {
						// A parse or decoding error becomes a failure callback with ret 0, even
						// when the HTTP status was a success.
						HttpResponseBaseInfo info = parseResponeContent(responseBody);
						mCallback.onHttpSuccess(which, statusCode, headers, info);
					} catch (JSONException e) {
						HttpResponseBaseInfo info = new HttpResponseBaseInfo();
						info.setMsg("很抱歉，服务器受伤了，正在努力治疗中...");
						info.setRet(0);
						mCallback.onHttpFailtrue(which, statusCode, headers, e, info);
					} catch (UnsupportedEncodingException e) {
						HttpResponseBaseInfo info = new HttpResponseBaseInfo();
						info.setMsg("对不起，本机似乎不支持UTF-8格式解码");
						info.setRet(0);
						mCallback.onHttpFailtrue(which, statusCode, headers, e, info);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					LogUtil.d(TAG, "statusCode:" + statusCode);
					HttpResponseBaseInfo info = new HttpResponseBaseInfo();
					info.setRet(0);
					// Checks run in this order: status 0, then socket timeout, then 500, 404 or
					// connect timeout; any other case uses the body text, so a 403 with body
					// "denied" gives the message "denied".
					if (statusCode == 0) {
						info.setMsg("网络出现故障...");
					} else if (error instanceof SocketTimeoutException) {
						info.setMsg("网速似乎不给力哟...");
					} else if (statusCode == 500 || statusCode == 404 || (error instanceof ConnectTimeoutException)) {
						info.setMsg("服务器在睡觉，请待会再试...");
					} else {
						try {
							String msg = new String(responseBody, "utf-8");
							info.setMsg(msg);
						} catch (UnsupportedEncodingException e) {
							info.setMsg("网速似乎不给力哟...");
						}
					}
					mCallback.onHttpFailtrue(which, statusCode, headers, error, info);
				}

				@Override
				public void onFinish() {
					// The dialog is dismissed only if it is showing; when off the main thread
					// without an activity, it is not dismissed here.
					if (null != mDialog && mDialog.isShowing()) {
						if (isMainThread) {
							mDialog.dismiss();
						} else if (null != mActivity) {
							mActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mDialog.dismiss();
								}
							});
						}
					}
					// The callback's onFinish runs after the dialog handling, whether the request
					// succeeded or failed.
					mCallback.onFinish(which);
				}
			};

			return mResponesHandler;
		}

		/**
		 * With the string type, the body is decoded as UTF-8 and parsed as JSON; "ret" and "msg"
		 * are required (getInt and getString throw when they are missing) and "data" is optional.
		 * For example, {"ret":1,"msg":"ok","data":{"id":3}} stores data as the text {"id":3}. With
		 * the raw type, the bytes are wrapped unparsed.
		 */
		final HttpResponseBaseInfo parseResponeContent(byte[] responseBody) throws JSONException, UnsupportedEncodingException {
			HttpResponseBaseInfo response = null;
			if (mBuildType == BuildType.BUILD_TYPE_STRING) {
				String responseContent = new String(responseBody, "utf-8");
				LogUtil.v(TAG, "服务器响应数据:" + responseContent);

				HttpResponseStringInfo strResponse = new HttpResponseStringInfo();
				JSONObject jsonObj = new JSONObject(responseContent);

				int ret = jsonObj.getInt("ret");
				strResponse.setRet(ret);

				String msg = jsonObj.getString("msg");
				strResponse.setMsg(msg);

				if (jsonObj.has("data")) {
					String data = jsonObj.getString("data");
					strResponse.setData(data);
				}
				response = strResponse;
			} else if (mBuildType == BuildType.BUILD_TYPE_RAW) {
				HttpResponseRawInfo rawResponse = new HttpResponseRawInfo();
				rawResponse.setRaw(responseBody);
				response = rawResponse;
			}
			return response;
		}
	}

}
