/*
 * Shows an event reminder as a centred dialog-style window, then vibrates if the user opted in and
 * plays the chosen ringtone. onCreate reads the event and flags from the launching intent and
 * picks one of two modes: a notification-settings prompt when "warming_reminder" is true, or an
 * event reminder otherwise. The event reminder has three variants: a multi-event summary, a single
 * event, or an unknown event. The views must be looked up before setTitle, setMessage and the
 * button setters run, because those helpers write straight into the view fields. Each button, the
 * Back key and leaving the screen by choice all stop the ringtone before finishing. onDestroy then
 * frees the player and the CPU wake lock.
 */
package com.draviria.gcm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.teltelix.calendar.R;

import com.draviria.base.BaseActivity;
import com.draviria.event.KiwiEvent;
import com.draviria.event.KiwiEvent.EventType;
import com.draviria.home.HomeActivity;
import com.draviria.home.setting.DefaultSettingActivity;
import com.draviria.manageevent.ViewEventActivity;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.ActivityManager;
import com.draviria.utils.IOUtils;
import com.draviria.utils.JumpCenter;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.SysUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ShowAlarm2Activity extends BaseActivity {

	AlertDialog ad;
	TextView messageView;
	TextView titleView;
	TextView negativeButton;
	TextView positiveButton;
	TextView reminderTime;
	LinearLayout buttonLayout;
	LinearLayout Layout;
	Context context;
	PowerManager.WakeLock wl;
	/**
	 * Static, so it is shared by every instance. Each onCreate overwrites it from the intent.
	 * setMessage reads it to choose the message text size.
	 */
	private static boolean comeFromHome = false;
	/**
	 * Filled by initString with a phrase such as the five-minute one. It stays empty when the
	 * first reminder's unit or advance matches no case.
	 */
	private StringBuilder mStrReminder;
	

	/**
	 * Created lazily by ring and stopped by stopRing. It is released only in onDestroy, so a
	 * stopped player is kept until the activity is destroyed.
	 */
	private MediaPlayer mediaPlayer = null;

	boolean IsScreenOff = false;


	boolean hasMoreEvents = false;
	int eventsNum = 1;

	private PowerManager.WakeLock mWakelock = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The screen state is sampled before super.onCreate, so it reflects the moment the alarm
		// arrived; here it is only logged.
		IsScreenOff = pm.isScreenOn() == true ? false : true;
		super.onCreate(savedInstanceState);

		Window window = getWindow();
		LogUtils.d("ddddddddd IsScreenOff:%s", IsScreenOff);

		// 设置 Layout size
		LayoutParams layoutParams = window.getAttributes();
		// The window width is five sixths of the stored screen width; for example, 1080 px gives
		// 900 px. The height follows the content.
		layoutParams.width = SysUtils.WIDTH * 5 / 6;
		layoutParams.height = LayoutParams.WRAP_CONTENT;
		window.setAttributes(layoutParams);
		
		window.setBackgroundDrawableResource(R.drawable.corner_alertdialog_bg);
		// Touching outside does not close the window, so the user must go through a button or key
		// path, and each of those stops the ringtone.
		setFinishOnTouchOutside(false);
		window.setContentView(R.layout.event_reminder_alert_dialog);
		window.setGravity(Gravity.CENTER);
		Intent intent = getIntent();
		mStrReminder = new StringBuilder();
		final KiwiEvent kiwiEvent = (KiwiEvent) intent
				.getSerializableExtra("event");

		hasMoreEvents = intent.getBooleanExtra("has_more_event", false);
		// Defaults to 1 when the sender supplies no count; the count is only shown when
		// has_more_event is true.
		eventsNum = intent.getIntExtra("has_more_event_number", 1);
		
		comeFromHome = intent.getBooleanExtra("warming_reminder", false);

		String title = "";
		String startTime = "";
		String endTime = "";
		
		Layout=(LinearLayout)findViewById(R.id.layout);
		titleView = (TextView) findViewById(R.id.title);
		reminderTime = (TextView) findViewById(R.id.reminder_time);
		negativeButton = (TextView) findViewById(R.id.negative_button);
		messageView = (TextView) findViewById(R.id.message);

		Layout.setBackgroundResource(R.drawable.corner_alertdialog_bg);

		positiveButton = (TextView) findViewById(R.id.positive_button);
		negativeButton = (TextView) findViewById(R.id.negative_button);
		if (comeFromHome) {
			reminderTime.setVisibility(View.GONE);
			// A String argument resolves to the setTitle(String) overload below, so the text goes
			// into the dialog's own title view, not the window title.
			setTitle(getResources().getString(R.string.warm_notification));
			setMessage(getResources().getString(
					R.string.notification_push_receive_details), "", "", "");
			setPositiveButton(getResources().getString(
					R.string.notification_setting_ok),
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							stopRing();
							finish();
							Intent intent = new Intent(
									ShowAlarm2Activity.this,
									DefaultSettingActivity.class);
							startActivity(intent);
						}
					});
			setNegativeButton(getResources().getString(
					R.string.notification_setting_no), new OnClickListener() {

				@Override
				public void onClick(View v) {
					stopRing();
					finish();
				}
			});
		} else {
			reminderTime.setVisibility(View.VISIBLE);
			setTitle(getResources().getString(
					R.string.reminder_name));
			if (hasMoreEvents) {
				reminderTime.setVisibility(View.GONE);
				// The count is formatted into the resource string; for example, eventsNum 3 fills
				// the string's placeholder with 3.
				setMessage(
						getResources().getString(R.string.has_multi_events,
								eventsNum), "", "", "");
			} else {
				reminderTime.setVisibility(View.VISIBLE);
				if (kiwiEvent != null) {
					LogUtils.d("zzzzzttt receiveEvent event=%s", kiwiEvent);

					title = kiwiEvent.getTitle();
					
					// "HH:mm" is a 24-hour clock, so an event starting at 2:05 pm shows as 14:05.
					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		
					SimpleDateFormat sdfYear = new SimpleDateFormat("yyyy");
		
					Date date = kiwiEvent.getDtStart();
					Date todayDate = new Date(System.currentTimeMillis());
					int currentYear = LangUtils.parseInt(sdfYear.format(todayDate));
					int showYear = currentYear - LangUtils.parseInt(sdfYear.format(date));
					
					startTime = sdf.format(date);
					// The formatted start and end times are written back into this activity's own
					// intent extras.
					intent.putExtra("startTime", startTime);
					
					Date endDate = kiwiEvent.getDtEnd();
					endTime = sdf.format(endDate);
					intent.putExtra("endTime", endTime);
				
					
					initString(kiwiEvent);
					String name = mStrReminder.toString();
					
					if (kiwiEvent.getEventType() == EventType.EventTypeBirthday||
							kiwiEvent.getEventType() == EventType.EventTypeLunarBirthday) {
					    String birthdayTitle = "";
					    // Birthday events use the event's own birthday title when it asks for it;
					    // otherwise the event title is formatted into the birthday_reminder
					    // template.
					    if (kiwiEvent.shouldShowBirthdayTitle()) {
					        birthdayTitle = kiwiEvent.getBirthdayTitle();
					    } else {
					        birthdayTitle = String.format(getResources().getString(R.string.birthday_reminder), title);
					    }
						setMessage(
								birthdayTitle,
								startTime, endTime, name);
					} else {
						setMessage(title,
								startTime, endTime, name);
					}

				} else {
					LogUtils.d("zzzzzttt receiveEvent unknown event");
					// 未知来源
					String temp = getResources().getString(R.string.reminder_event_not_clearly);
					setMessage(title,startTime,endTime,temp);
				}
			}
			setPositiveButton(getResources()
					.getString(R.string.show_positive),
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							stopRing();
							finish();
							// Several due events cannot be shown in one detail screen, so the home
							// screen opens with no bundle.
							if (hasMoreEvents) {
								JumpCenter.Jump2Activity(
										ShowAlarm2Activity.this,
										HomeActivity.class, -1, null);
							} else {
								Bundle bundle = new Bundle();
								bundle.putSerializable("event", kiwiEvent);
								bundle.putBoolean("from_show_alarm_activity", true);
								// When no activity is active, or at most one is counted live, the
								// event is shown through the home screen. Otherwise the event
								// detail screen opens over the existing stack. Both receive the
								// event and the from_show_alarm_activity flag.
								if (ActivityManager.getActiveActivity() == null || ActivityManager.liveActivityCount()<= 1) {
									JumpCenter.Jump2Activity(
											ShowAlarm2Activity.this,
											HomeActivity.class, -1, bundle);
								}else{
									JumpCenter.Jump2Activity(
											ShowAlarm2Activity.this,
											ViewEventActivity.class, -1, bundle);
								}
								LogUtils.d("dddddddddd alarm to home bundle:%s", bundle);
							}
						}
					});
			setNegativeButton(
					getResources().getString(R.string.i_know_it),
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							stopRing();
							finish();
						}
					});

		}

		String whetherVibrateStr = IOUtils.getPreferenceValue("whether_vibrate");
		// Vibration happens only when the stored preference is exactly "vibrate"; a missing value
		// (null) skips it.
		if (whetherVibrateStr!=null && whetherVibrateStr.equals("vibrate")) {
			vibrate(1000);
		}
		
		ring();// 开启铃声
	}

	/**
	 * Only the first reminder is read, so when the list is non-null it must hold at least one
	 * entry. The unit is matched by its toString name, then the advance value picks the phrase.
	 * For example, TimeUnitMin with advance 10 appends the ten-minute text, while TimeUnitMin with
	 * advance 15 appends nothing.
	 */
	private void initString(KiwiEvent mKiwiEvent) {
		if (mKiwiEvent.getReminders() != null) {
			if (mKiwiEvent.getReminders().get(0) != null) {
				if (mKiwiEvent.getReminders().get(0).getUnit().toString()
						.equals("TimeUnitSec")) {
					mStrReminder.append(getString(R.string.reminder_event_now));
				} else if (mKiwiEvent.getReminders().get(0).getUnit()
						.toString().equals("TimeUnitMin")) {
					if (mKiwiEvent.getReminders().get(0).getAdvance() == 5) {
						mStrReminder
								.append(getString(R.string.reminder_event_5min));
					} else if (mKiwiEvent.getReminders().get(0).getAdvance() == 10) {
						mStrReminder
								.append(getString(R.string.reminder_event_10min));
					} else if (mKiwiEvent.getReminders().get(0).getAdvance() == 30) {
						mStrReminder
								.append(getString(R.string.reminder_event_30min));
					}
				} else if (mKiwiEvent.getReminders().get(0).getUnit()
						.toString().equals("TimeUnitHour")) {
					if (mKiwiEvent.getReminders().get(0).getAdvance() == 1) {
						mStrReminder
								.append(getString(R.string.reminder_event_60min));
					} else if (mKiwiEvent.getReminders().get(0).getAdvance() == 2) {
						mStrReminder
								.append(getString(R.string.reminder_2hours));
					}
					else if (mKiwiEvent.getReminders().get(0).getAdvance() == 4) {
						mStrReminder
								.append(getString(R.string.reminder_event_1day));
					}
					else if (mKiwiEvent.getReminders().get(0).getAdvance() == -8) {
					    mStrReminder
					    .append(getString(R.string.reminder_event_now));
					}
					else if (mKiwiEvent.getReminders().get(0).getAdvance() == 52) {
					    mStrReminder
					    .append(getString(R.string.reminder_event_3day));
					}
					else if (mKiwiEvent.getReminders().get(0).getAdvance() == 148) {
					    mStrReminder
					    .append(getString(R.string.reminder_event_7day));
					}
				} else if (mKiwiEvent.getReminders().get(0).getUnit()
						.toString().equals("TimeUnitDay")) {
					if (mKiwiEvent.getReminders().get(0).getAdvance() == 1) {
						mStrReminder
								.append(getString(R.string.reminder_event_1day));
					} else if (mKiwiEvent.getReminders().get(0).getAdvance() == 3) {
						mStrReminder
								.append(getString(R.string.reminder_event_3day));
					} else if (mKiwiEvent.getReminders().get(0).getAdvance() == 7) {
						mStrReminder
								.append(getString(R.string.reminder_event_7day));
					}
				}
			}
		}
	}

	/**
	 * 震动milliseconds毫秒
	 * 
	 * @param milliseconds
	 */
	public void vibrate(int milliseconds) {
		// Uses the one-shot vibrate(long) call, so the device buzzes once for the given duration
		// with no pattern or repeat.
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(milliseconds);
	}

	/**
	 * 开始响铃
	 */
	public boolean ring() {
		boolean isRing = false;
		String bellUri = IOUtils.getPreferenceValue("default_bell_uri");
		// A null preference means no tone was ever chosen; the system default ringtone is used
		// instead.
		Uri alert = bellUri == null ? null : Uri.parse(bellUri);
		AudioManager mAudioManger = (AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE);
		if (alert == null) {
			// alert is null, using backup
			alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		}
		try {
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
				mediaPlayer.setDataSource(this, alert);
				mediaPlayer.prepare();
			} else {
				if (mediaPlayer.isPlaying()) {
					// A player that is still sounding is reset before it is prepared again.
					mediaPlayer.reset();
				}
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
				mediaPlayer.prepare();
			}
			// 铃声音量为0时不播放
			if (mAudioManger.getStreamVolume(AudioManager.STREAM_RING) != 0) {
				mediaPlayer.start();
				isRing = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A stored tone that cannot be played gives way to the system default ringtone; an
			// empty one is the "no bell" choice and stays silent.
			if (mediaPlayer != null && LangUtils.isNotEmpty(bellUri)) {
				isRing = ShowAlarmActivity.ringDefault(this, mediaPlayer, mAudioManger);
			}
		}

		return isRing;

	}

	/**
	 * 
	 * 关闭铃声
	 * 
	 */
	public void stopRing() {
		// This only stops playback; the player object is kept until onDestroy releases it.
		if (mediaPlayer != null)
			mediaPlayer.stop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Releases the CPU wake lock held by AlarmAlertWakeLock, so the device can sleep again
		// once the reminder is gone.
		AlarmAlertWakeLock.releaseCpuLock();
		stopRing();
		// Stopping comes before release, and release runs only if ring ever created a player.
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		LogUtils.d("dddddddddddddd ActivityManager.liveActivityCount():%d", ActivityManager.liveActivityCount());
		// If this reminder is the last activity counted as live, the whole app shuts down through
		// KiwiManager instead of staying in the background.
		if (ActivityManager.liveActivityCount() <= 1) {
            KiwiManager.exit();
        }
		super.onDestroy();
	}

	/**
	 * Set the title using the given resource id.
	 * 
	 * @param titleId
	 *            the title's id
	 */
	@Override
	public void setTitle(int titleId) {
		titleView.setText(titleId);
	}

	/**
	 * Set the title displayed in the reminder.
	 * 
	 * @param title
	 *            The title to display in the reminder.
	 */
	public void setTitle(String title) {
		// A null title falls back to the reminder_null_event string instead of showing an empty
		// title.
		if(title == null){
			titleView.setText(R.string.reminder_null_event);
		} else {
			titleView.setText(title);
		}
	}

	public void setMessage(int resId) {
		messageView.setText(resId);
	}

	public void setMessage(String intro, String start, String end,
			String remind) {
		if (comeFromHome) {
			// The settings prompt uses 17sp and event reminders use 24sp, chosen by the static
			// flag set in onCreate.
			messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		} else {
			messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		}
		// Whitespace-only text counts as blank; for example, " " trims to length 0 and shows the
		// no_title_tip2 string.
		if (intro.trim().length() == 0) {
			messageView.setText(getResources().getString(
					R.string.no_title_tip2));
		} else {
			messageView.setText(intro);
		}
		// The reminder phrase is written even when reminderTime is hidden, as it is in the
		// multi-event and settings modes.
		reminderTime.setText(remind);
	}

	/**
	 * Set a listener to be invoked when the positive button is
	 * pressed.
	 * 
	 * @param text
	 *            The text to display in the positive button.
	 * @param listener
	 *            The {@link View.OnClickListener} to use.
	 */
	public void setPositiveButton(String text,
			View.OnClickListener listener) {

		// The positive button is styled as the bottom-left corner of the dialog, with black 17sp
		// text.
		positiveButton.setBackgroundResource(R.drawable.corner_alertdialog_bottom_left);
		positiveButton.setText(text);
		positiveButton.setTextColor(Color.BLACK);
		positiveButton.setTextSize(17);
		positiveButton.setOnClickListener(listener);
	}

	/**
	 * Set a listener to be invoked when the negative button is
	 * pressed.
	 * 
	 * @param text
	 *            The text to display in the negative button.
	 * @param listener
	 *            The {@link View.OnClickListener} to use.
	 */
	public void setNegativeButton(String text,
			View.OnClickListener listener) {

		// The negative button is styled as the bottom-right corner, matching the positive button's
		// text style.
		negativeButton.setBackgroundResource(R.drawable.corner_alertdialog_bottom_right);
		negativeButton.setText(text);
		negativeButton.setTextColor(Color.BLACK);
		negativeButton.setTextSize(17);
		negativeButton.setOnClickListener(listener);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back or Home stops the ringtone and finishes here, and the key is still passed on to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_HOME) {
			stopRing();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onUserLeaveHint() {
		// The Home key is not delivered to onKeyDown, so leaving by choice silences and closes the alarm here.
		stopRing();
		finish();
		super.onUserLeaveHint();
	}

}
