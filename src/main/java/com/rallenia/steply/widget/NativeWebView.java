/*
 * Wraps WebView with setup for Steply pages. init turns on JavaScript and DOM storage and installs
 * clients that log and auto-confirm alerts, hide the view while a page loads, and answer HTTP auth
 * from stored credentials. setExternal must be called before init, because init reads the flag to
 * decide on zoom controls and on exposing the SteplyNative JavaScript interface.
 */
package com.rallenia.steply.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rallenia.steply.Steply;

public class NativeWebView extends WebView {
	
	private static final String TAG = "NativeWebView";
	
	private boolean mExternal = false;
	private Context mContext;

	public NativeWebView(Context context) {
		super(context);
		mContext = context;
	}
	
	public NativeWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public NativeWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	/**
	 * Runs the script in the current page by loading it as a javascript: URL.
	 */
	public void executeJs(String javascript) {
		loadUrl("javascript:" + javascript);
	}
	
	public void init() {
		// Set up WebView
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setSupportZoom(mExternal);
		settings.setBuiltInZoomControls(mExternal);
		
		setWebViewClient(new CustomWebViewClient(this));
		setWebChromeClient(new CustomWebChromeClient());
		setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		// Stores the account credentials for the Steply host under realm Application, which is the
		// pair onReceivedHttpAuthRequest later looks up.
		setHttpAuthUsernamePassword(Steply.getInstance().getSteplyHost(), "Application", Steply.getInstance().getUsername(), Steply.getInstance().getPassword());
		if(!mExternal) addJavascriptInterface(Steply.createJavascriptInterface(), "SteplyNative");
	}
	
	public void setExternal(boolean isExternal) {
		this.mExternal = isExternal;
	}
	
	public static class CustomWebChromeClient extends WebChromeClient {
		
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			Log.d(TAG, message);
			// Confirming and returning true marks the alert as handled, so no dialog is shown and
			// the page continues.
			result.confirm();
			return true;
		}
	}
	
	public static class CustomWebViewClient extends WebViewClient {

		protected NativeWebView mNativeWebView;

		public CustomWebViewClient(NativeWebView nativeWebView) {
			mNativeWebView = nativeWebView;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The view stays invisible from page start until onPageFinished makes it visible
			// again.
			mNativeWebView.setVisibility(View.INVISIBLE);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			mNativeWebView.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			Log.d(TAG, host);
			Log.d(TAG, realm);
			// Only a host and realm stored earlier yield a username-password pair; any other
			// challenge is cancelled rather than prompted for.
			String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
			if(credentials != null && credentials.length == 2)
				handler.proceed(credentials[0], credentials[1]);
			else
				handler.cancel();
		}
	}
}
