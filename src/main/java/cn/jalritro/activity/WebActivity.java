/*
 * Shows a web page in a WebView with JavaScript enabled. The title comes from the "title" extra,
 * and the page is the "href" extra, or a default address when that extra is empty or absent; a
 * progress bar tracks loading and hides at 100 percent.
 */
package cn.jalritro.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import cn.jalritro.R;

public class WebActivity extends BaseActivity {

	private ProgressBar progressBar;
	private WebView webView;
	/**
	 * Default page; onCreate replaces it with any non-empty "href" extra.
	 */
	private String href = "http://www.watchmaker.example/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		setTitleMessage(getIntent().getStringExtra("title"));
		setBackButton();
		
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		String extraHref = getIntent().getStringExtra("href");
		if (!TextUtils.isEmpty(extraHref)) href = extraHref;
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webView.loadUrl(href);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress < 100) {
					progressBar.setVisibility(View.VISIBLE);
				} else {
					progressBar.setVisibility(View.GONE);
				}
				progressBar.setProgress(newProgress);
			}
		});
	}

}
