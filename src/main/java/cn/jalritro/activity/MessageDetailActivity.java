/*
 * Shows one message either as a web page or as inline HTML with its title and date. onCreate reads
 * the href and details extras. If href is a network URL, it loads that page with the header
 * hidden; otherwise it renders non-empty details as HTML. With neither, the web view stays empty.
 */
package cn.jalritro.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.TextView;

import cn.jalritro.R;

/**
 * 消息详情：暴表动态，系统消息
 */
public class MessageDetailActivity extends BaseActivity {
	private TextView tvTitleMessage;
	private TextView tvDate;
	private View lDetail;
	private WebView webView;
	private String href, details;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messagedetail);
		setTitleMessage("消息详情");
		setBackButton();

		href = this.getIntent().getStringExtra("href");
		details = this.getIntent().getStringExtra("details");

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(false);
		// isNetworkUrl accepts http and https URLs only, so an empty or relative href falls
		// through to details.
		if (URLUtil.isNetworkUrl(href)) {
			lDetail.setVisibility(View.GONE);
			webView.loadUrl(href);
		} else if (!TextUtils.isEmpty(details)) {
			tvTitleMessage.setText(this.getIntent().getStringExtra("title"));
			tvDate.setText(this.getIntent().getStringExtra("lastdate"));
			webView.loadDataWithBaseURL(null, details, "text/html", "utf-8", null);
		}

	}
}
