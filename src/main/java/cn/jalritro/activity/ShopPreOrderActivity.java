/*
 * Payment screen for an order. It shows the order number, count and total of the Product passed in
 * the extra "product", and sends a WeChat Pay request when the pay button is tapped. WeChat's
 * answer arrives in onResp: errCode 0 returns RESULT_OK to the caller and closes the screen, while
 * any other code leaves the order unpaid.
 */
package cn.jalritro.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.jalritro.R;
import cn.jalritro.domain.Product;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 订单支付：显示订单号、数量和总价，通过微信支付
 */
public class ShopPreOrderActivity extends BaseActivity implements IWXAPIEventHandler {
	private TextView tvPoid, tvCount, tvTotal;
	private Button btnPay;
	private Product product;
	IWXAPI msgApi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shoppreorder);
		setTitleMessage("订单支付");
		setBackButton();

		// The extra must be present; without it product is null and the next line throws.
		product = (Product) getIntent().getSerializableExtra("product");
		tvPoid.setText("订单号：" + product.getPoid());
		tvCount.setText("数量：" + product.getCount());
		tvTotal.setText("总价：" + product.getTotal() + "元");

		msgApi = WXAPIFactory.createWXAPI(getApplicationContext(), null);
		// Registration must happen before sendReq, with the same app id the request carries.
		msgApi.registerApp("YOUR_WX_APP_ID");
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.btnPay) {
			PayReq request = new PayReq();
			request.appId = "YOUR_WX_APP_ID";
			request.partnerId = "YOUR_PARTNER_ID";
			// The order number from the product is sent as the prepay id.
			request.prepayId = product.getPoid();
			request.packageValue = "Sign=WXPay";
			// Each tap gets a fresh nonce and a timestamp in whole seconds.
			request.nonceStr = Long.toHexString(System.nanoTime());
			request.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
			request.sign = "YOUR_SIGN";
			// Without WeChat nothing answers: the order stays unpaid.
			if (!msgApi.sendReq(request)) {
				showLongToast("支付未完成，订单未支付");
			}
		}
	}

	@Override
	public void onReq(BaseReq baseReq) {
	}

	@Override
	public void onResp(BaseResp baseResp) {
		// In the WeChat SDK, errCode 0 means success; cancelled and failed payments fall to the
		// else branch.
		if (baseResp.errCode == 0) {
			showShortToast("支付成功");
			setResult(RESULT_OK);
			finish();
		} else {
			showLongToast("支付未完成，订单未支付");
		}
	}
}
