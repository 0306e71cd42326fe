// Stand-in for the WeChat SDK: there is no WeChat here, so nothing is ever paid.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
	public String transaction;
}
