/*
 * Shows either supplied HTML or a URL from the launching intent in a WebView with a progress bar
 * and a back button. onCreate inflates the layout, configures the WebView's clients and settings
 * from the intent extras and sets the title, while onResume performs the load once. The
 * WebViewClient toggles the progress bar around each page load and keeps link clicks inside this
 * WebView, and the chrome client takes the title from the page when no label was passed.
 */
package com.bellatro.bnote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.bellatro.bnote.base.BaseActivity;
import com.bellatro.bnote.util.StringUtils;

public class WebContentActivity extends BaseActivity {

	/** 传入的labelTitle */
	public static final String EXTRA_LABEL_TITLE = "extra_labelTitle";
	/** 加载的文本内容 */
	public static final String EXTRA_ATTACHMENT_HTML = "extra_html";
	/** 是否支持缩放 */
	public static final String EXTRA_SUPPORT_ZOOM = "extra_support_zoom";

	protected WebView webView;
	protected ProgressBar loading_bar;

	protected String url;
	protected String labelTitle;
	private ConnectivityManager connectivityManager;
	private boolean contentLoaded;

	public boolean networkConnected() {
		final NetworkInfo networkInfo = connectivityManager
				.getActiveNetworkInfo();

		return null != networkInfo && networkInfo.isConnected();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout comes from getContentView(), so a subclass can swap it by overriding that
		// method.
		super.setContentView(getContentView());
		super.onCreate(savedInstanceState);

		// The decor view is the root handed to the base class's title and left-button setters and
		// later to onReceivedTitle.
		mRootView = getWindow().getDecorView();
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		loading_bar = (ProgressBar) findViewById(R.id.loading_bar);
		webView = (WebView) findViewById(R.id.webView);

		// 设置Web视图
		webView.setWebViewClient(new MyWebViewClient());
		webView.setWebChromeClient(new MyWebChromeClient());

		webView.setBackgroundResource(R.color.app_bgcolor);

		final WebSettings webSettings = webView.getSettings();
		// 支持JS
		webSettings.setJavaScriptEnabled(true);
		// 是否加载图片
		webSettings.setLoadsImagesAutomatically(true);
		// The cache mode is chosen once at creation: the normal policy when connected, otherwise
		// cached content is used even if stale before trying the network.
		if (networkConnected()) {
			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		// 支持本地资源读取
		webSettings.setAllowFileAccess(true);
		// These two setters exist only from Jelly Bean on; with them off, pages loaded from file
		// URLs cannot read other files or other origins.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			webSettings.setAllowFileAccessFromFileURLs(false);
			webSettings.setAllowUniversalAccessFromFileURLs(false);
		}
		// 使用很宽的视口（viewport ）
		webSettings.setUseWideViewPort(true);
		// 不保存密码
		webSettings.setSavePassword(false);
		// 不保存表单数据
		webSettings.setSaveFormData(false);
		// 不支持用户缩放
		webSettings.setSupportZoom(false);
		// Zoom stays off unless the intent sets EXTRA_SUPPORT_ZOOM to true, which also adds the
		// built-in zoom controls.
		boolean support_zoom = getIntent().getBooleanExtra(
				WebContentActivity.EXTRA_SUPPORT_ZOOM, false);
		if (support_zoom) {
			// 支持用户缩放
			webSettings.setSupportZoom(true);
			// 设置内置的缩放控件
			webSettings.setBuiltInZoomControls(true);
		}
		labelTitle = getIntent()
				.getStringExtra(WebContentActivity.EXTRA_LABEL_TITLE);
		// With a label title given, the page's own title is not used; see MyWebChromeClient.
		if (StringUtils.isNotEmpty(labelTitle)) {
			super.setTitle(mRootView, labelTitle);
		}
		super.setLeftButton(mRootView, R.string.back_button);
	}

	/** 物理返回按键 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finishWithSlide();
	}

	protected void doLeftButtonClick(View view) {
		super.doLeftButtonClick(view);
		finish();
	}

	@Override
	protected void onResume() {
		// The content is loaded on the first resume only, so coming back to the foreground keeps
		// the page the user went on to.
		if (!contentLoaded) {
			contentLoaded = true;
			url = getIntent().getStringExtra("extra_url");
			String html_content = getIntent().getStringExtra(EXTRA_ATTACHMENT_HTML);
			// Non-empty HTML wins over "extra_url"; it is loaded with a null base URL as text/html
			// in utf-8, using the fields at the end of the class.
			if (html_content != null && html_content.length() > 0) {
				webView.loadDataWithBaseURL(baseUrl, html_content, mimeType,
						encoding, historyUrl);
			} else if (null != url) {
				webView.loadUrl(url);
			}
		}

		super.onResume();
	}

	public int getContentView() {
		return R.layout.web_content;
	}

	/**
	 * Shows the progress bar when a page starts and hides it on finish or error, reporting errors
	 * with a message.
	 */
	class MyWebViewClient extends WebViewClient {
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			dismissSimpleLoadDialog();
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			showSimpleLoadDialog();
			super.onPageStarted(view, url, favicon);
		}

		private void showSimpleLoadDialog() {
			if (loading_bar != null) {
				loading_bar.setVisibility(View.VISIBLE);
			}
		}

		private void dismissSimpleLoadDialog() {
			if (loading_bar != null && loading_bar.isShown()) {
				loading_bar.setVisibility(View.GONE);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			dismissSimpleLoadDialog();
			getHelper().showMessage(R.string.error_message_http);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}

	class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			if (StringUtils.isEmpty(labelTitle)) {
				setTitle(mRootView, title);// 设置标题
			}
		}
	}

	/**
	 * Arguments for loadDataWithBaseURL in onResume.
	 */
	public String baseUrl = null;
	public String encoding = "utf-8";
	public String historyUrl = null;
	public String mimeType = "text/html";
	private View mRootView;
}
