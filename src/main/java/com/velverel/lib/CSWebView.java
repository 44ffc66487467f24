/*
 * Shows a web page, with JavaScript on, in a light dialog stretched to full screen. The page loads
 * in onCreate. The WebViewClient checks each navigation, and one whose address starts with the
 * close prefix dismisses the dialog instead of loading.
 */
package com.velverel.lib;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A full-screen dialog holding a web page; it closes itself when the page goes to an address that
 * starts with closeUrl.
 */
public class CSWebView extends Dialog {

	private final String mUrl;
	private final String mCloseUrl;

	public CSWebView(Activity activity, String title, String url, String closeUrl) {
		super(activity, android.R.style.Theme_DeviceDefault_Light_Dialog);
		setTitle(title);
		mUrl = url;
		mCloseUrl = closeUrl;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// With a null close prefix, no address dismisses the dialog here. Returning true
				// stops the WebView from loading the matching address.
				if (mCloseUrl != null && url.startsWith(mCloseUrl)) {
					dismiss();
					return true;
				}
				return false;
			}
		});
		setContentView(webView);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Loads only after the client is set, so the first navigation is also checked.
		webView.loadUrl(mUrl);
	}
}
