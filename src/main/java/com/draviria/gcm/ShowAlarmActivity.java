/*
 * Shows a reminder dialog when an event reminder fires. It turns the screen on over the lock
 * screen and holds a dim wake lock. It fills the title, message and lead-time line from the
 * launching intent, may vibrate, and plays a ringtone. onCreate must look up the views before
 * calling the setTitle and setMessage helpers, because they write to those fields. Every way out
 * (either button, the back or home key, or leaving the activity) stops the ring and finishes.
 * onDestroy releases the wake locks and the player, and calls KiwiManager.exit() when at most one
 * activity is still live.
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.teltelix.calendar.R;

import com.draviria.base.BaseActivity;
import com.draviria.event.KiwiEvent;
import com.draviria.event.KiwiReminder;
import com.draviria.home.HomeActivity;
import com.draviria.manageevent.ViewEventActivity;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.ActivityManager;
import com.draviria.utils.IOUtils;
import com.draviria.utils.JumpCenter;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ShowAlarmActivity extends BaseActivity {
	LinearLayout Layout;
	AlertDialog ad;
	LinearLayout buttonLayout;
	TextView messageView, titleView, reminderTime;
	TextView positiveButton, negativeButton;
	PowerManager.WakeLock wl;
	Context context;
	private StringBuilder mStrReminder;
	private  RelativeLayout reminderRelativeLayout;
	private MediaPlayer mediaPlayer = null;
	boolean IsScreenOff = false;
    boolean hasMoreEvents = false;
    int eventsNum = 1;
	private  PowerManager.WakeLock mWakelock = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The screen state is read before the window flags and wake lock below turn the display
		// on, so it records whether the screen was off when the reminder arrived.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		IsScreenOff  = !pm.isScreenOn();
		super.onCreate(savedInstanceState);
	    Window window = getWindow();
	    LogUtils.d("ddddddddd IsScreenOff:%s", IsScreenOff);
	    // These flags let the window appear above the keyguard and switch the display on without
	    // the user unlocking first.
	    window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	    // ACQUIRE_CAUSES_WAKEUP makes acquiring the lock light the screen. The lock has no
	    // timeout, so it stays held until onDestroy releases it.
	    mWakelock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
	            | PowerManager.ACQUIRE_CAUSES_WAKEUP, "SimpleTimer");
	    mWakelock.acquire();
	    // Touches outside the dialog cannot dismiss it, so the ring only stops through the
	    // buttons, the keys handled below, or leaving the activity.
	    setFinishOnTouchOutside(false);
		window.setContentView(R.layout.event_reminder_alert_dialog);
		reminderRelativeLayout = (RelativeLayout) window.findViewById(R.id.relative_layout_reminder);
		window.setGravity(Gravity.CENTER);
		Intent intent = getIntent();
        mStrReminder = new StringBuilder();
        KiwiEvent kiwiEvent = (KiwiEvent) intent.getSerializableExtra("event");
        // With has_more_event set, the dialog shows only a count (has_more_event_number, default
        // 1) formatted into has_multi_events and hides the lead-time line. The single-event branch
        // below uses the "event" extra.
        hasMoreEvents = intent.getBooleanExtra("has_more_event", false);
        eventsNum = intent.getIntExtra("has_more_event_number", 1);
        // These stay empty when no event arrives; setMessage then shows no_title_tip2 because the
        // message trims to length zero.
        String title = "", startTime = "", endTime = "";
		Layout = (LinearLayout) findViewById(R.id.layout);
		titleView = (TextView) findViewById(R.id.title);
		reminderTime = (TextView) findViewById(R.id.reminder_time); 
		negativeButton = (TextView) findViewById(R.id.negative_button); 
		messageView = (TextView) findViewById(R.id.message);
		Layout.setBackgroundResource(R.drawable.corner_alertdialog_bg);
		positiveButton = (TextView) findViewById(R.id.positive_button);
		negativeButton = (TextView) findViewById(R.id.negative_button);

        setTitle(getResources().getString(R.string.reminder_name));
        if (hasMoreEvents) {
            reminderTime.setVisibility(View.GONE);
            setMessage(getResources().getString(R.string.has_multi_events, Integer.valueOf(eventsNum)), "", "", "");
        } else {
            reminderTime.setVisibility(View.VISIBLE);
            String temp;
            if (kiwiEvent != null) {
                LogUtils.d("zzzzzttt receiveEvent event=%s", kiwiEvent);
                title = kiwiEvent.getTitle();
                // HH:mm uses the default locale and time zone. The formatted times are stored back
                // on the same intent, but setMessage only displays the message and the lead-time
                // text.
                SimpleDateFormat format = new SimpleDateFormat("HH:mm");
                SimpleDateFormat formatYear = new SimpleDateFormat("yyyy");
                java.util.Date date = kiwiEvent.getDtStart();
                java.util.Date today = new Date(System.currentTimeMillis());
                int toYear = LangUtils.parseInt(formatYear.format(today));
                int yearGap = toYear - LangUtils.parseInt(formatYear.format(date));
                startTime = format.format(date);
                intent.putExtra("startTime", startTime);
                endTime = format.format(kiwiEvent.getDtEnd());
                intent.putExtra("endTime", endTime);
                // initString appends the lead-time text for the first reminder to mStrReminder,
                // which may stay empty if nothing matches.
                initString(kiwiEvent);
                temp = mStrReminder.toString();
                if (kiwiEvent.getEventType() == KiwiEvent.EventType.EventTypeBirthday
                    || kiwiEvent.getEventType() == KiwiEvent.EventType.EventTypeLunarBirthday) {
                    String birthTitle;
                    // A birthday event uses its own birthday title when it asks for one. Otherwise
                    // the plain title is formatted into the birthday_reminder string.
                    if (kiwiEvent.shouldShowBirthdayTitle() == true) {
                        birthTitle = kiwiEvent.getBirthdayTitle();
                        LogUtils.d("dddddddddd birthTitle:%s", birthTitle);
                    } else {
                        birthTitle = String.format(getResources().getString(R.string.birthday_reminder), title);
                    }
                    setMessage(birthTitle, startTime, endTime, temp);
                } else {
                    setMessage(title, startTime, endTime, temp);
                }
            } else {
                LogUtils.d("zzzzzttt receiveEvent unknown event");
                temp = getResources().getString(R.string.reminder_event_not_clearly);
                setMessage(title, startTime, endTime, temp);
            }
        }
        // Vibration happens only when the stored preference equals exactly "vibrate". A missing
        // (null) or different value skips it. The call vibrates once for 1000 ms.
        String vibrateString = IOUtils.getPreferenceValue("whether_vibrate");
        if (vibrateString != null && vibrateString.equals("vibrate")) {
            vibrate(1000);
        }
		// The boolean from ring() is not checked here; a muted or failed tone simply leaves the
		// dialog silent.
		ring();
        setPositiveButton(getResources().getString(R.string.show_positive), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                stopRing();
                finish();
                // Several pending events lead to the home screen with no bundle. A single event
                // passes the event plus a from_show_alarm_activity flag to the next screen.
                if (hasMoreEvents) {
                    JumpCenter.Jump2Activity(ShowAlarmActivity.this, HomeActivity.class, -1, null);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("event", kiwiEvent);
                    bundle.putBoolean("from_show_alarm_activity", true);
                    // ViewEventActivity is opened only when an active activity exists and more
                    // than one is live. Otherwise HomeActivity receives the same bundle.
                    if (ActivityManager.getActiveActivity() != null && ActivityManager.liveActivityCount() > 1) {
                        JumpCenter.Jump2Activity(ShowAlarmActivity.this, ViewEventActivity.class, -1, bundle);
                    } else {
                        JumpCenter.Jump2Activity(ShowAlarmActivity.this, HomeActivity.class, -1, bundle);
                    }
                }
            }
        });
        setNegativeButton(getResources().getString(R.string.i_know_it), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                stopRing();
                finish();
            }
        });
	}
	/**
	 * Only the first reminder is read, so the list must hold at least one element when it is
	 * non-null. The unit is matched by its enum name. For example, unit TimeUnitMin with advance
	 * 10 appends reminder_event_10min. Any unit or advance not listed appends nothing.
	 */
	private void initString(KiwiEvent mKiwiEvent) {
        int defaultIndex = 0;
        if (mKiwiEvent.getReminders() == null || (mKiwiEvent.getReminders().get(defaultIndex) == null)) {
            return;
        }
        if (mKiwiEvent.getReminders().get(defaultIndex) != null) {
            if ((((KiwiReminder) mKiwiEvent.getReminders().get(defaultIndex)).getUnit().toString()).equals("TimeUnitSec")) {
                mStrReminder.append(getString(R.string.reminder_event_now));
            } else if ((((KiwiReminder) mKiwiEvent.getReminders().get(defaultIndex)).getUnit().toString()).equals("TimeUnitMin")) {
                if (((KiwiReminder) mKiwiEvent.getReminders().get(0)).getAdvance() == 5) {
                    mStrReminder.append(getString(R.string.reminder_event_5min));
                } else if (((KiwiReminder) mKiwiEvent.getReminders().get(0)).getAdvance() == 10) {
                    mStrReminder.append(getString(R.string.reminder_event_10min));
                } else if (((KiwiReminder) mKiwiEvent.getReminders().get(0)).getAdvance() == 30) {
                    mStrReminder.append(getString(R.string.reminder_event_30min));
                }
            } else if ((((KiwiReminder) mKiwiEvent.getReminders().get(defaultIndex)).getUnit().toString()).equals("TimeUnitHour")) {
                // Hour advances are compared against the fixed values below, each tied to its own
                // string resource.
                if (((KiwiReminder) mKiwiEvent.getReminders().get(0)).getAdvance() == 1) {
                    mStrReminder.append(getString(R.string.reminder_event_60min));
                } else if (((KiwiReminder) mKiwiEvent.getReminders().get(0)).getAdvance() == 2) {
                    mStrReminder.append(getString(R.string.reminder_2hours));
                } else if (((KiwiReminder) mKiwiEvent.getReminders().get(0)).getAdvance() == 4) {
                    mStrReminder.append(getString(R.string.reminder_event_1day));
                } else if (((KiwiReminder) mKiwiEvent.getReminders().get(0)).getAdvance() == -8) {
                    mStrReminder.append(getString(R.string.reminder_event_now));
                } else if (((KiwiReminder) mKiwiEvent.getReminders().get(0)).getAdvance() == 52) {
                    mStrReminder.append(getString(R.string.reminder_event_3day));
                } else if (((KiwiReminder) mKiwiEvent.getReminders().get(0)).getAdvance() == 148) {
                    mStrReminder.append(getString(R.string.reminder_event_7day));
                }

            } else if ((((KiwiReminder) mKiwiEvent.getReminders().get(defaultIndex)).getUnit().toString()).equals("TimeUnitDay")) {
                if (((KiwiReminder) mKiwiEvent.getReminders().get(0)).getAdvance() == 1) {
                    mStrReminder.append(getString(R.string.reminder_event_1day));
                } else if (((KiwiReminder) mKiwiEvent.getReminders().get(0)).getAdvance() == 3) {
                    mStrReminder.append(getString(R.string.reminder_event_3day));
                } else if (((KiwiReminder) mKiwiEvent.getReminders().get(0)).getAdvance() == 7) {
                    mStrReminder.append(getString(R.string.reminder_event_7day));
                }
            }

        }
    }
	
	/**
	 * Vibrates once for ms milliseconds using the system vibrator service.
	 */
	public void vibrate(int ms) {   
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);   
		vibrator.vibrate(ms );
     		}
	
	/**
	 * Returns true only when playback actually started. It returns false when the ring stream is
	 * muted or when no tone, neither the stored one nor the default one, can be prepared.
	 */
	public boolean ring() {
		String bellUri = IOUtils.getPreferenceValue("default_bell_uri");
		// A missing preference falls back to the default ringtone. A stored but empty value gives
		// a non-null Uri, so it is not replaced here and is handled in the catch block below.
		Uri ringToneUri = bellUri != null ? Uri.parse(bellUri) : null;
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (ringToneUri == null) {
			ringToneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		}
		try {
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
				mediaPlayer.setDataSource(this, ringToneUri);
				mediaPlayer.prepare();
			} else {
				// A reused player is reset only while it is playing before it receives the new
				// source.
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.reset();
				}
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
				mediaPlayer.setDataSource(this, ringToneUri);
				mediaPlayer.prepare();
			}
			// At zero ring volume the tone is prepared but never started, and the method reports
			// false.
			if (0 != audioManager.getStreamVolume(AudioManager.STREAM_RING)) {
				mediaPlayer.start();
			} else {
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// A stored tone that cannot be played gives way to the system default ringtone; an
			// empty one is the "no bell" choice and stays silent.
			if (mediaPlayer != null && LangUtils.isNotEmpty(bellUri)) {
				return ringDefault(this, mediaPlayer, audioManager);
			}
		}
		// no ring;
		return false;
	}

	/**
	 * Plays the system default ringtone on the ring stream through the given player, which may
	 * hold a failed source. Also used by ShowAlarm2Activity. True only when playback started.
	 */
	static boolean ringDefault(Context context, MediaPlayer player, AudioManager audioManager) {
		try {
			// reset returns the player to its idle state whatever source it held, so the new data
			// source and prepare can follow.
			player.reset();
			player.setAudioStreamType(AudioManager.STREAM_RING);
			player.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
			player.prepare();
			// As in ring(), a muted ring stream leaves the player prepared but silent and gives
			// false.
			if (0 != audioManager.getStreamVolume(AudioManager.STREAM_RING)) {
				player.start();
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * The player is only stopped here, not released. onDestroy releases it after calling this
	 * method.
	 */
	public void stopRing() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}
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
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		stopRing();
		finish();
	}
	@Override
	protected void onDestroy() {
		// Both locks are dropped first: the CPU lock held by AlarmAlertWakeLock and this
		// activity's screen lock. The isHeld check guards against releasing a lock twice.
		AlarmAlertWakeLock.releaseCpuLock();
		if (mWakelock != null && mWakelock.isHeld())
			mWakelock.release();
		stopRing();
		if (mediaPlayer != null)
			mediaPlayer.release();
        LogUtils.d("dddddddddddddd ActivityManager.liveActivityCount():%d", ActivityManager.liveActivityCount());
        // When at most one activity is counted as live, the whole app is shut down through
        // KiwiManager instead of returning to an empty task.
        if (ActivityManager.liveActivityCount() <= 1) {
            KiwiManager.exit();
        }
        super.onDestroy();
    }


	/**
	 * This overrides Activity.setTitle to write into the custom titleView instead of the window
	 * title. It needs titleView to be set first.
	 */
	@Override
	public void setTitle(int resId) {
		titleView.setText(resId);
	}

	/**
	 * A null title shows reminder_null_event in place of text.
	 */
	public void setTitle(String title) {
        if (title == null) {
            titleView.setText(R.string.reminder_null_event);
        } else {
		titleView.setText(title);
        }
	}
	public void setMessage(int resId) {
		messageView.setText(resId);
	}
	/**
	 * The message must not be null because it is trimmed. A blank message becomes no_title_tip2,
	 * and name fills the lead-time line. startTime and endTime are not shown.
	 */
	public void setMessage(String message, String startTime, String endTime,
			String name) {
		if (message.trim().length() == 0) {
			messageView.setText(getResources().getString(R.string.no_title_tip2));
		} else {
			messageView.setText(message);
		}

		reminderTime.setText(name);
	}

	/**
	 * Styles the left button with the bottom-left rounded corner, black text at 17 sp, and
	 * attaches the caller's listener.
	 */
	public void setPositiveButton(String text, final View.OnClickListener listener) {
		positiveButton.setBackgroundResource(R.drawable.corner_alertdialog_bottom_left);
		positiveButton.setText(text); 
		positiveButton.setTextColor(Color.BLACK);
		positiveButton.setTextSize(17);
		positiveButton.setOnClickListener(listener);
	}

	/**
	 * Mirrors setPositiveButton using the bottom-right corner drawable.
	 */
	public void setNegativeButton(String text, final View.OnClickListener listener) {
		negativeButton.setBackgroundResource(R.drawable.corner_alertdialog_bottom_right);
		negativeButton.setText(text);
		negativeButton.setTextColor(Color.BLACK);
		negativeButton.setTextSize(17);
		negativeButton.setOnClickListener(listener);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back or home stops the ring and finishes. The key is then still passed to the default
		// handler.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			stopRing();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
