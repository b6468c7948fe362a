/*
 * Shows one event read-only and lets the user leave, edit it, open its location on a map, or share
 * it. onCreate reads the extras, finishes at once when no event came, binds the views and fills
 * them through updateUI. onActivityResult runs updateUI again after an edit, so each pass sets
 * every row's text and visibility afresh. mEvent is the state shared by the display, the edit and
 * map intents and the share request. Sharing creates the WeChat API on first use and sends a web
 * page link for the event.
 */
package com.draviria.manageevent;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.teltelix.calendar.R;

import com.draviria.base.BaseActivity;
import com.draviria.base.PalendarConfig;
import com.draviria.event.KiwiEvent;
import com.draviria.event.KiwiReminder;
import com.draviria.manager.KiwiManager;
import com.draviria.map.MapViewLocationActivity;
import com.draviria.utils.JumpCenter;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.Lunar;
import com.draviria.utils.SysUtils;
import com.draviria.utils.WebUtils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Read-only view of one event, started with the extra "event" (a KiwiEvent) and, from a holiday
 * notification, "name" (the holiday's text). Edit opens EventCreationActivity in edit mode; its
 * result replaces the shown event, and a result without an event (a delete) closes this screen.
 */
public class ViewEventActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Checked in onActivityResult so that only the editor's result replaces the event.
	 */
	private static final int REQUEST_CODE_EDIT = 1;

	/**
	 * The event on screen; replaced only by a non-null edit result, so it is never null past
	 * onCreate's check.
	 */
	private KiwiEvent mEvent;
	/**
	 * Holiday text from the notification; when present it takes the description's place in
	 * updateUI.
	 */
	private String mName;
	/**
	 * Created on the first share and reused for later ones.
	 */
	private IWXAPI wxApi;

	private TextView mTitleTextView;
	private View mEndDateLayout;
	private TextView mStartDateTextView, mStartTimeTextView, mEndDateTextView, mEndTimeTextView;
	private View mLunarLayout;
	private TextView mLunarTextView;
	private TextView mReminderTextView, mRepeatTextView, mLocationTextView, mDescTextView;
	private View mLocationLayout, mRepeatLayout, mDetailsLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_event);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mEvent = (KiwiEvent) bundle.getSerializable("event");
			mName = bundle.getString("name");
		}
		LogUtils.d("view event onCreate event:%s", mEvent);
		// Every later step reads mEvent, so without one the screen closes before any view is
		// bound.
		if (mEvent == null) {
			finish();
			return;
		}

		mTitleTextView = (TextView) findViewById(R.id.tv_single_title);
		mEndDateLayout = findViewById(R.id.layout_event_endDate);
		mStartDateTextView = (TextView) findViewById(R.id.textView_event_startDate);
		mStartTimeTextView = (TextView) findViewById(R.id.textView_event_startTime);
		mEndDateTextView = (TextView) findViewById(R.id.textView_event_endDate);
		mEndTimeTextView = (TextView) findViewById(R.id.textView_event_endTime);
		mLunarLayout = findViewById(R.id.layout_event_time);
		mLunarTextView = (TextView) findViewById(R.id.textView_event_time_CN);
		mReminderTextView = (TextView) findViewById(R.id.textView_event_reminder);
		mRepeatLayout = findViewById(R.id.layout_repeat);
		mRepeatTextView = (TextView) findViewById(R.id.textView_event_repeat);
		mLocationLayout = findViewById(R.id.layout_location);
		mLocationTextView = (TextView) findViewById(R.id.textView_event_location);
		mDetailsLayout = findViewById(R.id.details);
		mDescTextView = (TextView) findViewById(R.id.event_desc);

		findViewById(R.id.view_event_left_button).setOnClickListener(this);
		findViewById(R.id.button_event_share).setOnClickListener(this);
		mLocationLayout.setOnClickListener(this);
		View editButton = findViewById(R.id.view_event_right_button);
		// A holiday is built for the notification and is not stored, so it cannot be edited.
		if (mEvent.getEventType() == KiwiEvent.EventType.EventTypeHoliday) {
			editButton.setVisibility(View.GONE);
		} else {
			editButton.setOnClickListener(this);
		}
		updateUI();
	}

	private void updateUI() {
		// The display title is preferred, and the stored title covers a null one.
		String title = mEvent.getDisplayTitle();
		mTitleTextView.setText(title != null ? title : mEvent.getTitle());

		Date dtStart = mEvent.getDtStart();
		Date dtEnd = mEvent.getDtEnd();
		// Dates carry the Chinese year, month and day marks and the short weekday name in the
		// Chinese locale; times use the 24-hour clock in the default locale.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日 EEE", Locale.CHINA);
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
		mStartDateTextView.setText(dateFormat.format(dtStart));
		if (mEvent.isAllDay()) {
			mStartTimeTextView.setText(getString(R.string.all_day));
			// A one-day all-day event shows no end row.
			if (LangUtils.cc_dateByMovingToBeginningOfDay(dtStart).equals(LangUtils.cc_dateByMovingToBeginningOfDay(dtEnd))) {
				mEndDateLayout.setVisibility(View.GONE);
			} else {
				mEndDateLayout.setVisibility(View.VISIBLE);
				mEndDateTextView.setText(dateFormat.format(dtEnd));
				mEndTimeTextView.setText(getString(R.string.all_day));
			}
		} else {
			// A timed event always shows both rows, even when its start and end fall on one day.
			mStartTimeTextView.setText(timeFormat.format(dtStart));
			mEndDateLayout.setVisibility(View.VISIBLE);
			mEndDateTextView.setText(dateFormat.format(dtEnd));
			mEndTimeTextView.setText(timeFormat.format(dtEnd));
		}

		// Only the two lunar event types get the lunar line, computed from the start date in the
		// default time zone.
		if (mEvent.getEventType() == KiwiEvent.EventType.EventTypeLunarNormal || mEvent.getEventType() == KiwiEvent.EventType.EventTypeLunarBirthday) {
			Calendar c = Calendar.getInstance();
			c.setTime(dtStart);
			Lunar lunar = new Lunar(c);
			mLunarLayout.setVisibility(View.VISIBLE);
			mLunarTextView.setText(getString(R.string.nongli) + ":" + lunar.getMonthAndDay());
		} else {
			mLunarLayout.setVisibility(View.GONE);
		}

		mReminderTextView.setText(reminderSummary());

		String repeat = mEvent.repeatSummary();
		// An empty or null repeat summary reads as never repeating.
		mRepeatTextView.setText(LangUtils.isNotEmpty(repeat) ? repeat : getString(R.string.repeat_title_never));

		// The location row is also the map button, so hiding it when there is no location text
		// keeps the map from opening for such an event.
		if (LangUtils.isNotEmpty(mEvent.getLocation())) {
			mLocationLayout.setVisibility(View.VISIBLE);
			mLocationTextView.setText(mEvent.getLocation());
		} else {
			mLocationLayout.setVisibility(View.GONE);
		}

		// A holiday from the notification shows its own text; other events show the description.
		String desc = LangUtils.isNotEmpty(mName) ? mName : mEvent.getDesc();
		if (LangUtils.isNotEmpty(desc)) {
			mDetailsLayout.setVisibility(View.VISIBLE);
			mDescTextView.setText(desc);
		} else {
			mDetailsLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Labels the first reminder the way the editor's reminder lists do; an advance the editor does
	 * not offer gets an empty label.
	 */
	private String reminderSummary() {
		// Only the first reminder is described; any further reminders are not shown.
		ArrayList<KiwiReminder> reminders = mEvent.getReminders();
		// When LangUtils.isNotEmpty rejects the list, or the first entry is null, the no-reminder
		// text is shown.
		if (!LangUtils.isNotEmpty(reminders) || reminders.get(0) == null) {
			return getString(R.string.reminder_title_null);
		}
		KiwiReminder reminder = reminders.get(0);
		int advance = reminder.getAdvance();
		switch (reminder.getUnit()) {
		// Any advance in seconds reads as an on-time reminder, whatever its count.
		case TimeUnitSec:
			return getString(R.string.reminder_now);
		case TimeUnitMin:
			if (advance == 5) {
				return getString(R.string.reminder_5min);
			} else if (advance == 10) {
				return getString(R.string.reminder_10min);
			} else if (advance == 30) {
				return getString(R.string.reminder_30min);
			}
			// Other minute counts, e.g. 15, fall through to the empty label.
			break;
		case TimeUnitHour:
			// -8, 4, 52 and 148 hours are the all-day and birthday reminders (08:00 that day,
			// 20:00 one, three and seven days before).
			if (advance == 1) {
				return getString(R.string.reminder_1hour);
			} else if (advance == -8) {
				return getString(R.string.reminder_birth_title_now);
			} else if (advance == 4) {
				return getString(R.string.reminder_1day);
			} else if (advance == 52) {
				return getString(R.string.reminder_3days);
			} else if (advance == 148) {
				return getString(R.string.reminder_7days);
			}
			break;
		case TimeUnitDay:
			// These are the same strings as hours 4, 52 and 148, so the day form and the hour form
			// of a reminder show alike.
			if (advance == 1) {
				return getString(R.string.reminder_1day);
			} else if (advance == 3) {
				return getString(R.string.reminder_3days);
			} else if (advance == 7) {
				return getString(R.string.reminder_7days);
			}
			break;
		default:
			break;
		}
		// An advance the lists lack returns an empty string, not null, so setText clears the row.
		return "";
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.view_event_left_button:
			finish();
			break;
		case R.id.view_event_right_button: {
			Bundle bundle = new Bundle();
			// The editor receives the event as shown now, which after an earlier edit is the
			// returned copy.
			bundle.putSerializable("event", mEvent);
			Intent intent = new Intent(this, EventCreationActivity.class);
			intent.putExtras(bundle);
			// Any "setFocus" other than -1 opens the editor in edit mode.
			intent.putExtra("setFocus", 1);
			startActivityForResult(intent, REQUEST_CODE_EDIT);
			break;
		}
		case R.id.layout_location: {
			Bundle bundle = new Bundle();
			// The map screen is started with the place text under event_location and the event's
			// geo value under event_geo.
			bundle.putString("event_location", mEvent.getLocation());
			bundle.putSerializable("event_geo", mEvent.getGeoDict());
			JumpCenter.Jump2Activity(this, MapViewLocationActivity.class, -1, bundle);
			break;
		}
		case R.id.button_event_share:
			showShareDialog();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled editor leaves the shown event as it was.
		if (requestCode == REQUEST_CODE_EDIT && resultCode == RESULT_OK) {
			KiwiEvent event = null;
			if (data != null && data.getExtras() != null) {
				event = (KiwiEvent) data.getExtras().getSerializable("event");
			}
			// The editor returns no event after a delete.
			if (event == null) {
				finish();
				return;
			}
			// The returned copy replaces mEvent, so later edits, map opens and shares use the
			// edited values.
			mEvent = event;
			// updateUI sets every row's visibility again, so a row hidden before reappears if the
			// edit filled it.
			updateUI();
		}
	}

	/**
	 * The share dialog of the fish and award screens: a WeChat chat or the timeline.
	 */
	private void showShareDialog() {
		if (wxApi == null) {
			wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
			wxApi.registerApp("YOUR_WECHAT_APP_ID");
		}
		// Without the WeChat app no dialog appears and a long toast says so.
		if (!wxApi.isWXAppInstalled()) {
			Toast.makeText(this, getString(R.string.warning_for_no_weixin), Toast.LENGTH_LONG).show();
			return;
		}
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		// The window's content is replaced after show(), and the three layouts are then looked up
		// in that window, so this order must be kept.
		dlg.show();
		dlg.setCanceledOnTouchOutside(true);
		Window window = dlg.getWindow();
		window.setContentView(R.layout.share_event);
		// When SysUtils holds positive screen sizes the dialog takes that size; otherwise the
		// window keeps its default size.
		if (SysUtils.HEIGHT > 0 && SysUtils.WIDTH > 0) {
			window.setLayout(SysUtils.WIDTH, SysUtils.HEIGHT);
		}
		window.setGravity(Gravity.CENTER);
		LinearLayout linearLayoutShareLayout = (LinearLayout) window.findViewById(R.id.linearLayout_share);
		LinearLayout linearLayoutShareToFriend = (LinearLayout) window.findViewById(R.id.linearLayout_friend);
		LinearLayout linearLayoutShareToALL = (LinearLayout) window.findViewById(R.id.linearLayout_all);
		linearLayoutShareToFriend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 0 sends to a chat and 1 to the timeline; the dialog closes once the request has
				// been sent.
				share(0);
				dlg.cancel();
			}
		});
		linearLayoutShareToALL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share(1);
				dlg.cancel();
			}
		});
		// A tap on the surrounding layout closes the dialog without sharing.
		linearLayoutShareLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.cancel();
			}
		});
	}

	/**
	 * Flag 0 sends to a WeChat chat, 1 to the timeline. The share manager keeps the event so that
	 * WXEntryActivity reports the finished share.
	 */
	private void share(int flag) {
		// Without a share manager the request is still sent, but no event is kept for the finished
		// share.
		if (KiwiManager.shareManager != null) {
			KiwiManager.shareManager.setShareEvent(mEvent);
			KiwiManager.shareManager.setContext(this);
			// true means a chat, false the timeline.
			KiwiManager.shareManager.setShareToWhere(flag == 0);
		}
		WXWebpageObject webpage = new WXWebpageObject();
		// The event ID is URL-encoded into the query of the event page on the default host.
		webpage.webpageUrl = PalendarConfig.DEFAULT_HOST_RILI + "calendar/event_info?event_id=" + WebUtils.urlEncode(mEvent.eventID());
		WXMediaMessage msg = new WXMediaMessage(webpage);
		// The title is read from the screen, so it is the display title whenever there is one.
		msg.title = mTitleTextView.getText().toString();
		msg.description = mEvent.timeSummary();
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds tags the request so that its response can be told apart
		// from others.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		wxApi.sendReq(req);
	}
}
