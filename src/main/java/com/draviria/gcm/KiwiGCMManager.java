/*
 * Builds and posts system notifications for push messages, and keeps push registration state in
 * preferences. sendNotification picks the target activity from notificationId. For holiday
 * messages it first calls initData, which matches the title and message against string resources
 * and fills the static fields name, nameHistory, nameOther, detailOne, isHistory and isOther.
 * sendNotification then copies those fields into a KiwiEvent that is handed to the event view. A
 * zero notiId is replaced by a counter persisted in a private preferences file. That same file
 * holds the registration id and app version code, which are written once the backend answers with
 * res 0.
 */
package com.draviria.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import cn.teltelix.calendar.R;

import com.draviria.event.KiwiEvent;
import com.draviria.home.HomeActivity;
import com.draviria.manageevent.ViewEventActivity;
import com.draviria.manager.KiwiManager;
import com.draviria.pet.KiwiFishActivity;
import com.draviria.utils.IOUtils;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.utils.WebUtils;
import com.draviria.web.UrlRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * gcm 管理
 */
public class KiwiGCMManager {
	private static final String PRE_REG_ID_KEY = "gcm_google_pre_store";
	/**
	 * Shared instance, created lazily by getGCMManager on its first call and reused after that.
	 */
	public static KiwiGCMManager mManager;
	// Notification id
	public static final int NOTIFICATION_ID = 18888;
	NotificationCompat.Builder builder;
	/**
	 * Reassigned from the context on every sendNotification call, so no earlier initialisation is
	 * needed.
	 */
	private NotificationManager mNotificationManager;
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * Static scratch state written by initData and read straight afterwards by sendNotification.
	 * name, detailOne, isHistory and isOther are reset before each initData call. nameHistory and
	 * nameOther are not reset and can keep text from an earlier call, but they are only read when
	 * the matching flag was set in the current call.
	 */
	private static String name = "";// 名称
	private static String nameHistory = "";// 历史事件
	private static String nameOther = "";// 其他节日
	private static boolean isHistory = false;
	private static boolean isOther = false;
	private static String detailOne = "";

	private KiwiGCMManager() {
	}

	public static KiwiGCMManager getGCMManager() {
		if (mManager == null) {
			mManager = new KiwiGCMManager();
		}
		return mManager;
	}

	public void init(Context context) {
	}

	/**
	 * notificationId chooses the tap target: 1 opens the event view with a holiday event, 2 opens
	 * the pet activity, and 0 or any other value opens the home screen with type attached. notiId
	 * is the system notification id; passing 0 asks for one from the persisted daily sequence.
	 * title and msg become the notification text and drive the holiday matching.
	 */
	public void sendNotification(Context ctx, String msg, int notiId,
			int type, String title, int notificationId) {
		mNotificationManager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent i;
		if (notificationId == 1) {
			// One timestamp is captured so the fallback event's start, end and created time all
			// describe the same day.
			Date d2 = new Date(System.currentTimeMillis());

			// Reset before initData because each initData branch sets only some of these fields;
			// without this, a history or festival flag from the previous message would carry over.
			isHistory = false;
			isOther = false;
			name = "";
			detailOne = "";

			initData(ctx, title, msg);

			KiwiEvent event = null;

			// When the event manager is absent, the lookup is skipped and the fallback event built
			// below is used.
			if (KiwiManager.eventManager != null) {
				Date today = new Date();
				// Gets the events between the start and the end of today, then narrows them with
				// filterSomeEventsOfDate for the same date.
				ArrayList<KiwiEvent> events = KiwiManager.eventManager
						.eventsFromDate(
								LangUtils.cc_dateByMovingToBeginningOfDay(today),
								LangUtils.cc_dateByMovingToEndOfDay(today));

				events = KiwiManager.eventManager.filterSomeEventsOfDate(today,
						events);

				if(events!=null && events.size()>0){
					for (KiwiEvent ke:events) {
						// Only all-day events are compared, and only through the first two
						// characters of their title. For example, an event titled ABCDE is reduced
						// to AB and matches any notification title containing AB. The first match
						// wins because of the break. An empty event title matches every
						// notification title, since contains of an empty string is always true.
						if(ke.isAllDay()){
							String eventTitle = ke.getTitle();
							
							if(eventTitle!=null){
								if(eventTitle.length()>2){
									eventTitle = eventTitle.substring(0, 2);
								}
								
								if(title.contains(eventTitle)){
									//今天提醒
									//需要显示某个event
									event = ke;
									LogUtils.d("sendNotificationnnn null not!!! event = ke;");
									break;
								}
							}
						}
					}
				}				
			}

			// No stored event matched, so a new all-day holiday event covering today is built with
			// a freshly generated UID.
			if (event == null) {
				
				LogUtils.d("sendNotificationnnn null");
				
				event = new KiwiEvent();
				event.setUid2445(IOUtils.generateUID2445());
				event.setAllDay(true);

				Date dtHolidayAlldayStart = LangUtils
						.cc_dateByMovingToBeginningOfDay(d2);

				event.setDtStart(dtHolidayAlldayStart);

				Date dtHolidayAlldayEnd = LangUtils
						.cc_dateByMovingToEndOfDay(d2);
				event.setDtEnd(dtHolidayAlldayEnd);
				event.setCreated(d2);
			}else{
				LogUtils.d("sendNotificationnnn null not!!!");
			}

			// Description and title are overwritten even on a matched stored event, so the object
			// passed to the view carries the push text, not the saved one. Title precedence is
			// history, then other festival, then the raw notification title.
			event.setDesc(detailOne);
			if (isHistory) {
				event.setTitle(nameHistory);

			} else if (isOther) {
				event.setTitle(nameOther);
			} else {
				event.setTitle(title);
			}

			event.setEventType(KiwiEvent.EventType.EventTypeHoliday);

			// The event is passed serialized under the key event, and the detail text under the
			// key name, for ViewEventActivity to read.
			i = new Intent();
			i.setComponent(new ComponentName(ctx, ViewEventActivity.class));

			Bundle bundle = new Bundle();
			bundle.putSerializable("event", event);
			bundle.putString("name", name);
			i.putExtras(bundle);

		} else if (notificationId == 0) {
			i = new Intent(ctx, HomeActivity.class);
			i.putExtra("is_notification", true);
			i.putExtra("type", type);
		} else if (notificationId == 2) {
			// Records a preference flag before the pet activity intent is built, so the flag is
			// already set when that screen is reached from the notification.
			IOUtils.savePreferenceValue(
					"is_fish_notification_key",
					"is_fish_notification_value");
			i = new Intent(ctx, KiwiFishActivity.class);

		} else {
			i = new Intent(ctx, HomeActivity.class);
			i.putExtra("is_notification", true);
			i.putExtra("type", type);
		}

		// Each call uses its own request code. PendingIntent matching ignores extras, so a shared
		// code would let a later notification update the extras behind an earlier one still shown.
		PendingIntent contentIntent = PendingIntent.getActivity(ctx,
				(int) System.currentTimeMillis(), i,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// The same drawable serves as both the small icon and, converted to a bitmap, the large
		// icon.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				ctx)
				.setLargeIcon(
						ViewUtils.bitmapFromRes(ctx, R.drawable.ic_notification))
				.setSmallIcon(R.drawable.ic_notification).setContentTitle(title)
				.setContentText(msg);

		mBuilder.setContentIntent(contentIntent);
		Notification notification = mBuilder.build();
		// Dismissed on tap, with default lights. Sound and vibration are cleared, so these
		// notifications are silent whatever the ringer mode.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		notification.sound = null;
		notification.vibrate = null;

		// Trace: with no stored id, the first call gets 18889 and stores the current time. Calls
		// within 86,400,000 ms (24 hours) of that time get 18890, 18891 and so on. After more than
		// a day the sequence restarts at 18889, which replaces any notification still shown under
		// that id. noty_time is written only on a restart, so the day is counted from the first id
		// of a sequence, not from the latest one. A nonzero notiId is used as given, and the same
		// value replaces the earlier notification.
		if (notiId == 0) {
			SharedPreferences p = getGCMPreferences(ctx);
			SharedPreferences.Editor e = p.edit();

			final long t = p.getLong("noty_time", 0l);
			final long current = System.currentTimeMillis();
			LogUtils.d(" gcm reg send notification time off %d", current - t);

			// start a new id sequence once a day has passed
			int id = p.getInt("noty_id", 0);
			if (id == 0 || current - t > 1000 * 60 * 60 * 24)
			{
				id = 18889;
				e.putLong("noty_time", current);
			} else {
				id++;
			}

			notiId = id;
			e.putInt("noty_id", notiId);
			// commit writes synchronously, so the next call reads the updated counter.
			e.commit();

		}

		LogUtils.d(" gcm reg send notification id = %d ", notiId);
		mNotificationManager.notify(notiId, notification);

		// Every branch ends by resetting these four preference flags to "0" once the notification
		// has been posted.
		IOUtils.savePreferenceValue("isHoliday", "0");
		IOUtils.savePreferenceValue("isSolarTerm", "0");
		IOUtils.savePreferenceValue("isOther", "0");
		IOUtils.savePreferenceValue("isHistory", "0");

	}

	/**
	 * Runs two independent chains. The title chain checks solar terms by exact match first, then
	 * named festivals by substring (these set isOther and clear the detail), then lunar festivals
	 * through short keys (these set name and detailOne but leave the title alone). The first
	 * matching branch wins, so a title that contains several names takes the earliest one. The
	 * message chain runs afterwards and can overwrite name and detailOne.
	 */
	private void initData(Context ctx, String title, String msg) {
		// Year of the current moment in the default time zone, used as the end point for the
		// anniversary counts below.
		SimpleDateFormat sdf4 = new SimpleDateFormat("yyyy");
		long time = System.currentTimeMillis();
		Date date = new Date(time);
		String solarYear = sdf4.format(date);

		String todaySolar = ctx.getResources().getString(
				R.string.today_solar);
		// Exact equality: the title must be the today_solar text followed directly by the term
		// title, with nothing before or after it.
		if (title.equals(todaySolar
				+ ctx.getResources().getString(R.string.lichun_title))) {
			name = ctx.getResources().getString(R.string.lichun_detail_noti);
			ctx.getResources().getString(R.string.lichun_title);
			detailOne = "";
		} else if (title.equals(todaySolar
				+ ctx.getResources().getString(R.string.yushui_title))) {
			name = ctx.getResources().getString(
					R.string.yushui_detail_noti);
			ctx.getResources().getString(R.string.yushui_title);
			detailOne = "";
		} else if (title.equals(todaySolar
				+ ctx.getResources().getString(R.string.jingzhe_title))) {
			name = ctx.getResources().getString(
					R.string.jingzhe_details_noti);
			ctx.getResources().getString(R.string.jingzhe_title);
			detailOne = "";
		} else if (title.equals(todaySolar
				+ ctx.getResources().getString(R.string.chunfen_title))) {
			name = ctx.getResources().getString(
					R.string.chunfen_detail_noti);
			ctx.getResources()
					.getString(R.string.chunfen_title);
			detailOne = "";
		} else if (title.equals(todaySolar
				+ ctx.getResources().getString(R.string.guyu_title))) {
			name = ctx.getResources().getString(
					R.string.guyu_detail_noti);
			ctx.getResources().getString(R.string.guyu_title);
			detailOne = "";
		} else if (title.equals(todaySolar
				+ ctx.getResources().getString(R.string.lixia_title))) {
			name = ctx.getResources().getString(R.string.lixia_detail_noti);
			ctx.getResources().getString(R.string.lixia_title);
			detailOne = "";
		} else if (title.equals(todaySolar
				+ ctx.getResources().getString(R.string.xiaoman_title))) {
			name = ctx.getResources().getString(
					R.string.xiaoman_detail_noti);
			ctx.getResources()
					.getString(R.string.xiaoman_title);
			detailOne = "";
		} else if (title.equals(todaySolar
				+ ctx.getResources().getString(R.string.mangzhong_title))) {
			name = ctx.getResources().getString(
					R.string.mangzhong_detail_noti);
			ctx.getResources().getString(
					R.string.mangzhong_title);
			detailOne = "";
		} else if (title.equals(todaySolar
				+ ctx.getResources().getString(R.string.xiazhi_title))) {
			name = ctx.getResources()
					.getString(R.string.xiazhi_detail_noti);
			ctx.getResources().getString(R.string.xiazhi_title);
			detailOne = "";
		} else if (title.equals(todaySolar
				+ ctx.getResources().getString(R.string.xiaoshu_title))) {
			name = ctx.getResources().getString(
					R.string.xiaoshu_detail_noti);
			ctx.getResources()
					.getString(R.string.xiaoshu_title);
			detailOne = "";
		} else if (title.equals(todaySolar
				+ ctx.getResources().getString(R.string.dashu_title))) {
			name = ctx.getResources()
					.getString(R.string.dashu_detail_noti);
			ctx.getResources().getString(R.string.dashu_title);
			detailOne = "";
		} else if (title.equals(todaySolar
				+ ctx.getResources().getString(R.string.liqiu_title))) {
			name = ctx.getResources().getString(
					R.string.liqiu_detail_noti);
			ctx.getResources().getString(R.string.liqiu_title);
			detailOne = "";
		} else if (title.equals(todaySolar
				+ ctx.getResources().getString(R.string.chushu_title))) {
			name = ctx.getResources().getString(
					R.string.chushu_detail_noti);
			ctx.getResources().getString(R.string.chushu_title);
			detailOne = "";
		} else if (title.equals(todaySolar
				+ ctx.getResources().getString(R.string.bailu_title))) {
			name = ctx.getResources().getString(
					R.string.bailu_detail_noti);
			ctx.getResources().getString(R.string.bailu_title);
			detailOne = "";
		} else if (title.equals(todaySolar
				+ ctx.getResources().getString(R.string.qiufen_title))) {
			name = ctx.getResources().getString(
					R.string.qiufen_detail_noti);
			ctx.getResources().getString(R.string.qiufen_title);
			detailOne = "";
		} else if (title.equals(todaySolar
				+ ctx.getResources().getString(R.string.hanlu_title))) {
			name = ctx.getResources().getString(
					R.string.hanlu_detail_noti);
			ctx.getResources().getString(R.string.hanlu_title);
			detailOne = "";
		} else if (title.equals(todaySolar
				+ ctx.getResources().getString(R.string.shuangjiang_title))) {
			name = ctx.getResources().getString(
					R.string.shuangjiang_detail_noti);
			ctx.getResources().getString(
					R.string.shuangjiang_title);
			detailOne = "";
		} else if (title.equals(todaySolar
				+ ctx.getResources().getString(R.string.lidong_title))) {
			name = ctx.getResources().getString(
					R.string.lidong_detail_noti);
			ctx.getResources().getString(R.string.lidong_title);
			detailOne = "";
		} else if (title.equals(todaySolar
				+ ctx.getResources().getString(R.string.xiaoxue_title))) {
			name = ctx.getResources().getString(
					R.string.xiaoxue_detail_noti);
			ctx.getResources()
					.getString(R.string.xiaoxue_title);
			detailOne = "";
		} else if (title.equals(todaySolar
				+ ctx.getResources().getString(R.string.daxue_title))) {
			name = ctx.getResources().getString(
					R.string.daxue_detail_noti);
			ctx.getResources().getString(R.string.daxue_title);
			detailOne = "";
		} else if (title.equals(todaySolar
				+ ctx.getResources().getString(R.string.dongzhi_title))) {
			name = ctx.getResources().getString(
					R.string.dongzhi_detail_noti);
			ctx.getResources().getString(R.string.dongzhi_title);
			detailOne = "";
		} else if (title.equals(todaySolar
				+ ctx.getResources().getString(R.string.xiaohan_title))) {
			name = ctx.getResources().getString(
					R.string.xiaohan_detail_noti);
			ctx.getResources().getString(R.string.xiaohan_title);
			detailOne = "";
		} else if (title.equals(todaySolar
				+ ctx.getResources().getString(R.string.dahan_title))) {
			name = ctx.getResources().getString(
					R.string.dahan_detail_noti);
			ctx.getResources().getString(R.string.dahan_title);
			detailOne = "";
		}

		else if (title.contains(ctx.getResources().getString(R.string.yuandan))) {
			nameOther = ctx.getResources().getString(R.string.yuandan);
			name = "";
			detailOne = "";
			isOther = true;

		} else if (title.contains(ctx.getResources()
				.getString(R.string.qingrenjie))) {
			nameOther = ctx.getResources().getString(R.string.qingrenjie);
			name = "";
			detailOne = "";
			isOther = true;

		} else if (title.contains(ctx.getResources().getString(R.string.funvjie))) {
			nameOther = ctx.getResources().getString(R.string.funvjie);
			name = "";
			detailOne = "";
			isOther = true;
		} else if (title.contains(ctx.getResources()
				.getString(R.string.zhishujie))) {
			nameOther = ctx.getResources().getString(R.string.zhishujie);
			name = "";
			detailOne = "";
			isOther = true;
		} else if (title.contains(ctx.getResources()
				.getString(R.string.zhishujie))) {
			nameOther = ctx.getResources().getString(R.string.zhishujie);
			name = "";
			detailOne = "";
			isOther = true;
		} else if (title.contains(ctx.getResources().getString(R.string.yurenjie))) {
			nameOther = ctx.getResources().getString(R.string.yurenjie);
			name = "";
			detailOne = "";
			isOther = true;
		} else if (title.contains(ctx.getResources()
				.getString(R.string.laodongjie))) {
			nameOther = ctx.getResources().getString(R.string.laodongjie);
			name = "";
			detailOne = "";
			isOther = true;
		} else if (title.contains(ctx.getResources()
				.getString(R.string.qingnianjie))) {
			nameOther = ctx.getResources().getString(R.string.qingnianjie);
			name = "";
			detailOne = "";
			isOther = true;
		} else if (title.contains(ctx.getResources()
				.getString(R.string.muqinjie))) {
			nameOther = ctx.getResources().getString(R.string.muqinjie);
			name = "";
			detailOne = "";
			isOther = true;
		} else if (title.contains(ctx.getResources()
				.getString(R.string.ertongjie))) {
			nameOther = ctx.getResources().getString(R.string.ertongjie);
			name = "";
			detailOne = "";
			isOther = true;
		} else if (title.contains(ctx.getResources()
				.getString(R.string.fuqinjie))) {
			nameOther = ctx.getResources().getString(R.string.fuqinjie);
			name = "";
			detailOne = "";
			isOther = true;
		} else if (title.contains(ctx.getResources()
				.getString(R.string.jianjunjie))) {
			nameOther = ctx.getResources().getString(R.string.jianjunjie);
			name = "";
			detailOne = "";
			isOther = true;
		} else if (title.contains(ctx.getResources()
				.getString(R.string.jiaoshijie))) {
			nameOther = ctx.getResources().getString(R.string.jiaoshijie);
			name = "";
			detailOne = "";
			isOther = true;
		} else if (title.contains(ctx.getResources().getString(R.string.guoqingjie))) {
			nameOther = ctx.getResources().getString(R.string.guoqingjie);
			name = "";
			detailOne = "";
			isOther = true;
		} else if (title.contains(ctx.getResources()
				.getString(R.string.wanshengjie))) {
			nameOther = ctx.getResources().getString(R.string.wanshengjie);
			name = "";
			detailOne = "";
			isOther = true;
		} else if (title.contains(ctx.getResources()
				.getString(R.string.guanggunjie))) {
			nameOther = ctx.getResources().getString(R.string.guanggunjie);
			name = "";
			detailOne = "";
			isOther = true;
		} else if (title.contains(ctx.getResources().getString(R.string.ganenjie))) {
			nameOther = ctx.getResources().getString(R.string.ganenjie);
			name = "";
			detailOne = "";
			isOther = true;
		} else if (title.contains(ctx.getResources().getString(R.string.pinganye))) {
			nameOther = ctx.getResources().getString(R.string.pinganye);
			name = "";
			detailOne = "";
			isOther = true;
		} else if (title.contains(ctx.getResources().getString(R.string.shengdanjie))) {
			nameOther = ctx.getResources().getString(R.string.shengdanjie);
			name = "";
			detailOne = "";
			isOther = true;
		} else if (title.contains(ctx.getResources().getString(R.string.chunjie))) {
			ctx.getResources().getString(R.string.chunjie_title);
			name = ctx.getResources().getString(R.string.chunjie_details_noti);
			detailOne = ctx.getResources().getString(R.string.chunjie_details);
		} else if (title.contains(ctx.getResources().getString(R.string.yuan))) {
			ctx.getResources().getString(R.string.yuanxiao_title);
			name = ctx.getResources().getString(
					R.string.yuanxiao_detail_noti);
			detailOne = ctx.getResources()
					.getString(R.string.yuanxiao_details);
		} else if (title.contains(ctx.getResources().getString(R.string.qing))) {
			ctx.getResources().getString(R.string.qingming_title);
			name = ctx.getResources().getString(
					R.string.qingming_detail_noti);
			detailOne = ctx.getResources().getString(
					R.string.qingming_details);
		} else if (title.contains(ctx.getResources().getString(R.string.duan))) {
			ctx.getResources().getString(R.string.duanwu_title);
			name = ctx.getResources().getString(R.string.duanwu_detail_noti);
			detailOne = ctx.getResources().getString(R.string.duanwu_details);
		} else if (title.contains(ctx.getResources().getString(R.string.qi))) {
			ctx.getResources().getString(R.string.qixi_title);
			name = ctx.getResources().getString(R.string.qixi_detail_noti);
			detailOne = ctx.getResources().getString(R.string.qixi_details);
		} else if (title.contains(ctx.getResources().getString(R.string.zhong))) {
			ctx.getResources().getString(R.string.zhongqiu_title);
			name = ctx.getResources().getString(
					R.string.zhongqiu_detail_noti);
			detailOne = ctx.getResources().getString(
					R.string.zhongqiu_details);
		} else if (title.contains(ctx.getResources().getString(R.string.chong))) {
			ctx.getResources().getString(R.string.chongyang_title);
			name = ctx.getResources().getString(
					R.string.chongyang_detail_noti);
			detailOne = ctx.getResources().getString(
					R.string.chongyang_details);
		} else if (title.contains(ctx.getResources().getString(R.string.chu))) {
			ctx.getResources().getString(R.string.chuxi_title);
			name = ctx.getResources().getString(R.string.chuxi_detail_noti);
			detailOne = ctx.getResources().getString(R.string.chuxi_details);
		}

		// anniversaries: the detail text contains the number of years since the event
		if (msg.indexOf(ctx.getResources().getString(R.string.xianggang)) == 3) {
			isHistory = true;
			ctx.getResources().getString(R.string.xianggang);
			int year = 1997;
			// parseInt reads the four-digit year text produced by the yyyy format above.
			int count = LangUtils.parseInt(solarYear) - year;
			nameHistory = ctx.getResources().getString(R.string.xianggang);
			name = String.format(ctx.getResources().getString(
					R.string.xianggang_detail_noti), count);

			LogUtils.d("rrrrrre %s", name);
			detailOne = ctx.getResources().getString(
					R.string.xianggang_details);

		} else if (msg.indexOf(ctx.getResources().getString(R.string.aomen)) == 3) {
			isHistory = true;

			nameHistory = ctx.getResources().getString(R.string.aomen);

			int year = 1999;
			int count = LangUtils.parseInt(solarYear) - year;
			ctx.getResources().getString(R.string.aomen);
			name = String.format(ctx.getResources().getString(
					R.string.aomen_detail_noti), count);

			LogUtils.d("rrrrrre %s", name);
			detailOne = ctx.getResources().getString(R.string.aomen_details);

		} else if (msg.indexOf(ctx.getResources().getString(R.string.riben)) == 3) {
			// nameHistory here comes from a different resource than the one matched in msg, so the
			// event title differs from the matched text.
			nameHistory = ctx.getResources().getString(R.string.jiuyiba);
			int year = 1931;
			int count = LangUtils.parseInt(solarYear) - year;

			ctx.getResources().getString(R.string.riben);

			isHistory = true;
			name = String.format(ctx.getResources().getString(
					R.string.riben_detail_noti), count);
			detailOne = ctx.getResources().getString(R.string.riben_details);
		} else if (msg.indexOf(ctx.getResources().getString(R.string.app_name)) == 3) {
			nameHistory = ctx.getResources().getString(R.string.kiwi);
			int year = 2014;
			int count = LangUtils.parseInt(solarYear) - year;

			ctx.getResources().getString(R.string.kiwi);

			isHistory = true;
			name = String.format(ctx.getResources().getString(
					R.string.kiwi_detail_noti), count);
			detailOne = ctx.getResources().getString(R.string.kiwi_details);
		}

		else {
			// No anniversary matched, so the event title falls back to the festival name or the
			// notification title.
			isHistory = false;
		}
	}

	/**
	 * Removes both the pre-stored id in the general preference store and the registration id with
	 * its version in the private file. It uses the application context from KiwiManager, so no
	 * caller context is needed.
	 */
	public void clear() {
		removePreStoreRegId();

		// native
		removeRegId(KiwiManager.getApplicationContext());
	}

	/**
	 * Sets notification effects from the current ringer mode on top of auto-cancel and default
	 * lights.
	 */
	private void configNotiEffect(Context ctx, Notification notification) {
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_LIGHTS;

		AudioManager volMgr = (AudioManager) ctx
				.getSystemService(Context.AUDIO_SERVICE);
		// Silent clears sound and vibration, normal adds the default sound, and vibrate clears
		// sound and adds the default vibration. Any other mode keeps only auto-cancel and lights.
		switch (volMgr.getRingerMode()) {
		case AudioManager.RINGER_MODE_SILENT:
			notification.sound = null;
			notification.vibrate = null;

			break;
		case AudioManager.RINGER_MODE_NORMAL:
			notification.defaults |= Notification.DEFAULT_SOUND;

			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			notification.sound = null;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			break;

		default:
			break;
		}

		LogUtils.d(" nnnnnnnnnnnnnnnnnnn  %d mode %d flags %d",
				notification.defaults, volMgr.getMode(), notification.flags);
	}

	/**
	 * Private file named after this class's simple name. It holds the registration id, the app
	 * version, and the noty_time and noty_id counter used by sendNotification.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		return context.getSharedPreferences(
				KiwiGCMManager.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	/**
	 * Returns the installed versionCode. A missing own package is rethrown as an unchecked
	 * RuntimeException, so callers need no checked handling.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * The pre-stored id lives in the general IOUtils preference store under PRE_REG_ID_KEY,
	 * separate from the private file.
	 */
	private void removePreStoreRegId() {
		IOUtils.removePreferenceValue(PRE_REG_ID_KEY);
	}

	private String getPreStoreRegId() {
		return IOUtils.getPreferenceValue(PRE_REG_ID_KEY);
	}

	private void preStoreRegId(String rid) {
		IOUtils.savePreferenceValue(PRE_REG_ID_KEY, rid);
	}

	/**
	 * Saves the id together with the current version code, then drops the pre-stored copy, so only
	 * the stored id remains afterwards.
	 */
	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
		removePreStoreRegId();
	}

	private void removeRegId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(PROPERTY_REG_ID);
		// noty_time and noty_id are kept, so the notification id sequence continues after a clear.
		editor.remove(PROPERTY_APP_VERSION);
		// do not remove time of last time send notication

		editor.commit();
	}

	/**
	 * Posts the device token and the default time zone id to the backend. The id is stored only
	 * when the response succeeded, its body parses as a JSON object, and res equals 0. A missing
	 * res reads as -1 and counts as failure, and any failure leaves stored state unchanged.
	 */
	private void sendRegistrationIdToBackend(String rid) {
		UrlRequest r = new UrlRequest(
				WebUtils.createURL("user/json_update_android_devicetoken"));
		r.addPostParam("devicetoken", rid);
		r.addPostParam("tzname", TimeZone.getDefault().getID());

		LogUtils.d("register GCM rid %s tzname %s", rid, TimeZone.getDefault()
				.getID());
		r.startSync();

		if (r.isResponseSucceed()) {
			// Decodes the response body as UTF-8, falling back to an empty string, which does not
			// parse as a JSON object, so nothing is stored.
			String content = LangUtils.utf8String(r.getData(), "");
			LogUtils.d("register GCM content %s", content);
			JSONObject json = WebUtils.parseJsonObject(content);
			if (json != null) {
				int res = WebUtils.getJsonInt(json, "res", -1);
				if (res == 0) {
					storeRegistrationId(KiwiManager.getApplicationContext(),
							rid);
				}
			}
		}
	}
}
