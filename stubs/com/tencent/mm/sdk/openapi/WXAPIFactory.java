// Stand-in for the WeChat SDK (com.tencent.mm.sdk.*): it plays an installed WeChat whose user sends whatever
// the app shares. sendReq answers a share (SendMessageToWX.Req) as sent (ERR_OK) and any other request, i.e.
// a sign-in, as denied (ERR_AUTH_DENIED). The answer comes back as WeChat delivers it: by starting the app's
// <package>.wxapi.WXEntryActivity with the response in the intent's extras, whose handleIntent passes it to
// the handler's onResp. Nothing leaves the device.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new StubWXAPI(context, appId);
	}

	private static class StubWXAPI implements IWXAPI {

		private final Context context;
		private String appId;

		StubWXAPI(Context context, String appId) {
			this.context = context;
			this.appId = appId;
		}

		@Override
		public boolean registerApp(String appId) {
			this.appId = appId;
			return true;
		}

		@Override
		public boolean isWXAppInstalled() {
			return true;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			if (req == null) {
				return false;
			}
			boolean share = req instanceof SendMessageToWX.Req;
			if (share && ((SendMessageToWX.Req) req).message == null) {
				return false;
			}
			BaseResp resp = new BaseResp();
			resp.errCode = share ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_AUTH_DENIED;
			resp.transaction = req.transaction;
			Bundle extras = new Bundle();
			resp.toBundle(extras);
			extras.putInt(BaseResp.KEY_TYPE, req.getType());

			String pkg = context.getPackageName();
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(pkg, pkg + ".wxapi.WXEntryActivity"));
			intent.putExtras(extras);
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			Log.d("WXAPI", "sendReq type=" + req.getType() + " app=" + appId + " -> errCode=" + resp.errCode);
			context.startActivity(intent);
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			Bundle extras = intent == null ? null : intent.getExtras();
			if (extras == null || !extras.containsKey(BaseResp.KEY_TYPE)) {
				return false;
			}
			BaseResp resp;
			if (extras.getInt(BaseResp.KEY_TYPE) == SendMessageToWX.Req.TYPE) {
				resp = new BaseResp();
				resp.fromBundle(extras);
			} else {
				resp = new SendAuth.Resp(extras);
			}
			handler.onResp(resp);
			return true;
		}
	}
}
