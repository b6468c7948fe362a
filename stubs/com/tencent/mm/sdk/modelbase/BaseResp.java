// Stand-in for the WeChat SDK's response base class, with the error codes WeChat answers with.
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public class BaseResp {

	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
		int ERR_SENT_FAILED = -3;
		int ERR_AUTH_DENIED = -4;
	}

	/** Extras key of the request type a response answers. */
	public static final String KEY_TYPE = "wx_type";

	public int errCode;

	public String transaction;

	public String openId;

	public void toBundle(Bundle bundle) {
		bundle.putInt("wx_err_code", errCode);
		bundle.putString("wx_transaction", transaction);
		bundle.putString("wx_open_id", openId);
	}

	public void fromBundle(Bundle bundle) {
		errCode = bundle.getInt("wx_err_code");
		transaction = bundle.getString("wx_transaction");
		openId = bundle.getString("wx_open_id");
	}
}
