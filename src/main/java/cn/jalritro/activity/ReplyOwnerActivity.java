/*
 * Shows the owner terms page in a WebView and, when btnOk is pressed, posts the current device id
 * to "requestforowner". handleEmpty shows a progress dialog, and both handleSuccess and
 * handleError close it. An ok result finishes the activity, and any other result shows a failure
 * toast.
 */
package cn.jalritro.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import cn.jalritro.R;
import cn.jalritro.util.HttpUtil;
import cn.jalritro.util.ToastUtil;

import org.json.JSONObject;

/**
 * 申请机主
 * 
 */
public class ReplyOwnerActivity extends BaseActivity {

	private WebView webView;
	private Button btnOk;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_replyowner);
		setTitleMessage("申请机主");
		setBackButton();

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		webView.loadUrl("http://app.vendor.example/statements/owner");
		webView.getSettings().setJavaScriptEnabled(true);
		// Returning true keeps followed links in this WebView, and the progress bar below is shown
		// until loading reaches 100.
		webView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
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

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.btnOk) {

			send(new BaseThreadCallBack() {

				@Override
				public String sendData() throws Exception {
					params.put("deviceid", HomeActivity.currentDevice.getDeviceid());
					return HttpUtil.post("requestforowner", params);
				}

				@Override
				public void handleSuccess(String result) throws Exception {
					closeProgressDialog();
					JSONObject jsonObject = new JSONObject(result);
					String message = jsonObject.getString("message");
					// When isRelogin accepts the message, nothing else is done with the reply.
					if(isRelogin(message))
						return;
					// The activity closes only after an ok result, so after a failure the user
					// stays here and can press the button again.
					if(TextUtils.equals("ok", jsonObject.getString("result"))){
						showShortToast("提交申请成功!");
						finish();
					}else {
						showLongToast("提交申请失败!");
					}
				}

				@Override
				public void handleError(String errorMessage) {
					closeProgressDialog();
					ToastUtil.showLongToast(errorMessage);

				}

				@Override
				public void handleEmpty() {
					showProgressDialog("正在提交数据...");
				}
			});
		}
	}
}
