// Stand-in for the WeChat SDK's sign-in messages: only the response, which the stand-in WeChat always denies.
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {

	private SendAuth() {
	}

	public static class Resp extends BaseResp {

		public String code;

		public String state;

		public String url;

		public Resp(Bundle bundle) {
			fromBundle(bundle);
			code = bundle.getString("wx_auth_code");
			state = bundle.getString("wx_auth_state");
			url = bundle.getString("wx_auth_url");
		}
	}
}
