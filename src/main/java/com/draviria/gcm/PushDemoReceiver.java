/*
 * Handles push broadcasts keyed by the int extra "action". For 10001, a payload mentioning "url"
 * opens AwardWebActvity when the text after the last "url=" is an http or https address. Otherwise
 * the text after the last "event_id=" is handed to the sync manager for fetching. A stored counter
 * is incremented only when the payload is null or an event id was dispatched. For 10002, the
 * client ID is read but not kept.
 */
package com.draviria.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import cn.teltelix.calendar.R;

import com.draviria.award.AwardWebActvity;
import com.draviria.event.AlertDialog;
import com.draviria.home.setting.DefaultSettingActivity;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.IOUtils;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;

/**
 * 继承自BroadcastReceiver，必须在清单文件中配置。
 */
public class PushDemoReceiver extends BroadcastReceiver {

	private AlertDialog dlg;
	private Context myCon;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Kept so the click listener can start activities with the most recent receiver context.
		myCon=context;
		Bundle bundle = intent.getExtras();
		Log.d("GetuiSdkDemo", "onReceive() action=" + bundle.getInt("action")
				+ bundle.toString());
		switch (bundle.getInt("action")) {
		case 10001:
			// 获取透传数据
			byte[] payload = bundle.getByteArray("payload");

			String eventId = null;
			String data;
			if (payload != null) {
				data = new String(payload);
				if ( data.contains("url") ) {
					int urlStart = data.lastIndexOf("url=");
					String urlString = data.substring(urlStart+4, data.length()-1).trim();
					if (isWebUrl(urlString)) {
						Intent ii = new Intent(myCon, AwardWebActvity.class);
						ii.putExtra("url", urlString);
						ii.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
						myCon.startActivity(ii);
					}
					break;
				} else {
					int start =  data.lastIndexOf("event_id=");
					// A key at index 0 is treated as absent, so "event_id=42" with no leading
					// character is ignored.
					if( start <= 0 ) {
						break;
					}
					try {
						// Example: "[event_id=42]" gives start 1, and the substring from 10 to
						// length-1 is "42".
						eventId = data.substring(start+9, data.length()-1).trim();
						
					}catch (Exception e) {

					}
					if( eventId == null ) {
						break;
					}

					KiwiManager.syncManager.fetchAttendInOtherThread(eventId);	
					
					LogUtils.d("ddddddddddddd eventId:%s", eventId);
					Log.d("GetuiSdkDemo", "Got Payload:" + data);
				}
				
			}


			// The counter starts at "1" when the preference is empty and otherwise is parsed and
			// stored plus one.
			String mTmpCount = IOUtils.getPreferenceValue("count_of_igetui_receiver");
			if(mTmpCount==null || mTmpCount.length()==0) {
				IOUtils.savePreferenceValue("count_of_igetui_receiver", "1");
			} else {
				int num = LangUtils.parseInt(mTmpCount);
				IOUtils.savePreferenceValue("count_of_igetui_receiver", String.valueOf(num+1));
			}

			break;

		case 10002:
			// 获取ClientID(CID)
			bundle.getString("clientid");
			
			break;

		default:
			break;
		}
	}

	/**
	 * Compares the scheme case-insensitively; a string without a scheme has a null scheme and
	 * returns false.
	 */
	private static boolean isWebUrl(String url) {
		String scheme = Uri.parse(url).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}
	
	/**
	 * The negative button only dismisses dlg; the positive button opens DefaultSettingActivity
	 * with myCon and then dismisses.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getId()==R.id.negative_button) {
				dlg.dismiss();
			} else if(v.getId()==R.id.positive_button) {
				Intent intent = new Intent(myCon, DefaultSettingActivity.class);
				myCon.startActivity(intent);
				dlg.dismiss();
			}
		}
	};

}
