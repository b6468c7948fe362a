/*
 * Handles the install referrer broadcast. It forwards the intent to AFReferralReceiver, saves the
 * referrer string in private preferences, then sends it with the device's ANDROID_ID to a server
 * endpoint. The saved value is removed only when the server replies with res equal to 1, so a
 * failed or unconfirmed upload leaves it stored. The same editor is reused in the request callback
 * for that removal.
 */
package com.draviria.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.appflood.AFReferralReceiver;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.WebUtils;
import com.draviria.web.UrlRequest;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import org.json.JSONObject;

import java.net.URLEncoder;

public class KiwiReferralReceiver extends BroadcastReceiver {

	public static final String SP_REFER_FILE = "google_refer_f";

	public static final String SP_REFER_KEY = "google_refer";

	/**
	 * Relative path whose two placeholders are filled in onReceive, the referrer URL-encoded
	 * first, before being passed to WebUtils.createURL.
	 */
	public static final String UPLOAD_AFREFFERRAL_URL = "client/get_referer/?referer=%s&device_id=%s";

	@Override
	public void onReceive(final Context context, final Intent intent) {
		String data = intent.getStringExtra("referrer");
		LogUtils.d("ReferralReceiver: " + intent.getAction() + ", data=" + data);
		AFReferralReceiver af = new AFReferralReceiver();
		af.onReceive(context, intent);

		// Nothing is stored or uploaded when the intent carries no referrer extra.
		if (data != null) {
			final SharedPreferences sp = context.getSharedPreferences(SP_REFER_FILE, Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = sp.edit();
	        editor.putString(SP_REFER_KEY, data);
	        if (!editor.commit()) {
	            LogUtils.w("Could not update saved web view auth handler token.");
	        }


			// A failed ANDROID_ID lookup or a null result falls back to an empty device_id, so the
			// request is still sent with an empty parameter.
			String device_id = "";
			try {
				device_id = Settings.Secure.getString(context.getContentResolver(),
						Settings.Secure.ANDROID_ID);
			} catch (Throwable error) {

			}
			if (device_id == null) {
				device_id = "";
			}

			String url = String.format(UPLOAD_AFREFFERRAL_URL,
					URLEncoder.encode(data), device_id);

			UrlRequest request = new UrlRequest(WebUtils.createURL(url));
			request.setDelegate(new UrlRequest.RequestDelegate() {

				@Override
				public void requestFailed(@CheckForNull UrlRequest request, int errorCode) {
					LogUtils.e("rrrrr AFReferraltReceiver failed %s", errorCode);
				}

				@Override
				public void requestFinished(@CheckForNull UrlRequest request) {
					String response = LangUtils.utf8String(request.getData(), "");
					JSONObject jsonObject = WebUtils.parseJsonObject(response);
					// A missing or unparsable res yields the default -1, which like any value
					// other than 1 keeps the stored referrer.
					int res = WebUtils.getJsonInt(jsonObject, "res", -1);
					boolean success = (res == 1);
					if (success) {
						editor.remove(SP_REFER_KEY);
						if (!editor.commit()) {
							LogUtils.e("rrrrr Could not editor.remove(SP_REFER_KEY);");
						}
					}
				}

			});
			request.start();
		}
	}
}
