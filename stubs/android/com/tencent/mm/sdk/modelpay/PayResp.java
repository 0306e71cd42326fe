// Stand-in for the WeChat SDK: there is no WeChat here, so nothing is ever paid.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {
	public String prepayId;

	/** 5: the pay command. */
	@Override
	public int getType() {
		return 5;
	}
}
