/*
 * Web screen with a back button. It loads the url from the intent data, or from the "url" extra,
 * into a JavaScript-enabled WebView, and finishes when home is selected.
 */
package com.jalsazo.engagelibrary;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page named by the intent's data, or by the "url" extra when there is no data, under
 * the "title" extra.
 */
public class WebHostActivity extends EngageLibrary {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webhost);
		getActionBarHelper().ShowBackButton(true);

		String title = getIntent().getStringExtra("title");
		if (title != null) setTitle(title);

		// The intent's data wins over the extra.
		String url = getIntent().getData() != null ? getIntent().getData().toString() : getIntent().getStringExtra("url");

		WebView webView = (WebView) findViewById(R.id.webViewHost);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps navigation from links inside this WebView.
		webView.setWebViewClient(new WebViewClient());
		// When there is neither data nor extra, the view stays blank.
		if (url != null) webView.loadUrl(url);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Home, the up button enabled above, closes the screen.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
