/*
 * Lets the user create a calendar entry or edit an existing one, either as a schedule item (solar
 * or lunar, timed or all-day) or as a yearly birthday (solar or lunar, with or without its year).
 * onCreate runs init (reads the intent, picks new or edit mode, inflates the pager pages, wires
 * listeners, and fills fields when editing), then updateDate (chooses reminder lists and their
 * labels), initTime (start and end dates), updateUI and updateBaiduMap. The date, birth-date,
 * repeat, reminder and location dialogs write into shared fields: the date parts, the dt* dates,
 * allDay, mEventType and the volatile change flags. Saving goes through dealSave or onRightClick
 * into saveEvent for new entries or updateEvent for edits, which fill a KiwiEvent and start
 * saveEventAsyncTask to store it and reschedule notifications. The change flags also decide
 * whether leaving the screen asks for confirmation.
 */
package com.draviria.manageevent;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.teltelix.calendar.R;

import com.flurry.android.FlurryAgent;
import com.draviria.adapter.ViewPagerAdapter;
import com.draviria.base.BaseActivity;
import com.draviria.event.KiwiDate;
import com.draviria.event.KiwiEvent;
import com.draviria.event.KiwiReminder;
import com.draviria.gcm.LocalNotifyBroadcastReceiver;
import com.draviria.location.LocationCoordinate2D;
import com.draviria.manager.KiwiEventManager;
import com.draviria.manager.KiwiManager;
import com.draviria.manager.KiwiSettingsManager;
import com.draviria.map.MapPickLocationActivity;
import com.draviria.utils.JumpCenter;
import com.draviria.utils.KiwiLocalCalendarHelper;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.Lunar;
import com.draviria.utils.SysUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.view.ButtonAlert;
import com.draviria.view.ButtonAlert.OnAlertSelectId;
import com.draviria.view.ButtonAlertInfo;
import com.draviria.view.LocationImageView;
import com.draviria.view.PlendarBuilder;
import com.draviria.view.timepicker.MyBirthDatePicker;
import com.draviria.view.timepicker.MyDateTimePicker;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Implements OnClickListener so one onClick can route every button and row in both pager pages by
 * comparing the clicked view with the stored fields.
 */
public class EventCreationActivity extends BaseActivity implements OnClickListener {
	/**
	 * Bundle keys shared with MapPickLocationActivity; the same keys carry the location text and
	 * coordinate out to the picker and back in its result.
	 */
	public static final String EXTRA_KEY_LOCATION = "event_location";
	public static final String EXTRA_KEY_GEO = "event_geo";
	/**
	 * Request code passed to the location picker and matched in onActivityResult; results with any
	 * other code are ignored there.
	 */
	public static final int EQUEST_CODE_LOCATION = 7;
	private MyDateTimePicker mDateTimePicker;
	private TextView mRepeatTextView;
	private TextView mReminderBirthtTextView;
	private TextView mLocationTextView;
	private TextView mTxtStartDate;
	private TextView mTxtStart;
	private TextView mReminderTextView;
	private TextView mScheduleButton;
	private TextView mBirthButton;
	private TextView mBirthLunar;
	private EditText mEdittxtBirthEventTitle;
	private TextView mBirthStartDate;
	private ImageView mTriangleStart;
	private ImageView ivMapviewLine;

	private LinearLayout linearLayout;
	private LinearLayout mBirthLinearLayout;
	private LinearLayout mDatelinearLayout;
	private RelativeLayout mRepeat_RelativeLayout;
	private RelativeLayout mReminder_RelativeLayout;
	private RelativeLayout mReminderBirthRelativeLayout;
	private RelativeLayout mLocationRelativeLayout;
	private ImageView imageViewBack;

	/**
	 * Repeat list position chosen in showRepeatDialog: 0 none, 1 daily, 2 weekly, 3 every weekday,
	 * 4 monthly, 5 yearly. viewEvent derives it from the stored repeat summary text.
	 */
	private int lastItem = 0;
	/**
	 * Position in the timed reminder list: 0 none, 1 at start, 2 to 4 for 5, 10 and 30 minutes, 5
	 * one hour, 6 one day, 7 three days. The initial 1 is replaced by updateDate.
	 */
	private int reminderLastIndex = 1;
	/**
	 * Position in the birthday and all-day reminder list (0 to 4). The initial 2 matches the
	 * default birth reminder of advance 4 hours that updateDate builds for new entries.
	 */
	private int reminderbirthLastIndex = 2;
	private EventRepeatAdapter mRepeatadapter;
	private EventReminderAdapter mReminderadapter;
	private EventBirthReminderAdapter mEventBirthReminderAdapter;
	/**
	 * Label builders are reused: each writer clears them with delete before appending, so the
	 * TextViews and the analytics maps read the current label without concatenation.
	 */
	private StringBuilder mReminderStringBuilder;
	private StringBuilder mReminderBirthStringBuilder;
	private StringBuilder mReminderAlldayStringBuilder;
	/**
	 * mReminders serves timed schedule items and mBirthReminders serves birthdays and all-day
	 * items; saveEvent and updateEvent pick the list by the same type and allDay test.
	 */
	private ArrayList<KiwiReminder> mReminders;
	private ArrayList<KiwiReminder> mBirthReminders;
	private Lunar mLunar;

	private ImageButton mImageButtonDel;
	private TextView mSaveTv;

	private EditText mEditTextDescription;
	private EditText mEdittxtEventTitle;
	private KiwiEvent mKiwiEvent;  //传递过来的事件
	/**
	 * Copy of the opened event taken in init before any edit; checkEventStatus compares its type
	 * with mEventType, and the span chooser's cancel returns it unchanged.
	 */
	private KiwiEvent mKiwiEventInit;
	private KiwiEvent mNewEvent;   //创建一个新的事件。
	private KiwiEvent mClosestEvent; //在创建生日且不忽略年份时，最近一次生日对应的事件副本。
	private LocationImageView mMapView;
	/**
	 * Read from settings in initTime; its length in minutes becomes reminderInterval, the default
	 * distance from start to end.
	 */
	private KiwiSettingsManager.EventDuration defaultEventDuration;
	private String strTitle;
	private String strDescription;
	private String strRepeat;
	private String strRepeatForView; //查看事件时的事件的重复性。
	/**
	 * Recurrence rule text written to the event, such as "FREQ=DAILY;" or "FREQ=WEEKLY;BYDAY=MO";
	 * built in showRepeatDialog and forced to yearly for birthdays.
	 */
	private String repeatSummary;
	/**
	 * Weekday of the start as 0 for Sunday up to 6 for Saturday; the weekly repeat turns it into
	 * the BYDAY code. mWayEnd holds the same for the end.
	 */
	private int mWay;
	private int mWayEnd;

	private Date dtStart;
	private Date dtEnd;
	private Date created;
	private Date lastModified;
	private Date dtBirthEnd;
	private Date dtBirthStart;
	private Date dtAlldayStart; //allDay 开始时间
	private Date dtAlldayEnd; //allDAy 结束时间
	private Date dtBirthAlldayStart; //生日标志的开始时间
	private Date dtBirthAlldayEnd; //生日标志的结束时间
	/**
	 * Start and end of the event as it was opened; they stay fixed while editing and are the
	 * reference for the birthday age in updateEvent.
	 */
	private Date dateStartForEditInit;
	private Date dateEndForEditInit;

	/**
	 * Date parts edited by the picker dialog; months are zero-based as in Calendar.MONTH, and
	 * minutes may exceed 59 when the default duration is added.
	 */
	private int mHour = 0;
	private int mHourEnd = 0;
	private int mMin = 0;
	private int mYear = 0;
	private int mYearEnd = 0;
	private int mMonth = 0;
	private int mMonthEnd = 0;
	private int mDay = 0;
	private int mDayEnd = 0;
	private int mSolarYear; // 阳历年
	private int mSolarMonth; // 阳历月
	private int mSolarDay; // 阳历日
	/**
	 * 1 when the all-day switch is on, 0 otherwise; kept in step with allDay by viewEvent and the
	 * all-day toggle.
	 */
	private int allDayIsChecked = 0;
	private String is_lunar;
	private ViewPager viewPager;
	private ViewPagerAdapter pagerAdapter;
	private View viewSchedule;
	private View viewBirthday;
	private List<View> views;
	private ImageView mTopAnimationImageView;
	private Animation animationOut;
	private Animation animationIn;

	/**
	 * True when a birthday keeps its birth year, so the year spinners show and an age is appended
	 * to the title; it is the negation of the event's ignoreYearForBirthday flag.
	 */
	private boolean donotIgnoreYear = false;
	private boolean IsLunarBirthday = false;
	private boolean IsLunarSchedule = false;
	private KiwiEvent.EventType mEventType;
	/**
	 * Set by checkEventStatus when mEventType no longer matches the opened copy, for example after
	 * switching a birthday between solar and lunar.
	 */
	private boolean eventTypeIsChanged = false;
	/**
	 * True while the date dialog edits the start, false while it edits the end; the picker
	 * listener and Done read it to decide which fields to write.
	 */
	private boolean timeIsStartOrEnd = true;
	/**
	 * Holds the "setFocus" intent extra; any value other than -1 puts the screen in edit mode.
	 */
	private int focusFlagTest = -1;
	private int createOrViewEventFromLocation = 0;
	/**
	 * 0 when creating a new entry, 1 when editing an existing one; most branches for saving,
	 * labels and the location picker test it.
	 */
	private int createOrViewEvent = 0;
	Typeface typefaceLight;
	/**
	 * Change flags read by checkEventStatus, updateEvent and the exit paths; updateEvent applies
	 * only the parts whose flag is set.
	 */
	private volatile boolean titleIsChanged = false;
	private volatile boolean timeStartIsChanged = false;
	private volatile boolean timeEndIsChanged = false;
	private volatile boolean descriptionIsChanged = false;
	private volatile boolean repeatIsChanged = false;
	private volatile boolean reminderIsChanged = false;
	private volatile boolean dateStatusIsChanged = false;
	private volatile boolean ignoreYearForBirthIsChanged = false;
	private volatile boolean locationIsChanged = false;
	/**
	 * True when the opened event repeats; updateEvent and showDeleteDialog then ask whether the
	 * action covers this, following or all occurrences.
	 */
	private boolean bRepeatFlag = false;
	/**
	 * Minutes added to the start minute to derive the default end; initTime replaces the 30 with
	 * the settings' default duration.
	 */
	private int reminderInterval = 30; //default is 30mins;
	private ImageView mTriangle;
	private int mMinEnd = 0;
	private boolean isRepeat = false;
	private boolean allDay = false;
	private String uid2445 = "";
	private String rid = "";
	/**
	 * Titles kept for each page while switching between schedule and birthday, so each page gets
	 * back what was typed on it.
	 */
	private String mBirthdayEventTitle = null;
	private String mScheduleEventTitle = null;
	/**
	 * True while the birthday page is shown; onClick uses it to ignore repeated taps on the active
	 * button and showReminderDialog to pick which label to update.
	 */
	private boolean scheduleCanClick = false;
	/**
	 * Highest repeat position refused for the current event length, or -1 when every position is
	 * allowed; computed from the days between start and end.
	 */
	private int invalidMaxIndex = -1;
	/**
	 * Becomes true once the end has been edited in the date dialog; from then on start changes no
	 * longer move the end.
	 */
	private boolean endTimeIsSetted = false;
	/**
	 * Coordinate chosen in the location picker; saved with the event and used to draw the map
	 * preview.
	 */
	private LocationCoordinate2D mSelectedGeo = null;
	private String mStrLocation = "";

	private KiwiEventManager.KiwiSpan span; //>..PPYSpanAllEvents/..PPYSpanFutureEvents/..PPYSpanThisEvent
	/**
	 * The order matters: init creates the views and label builders that updateDate writes into,
	 * and initTime needs the mode and type that init sets before it formats the date labels.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pan mode moves the window so the focused field stays visible instead of resizing the
		// pager.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.activity_event_creation);
		init();
		updateDate();
		initTime();
		updateUI();
		updateBaiduMap();
	}

	/**
	 * Chooses mReminders and mBirthReminders for the current mode and type, then rebuilds both
	 * labels and the selected list positions from the first reminder of each list. Called from
	 * onCreate and again on each page switch in onClick.
	 */
	private void updateDate() {
		// 查看事件时，用该事件自身的提醒
		if (mKiwiEvent != null) {
			// When editing, the event's own reminders feed both lists; the birthday list is a
			// shallow clone, so clearing one list in the reminder dialog leaves the other intact.
			if (LangUtils.isNotEmpty(mKiwiEvent.getReminders())) {
				mReminders = mKiwiEvent.getReminders();
				mBirthReminders = (ArrayList<KiwiReminder>) mReminders.clone();
			} else {
				mReminders = new ArrayList<KiwiReminder>();
				mBirthReminders = new ArrayList<KiwiReminder>();
			}
		}

		// 如果是新建事件的话，用默认的构造默认提醒
		if (KiwiManager.settingManager != null) {
			// New entries take a clone of the settings' default reminders, so later clear and add
			// calls do not alter the settings' list; birthdays get a single popup reminder of
			// advance 4 hours, which is position 2 in the birthday list.
			if (createOrViewEvent == 0) {
				if (KiwiManager.settingManager.getDefaultReminder() != null) {
					mReminders = (ArrayList<KiwiReminder>) KiwiManager.settingManager.getDefaultReminder().clone();
				} else {
					mReminders = new ArrayList<KiwiReminder>();
				}
				mBirthReminders = new ArrayList<KiwiReminder>();
				KiwiReminder kiwiReminderBirth = new KiwiReminder();
				kiwiReminderBirth.setAdvance(4);
				kiwiReminderBirth.setUnit(KiwiReminder.TimeUnit.TimeUnitHour);
				kiwiReminderBirth.setType(KiwiReminder.ReminderType.ReminderTypePopup);
				mBirthReminders.add(kiwiReminderBirth);
			} else {
				// Editing a timed schedule item keeps its stored reminders; birthdays and all-day
				// items fall back to the default list, or to a single 10-minute popup when no
				// default exists.
				if ((mEventType == KiwiEvent.EventType.EventTypeNormal || mEventType == KiwiEvent.EventType.EventTypeLunarNormal) && !mKiwiEvent.isAllDay()) {
					mReminders = mKiwiEvent.getReminders();
				} else {
					if (KiwiManager.settingManager.getDefaultReminder() != null) {
						mReminders = (ArrayList<KiwiReminder>) KiwiManager.settingManager.getDefaultReminder().clone();
					} else {
						mReminders = new ArrayList<KiwiReminder>();
						KiwiReminder kiwiReminderDefaultBirth = new KiwiReminder();
						kiwiReminderDefaultBirth.setAdvance(10);
						kiwiReminderDefaultBirth.setUnit(KiwiReminder.TimeUnit.TimeUnitMin);
						kiwiReminderDefaultBirth.setType(KiwiReminder.ReminderType.ReminderTypePopup);
						mReminders.add(kiwiReminderDefaultBirth);
					}
				}
			}
		}

		// Clearing before appending keeps repeated calls from page switches from joining old and
		// new labels.
		if (mReminderStringBuilder.length() > 0) {
			mReminderStringBuilder.delete(0, mReminderStringBuilder.length());
		}

		if (mReminderBirthStringBuilder.length() > 0) {
			mReminderBirthStringBuilder.delete(0, mReminderBirthStringBuilder.length());
		}

		if (mReminderAlldayStringBuilder.length() > 0) {
			mReminderAlldayStringBuilder.delete(0, mReminderAlldayStringBuilder.length());
		}

		// Begin To Choose mReminders
		int defaultIndex = 0;
		// Only the first reminder decides the label and list position. Example: unit TimeUnitMin
		// with advance 10 appends reminder_10min and selects position 3; a value with no matching
		// branch leaves the label empty and the position unchanged.
		if (LangUtils.isNotEmpty(mReminders) && mReminders.get(defaultIndex) != null) {
			// Units are compared by their enum constant names as strings.
			if (mReminders.get(defaultIndex).getUnit().toString().equals("TimeUnitSec")) {
				mReminderStringBuilder.append(getString(R.string.reminder_now));
				reminderLastIndex = 1;
			} else if (mReminders.get(defaultIndex).getUnit().toString().equals("TimeUnitMin")) {
				if (mReminders.get(0).getAdvance() == 5) {
					mReminderStringBuilder.append(getString(R.string.reminder_5min));
					reminderLastIndex = 2;
				} else if (mReminders.get(0).getAdvance() == 10) {
					mReminderStringBuilder.append(getString(R.string.reminder_10min));
					reminderLastIndex = 3;
				} else if (mReminders.get(0).getAdvance() == 30) {
					mReminderStringBuilder.append(getString(R.string.reminder_30min));
					reminderLastIndex = 4;
				}
			} else if (mReminders.get(defaultIndex).getUnit().toString().equals("TimeUnitHour")) {
				if (mReminders.get(0).getAdvance() == 1) {
					mReminderStringBuilder.append(getString(R.string.reminder_1hour));
					reminderLastIndex = 5;
				}
			} else if (mReminders.get(defaultIndex).getUnit().toString().equals("TimeUnitDay")) {
				if (mReminders.get(0).getAdvance() == 1) {
					mReminderStringBuilder.append(getString(R.string.reminder_1day));
					reminderLastIndex = 6;
				} else if (mReminders.get(0).getAdvance() == 3) {
					mReminderStringBuilder.append(getString(R.string.reminder_3days));
					reminderLastIndex = 7;
				} else if (mReminders.get(0).getAdvance() == 7) {
					mReminderStringBuilder.append(getString(R.string.reminder_7days));
				}
			}
		} else {
			mReminderStringBuilder.append(getString(R.string.reminder_title_null));
			reminderLastIndex = 0;
		}

		LogUtils.d("dddddddddddddd mReminderStringBuilder:%s",mReminderStringBuilder.toString());

		// Begin To Choose mBirthReminders
		// ======================================================================================================
		if (LangUtils.isNotEmpty(mBirthReminders) && mBirthReminders.get(defaultIndex) != null) {
			// Birth Reminder All Day
			if (mBirthReminders.get(defaultIndex).getUnit().toString().equals("TimeUnitHour")) {
				// Advance values -8, 4, 52 and 148 hours match birthday list positions 1 to 4, the
				// same values showReminderDialog writes for those positions.
				if (mBirthReminders.get(0).getAdvance() == -8) {
					mReminderBirthStringBuilder.append(getString(R.string.reminder_birth_title_now));
					reminderbirthLastIndex = 1;
				} else if (mBirthReminders.get(0).getAdvance() == 4) {
					mReminderBirthStringBuilder.append(getString(R.string.reminder_1day));
					reminderbirthLastIndex = 2;
				} else if (mBirthReminders.get(0).getAdvance() == 52) {
					mReminderBirthStringBuilder.append(getString(R.string.reminder_3days));
					reminderbirthLastIndex = 3;
				} else if (mBirthReminders.get(0).getAdvance() == 148) {
					mReminderBirthStringBuilder.append(getString(R.string.reminder_7days));
					reminderbirthLastIndex = 4;
				}
			}
		} else {
			// An empty or missing birthday list shows the "none" label and selects position 0.
			mReminderBirthStringBuilder.append(getString(R.string.reminder_title_null));
			reminderbirthLastIndex = 0;
		}

	}

	private void updateUI() {
		if (mEventType == KiwiEvent.EventType.EventTypeNormal || mEventType == KiwiEvent.EventType.EventTypeLunarNormal) {
			// An all-day schedule item uses the birthday reminder list, so its label comes from
			// mReminderBirthStringBuilder; timed items use the regular label.
			if (allDay) {
				LogUtils.d("dddddddddddddd mReminderBirthStringBuilder:%s", mReminderBirthStringBuilder.toString());
				// 全天事件使用生日类的提醒
				mReminderTextView.setText(mReminderBirthStringBuilder.toString());
			} else {
				mReminderTextView.setText(mReminderStringBuilder.toString());
			}

		} else if (mEventType == KiwiEvent.EventType.EventTypeBirthday || mEventType == KiwiEvent.EventType.EventTypeLunarBirthday) {
			mReminderBirthtTextView.setText(mReminderBirthStringBuilder.toString());
		}
	}

	/**
	 * New entries get both pages, schedule at index 0 and birthday at index 1, so the user can
	 * switch type; editing shows one page matching the stored type, with any other type shown as
	 * schedule.
	 */
	private void initViewPager() {
		viewSchedule = View.inflate(this, R.layout.event_creation_view_1, null);
		viewBirthday = View.inflate(this, R.layout.event_creation_view_2, null);

		views = new ArrayList<View>();
		// MyOnPageChangeListener maps index 0 and 1 to the schedule and birthday buttons, so
		// swiping and tapping go through the same onClick code.
		if (createOrViewEvent == 0) {
			views.add(viewSchedule);
			views.add(viewBirthday);
		} else {
			if (mKiwiEvent.getEventType() == KiwiEvent.EventType.EventTypeNormal || (mKiwiEvent.getEventType() == KiwiEvent.EventType.EventTypeLunarNormal)) {
				views.add(viewSchedule);
			} else if (mKiwiEvent.getEventType() == KiwiEvent.EventType.EventTypeBirthday || (mKiwiEvent.getEventType() == KiwiEvent.EventType.EventTypeLunarBirthday)) {
				views.add(viewBirthday);
			} else {
				views.add(viewSchedule);
			}
		}
		pagerAdapter = new ViewPagerAdapter(views);
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		viewPager.setPageTransformer(true, new DepthPageTransformer());
	}

	/**
	 * Resets type, all-day and repeat rule before the intent is read, so a new entry starts as a
	 * timed solar schedule item without repetition.
	 */
	private void initEventSetting() {
		repeatSummary = "";
		allDay = false;
		mEventType = KiwiEvent.EventType.EventTypeNormal;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the map view reference when the screen is destroyed.
		this.mMapView = null;
	}

	/**
	 * Validates and saves when the title bar's right action fires; the new-entry branch returns
	 * the saved event as the activity result, while edits go through updateEvent, which sets the
	 * result and finishes.
	 */
	@Override
	protected void onRightClick(View view) {
		Intent i = new Intent();
		// Refreshes the title, description, type and ignore-year flags from the fields so the
		// no-change test below sees the current text.
		checkEventStatus();

		// The end must be strictly after the start; equal times are refused here with a toast.
		if (!dtEnd.after(dtStart)) {
			Toast.makeText(this, getString(R.string.warning_for_time), Toast.LENGTH_SHORT).show();
		} else {
			if (repeatIsChanged) {
				if (allDay) {
					if (dtAlldayStart != null && dtAlldayEnd != null) {
						// An event cannot repeat more often than its own length. Under 1 day
						// allows everything (-1). Under 7 days rejects up to daily (1). Under 31
						// rejects up to every weekday (3). Under 365 rejects up to monthly (4).
						// Anything longer rejects up to yearly (5). Example: a 10-day event gives
						// 3, so lastItem 1 to 3 is refused here, while 0 (no repeat), 4 and 5 pass.
						int daysBetween = LangUtils.daysBetweenDate(dtAlldayEnd, dtAlldayStart);
						if (daysBetween < 1) {
							this.invalidMaxIndex = -1;
						} else if (daysBetween < 7) {
							this.invalidMaxIndex = 1;
						} else if (daysBetween < 31) {
							this.invalidMaxIndex = 3;
						} else if (daysBetween < 365) {
							this.invalidMaxIndex = 4;
						} else {
							this.invalidMaxIndex = 5;
						}
					}

				} else {
					// Timed items apply the same thresholds to dtStart and dtEnd instead of the
					// all-day bounds.
					if (dtStart != null && dtEnd != null) {
						int daysBetween = LangUtils.daysBetweenDate(dtEnd, dtStart);
						if (daysBetween < 1) {
							this.invalidMaxIndex = -1;
						} else if (daysBetween < 7) {
							this.invalidMaxIndex = 1;
						} else if (daysBetween < 31) {
							this.invalidMaxIndex = 3;
						} else if (daysBetween < 365) {
							this.invalidMaxIndex = 4;
						} else {
							this.invalidMaxIndex = 5;
						}
					}

				}

				// Position 0 (no repeat) always passes; a refused position keeps the screen open
				// so the user can change the repeat or the dates.
				if (lastItem <= invalidMaxIndex && lastItem != 0) {
					ViewUtils.showToast(getString(R.string.warning_for_time_repeat), Toast.LENGTH_SHORT);
					return;
				}
			}

			// A new entry is built and its storage started by saveEvent; the result carries
			// mNewEvent back to the caller.
			if (createOrViewEvent == 0) {
				saveEvent();
				Bundle bundle = new Bundle();
				bundle.putSerializable("event", mNewEvent);
				i.putExtras(bundle);
				setResult(RESULT_OK, i);
				finish();
			} else if (!titleIsChanged && !timeStartIsChanged && !timeEndIsChanged && !descriptionIsChanged && !repeatIsChanged
					&& !dateStatusIsChanged && !reminderIsChanged && !locationIsChanged && !eventTypeIsChanged && !ignoreYearForBirthIsChanged) {
				// Nothing changed, so the opened event is returned unchanged without writing to
				// storage.
				Bundle bundle = new Bundle();
				bundle.putSerializable("event", mKiwiEvent);
				i.putExtras(bundle);
				setResult(RESULT_OK, i);
				finish();
			} else {
				// updateEvent sets the result and finishes by itself, possibly after the span
				// chooser is answered.
				updateEvent();
			}
		}

	}

	/**
	 * Returns whether anything was edited; always false for new entries, so leaving a new entry
	 * never asks for confirmation. The title and description are compared with the values loaded
	 * in viewEvent, while the time, repeat, reminder, location and all-day flags are only read
	 * here, having been set by the dialogs.
	 */
	private boolean checkEventStatus() {
		boolean eventIsChanged = false;
		if (createOrViewEvent == 1) {

			LogUtils.d("ddddddddddd check mEdittxtEventTitle.getText().toString():%sstrTitle:%s", mEdittxtEventTitle.getText().toString(), strTitle);

			// The title is read from the field of the page that matches the stored type, since
			// only that page is shown when editing.
			if (mKiwiEvent.getEventType() == KiwiEvent.EventType.EventTypeLunarNormal || mKiwiEvent.getEventType() == KiwiEvent.EventType.EventTypeNormal) {
				if (!mEdittxtEventTitle.getText().toString().equals(strTitle)) {
					titleIsChanged = true;
				} else {
					titleIsChanged = false;
				}
			} else if (mKiwiEvent.getEventType() == KiwiEvent.EventType.EventTypeBirthday || mKiwiEvent.getEventType() == KiwiEvent.EventType.EventTypeLunarBirthday) {
				if (!mEdittxtBirthEventTitle.getText().toString().equals(strTitle)) {
					titleIsChanged = true;
				} else {
					titleIsChanged = false;
				}
			}

			LogUtils.d("ddddddd titleIsChanged:%s", titleIsChanged);
			if (!mEditTextDescription.getText().toString().equals(strDescription)) {
				descriptionIsChanged = true;
			} else {
				descriptionIsChanged = false;
			}

			// This flag and the ignore-year flag below are only ever set to true here, so once set
			// they stay set for the rest of the screen's life.
			if (mKiwiEventInit.getEventType() != mEventType) {
				eventTypeIsChanged = true;
			}
			if (mKiwiEvent.getEventType() == KiwiEvent.EventType.EventTypeBirthday || mKiwiEvent.getEventType() == KiwiEvent.EventType.EventTypeLunarBirthday) {
				// donotIgnoreYear is the negation of the stored flag, so equal values mean the
				// user toggled the setting.
				if (mKiwiEvent.isIgnoreYearForBirthday() != !donotIgnoreYear) {
					ignoreYearForBirthIsChanged = true;
				}
			}

			// Any single flag counts as a change.
			if (titleIsChanged || timeStartIsChanged || timeEndIsChanged || descriptionIsChanged || eventTypeIsChanged || ignoreYearForBirthIsChanged || repeatIsChanged
					|| reminderIsChanged || locationIsChanged || dateStatusIsChanged) {
				eventIsChanged = true;
			}

		}
		return eventIsChanged;
	}

	/**
	 * Back in the title bar asks before discarding edits; with no edits the base class handles it.
	 */
	@Override
	protected boolean onLeftClick(View view) {
		if (checkEventStatus()) {
			showExitDialog();
			return true;
		} else {
			return super.onLeftClick(view);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The exit dialog shows only when there are changes; the key is then consumed, so the
		// screen stays until the dialog is answered.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			if (checkEventStatus()) {
				showExitDialog();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void showExitDialog() {
		PlendarBuilder builder = new PlendarBuilder(this);
		builder.setTitle(R.string.exit);
		builder.setMessage(getString(R.string.warning));
		// Cancel only closes the dialog and keeps the screen open with its edits.
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		// Confirming leaves without saving anything.
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				finish();
			}
		});
		AlertDialog dialog = builder.create();
		// Not cancelable, so the back key cannot dismiss the dialog without a choice.
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Builds mNewEvent for a new entry from the fields: creation at the start date, title,
	 * location, type, repeat rule, description, reminders and the stored start and end. For a
	 * birthday that keeps its year it also prepares mClosestEvent, the next occurrence with the
	 * age in its title. It then reports analytics and starts saveEventAsyncTask.
	 */
	private void saveEvent() {
		if ((mEventType == KiwiEvent.EventType.EventTypeNormal || mEventType == KiwiEvent.EventType.EventTypeLunarNormal) && dtStart != null) {
			// The event manager creates the event at the chosen start; mNewEvent stays unset if
			// the relevant start date is missing.
			mNewEvent = KiwiManager.eventManager.createEventInCalendar(dtStart);
		} else if ((mEventType == KiwiEvent.EventType.EventTypeBirthday || mEventType == KiwiEvent.EventType.EventTypeLunarBirthday) && dtBirthStart != null) {
			mNewEvent = KiwiManager.eventManager.createEventInCalendar(dtBirthStart);
			LogUtils.d("ddddddddd dtBirthStart:%s", dtBirthStart);
		}

		if (mNewEvent != null) {
			// uid and rid are kept so the reminders below can be tied to the new event.
			uid2445 = mNewEvent.getUid2445();
			rid = mNewEvent.getRecurrenceID();
			LogUtils.d("dddddddddddddddddddddddddddddddd eventRid:%s", rid);
		}

		// The birthday page has its own title field, which replaces the schedule title for
		// birthday types.
		String stringTitle = mEdittxtEventTitle.getEditableText().toString();
		if (mEventType == KiwiEvent.EventType.EventTypeBirthday || mEventType == KiwiEvent.EventType.EventTypeLunarBirthday) {
			stringTitle = mEdittxtBirthEventTitle.getEditableText().toString();
		}
		// Location and coordinate chosen in the picker are copied when present.
		if (mStrLocation != null) {
			mNewEvent.setLocation(mStrLocation);
		}
		if (mSelectedGeo != null) {
			mNewEvent.setGeoDict(mSelectedGeo);
		}

		// An empty title leaves the title given by createEventInCalendar unchanged.
		if (stringTitle == null || stringTitle.length() == 0) {
			strTitle = "";
		} else {
			strTitle = stringTitle;
			mNewEvent.setTitle(stringTitle);
		}
		// The stored flag is the inverse of donotIgnoreYear.
		mNewEvent.setIgnoreYearForBirthday(!donotIgnoreYear);
		mNewEvent.setEventType(mEventType);
		// Birthdays always repeat yearly, whatever the repeat dialog holds.
		if (mEventType == KiwiEvent.EventType.EventTypeBirthday || mEventType == KiwiEvent.EventType.EventTypeLunarBirthday) {
			isRepeat = true;
			repeatSummary = "FREQ=YEARLY;";
		}

		// A repeating rule clears the exception rule, exception dates and extra dates; without
		// repetition the rule set at creation stays as it is.
		if (isRepeat) {
			mNewEvent.setExRule("");
			mNewEvent.setExDate(null);
			mNewEvent.setrDate(null);
			LogUtils.d("dddddddddddd repeatSummary:%s", repeatSummary);
			mNewEvent.setrRule(repeatSummary);
		}

		// An empty description is stored as an empty string.
		String strDescString = mEditTextDescription.getEditableText().toString();
		if (strDescString == null || strDescString.length() == 0) {
			mNewEvent.setDesc("");
			strDescription = "";
		} else {
			mNewEvent.setDesc(strDescString);
			strDescription = mEditTextDescription.getEditableText().toString();
		}

		// 设置提醒事件。
		if ((mEventType == KiwiEvent.EventType.EventTypeNormal || mEventType == KiwiEvent.EventType.EventTypeLunarNormal) && !allDay) {
			// The first and last reminder dates are the schedule start and end.
			if (LangUtils.isNotEmpty(mReminders)) {
				mNewEvent.setReminderFirstDate(dtStart);
				mNewEvent.setReminderLastDate(dtEnd);
				KiwiReminder kiwiReminder;
				for (int i = 0; i < mReminders.size(); i++) {
					// A copy is stamped: the list may hold the settings' default reminders.
					kiwiReminder = mReminders.get(i).copy();
					mReminders.set(i, kiwiReminder);
					kiwiReminder.setEventUID(uid2445);
					kiwiReminder.setEventRID(rid);
				}

				mNewEvent.setReminders(mReminders);
			}

		} else if (mEventType == KiwiEvent.EventType.EventTypeBirthday || mEventType == KiwiEvent.EventType.EventTypeLunarBirthday || allDay) {
			if (LangUtils.isNotEmpty(mBirthReminders)) {
				// These reminders are stamped in place without copying, and the first and last
				// reminder dates still come from dtStart and dtEnd, even for birthdays.
				mNewEvent.setReminderFirstDate(dtStart);
				mNewEvent.setReminderLastDate(dtEnd);
				KiwiReminder kiwiReminder;
				for (int i = 0; i < mBirthReminders.size(); i++) {
					kiwiReminder = mBirthReminders.get(i);
					kiwiReminder.setEventUID(uid2445);
					kiwiReminder.setEventRID(rid);
				}
				mNewEvent.setReminders(mBirthReminders);
			}
		}

		// All-day schedule items store the all-day bounds; timed items store dtStart and dtEnd as
		// chosen.
		if (mEventType == KiwiEvent.EventType.EventTypeNormal || mEventType == KiwiEvent.EventType.EventTypeLunarNormal) {
			if (allDay) {
				LogUtils.d("dddddddddddd dtAlldayStart:%s", dtAlldayStart);
				// When all-day is set without the dialog producing bounds, both bounds are derived
				// from the day of dtStart.
				if (dtAlldayStart == null) {
					dtAlldayStart = LangUtils.cc_dateByMovingToBeginningOfDay(dtStart);
				}
				mNewEvent.setDtStart(dtAlldayStart);
				LogUtils.d("dddddddddd dtAlldayEnd:%s", dtAlldayEnd);
				if (dtAlldayEnd == null) {
					dtAlldayEnd = LangUtils.cc_dateByMovingToEndOfDay(dtStart);
				}

				mNewEvent.setDtEnd(dtAlldayEnd);
				mNewEvent.setAllDay(allDay);
			} else {
				LogUtils.d("dddddddddddd dtStart:%s", dtStart);
				mNewEvent.setDtStart(dtStart);
				LogUtils.d("dddddddddd dtEnd:%s", dtEnd);
				mNewEvent.setDtEnd(dtEnd);
			}
			mNewEvent.setLastModified(lastModified);
			mNewEvent.setCreated(created);
		} else if (mEventType == KiwiEvent.EventType.EventTypeBirthday || mEventType == KiwiEvent.EventType.EventTypeLunarBirthday) {
			LogUtils.d("dddddddddddd dtBirthAlldayStart:%s", dtBirthAlldayStart);

			// Birthday bounds fall back to the day of dtBirthStart when the birth dialog did not
			// set them.
			if (dtBirthAlldayStart == null) {
				dtBirthAlldayStart = LangUtils.cc_dateByMovingToBeginningOfDay(dtBirthStart);
			}

			LogUtils.d("dddddddddddd dtBirthAlldayStart:%s", dtBirthAlldayStart);

			if (dtBirthAlldayEnd == null) {
				dtBirthAlldayEnd = LangUtils.cc_dateByMovingToEndOfDay(dtBirthStart);
			}

			// dateStart and dateEnd become the next occurrence of the birthday counted from the
			// start of today.
			Date dateStart = null;
			Date dateEnd = null;
			// Solar case. Example: a birthday on day 5 of month 6 opened on day 10 of month 3
			// gives day 5 of month 6 this year; one on day 2 of month 1 has passed, so the year
			// moves on by one.
			if (!IsLunarBirthday) {
				Calendar calendarNow = Calendar.getInstance();
				Date date = calendarNow.getTime();
				date = LangUtils.cc_dateByMovingToBeginningOfDay(date);
				int year = calendarNow.get(Calendar.YEAR);
				calendarNow.setTime(dtBirthAlldayStart);
				calendarNow.set(Calendar.YEAR, year);
				Date dateDest = calendarNow.getTime();
				// Only an occurrence before the start of today moves to next year; an occurrence
				// today stays in this year.
				if (date.after(dateDest)) {
					year = calendarNow.get(Calendar.YEAR) + 1;
				}
				calendarNow.setTime(dtBirthAlldayStart);
				calendarNow.set(Calendar.YEAR, year);
				dateStart = calendarNow.getTime();
				// A chosen birth date later than today is used unchanged as the next occurrence.
				if (dtBirthAlldayStart.after(date)) {
					dateStart = dtBirthAlldayStart;
				}
				dateEnd = LangUtils.cc_dateByMovingToEndOfDay(dateStart);
			} else {

				// Lunar case: today's lunar year is combined with the birth date's lunar month and
				// day and turned back into a solar date by Lunar.toSolar.
				Calendar calendarNow = Calendar.getInstance();
				Date date = calendarNow.getTime();
				date = LangUtils.cc_dateByMovingToBeginningOfDay(date);
				mLunar.setCalendar(calendarNow);
				int year = mLunar.getLunarYear();
				dateStart = dtBirthAlldayStart;
				calendarNow.setTime(dtBirthAlldayStart);
				mLunar.setCalendar(calendarNow);
				int month = mLunar.getLunarMonth();
				int day = mLunar.getLunarDay();
				// If the conversion fails, dateStart stays at the stored birth date.
				calendarNow = Lunar.toSolar(year, month, day);
				if (calendarNow != null) {
					dateStart = calendarNow.getTime();
					// If this lunar year's occurrence has passed, the next lunar year is tried; a
					// failed conversion keeps the passed date.
					if (date.after(dateStart)) {
						calendarNow = Lunar.toSolar(year + 1, month, day);
						if (calendarNow != null) {
							dateStart = calendarNow.getTime();
						}
					}
				}
				if (dtBirthAlldayStart.after(date)) {
					dateStart = dtBirthAlldayStart;
				}
				dateEnd = LangUtils.cc_dateByMovingToEndOfDay(dateStart);
			}

			// Without the year the stored event itself moves to the next occurrence; with the year
			// the stored event keeps the birth date and the copy below represents the next
			// occurrence.
			if (!donotIgnoreYear) {
				dtBirthAlldayStart = LangUtils.cc_dateByMovingToBeginningOfDay(dateStart);
				dtBirthAlldayEnd = LangUtils.cc_dateByMovingToEndOfDay(dateEnd);
			} else {
				int age = 0;

				// mClosestEvent is what dealSave passes to the view screen instead of mNewEvent.
				mClosestEvent = mNewEvent.copyEvent();
				if (mEventType == KiwiEvent.EventType.EventTypeLunarBirthday) {
					// Age is the number of years from the birth date to the next occurrence.
					// Example: a birth date 30 years before it appends the birth_year_unit text
					// formatted with 30; an age of 0 appends nothing.
					age = LangUtils.yearsBetweenLunarDate(dateStart, dtBirthAlldayStart);
				} else if (mEventType == KiwiEvent.EventType.EventTypeBirthday) {
					age = LangUtils.yearsBetweenDate(dateStart, dtBirthAlldayStart);
				}
				mClosestEvent.setBirthdayTitle(mClosestEvent.getTitle()
						+ (age > 0 ? LangUtils.format(KiwiManager.getApplicationContext().getString(R.string.birth_year_unit), age) : ""));
				mClosestEvent.setDtStart(dateStart);
				mClosestEvent.setDtEnd(dateEnd);
				// It stands for the occurrence at dateStart, as the instances on home do, so an
				// edit through it keeps the stored birth date.
				mClosestEvent.setRecurrenceID(String.valueOf(dateStart.getTime()));
				// The occurrence copy is always all-day, like the stored birthday.
				mClosestEvent.setAllDay(true);
				mClosestEvent.setLastModified(lastModified);
				mClosestEvent.setCreated(created);
			}
			LogUtils.d("ddddddddddd dtBirthAlldayStart:%s", dtBirthAlldayStart);
			mNewEvent.setDtStart(dtBirthAlldayStart);
			LogUtils.d("dddddddddddd dtBirthAlldayEnd:%s", dtBirthAlldayEnd);
			mNewEvent.setDtEnd(dtBirthAlldayEnd);
			mNewEvent.setAllDay(true);
			mNewEvent.setLastModified(lastModified);
			mNewEvent.setCreated(created);
		}

		// 新建事件默认修改所有事件
		span = KiwiEventManager.KiwiSpan.PPYSpanAllEvents;
		// Analytics report the title, description, start, device id, reminder label and repeat
		// label; all-day schedule items report the birthday reminder label because that list holds
		// their reminders.
		if (mEventType == KiwiEvent.EventType.EventTypeNormal || mEventType == KiwiEvent.EventType.EventTypeLunarNormal) {
			if (allDay) {
				MobclickAgent.onEvent(this, "create_finish_agenda");
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("title", mNewEvent.getTitle());
				map.put("desc", mNewEvent.getDesc());
				map.put("time", mNewEvent.getDtStart().toString());
				map.put("userid", SysUtils.ANDROID_ID);
				map.put("reminder", mReminderBirthStringBuilder.toString());
				map.put("repeat", strRepeat);
				FlurryAgent.onEvent("create_finish_agenda", map);
			} else {
				MobclickAgent.onEvent(this, "create_finish_agenda");
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("title", mNewEvent.getTitle());
				map.put("desc", mNewEvent.getDesc());
				map.put("time", mNewEvent.getDtStart().toString());
				map.put("userid", SysUtils.ANDROID_ID);
				map.put("reminder", mReminderStringBuilder.toString());
				map.put("repeat", strRepeat);
				FlurryAgent.onEvent("create_finish_agenda", map);
			}
		} else if (mEventType == KiwiEvent.EventType.EventTypeBirthday || mEventType == KiwiEvent.EventType.EventTypeLunarBirthday) {
			// Birthdays report whether the date is lunar, using the localized yes or no text.
			if (mEventType == KiwiEvent.EventType.EventTypeLunarBirthday) {
				is_lunar = getString(R.string.is_lunar);
			} else {
				is_lunar = getString(R.string.is_not_lunar);
			}
			MobclickAgent.onEvent(this, "create_finish_birthday");
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("name", mNewEvent.getTitle());
			map.put("is_lunar", is_lunar);
			map.put("time", mNewEvent.getDtStart().toString());
			map.put("userid", SysUtils.ANDROID_ID);
			map.put("reminder", mReminderBirthStringBuilder.toString());
			FlurryAgent.onEvent("create_finish_birthday", map);
		}

		// Storage runs in saveEventAsyncTask; saveEvent returns at once and its callers finish or
		// navigate without waiting for the task.
		new saveEventAsyncTask().execute();
		return;
	}

	/**
	 * Applies each flagged change to mKiwiEvent in place, then stores it with a span. Repeating
	 * non-birthday events ask first whether the change covers this, following or all occurrences;
	 * the others save for all occurrences at once. Every path sets the result and finishes the
	 * screen.
	 */
	private void updateEvent() {
		// Marks the event dirty and stamps lastModified before any field is changed.
		mKiwiEvent.setDirty(true);
		mKiwiEvent.setLastModified(lastModified);

		// An all-day state that differs from the stored one counts as a date change even if the
		// toggle flag was not set.
		if (allDay != mKiwiEvent.isAllDay()) {
			dateStatusIsChanged = true;
		}

		// The text is read from the title field matching the stored type, while the age below
		// depends on the current mEventType.
		if (titleIsChanged) {
			String strTitleString = null;
			if (mKiwiEvent.getEventType() == KiwiEvent.EventType.EventTypeLunarNormal || mKiwiEvent.getEventType() == KiwiEvent.EventType.EventTypeNormal) {
				strTitleString = mEdittxtEventTitle.getText().toString();
			} else if (mKiwiEvent.getEventType() == KiwiEvent.EventType.EventTypeBirthday || mKiwiEvent.getEventType() == KiwiEvent.EventType.EventTypeLunarBirthday) {
				strTitleString = mEdittxtBirthEventTitle.getText().toString();
			}
			mKiwiEvent.setTitle(strTitleString);

			if (mEventType == KiwiEvent.EventType.EventTypeBirthday || mEventType == KiwiEvent.EventType.EventTypeLunarBirthday) {

				// The age is measured from the occurrence as it was opened to the start stored in
				// the database for this UID (looked up with an empty RID). A date change moves both
				// by the same amount, so it leaves the age as it was. With no stored master there
				// is no age.
				KiwiEvent dbEvent = KiwiManager.databaseHelper.eventWithUID(mKiwiEvent.getUid2445(), "");
				Date birthCurrent = dbEvent != null ? dbEvent.getDtStart() : dateStartForEditInit;
				int age = 0;
				if (mEventType == KiwiEvent.EventType.EventTypeLunarBirthday) {
					age = LangUtils.yearsBetweenLunarDate(dateStartForEditInit, birthCurrent);
				} else if (mEventType == KiwiEvent.EventType.EventTypeBirthday) {
					age = LangUtils.yearsBetweenDate(dateStartForEditInit, birthCurrent);
				}
				mKiwiEvent.setBirthdayTitle(mKiwiEvent.getTitle()
						+ (age > 0 ? LangUtils.format(KiwiManager.getApplicationContext().getString(R.string.birth_year_unit), age) : ""));
			}
		}

		// A birthday switched between solar and lunar takes the new type.
		if (eventTypeIsChanged) {
			mKiwiEvent.setEventType(mEventType);
			LogUtils.w(" bbbbbbbbbbbbbbbbbbb  %s time %s", mKiwiEvent.getDtStart(), mKiwiEvent.getDtStart().getTime());
		}

		// A start change writes both bounds: birthdays take the birth dialog's all-day bounds,
		// schedule items the all-day or timed pair according to allDay.
		if (timeStartIsChanged) {
			if (mEventType == KiwiEvent.EventType.EventTypeBirthday || mEventType == KiwiEvent.EventType.EventTypeLunarBirthday) {
				if (dtBirthAlldayStart != null) {
					mKiwiEvent.setDtStart(dtBirthAlldayStart);
				}
				if (dtBirthAlldayEnd != null) {
					mKiwiEvent.setDtEnd(dtBirthAlldayEnd);
				}
			} else {
				// The all-day flag is written together with the bounds, so the stored flag always
				// matches the pair that was written.
				if (allDay) {
					if (dtAlldayStart != null) {
						mKiwiEvent.setDtStart(dtAlldayStart);
					}
					if (dtAlldayEnd != null) {
						mKiwiEvent.setDtEnd(dtAlldayEnd);
					}
					mKiwiEvent.setAllDay(allDay);
				} else {
					mKiwiEvent.setAllDay(allDay);
					if (dtStart != null) {
						mKiwiEvent.setDtStart(dtStart);
					}
					if (dtEnd != null) {
						mKiwiEvent.setDtEnd(dtEnd);
					}
				}
			}
		}

		// A switch between timed and all-day, or between solar and lunar, rewrites both bounds
		// from the current state.
		if (dateStatusIsChanged) {
			if (allDay) {
				LogUtils.d("all day is checked");
				if (dtAlldayStart != null) {
					mKiwiEvent.setDtStart(dtAlldayStart);
				}
				if (dtAlldayEnd != null) {
					mKiwiEvent.setDtEnd(dtAlldayEnd);
				}
				mKiwiEvent.setAllDay(allDay);
			} else {
				mKiwiEvent.setAllDay(allDay);
				if (dtStart != null) {
					mKiwiEvent.setDtStart(dtStart);
				}
				if (dtEnd != null) {
					mKiwiEvent.setDtEnd(dtEnd);
				}
			}
		}

		// An end change on a timed item writes only the end; all-day items rewrite both bounds.
		if (timeEndIsChanged) {
			if (allDay) {
				if (dtAlldayStart != null) {
					mKiwiEvent.setDtStart(dtAlldayStart);
				}
				if (dtAlldayEnd != null) {
					mKiwiEvent.setDtEnd(dtAlldayEnd);
				}
				mKiwiEvent.setAllDay(allDay);
			} else {
				mKiwiEvent.setAllDay(allDay);
				if (dtEnd != null) {
					mKiwiEvent.setDtEnd(dtEnd);
				}
			}
		}

		if (descriptionIsChanged) {
			mKiwiEvent.setDesc(mEditTextDescription.getEditableText().toString());
		}

		// Turning repetition off stores empty exception and extra date lists and a null rule.
		if (repeatIsChanged) {
			if (isRepeat) {
				mKiwiEvent.setExRule("");
				mKiwiEvent.setExDate(null);
				mKiwiEvent.setrDate(null);
				mKiwiEvent.setrRule(repeatSummary);
			} else {
				ArrayList<Date> mExDate_dateArrayList = new ArrayList<Date>();
				mKiwiEvent.setExRule("");
				mKiwiEvent.setExDate(mExDate_dateArrayList);
				ArrayList<Date> mRDate_dateArrayList = new ArrayList<Date>();
				mKiwiEvent.setrDate(mRDate_dateArrayList);
				mKiwiEvent.setrRule(null);
			}
		}

		if (reminderIsChanged) {
			// Reminders use the same split as saveEvent; an empty list stores null reminders,
			// which removes them from the event.
			if ((mEventType == KiwiEvent.EventType.EventTypeNormal || mEventType == KiwiEvent.EventType.EventTypeLunarNormal) && !allDay) {
				if (LangUtils.isNotEmpty(mReminders)) {
					mKiwiEvent.setReminderFirstDate(dtStart);
					mKiwiEvent.setReminderLastDate(dtEnd);
					KiwiReminder kiwiReminder;
					for (int i = 0; i < mReminders.size(); i++) {
						kiwiReminder = mReminders.get(i).copy();
						mReminders.set(i, kiwiReminder);
						kiwiReminder.setEventUID(mKiwiEvent.getUid2445());
						kiwiReminder.setEventRID(mKiwiEvent.getRecurrenceID());
					}
					mKiwiEvent.setReminders(mReminders);
				} else {
					mKiwiEvent.setReminders(null);
				}
			} else if (mEventType == KiwiEvent.EventType.EventTypeBirthday || mEventType == KiwiEvent.EventType.EventTypeLunarBirthday || allDay) {
				if (LangUtils.isNotEmpty(mBirthReminders)) {
					mKiwiEvent.setReminderFirstDate(dtStart);
					mKiwiEvent.setReminderLastDate(dtEnd);
					KiwiReminder kiwiReminder;
					for (int i = 0; i < mBirthReminders.size(); i++) {
						kiwiReminder = mBirthReminders.get(i);
						kiwiReminder.setEventUID(mKiwiEvent.getUid2445());
						kiwiReminder.setEventRID(mKiwiEvent.getRecurrenceID());
					}
					mKiwiEvent.setReminders(mBirthReminders);
				} else {
					mKiwiEvent.setReminders(null);
				}
			}

		}

		// Location and coordinate are written only when present, so a cleared picker result leaves
		// the stored values.
		if (locationIsChanged) {
			if (mStrLocation != null) {
				mKiwiEvent.setLocation(mStrLocation);
			}
			if (mSelectedGeo != null) {
				mKiwiEvent.setGeoDict(mSelectedGeo);
			}
		}

		// For birthdays the ignore-year flag is always rewritten, and the age title is recomputed
		// whenever the year is kept.
		if (mEventType == KiwiEvent.EventType.EventTypeBirthday || mEventType == KiwiEvent.EventType.EventTypeLunarBirthday) {
			LogUtils.d("dddddddddd donotIgnoreYear:%s", donotIgnoreYear);
			mKiwiEvent.setIgnoreYearForBirthday(!donotIgnoreYear);
			if (donotIgnoreYear) {
				KiwiEvent dbEvent = KiwiManager.databaseHelper.eventWithUID(mKiwiEvent.getUid2445(), "");
				Date birthCurrent = dbEvent != null ? dbEvent.getDtStart() : dateStartForEditInit;
				int age = 0;
				if (mEventType == KiwiEvent.EventType.EventTypeLunarBirthday) {
					age = LangUtils.yearsBetweenLunarDate(dateStartForEditInit, birthCurrent);
				} else if (mEventType == KiwiEvent.EventType.EventTypeBirthday) {
					age = LangUtils.yearsBetweenDate(dateStartForEditInit, birthCurrent);
				}
				mKiwiEvent.setBirthdayTitle(mKiwiEvent.getTitle()
						+ (age > 0 ? LangUtils.format(KiwiManager.getApplicationContext().getString(R.string.birth_year_unit), age) : ""));
			}
		}

		// Only repeating schedule items ask for a span; birthdays and single events save with the
		// all-events span below.
		if (bRepeatFlag && mEventType != KiwiEvent.EventType.EventTypeBirthday && mEventType != KiwiEvent.EventType.EventTypeLunarBirthday) {
			// Each choice sets span before starting the task, because doInBackground reads the
			// field when it runs.
			showChooseAllFollowingThisPopupWindow(new IDoChooseAllFollwingThis() {
				@Override
				public void chooseThis() {
					span = KiwiEventManager.KiwiSpan.PPYSpanThisEvent;
					new saveEventAsyncTask().execute();
					Intent i = new Intent();
					Bundle bundle = new Bundle();
					bundle.putSerializable("event", mKiwiEvent);
					i.putExtras(bundle);
					setResult(RESULT_OK, i);
					finish();
				}

				@Override
				public void chooseFollowing() {
					span = KiwiEventManager.KiwiSpan.PPYSpanFutureEvents;
					new saveEventAsyncTask().execute();
					Intent i = new Intent();
					Bundle bundle = new Bundle();
					bundle.putSerializable("event", mKiwiEvent);
					i.putExtras(bundle);
					setResult(RESULT_OK, i);
					finish();
				}

				// Cancel stores nothing and returns the copy taken at open, although mKiwiEvent
				// has already been changed in memory.
				@Override
				public void chooseCancel() {
					Intent i = new Intent();
					Bundle bundle = new Bundle();
					bundle.putSerializable("event", mKiwiEventInit);
					i.putExtras(bundle);
					setResult(RESULT_OK, i);
					finish();
				}

				@Override
				public void chooseAll() {
					span = KiwiEventManager.KiwiSpan.PPYSpanAllEvents;
					new saveEventAsyncTask().execute();
					Intent i = new Intent();
					Bundle bundle = new Bundle();
					bundle.putSerializable("event", mKiwiEvent);
					i.putExtras(bundle);
					setResult(RESULT_OK, i);
					finish();
				}
			});
		} else {
			// No chooser: all occurrences are saved and the edited event is returned.
			span = KiwiEventManager.KiwiSpan.PPYSpanAllEvents;
			new saveEventAsyncTask().execute();
			Intent i = new Intent();
			Bundle bundle = new Bundle();
			bundle.putSerializable("event", mKiwiEvent);
			i.putExtras(bundle);
			setResult(RESULT_OK, i);
			finish();
		}

		LogUtils.d("bbbbbbbbbbbb time %s", mKiwiEvent.getDtStart());
		return;
	}

	/**
	 * Fills the edit screen from mKiwiEvent: ignore-year state, type, page buttons, title,
	 * location, date labels, all-day state, repeat position and description. Runs at the end of
	 * init, before initTime.
	 */
	private void viewEvent() {
		// donotIgnoreYear is the inverse of the stored flag.
		donotIgnoreYear = !mKiwiEvent.isIgnoreYearForBirthday();
	
		mEventType = mKiwiEvent.getEventType();
		if (mEventType == KiwiEvent.EventType.EventTypeLunarBirthday) {
			IsLunarBirthday = true;
		}
		if (mEventType == KiwiEvent.EventType.EventTypeBirthday || mEventType == KiwiEvent.EventType.EventTypeLunarBirthday) {
			// Clicking the birthday button runs the page switch in onClick, which relies on init
			// having set the click listener first; its date formatting returns early here because
			// initTime has not yet set the birth dates, and initTime fills the labels later. Both
			// buttons are then disabled so the type cannot change.
			mBirthButton.performClick();
			mBirthButton.setEnabled(false);
			mScheduleButton.setEnabled(false);
		} else {
			mBirthButton.setEnabled(false);
			mScheduleButton.setTextColor(Color.BLACK);
			mScheduleButton.setEnabled(false);
		}
		if (mKiwiEvent.getEventType() == KiwiEvent.EventType.EventTypeLunarBirthday) {
			mBirthLunar.setVisibility(View.VISIBLE);
		}
		if (mKiwiEvent != null) {
			strTitle = mKiwiEvent.getTitle();

			if (strTitle != null) {
				// Titles longer than TITLE_TEXT_MAX are cut to 50 characters, and strTitle keeps
				// the cut value, so checkEventStatus compares against what the field shows.
				if (strTitle.length() > 50) {
					strTitle = strTitle.substring(0, TITLE_TEXT_MAX);
				}
				// Both title fields get the same text and the cursor goes to its end.
				mEdittxtEventTitle.setText(strTitle);
				mEdittxtEventTitle.setSelection(strTitle.length());
				mEdittxtBirthEventTitle.setText(strTitle);
				mEdittxtBirthEventTitle.setSelection(strTitle.length());
			} else {
				strTitle = "";
			}

			// A missing location becomes an empty string, which the location result comparison in
			// onActivityResult relies on.
			mStrLocation = mKiwiEvent.getLocation();
			if (mStrLocation != null) {
				mLocationTextView.setText(mStrLocation);
			} else {
				mStrLocation = "";
			}

			mEdittxtEventTitle.clearFocus();
			
			// The lunar helper is set to the start date so the lunar label shows its month and
			// day.
			dtStart = mKiwiEvent.getDtStart();
			dtEnd = mKiwiEvent.getDtEnd();
			Calendar c = Calendar.getInstance();
			c.setTime(dtStart);
			mLunar.setCalendar(c);
			// The event's time summary is split on "-": when it has a range, the first part is the
			// start label; otherwise the whole summary is used.
			String timesumary = mKiwiEvent.timeSummary();
			if (LangUtils.isNotEmpty(timesumary)) {
				String[] strings = timesumary.split("-");
				if (strings != null && strings.length > 1) {
					mTxtStartDate.setText(strings[0]);
					String[] strings1 = strings[0].split("-");
					if (strings1 != null && strings1.length > 1) {
						mBirthStartDate.setText(strings1[0]);
						mBirthLunar.setText(getResources().getString(R.string.nongli) + ":" + mLunar.getMonthAndDay());
					}
				} else {
					mTxtStartDate.setText(timesumary);
					String[] strings1 = timesumary.split("-");
					if (strings1 != null && strings1.length > 1) {
						mBirthLunar.setText(getResources().getString(R.string.nongli) + ":" + mLunar.getMonthAndDay());
					}
				}
			}
		}

		// allDayIsChecked and allDay are set together from the stored flag.
		if (mKiwiEvent.isAllDay()) {
			allDayIsChecked = 1;
			allDay = true;
		} else {
			allDayIsChecked = 0;
			allDay = false;
		}

		// The repeat position is recovered by matching the start of the localized repeat summary
		// with each repeat title; text that matches none selects 0.
		if (!mKiwiEvent.repeat()) {
			bRepeatFlag = false;
		} else {
			bRepeatFlag = true;
			strRepeatForView = mKiwiEvent.repeatSummary();
			if (strRepeatForView != null) {
				if (strRepeatForView.startsWith(getResources().getString(R.string.repeat_title_never))) {
					lastItem = 0;
				} else if (strRepeatForView.startsWith(getResources().getString(R.string.repeat_title_daily))) {
					lastItem = 1;
				} else if (strRepeatForView.startsWith(getResources().getString(R.string.repeat_title_weekly))) {
					lastItem = 2;
				} else if (strRepeatForView.startsWith(getResources().getString(R.string.repeat_title_every_weekday))) {
					lastItem = 3;
				} else if (strRepeatForView.startsWith(getResources().getString(R.string.repeat_title_monthly))) {
					lastItem = 4;
				} else if (strRepeatForView.startsWith(getResources().getString(R.string.repeat_title_yearly))) {
					lastItem = 5;
				} else {
					lastItem = 0;
				}
			}
			mRepeatTextView.setText(strRepeatForView);
		}

		// A missing description becomes an empty string, so checkEventStatus compares text with
		// text.
		strDescription = mKiwiEvent.getDesc() != null ? mKiwiEvent.getDesc() : "";
		if (strDescription != null) {
			mEditTextDescription.setText(strDescription);
		}
	}

	/**
	 * Title length limit used by viewEvent and the title watcher.
	 */
	private final int TITLE_TEXT_MAX = 50;

	/**
	 * Reads the intent and builds the views. initEventSetting runs first so the type is schedule
	 * while the pages are set up; initViewPager must run before initViewPager1 and initViewPager2
	 * because they look up views inside the inflated pages; viewEvent runs last because it needs
	 * every view and listener.
	 */
	private void init() {
		initEventSetting();
		Intent intent = getIntent();
		// Only the presence of a "setFocus" value other than -1 selects edit mode.
		focusFlagTest = intent.getIntExtra("setFocus", focusFlagTest);
		if (focusFlagTest != -1) {
			createOrViewEvent = 1;
		} else {
			createOrViewEvent = 0;
		}
		// In edit mode the bundle carries the uid, rid and the event itself; the copy is taken
		// before any field is touched.
		Bundle bundle = getIntent().getExtras();
		if (1 == createOrViewEvent && bundle != null) {
			uid2445 = bundle.getString("uid");
			rid = bundle.getString("rid");
			mKiwiEvent = (KiwiEvent) bundle.getSerializable("event");
			mKiwiEventInit = mKiwiEvent.copyEvent();
		}

		// Read from the intent but not used by other code in this class.
		createOrViewEventFromLocation = intent.getIntExtra("setCreateOrViewEventLocation", createOrViewEventFromLocation);
		typefaceLight = ViewUtils.getLightTypeface();
		// The builders must exist before updateDate runs, which clears and refills them.
		mReminderStringBuilder = new StringBuilder();
		mReminderBirthStringBuilder = new StringBuilder();
		mReminderAlldayStringBuilder = new StringBuilder();
		initViewPager();
		initViewPager1();
		initViewPager2();
		mImageButtonDel = (ImageButton) findViewById(R.id.imageButton_del);
		imageViewBack = (ImageView) findViewById(R.id.imageView_back);
		mBirthButton = (TextView) findViewById(R.id.button_birth);
		mScheduleButton = (TextView) findViewById(R.id.button_schedule);
		linearLayout = (LinearLayout) findViewById(R.id.linearLayout_top_animation);
		mBirthButton = (TextView) findViewById(R.id.button_birth);
		mTopAnimationImageView = (ImageView) findViewById(R.id.imageView_top_animation);
		// The top indicator slides by half the width of the button row, from the schedule half to
		// the birthday half and back, in 200 ms, and stays where it ends.
		int linearLayoutWidth = linearLayout.getLayoutParams().width;
		LogUtils.d("dddddddddddd linearLayoutWidth:%d", linearLayoutWidth);
		animationOut = new TranslateAnimation(linearLayoutWidth / 2, 0, 0, 0);
		animationOut.setFillAfter(true);
		animationOut.setDuration(200);
		animationIn = new TranslateAnimation(0, linearLayoutWidth / 2, 0, 0);
		animationIn.setFillAfter(true);
		animationIn.setDuration(200);

		mSaveTv = (TextView) findViewById(R.id.save);

		// Enlarges the touch areas of the two type buttons.
		SysUtils.extendTouchArea(mBirthButton);
		SysUtils.extendTouchArea(mScheduleButton);
		mDatelinearLayout.setOnClickListener(this);

		// New entries show the type buttons and hide delete; edits hide the type switch and show
		// delete.
		if (createOrViewEvent == 0) {
			mImageButtonDel.setVisibility(View.GONE);
			mBirthButton.setVisibility(View.VISIBLE);
			mScheduleButton.setVisibility(View.VISIBLE);
			linearLayout.setVisibility(View.VISIBLE);

		} else {
			mBirthButton.setVisibility(View.GONE);
			mScheduleButton.setVisibility(View.GONE);
			mImageButtonDel.setVisibility(View.VISIBLE);
			linearLayout.setVisibility(View.GONE);
		}

		mImageButtonDel.setOnClickListener(this);
		mBirthButton.setOnClickListener(this);
		mScheduleButton.setOnClickListener(this);
		imageViewBack.setOnClickListener(this);
		mSaveTv.setOnClickListener(this);
		// Edit mode fills the fields only after every listener is set.
		if (1 == createOrViewEvent) {
			viewEvent();
		}
	}

	/**
	 * Finds the schedule page views, sets typefaces and listeners, and creates the shared lunar
	 * helper set to now.
	 */
	private void initViewPager1() {
		mEdittxtEventTitle = (EditText) viewSchedule.findViewById(R.id.edt_event_title);
		mEditTextDescription = (EditText) viewSchedule.findViewById(R.id.edt_event_desc);
		// The parent stops intercepting while the description is touched, so the text can scroll
		// inside the pager; the touch is released on ACTION_UP.
		mEditTextDescription.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// 允许父布局的View处理触摸事件
					mEditTextDescription.getParent().requestDisallowInterceptTouchEvent(false);
				} else {
					// 禁用父控件的滑动和点击事件
					mEditTextDescription.getParent().requestDisallowInterceptTouchEvent(true);
				}
				// Returning false lets the EditText handle the touch itself.
				return false;
			}
		});

		mTxtStart = (TextView) viewSchedule.findViewById(R.id.txt_start);
		mTxtStartDate = (TextView) viewSchedule.findViewById(R.id.txt_start_date);
		mTriangleStart = (ImageView) viewSchedule.findViewById(R.id.imageView_schedule_time);
		mDatelinearLayout = (LinearLayout) viewSchedule.findViewById(R.id.linearLayout_scedule_time);

		mRepeat_RelativeLayout = (RelativeLayout) viewSchedule.findViewById(R.id.event_repeat_relativelayout);
		mRepeatTextView = (TextView) viewSchedule.findViewById(R.id.repeat_text);
		mReminder_RelativeLayout = (RelativeLayout) viewSchedule.findViewById(R.id.event_reminder_relativelayout);
		mReminderTextView = (TextView) viewSchedule.findViewById(R.id.reminder_text);
		mTxtStart.setText(getString(R.string.date_start));
		mTxtStart.setTypeface(typefaceLight);
		mTxtStartDate.setTypeface(typefaceLight);
		mEdittxtEventTitle.setTypeface(typefaceLight);
		mEditTextDescription.setTypeface(typefaceLight);
		// The date row shows the pressed state on the triangle icon and opens the date dialog on
		// ACTION_UP; returning true consumes the touch, so the click listener set on the same row
		// in init does not also fire from a tap.
		mDatelinearLayout.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mTriangleStart.setPressed(true);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					mTriangleStart.setPressed(false);
					showMyDateTimeDialog();
				}
				return true;
			}
		});
		mTriangleStart.setOnClickListener(this);
		mRepeat_RelativeLayout.setOnClickListener(this);

		mLocationRelativeLayout = (RelativeLayout) viewSchedule.findViewById(R.id.event_location_relativelayout);
		mMapView = (LocationImageView) viewSchedule.findViewById(R.id.bmapview);
		ivMapviewLine = (ImageView) viewSchedule.findViewById(R.id.iv_mapview_line);
		mLocationTextView = (TextView) viewSchedule.findViewById(R.id.location_text);
		
		mLocationRelativeLayout.setOnClickListener(this);
		mReminder_RelativeLayout.setOnClickListener(this);
		mEdittxtEventTitle.addTextChangedListener(eventTitleTextWatcher);
		// Only new entries track the description here; edits compare the text in checkEventStatus.
		// Clearing the text resets the flag.
		mEditTextDescription.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {
				if (createOrViewEvent == 0) {
					descriptionIsChanged = true;
					if (text.toString().length() == 0) {
						descriptionIsChanged = false;
					}
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// mLunar is shared by the date labels and dialogs; each user sets its calendar before
		// reading it.
		Calendar c = Calendar.getInstance();
		mLunar = new Lunar(c);
	}

	/**
	 * Finds the birthday page views and wires the birth date row and the birthday reminder row.
	 */
	private void initViewPager2() {

		mEdittxtBirthEventTitle = (EditText) viewBirthday.findViewById(R.id.edt_birth_event_title);
		mBirthLinearLayout = (LinearLayout) viewBirthday.findViewById(R.id.linearLayout_birthday);
		mBirthLunar = (TextView) viewBirthday.findViewById(R.id.txt_lunar);

		mReminderBirthtTextView = (TextView) viewBirthday.findViewById(R.id.reminder_birth_text);
		mBirthStartDate = (TextView) viewBirthday.findViewById(R.id.txt_birth_date);
		mTriangle = (ImageView) viewBirthday.findViewById(R.id.imageView_birth);
		ImageView view_line = (ImageView) viewBirthday.findViewById(R.id.imageView_reminder_set1);
		mReminderBirthRelativeLayout = (RelativeLayout) viewBirthday.findViewById(R.id.event_birth_reminder_relativelayout);
		// At this point mEventType is still the schedule default from initEventSetting, so the
		// lunar label is shown later by viewEvent or by the birth dialog's lunar switch.
		if (mEventType == KiwiEvent.EventType.EventTypeLunarBirthday) {
			mBirthLunar.setVisibility(View.VISIBLE);
		}

		mBirthLinearLayout.setOnClickListener(this);
		mBirthLunar.setTypeface(typefaceLight);
		mReminderBirthRelativeLayout.setOnClickListener(this);
	}

	/**
	 * Sets the default duration, the creation time and the start and end dates, then formats the
	 * date labels. New entries start from the passed or current time; edits take the stored dates.
	 */
	private void initTime() {
		if (KiwiManager.settingManager != null) {
			defaultEventDuration = KiwiManager.settingManager.getDefaultEventDuration();
			// Seconds are turned into whole minutes; for example a 3600-second default gives 60.
			reminderInterval = (int) Math.floor(defaultEventDuration.timeInSeconds() / 60);
		}

		Calendar calendar = null;
		Bundle bundleDayView = this.getIntent().getExtras();
		// A "current_date" Calendar in the extras, such as the day being viewed, sets the start
		// day and the creation time; without it, now is used.
		if (bundleDayView != null) {
			calendar = (Calendar) bundleDayView.getSerializable("current_date");
			created = null;
			if (calendar != null) {
				created = calendar.getTime();
			} else {
				calendar = Calendar.getInstance();
				created = calendar.getTime();
			}
		} else {
			// calendar is still null on this path, so the current time is always used when there
			// are no extras.
			if (calendar == null) {
				calendar = Calendar.getInstance();
				created = calendar.getTime();
			}
		}

		// The end parts start equal to the start parts and are then moved by the default duration.
		if (createOrViewEvent == 0) {
			mYear = calendar.get(Calendar.YEAR);
			mYearEnd = mYear;
			mMonth = calendar.get(Calendar.MONTH);
			mMonthEnd = mMonth;
			mDay = calendar.get(Calendar.DAY_OF_MONTH);
			mDayEnd = mDay;
			mHour = calendar.get(Calendar.HOUR_OF_DAY);
			mHourEnd = mHour;
			mMin = calendar.get(Calendar.MINUTE);
			mMinEnd = mMin;
			// 取整半小时
			if (mMin > 0 && mMin <= 30) {
				// Example: 10:15 becomes 10:30, 10:45 becomes 11:00 through the else branch, and
				// 10:00 stays.
				mMin = 30;
			} else if (mMin > 30) {
				mMin = 0;
				mHour++;
			}
			// lastModified is the unrounded time.
			lastModified = calendar.getTime();
			dtStart = LangUtils.getDate(mYear, mMonth, mDay, mHour, mMin, 0);
			// The birthday start shares the schedule start, and the birthday end is the same
			// instant.
			dtBirthStart = dtStart;
			dtBirthEnd = dtBirthStart;

			// The end minute is the start minute plus the duration, so 10:30 with 60 minutes
			// passes minute 90 to LangUtils.getDate.
			mMinEnd = mMin + reminderInterval;
			mHourEnd = mHour;
			dtEnd = LangUtils.getDate(mYearEnd, mMonthEnd, mDayEnd, mHourEnd, mMinEnd, 0);
			mWay = LangUtils.getWeekDay(dtStart);
			mWay = (mWay + 6) % 7;
			if (mEventType == KiwiEvent.EventType.EventTypeNormal || mEventType == KiwiEvent.EventType.EventTypeLunarNormal) {
				formatStartAndEndDate(dtStart, dtEnd);
			} else if (mEventType == KiwiEvent.EventType.EventTypeBirthday || mEventType == KiwiEvent.EventType.EventTypeLunarBirthday) {
				formatStartAndEndDate(dtBirthStart, dtBirthEnd);
			}
		} else {
			// Editing: the stored start and end fill the picker parts, the weekday values and
			// every date pair, so all-day and timed saves start from the stored bounds.
			if (mKiwiEvent != null) {
				if (mKiwiEvent.getEventType() == KiwiEvent.EventType.EventTypeBirthday || mKiwiEvent.getEventType() == KiwiEvent.EventType.EventTypeLunarBirthday) {
					dtBirthStart = mKiwiEvent.getDtStart();
					LogUtils.d("dddddddd from view event dtBirthStart:%s", dtBirthStart);
					dtBirthEnd = mKiwiEvent.getDtEnd();

				}
				// Kept unchanged as the reference for the age computation in updateEvent.
				dateStartForEditInit = mKiwiEvent.getDtStart();
				dateEndForEditInit = mKiwiEvent.getDtEnd();

				if (dateStartForEditInit != null && dateEndForEditInit != null) {
					Calendar cbegin = Calendar.getInstance();
					cbegin.setTime(dateStartForEditInit);
					Calendar cEnd = Calendar.getInstance();
					cEnd.setTime(dateEndForEditInit);
					mYear = cbegin.get(Calendar.YEAR);
					mYearEnd = cEnd.get(Calendar.YEAR);
					mMonth = cbegin.get(Calendar.MONTH);
					mMonthEnd = cEnd.get(Calendar.MONTH);
					mDay = cbegin.get(Calendar.DAY_OF_MONTH);
					mDayEnd = cEnd.get(Calendar.DAY_OF_MONTH);
					// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; (x + 6) % 7
					// maps Sunday to 0, Monday to 1 and Saturday to 6.
					mWay = cbegin.get(Calendar.DAY_OF_WEEK);
					mWay = (mWay + 6) % 7;
					mWayEnd = cEnd.get(Calendar.DAY_OF_WEEK);
					mWayEnd = (mWayEnd + 6) % 7;
					mHour = cbegin.get(Calendar.HOUR_OF_DAY);
					mHourEnd = cEnd.get(Calendar.HOUR_OF_DAY);
					mMin = cbegin.get(Calendar.MINUTE);
					mMinEnd = cEnd.get(Calendar.MINUTE);

					formatStartAndEndDate(dateStartForEditInit, dateEndForEditInit);

					dtAlldayStart = dateStartForEditInit;
					dtAlldayEnd = dateEndForEditInit;
					dtStart = dateStartForEditInit;
					dtEnd = dateEndForEditInit;
				}
			}
		}
	}

	/**
	 * Formats only the start as the visible label, for the schedule page or the birthday page
	 * depending on mEventType; null dates leave the labels unchanged.
	 */
	public void formatStartAndEndDate(Date beginDate, Date endDate) {
		if (beginDate == null || endDate == null) {
			return;
		}

		// The year is shown when either date is outside the current year or the span is long.
		boolean showYear = false;

		KiwiDate bd = KiwiDate.dateFromNSDate(beginDate);
		KiwiDate ed = KiwiDate.dateFromNSDate(endDate);
		KiwiDate td = KiwiDate.date();
		if ((bd.getYear() != td.getYear()) || (ed.getYear() != td.getYear())) {
			showYear = true;
		}

		// 7776000000 毫秒即 90 天
		if (Math.abs(LangUtils.timeIntervalSinceDate(endDate, beginDate)) > 7776000000L) {
			showYear = true;
		}

		String timeStrStart = "";
		SimpleDateFormat beginFormatter = new SimpleDateFormat();

		// The pattern comes from string resources and drops the hour and minute for all-day items
		// and the year when it is not needed.
		if (allDay) {
			if (showYear) {
				beginFormatter = new SimpleDateFormat(this.getString(R.string.fomat_ignore_hour_min));
			} else {
				beginFormatter = new SimpleDateFormat(this.getString(R.string.fomat_ignore_year_hour_min));
			}
		} else {
			if (showYear) {
				beginFormatter = new SimpleDateFormat(this.getString(R.string.fomat));
			} else {
				beginFormatter = new SimpleDateFormat(this.getString(R.string.fomat_ignore_year));
			}
		}
		if (beginDate != null) {
			timeStrStart = beginFormatter.format(beginDate);
		}
		// Lunar schedule items replace the label with the lunar text up to the first "-".
		if (mEventType == KiwiEvent.EventType.EventTypeLunarNormal) {
			String mDateString = LangUtils.formatLunarDate(beginDate,endDate, allDay,false);
			timeStrStart = mDateString.toString().split("-")[0];
		}
		LogUtils.d("dddddddddtimeStrStart:%s mEventType:%s", timeStrStart, mEventType);
		if (mEventType == KiwiEvent.EventType.EventTypeNormal || mEventType == KiwiEvent.EventType.EventTypeLunarNormal) {
			mTxtStartDate.setText(timeStrStart);
		} else if (mEventType == KiwiEvent.EventType.EventTypeBirthday || mEventType == KiwiEvent.EventType.EventTypeLunarBirthday) {
			
			// 单独设置农历的时间。
			Calendar c = Calendar.getInstance();
			c.setTime(beginDate);
			if (mLunar == null) {
				mLunar = new Lunar(c);
			} else {
				mLunar.setCalendar(c);
				LogUtils.d("dddddddddddd here something is wrong calendar.year:%d calendar.month:%dcalendar.day:%d", c.get(Calendar.YEAR), c.get(Calendar.MONTH),
						c.get(Calendar.DAY_OF_MONTH));
			}
			LogUtils.d("dddddddddddddddddd in formatt dateStart:%s calendar.day:%d mLunarMonthAndDay():%s lunar day:%d", beginDate, 
					c.get(Calendar.DAY_OF_MONTH), mLunar.getMonthAndDay(), mLunar.getLunarDay());
			// The birthday label keeps the first space-separated part as the date with a prefixed
			// lunar label; a label without a space is shown whole with the lunar date in
			// parentheses.
			String[] stringsDate = timeStrStart.toString().split(" ");
			if (stringsDate != null && stringsDate.length > 1) {
				mBirthStartDate.setText(stringsDate[0]);
				mBirthLunar.setText(getResources().getString(R.string.nongli) + ":" + mLunar.getMonthAndDay());
			} else {
				mBirthStartDate.setText(timeStrStart.toString());
				mBirthLunar.setText("(" + mLunar.getMonthAndDay() + ")");
			}

		}
	}

	/**
	 * Shows the birthday date picker. The mSolar* fields start from dtBirthStart and follow the
	 * picker; the ignore-year and lunar switches change visibility, type and flags at once, while
	 * Done rebuilds the birthday dates and the label from mSolar*.
	 */
	private void showBirthTimeDialog() {
		final int screenWidth = SysUtils.WIDTH;
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		Calendar mCalendar = Calendar.getInstance();
		LogUtils.d("dddddd dtBirthStart:%s", dtBirthStart);
		// dtBirthStart must already be set, which initTime does for new entries and edits.
		mCalendar.setTime(dtBirthStart);
		mSolarYear = mCalendar.get(Calendar.YEAR);
		mSolarMonth = mCalendar.get(Calendar.MONTH);
		mSolarDay = mCalendar.get(Calendar.DAY_OF_MONTH);
		final MyBirthDatePicker mDatePicker = new MyBirthDatePicker(this, dtBirthStart);
		// The picker is laid out wider than the screen by 80 pixels, and the window below is set
		// to the screen width.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenWidth + 80, LinearLayout.LayoutParams.WRAP_CONTENT);

		mDatePicker.setLayoutParams(lp);
		dlg.setView(mDatePicker, 0, 0, 0, 0);
		dlg.show();

		dlg.setCanceledOnTouchOutside(true);
		Window window = dlg.getWindow();
		window.setGravity(Gravity.CENTER);
		final ImageButton mLunarImageButton = (ImageButton) dlg.findViewById(R.id.imageButton_lunar);
		LinearLayout mLunarImageLayout = (LinearLayout) dlg.findViewById(R.id.linearLayout_solar_lunar);
		final ImageButton mIgnoreYearImageButton = (ImageButton) dlg.findViewById(R.id.imageButton_ignore_year);
		LinearLayout mIgnoreYearLayout = (LinearLayout) dlg.findViewById(R.id.linearLayout_ignore);
		final NumberPicker mMonthSpinner = (NumberPicker) dlg.findViewById(R.id.numberPicker_solar_month);
		final NumberPicker mDaySpinner = (NumberPicker) dlg.findViewById(R.id.numberPicker_solar_day);
		final NumberPicker mYearSpinner = (NumberPicker) dlg.findViewById(R.id.numberPicker_solar_year);
		final NumberPicker mLunarMonthSpinner = (NumberPicker) dlg.findViewById(R.id.numberPicker_lunar_month);
		final NumberPicker mLunarDaySpinner = (NumberPicker) dlg.findViewById(R.id.numberPicker_lunar_day);
		final NumberPicker mLunarYearSpinner = (NumberPicker) dlg.findViewById(R.id.numberPicker_lunar_year);
		final NumberPicker mViewNumberPicker = (NumberPicker) dlg.findViewById(R.id.numberPicker_solar_view);
		final NumberPicker mViewLunarNumberPicker = (NumberPicker) dlg.findViewById(R.id.numberPicker_lunar_view);
		// These image buttons are disabled and only show the state; the clicks are handled by the
		// surrounding layouts.
		mLunarImageButton.setEnabled(false);
		mIgnoreYearImageButton.setEnabled(false);
		final TextView mTextViewMonthUnit = (TextView) dlg.findViewById(R.id.textView_month_unit);
		final TextView mTextViewDayUnit = (TextView) dlg.findViewById(R.id.textView_day_unit);
		Button btnDone = (Button) dlg.findViewById(R.id.button_done);

		if (screenWidth > 0)
			dlg.getWindow().setLayout(screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT);

		// When the year is ignored the year spinners are hidden and the view picker for the
		// current calendar shows in their place.
		if (!donotIgnoreYear) {
			mIgnoreYearImageButton.setImageResource(R.drawable.ic_click);
			mYearSpinner.setVisibility(View.GONE);
			mLunarYearSpinner.setVisibility(View.GONE);
			if (mEventType == KiwiEvent.EventType.EventTypeLunarBirthday) {
				mViewLunarNumberPicker.setVisibility(View.VISIBLE);
				mViewNumberPicker.setVisibility(View.GONE);
			} else {
				mViewNumberPicker.setVisibility(View.VISIBLE);
				mViewLunarNumberPicker.setVisibility(View.GONE);
			}
		} else {
			mIgnoreYearImageButton.setImageResource(R.drawable.ic_not_click);
			mYearSpinner.setVisibility(View.VISIBLE);
			mLunarYearSpinner.setVisibility(View.VISIBLE);
			mViewLunarNumberPicker.setVisibility(View.GONE);
			mViewNumberPicker.setVisibility(View.GONE);
		}

		// The toggle only changes donotIgnoreYear and the visible spinners; checkEventStatus
		// detects the change by comparing with the stored flag.
		mIgnoreYearLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (donotIgnoreYear) {
					donotIgnoreYear = false;
					mIgnoreYearImageButton.setImageResource(R.drawable.ic_click);
					if (mEventType == KiwiEvent.EventType.EventTypeLunarBirthday) {
						mLunarYearSpinner.setVisibility(View.GONE);
						mViewLunarNumberPicker.setVisibility(View.VISIBLE);
					} else {
						mYearSpinner.setVisibility(View.GONE);
						mViewNumberPicker.setVisibility(View.VISIBLE);
					}

				} else {
					donotIgnoreYear = true;
					mIgnoreYearImageButton.setImageResource(R.drawable.ic_not_click);
					if (mEventType == KiwiEvent.EventType.EventTypeLunarBirthday) {
						mLunarYearSpinner.setVisibility(View.VISIBLE);
						mViewLunarNumberPicker.setVisibility(View.GONE);
					} else {
						mYearSpinner.setVisibility(View.VISIBLE);
						mViewNumberPicker.setVisibility(View.GONE);
					}
				}
			}
		});

		// Lunar birthdays show the lunar month and day spinners, and the lunar year spinner only
		// when the year is kept.
		if (mEventType == KiwiEvent.EventType.EventTypeLunarBirthday) {
			mYearSpinner.setVisibility(View.GONE);
			mMonthSpinner.setVisibility(View.GONE);
			mDaySpinner.setVisibility(View.GONE);
			mTextViewMonthUnit.setVisibility(View.GONE);
			mTextViewDayUnit.setVisibility(View.GONE);
			if (donotIgnoreYear) {
				mLunarYearSpinner.setVisibility(View.VISIBLE);
			}
			mLunarMonthSpinner.setVisibility(View.VISIBLE);
			mLunarDaySpinner.setVisibility(View.VISIBLE);
			mLunarImageButton.setImageResource(R.drawable.ic_click);
		} else {
			if (donotIgnoreYear) {
				mYearSpinner.setVisibility(View.VISIBLE);
			}
			mMonthSpinner.setVisibility(View.VISIBLE);
			mDaySpinner.setVisibility(View.VISIBLE);
			mTextViewMonthUnit.setVisibility(View.VISIBLE);
			mTextViewDayUnit.setVisibility(View.VISIBLE);
			mLunarYearSpinner.setVisibility(View.GONE);
			mLunarMonthSpinner.setVisibility(View.GONE);
			mLunarDaySpinner.setVisibility(View.GONE);
			mLunarImageButton.setImageResource(R.drawable.ic_not_click);
		}

		// Switches the birthday between solar and lunar. Both branches keep the same solar date
		// from mSolar*, rebuild the birthday dates, move the picker to that date in the new
		// calendar and mark the start as changed.
		mLunarImageLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mEventType == KiwiEvent.EventType.EventTypeLunarBirthday) {
					if (donotIgnoreYear) {
						mYearSpinner.setVisibility(View.VISIBLE);
						mViewLunarNumberPicker.setVisibility(View.GONE);
						mViewNumberPicker.setVisibility(View.GONE);
					} else {
						mViewLunarNumberPicker.setVisibility(View.GONE);
						mViewNumberPicker.setVisibility(View.VISIBLE);
					}
					mMonthSpinner.setVisibility(View.VISIBLE);
					mDaySpinner.setVisibility(View.VISIBLE);
					mTextViewMonthUnit.setVisibility(View.VISIBLE);
					mTextViewDayUnit.setVisibility(View.VISIBLE);
					mLunarYearSpinner.setVisibility(View.GONE);
					mLunarMonthSpinner.setVisibility(View.GONE);
					mLunarDaySpinner.setVisibility(View.GONE);
					// The type is set to solar before the dates are rebuilt, then set again after
					// the picker update.
					mEventType = KiwiEvent.EventType.EventTypeBirthday;
					dtBirthStart = LangUtils.getDateYMD(mSolarYear, mSolarMonth, mSolarDay);
					dtBirthEnd = dtBirthStart;
					dtBirthAlldayStart = LangUtils.cc_dateByMovingToBeginningOfDay(dtBirthStart);
					dtBirthAlldayEnd = LangUtils.cc_dateByMovingToEndOfDay(dtBirthStart);
					Calendar dtime = Calendar.getInstance();
					dtime.setTime(dtBirthStart);
					mDatePicker.updateTime(dtime);
					mEventType = KiwiEvent.EventType.EventTypeBirthday;
					IsLunarBirthday = false;
					mBirthLunar.setVisibility(View.GONE);
					mLunarImageButton.setImageResource(R.drawable.ic_not_click);
					timeStartIsChanged = true;
				} else {
					mYearSpinner.setVisibility(View.GONE);
					mMonthSpinner.setVisibility(View.GONE);
					mDaySpinner.setVisibility(View.GONE);
					mTextViewMonthUnit.setVisibility(View.GONE);
					mTextViewDayUnit.setVisibility(View.GONE);
					if (donotIgnoreYear) {
						mLunarYearSpinner.setVisibility(View.VISIBLE);
						mViewNumberPicker.setVisibility(View.GONE);
						mViewLunarNumberPicker.setVisibility(View.GONE);
					} else {
						mViewNumberPicker.setVisibility(View.GONE);
						mViewLunarNumberPicker.setVisibility(View.VISIBLE);
					}
					mLunarMonthSpinner.setVisibility(View.VISIBLE);
					mLunarDaySpinner.setVisibility(View.VISIBLE);
					mEventType = KiwiEvent.EventType.EventTypeLunarBirthday;
					IsLunarBirthday = true;
					mBirthLunar.setVisibility(View.VISIBLE);
					Calendar mCalendar = Calendar.getInstance();
					dtBirthStart = LangUtils.getDateYMD(mSolarYear, mSolarMonth, mSolarDay);
					dtBirthEnd = dtBirthStart;
					dtBirthAlldayStart = LangUtils.cc_dateByMovingToBeginningOfDay(dtBirthStart);
					dtBirthAlldayEnd = LangUtils.cc_dateByMovingToEndOfDay(dtBirthStart);
					mCalendar.setTime(dtBirthStart);
					mDatePicker.updateLunarTime(mCalendar);
					mLunarImageButton.setImageResource(R.drawable.ic_click);
					timeStartIsChanged = true;
				}
			}
		});

		// Each picker change updates the solar parts and marks the start as changed, even if Done
		// is never pressed.
		mDatePicker.setOnTimeChangedListener(new MyBirthDatePicker.OnTimeChangedListener() {

			@Override
			public void onTimeChanged(MyBirthDatePicker view, int year, int monthOfYear, int dayOfMonth) {
				mSolarYear = year;
				mSolarMonth = monthOfYear;
				mSolarDay = dayOfMonth;
				timeStartIsChanged = true;
			}
		});

		// Both branches build the same dates from mSolar*; they differ only in which pair is
		// formatted. Closing the dialog by tapping outside leaves the birthday dates as they were.
		btnDone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (IsLunarBirthday) {
					dtBirthStart = LangUtils.getDateYMD(mSolarYear, mSolarMonth, mSolarDay);
					dtBirthEnd = dtBirthStart;
					dtBirthAlldayStart = LangUtils.cc_dateByMovingToBeginningOfDay(dtBirthStart);
					dtBirthAlldayEnd = LangUtils.cc_dateByMovingToEndOfDay(dtBirthEnd);
					formatStartAndEndDate(dtBirthStart, dtBirthEnd);
				} else {
					dtBirthStart = LangUtils.getDateYMD(mSolarYear, mSolarMonth, mSolarDay);
					dtBirthEnd = dtBirthStart;
					dtBirthAlldayStart = LangUtils.cc_dateByMovingToBeginningOfDay(dtBirthStart);
					dtBirthAlldayEnd = LangUtils.cc_dateByMovingToEndOfDay(dtBirthEnd);
					formatStartAndEndDate(dtBirthAlldayStart, dtBirthAlldayEnd);
				}
				dlg.cancel();
			}
		});

	}

	int numpickerWidth = 400;

	/**
	 * Shows the start and end picker. Each opening resets to the start tab and reads the parts
	 * from dtStart and dtEnd; the tabs swap which set the picker edits, the switches change lunar
	 * and all-day state, and Done rebuilds dtStart, dtEnd and the all-day bounds from the parts.
	 */
	private void showMyDateTimeDialog() {
		final int screenWidth = SysUtils.WIDTH;
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		Calendar calendar = Calendar.getInstance();
		Calendar calendarEnd = Calendar.getInstance();
	
		// The dialog always opens on the start tab.
		timeIsStartOrEnd = true;
		calendar.setTime(dtStart);
		mYear = calendar.get(Calendar.YEAR);
		mMonth = calendar.get(Calendar.MONTH);
		mDay = calendar.get(Calendar.DAY_OF_MONTH);
		mHour = calendar.get(Calendar.HOUR_OF_DAY);
		mMin = calendar.get(Calendar.MINUTE);
		mDateTimePicker = new MyDateTimePicker(this, dtStart);

		calendarEnd.setTime(dtEnd);
		mYearEnd = calendarEnd.get(Calendar.YEAR);
		mMonthEnd = calendarEnd.get(Calendar.MONTH);
		mDayEnd = calendarEnd.get(Calendar.DAY_OF_MONTH);
		mHourEnd = calendarEnd.get(Calendar.HOUR_OF_DAY);
		mMinEnd = calendarEnd.get(Calendar.MINUTE);
		int density = SysUtils.DENSITY;
		// Picker width by screen density: 360 for density 320, otherwise 480.
		switch (density) {
		case 320:
			numpickerWidth = 360;
			break;
		case 480:
			numpickerWidth = 480;
			break;
		default:
			numpickerWidth = 480;
			break;
		}
		dlg.setView(mDateTimePicker, 0, 0, 0, 0);
		dlg.show();
		dlg.setCanceledOnTouchOutside(true);
		Button btnDone = (Button) dlg.findViewById(R.id.button_done);
		final ImageButton mLunarImageButton = (ImageButton) dlg.findViewById(R.id.imageButton_lunar);
		LinearLayout mLunarLayout = (LinearLayout) dlg.findViewById(R.id.linearLayout_solar_lunar);
		final ImageButton mAlldayImageButton = (ImageButton) dlg.findViewById(R.id.imageButton_allday);
		LinearLayout mAlldayLayout = (LinearLayout) dlg.findViewById(R.id.linearLayout_allday);
		final NumberPicker mMonthSpinner = (NumberPicker) dlg.findViewById(R.id.numberPicker_solar_month);
		final NumberPicker mDaySpinner = (NumberPicker) dlg.findViewById(R.id.numberPicker_solar_day);
		final NumberPicker mHourSpinner = (NumberPicker) dlg.findViewById(R.id.numberPicker_solar_hour);
		final NumberPicker mMinSpinner = (NumberPicker) dlg.findViewById(R.id.numberPicker_solar_min);

		final NumberPicker mLunarMonthSpinner = (NumberPicker) dlg.findViewById(R.id.numberPicker_lunar_month);
		final NumberPicker mLunarDaySpinner = (NumberPicker) dlg.findViewById(R.id.numberPicker_lunar_day);
		final NumberPicker mViewNumberPicker = (NumberPicker) dlg.findViewById(R.id.numberPicker_solar_view);
		final NumberPicker mViewLunarNumberPicker = (NumberPicker) dlg.findViewById(R.id.numberPicker_lunar_view);
		Window window = dlg.getWindow();
		final TextView mTextViewHourUnit = (TextView) dlg.findViewById(R.id.textView_hour_unit);
		final TextView mTextViewMinUnit = (TextView) dlg.findViewById(R.id.textView_min_unit);
		final TextView mTextViewYear = (TextView) dlg.findViewById(R.id.textView_year);
		final TextView mTextViewMonthUnit = (TextView) dlg.findViewById(R.id.textView_month_unit);
		final TextView mTextViewDayUnit = (TextView) dlg.findViewById(R.id.textView_day_unit);

		if (timeIsStartOrEnd) {
			mTextViewYear.setText(String.valueOf(calendar.get(Calendar.YEAR)));
		} else {
			mTextViewYear.setText(String.valueOf(calendarEnd.get(Calendar.YEAR)));
		}

		Calendar maxCalendar = Calendar.getInstance();
		maxCalendar.set(2049, 11, 31);
		Calendar minCalendar = Calendar.getInstance();
		minCalendar.set(1901, 0, 1);

		final Button startButton = (Button) dlg.findViewById(R.id.button_start_time_title);
		final Button endButton = (Button) dlg.findViewById(R.id.button_end_time_title);

		// The tab indicator slides by half the tab row width in 200 ms, as on the main screen.
		LinearLayout linearLayout = (LinearLayout) dlg.findViewById(R.id.linearLayout_animation);
		int linearLayoutWidth = linearLayout.getLayoutParams().width;
		LogUtils.d("dddddddddddd linearLayoutWidth:%d", linearLayoutWidth);
		final Animation animationOut = new TranslateAnimation(linearLayoutWidth / 2, 0, 0, 0);
		animationOut.setFillAfter(true);
		animationOut.setDuration(200);
		final Animation animationIn = new TranslateAnimation(0, linearLayoutWidth / 2, 0, 0);
		animationIn.setFillAfter(true);
		animationIn.setDuration(200);
		final ImageView imageViewAnimation = (ImageView) dlg.findViewById(R.id.imageView_animation);

		// The active tab text is black, the other uses the translucent color.
		if (timeIsStartOrEnd) {
			startButton.setTextColor(Color.BLACK);
			endButton.setTextColor(getResources().getColor(R.color.alphaBlack));
		} else {
			startButton.setTextColor(getResources().getColor(R.color.alphaBlack));
			endButton.setTextColor(Color.BLACK);
		}

		// Switching to the start tab rebuilds dtStart from the start parts and moves the picker,
		// solar and lunar, to it; the year label shows the lunar year for lunar schedule items.
		startButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!timeIsStartOrEnd) {
					imageViewAnimation.startAnimation(animationOut);
					animationIn.setFillAfter(true);
					startButton.setTextColor(Color.BLACK);
					endButton.setTextColor(getResources().getColor(R.color.alphaBlack));

				}
				timeIsStartOrEnd = true;
				Calendar calendar = Calendar.getInstance();
				dtStart = LangUtils.getDate(mYear, mMonth, mDay, mHour, mMin, 0);
				calendar.setTime(dtStart);
				mDateTimePicker.updateTime(calendar);

				mDateTimePicker.updateLunarTime(calendar);
				if (mEventType == KiwiEvent.EventType.EventTypeLunarNormal) {
					// 设置农历的时间。
					Date date = LangUtils.getDateYMD(mYear, mMonth, mDay);
					Calendar c = Calendar.getInstance();
					c.setTime(date);
					mLunar.setCalendar(c);
					mTextViewYear.setText(String.valueOf((mLunar.getYear())));
				} else {
					mTextViewYear.setText(String.valueOf(mYear));
				}
			}
		});

		// Switching to the end tab does the same with the end parts and dtEnd.
		endButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (timeIsStartOrEnd) {
					imageViewAnimation.startAnimation(animationIn);
					animationIn.setFillAfter(true);
					startButton.setTextColor(getResources().getColor(R.color.alphaBlack));
					endButton.setTextColor(Color.BLACK);
				}
				timeIsStartOrEnd = false;
				Calendar calendar = Calendar.getInstance();
				dtEnd = LangUtils.getDate(mYearEnd, mMonthEnd, mDayEnd, mHourEnd, mMinEnd, 0);
				LogUtils.d("dddddddddddddd in create mHourEnd:%s mMInEnd:%s", mHourEnd, mMinEnd);
				calendar.setTime(dtEnd);
				mDateTimePicker.updateTime(calendar);
				mDateTimePicker.updateLunarTime(calendar);
				if (mEventType == KiwiEvent.EventType.EventTypeLunarNormal) {
					// 设置农历的时间。
					Date date = LangUtils.getDateYMD(mYearEnd, mMonthEnd, mDayEnd);
					Calendar c = Calendar.getInstance();
					c.setTime(date);
					mLunar.setCalendar(c);
					mTextViewYear.setText(String.valueOf((mLunar.getYear())));
				} else {
					mTextViewYear.setText(String.valueOf(mYearEnd));
				}
			}
		});

		if (screenWidth > 0)
			dlg.getWindow().setLayout(screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);
		// With all-day on, the reminder label comes from the birthday list, or the one-day text
		// when that label is a single character or empty; the hour and minute spinners are hidden.
		if (allDayIsChecked == 1) {
			if (mReminderBirthStringBuilder.toString() != null && mReminderBirthStringBuilder.toString().length() > 1) {
				mReminderTextView.setText(mReminderBirthStringBuilder.toString());
			} else {
				mReminderTextView.setText(getResources().getString(R.string.reminder_1day));
			}

			mAlldayImageButton.setImageResource(R.drawable.ic_click);
			mHourSpinner.setVisibility(View.GONE);
			mMinSpinner.setVisibility(View.GONE);
			mTextViewHourUnit.setVisibility(View.GONE);
			mTextViewMinUnit.setVisibility(View.GONE);
			if (mEventType == KiwiEvent.EventType.EventTypeLunarNormal) {
				mViewLunarNumberPicker.setVisibility(View.VISIBLE);
			} else {
				mViewNumberPicker.setVisibility(View.VISIBLE);
			}
		} else {
			mReminderTextView.setText(mReminderStringBuilder.toString());
			mHourSpinner.setVisibility(View.VISIBLE);
			mMinSpinner.setVisibility(View.VISIBLE);
			mTextViewHourUnit.setVisibility(View.VISIBLE);
			mTextViewMinUnit.setVisibility(View.VISIBLE);
			mViewNumberPicker.setVisibility(View.GONE);
			mViewLunarNumberPicker.setVisibility(View.GONE);
		}

		// Lunar schedule items show the lunar month and day spinners and the lunar year of the
		// edited date.
		if (mEventType == KiwiEvent.EventType.EventTypeLunarNormal) {
			mLunarMonthSpinner.setVisibility(View.VISIBLE);
			mLunarDaySpinner.setVisibility(View.VISIBLE);
			mMonthSpinner.setVisibility(View.GONE);
			mDaySpinner.setVisibility(View.GONE);
			mTextViewMonthUnit.setVisibility(View.GONE);
			mTextViewDayUnit.setVisibility(View.GONE);

			mLunarImageButton.setImageResource(R.drawable.ic_click);
			if (timeIsStartOrEnd) {
				mLunar.setCalendar(calendar);
			} else {
				mLunar.setCalendar(calendarEnd);
			}
			String lYearString = String.valueOf(mLunar.getYear());
			mTextViewYear.setText(lYearString);
		} else {
			mLunarMonthSpinner.setVisibility(View.GONE);
			mLunarDaySpinner.setVisibility(View.GONE);
			mMonthSpinner.setVisibility(View.VISIBLE);
			mDaySpinner.setVisibility(View.VISIBLE);
			mTextViewMonthUnit.setVisibility(View.VISIBLE);
			mTextViewDayUnit.setVisibility(View.VISIBLE);

			mLunarImageButton.setImageResource(R.drawable.ic_not_click);
			if (timeIsStartOrEnd) {
				mTextViewYear.setText(String.valueOf(calendar.get(Calendar.YEAR)));
			} else {
				mTextViewYear.setText(String.valueOf(calendarEnd.get(Calendar.YEAR)));
			}
		}

		// Switches a schedule item between solar and lunar: dtStart is rebuilt from the start
		// parts, the picker switches calendar and mEventType changes. IsLunarSchedule is flipped
		// so returning from the birthday page restores the same type.
		mLunarLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mEventType == KiwiEvent.EventType.EventTypeLunarNormal) {
					Calendar calendar = Calendar.getInstance();
					dtStart = LangUtils.getDate(mYear, mMonth, mDay, mHour, mMin, 0);
					calendar.setTime(dtStart);
					mDateTimePicker.updateTime(calendar);
					mLunarImageButton.setImageResource(R.drawable.ic_not_click);
					mLunarMonthSpinner.setVisibility(View.GONE);
					mLunarDaySpinner.setVisibility(View.GONE);
					mMonthSpinner.setVisibility(View.VISIBLE);
					mDaySpinner.setVisibility(View.VISIBLE);
					mTextViewMonthUnit.setVisibility(View.VISIBLE);
					mTextViewDayUnit.setVisibility(View.VISIBLE);
					mTextViewYear.setText(String.valueOf(mYear));
					mEventType = KiwiEvent.EventType.EventTypeNormal;

					if (allDay) {
						mViewLunarNumberPicker.setVisibility(View.GONE);
						mViewNumberPicker.setVisibility(View.VISIBLE);
					} else {
						mViewLunarNumberPicker.setVisibility(View.GONE);
						mViewNumberPicker.setVisibility(View.GONE);
					}
				} else {
					Calendar calendar = Calendar.getInstance();
					dtStart = LangUtils.getDate(mYear, mMonth, mDay, mHour, mMin, 0);
					calendar.setTime(dtStart);
					mDateTimePicker.updateLunarTime(calendar);
					mLunarImageButton.setImageResource(R.drawable.ic_click);

					mLunarMonthSpinner.setVisibility(View.VISIBLE);
					mLunarDaySpinner.setVisibility(View.VISIBLE);
					mMonthSpinner.setVisibility(View.GONE);
					mDaySpinner.setVisibility(View.GONE);
					mTextViewMonthUnit.setVisibility(View.GONE);
					mTextViewDayUnit.setVisibility(View.GONE);

					mLunar.setCalendar(calendar);
					String lYearString = String.valueOf(mLunar.getYear());
					mTextViewYear.setText(lYearString);
					mEventType = KiwiEvent.EventType.EventTypeLunarNormal;
					if (allDay) {
						mViewNumberPicker.setVisibility(View.GONE);
						mViewLunarNumberPicker.setVisibility(View.VISIBLE);
					} else {
						mViewNumberPicker.setVisibility(View.GONE);
						mViewLunarNumberPicker.setVisibility(View.GONE);
					}
				}
				// Marks a date change so updateEvent rewrites both bounds and the type.
				dateStatusIsChanged = true;
				IsLunarSchedule = !IsLunarSchedule;
			}
		});

		// Toggles all-day. Both directions copy the start day into the end day and mark the date
		// and reminder changes.
		mAlldayLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dateStatusIsChanged = true;
				reminderIsChanged = true;
				// Turning on uses the birthday reminder label when present, or installs a single
				// advance-4-hour reminder with its label; the bounds then cover the start's day.
				if (allDayIsChecked == 0) {
					mYearEnd = mYear;
					mMonthEnd = mMonth;
					mDayEnd = mDay;

					allDayIsChecked = 1;
					mAlldayImageButton.setImageResource(R.drawable.ic_click);
					allDay = true;

					if (mReminderBirthStringBuilder != null && mReminderBirthStringBuilder.length() > 0) {
						mReminderTextView.setText(mReminderBirthStringBuilder.toString());
					} else {
						mReminderTextView.setText(getString(R.string.reminder_birth_title_day_1));
						// Advance 4 hours is the same value the birthday list uses for position 2.
						KiwiReminder mNewReminder = new KiwiReminder();
						mNewReminder.setAdvance(4);
						mNewReminder.setUnit(KiwiReminder.TimeUnit.TimeUnitHour);
						mBirthReminders.clear();
						mBirthReminders.add(mNewReminder);
						mReminderBirthStringBuilder.append(getString(R.string.reminder_birth_title_day_1));
						mReminderTextView.setText(mReminderBirthStringBuilder);
					}

					dtAlldayStart = LangUtils.cc_dateByMovingToBeginningOfDay(dtStart);
					dtAlldayEnd = LangUtils.cc_dateByMovingToEndOfDay(dtStart);
					formatStartAndEndDate(dtAlldayStart, dtAlldayEnd);

					mHourSpinner.setVisibility(View.GONE);
					mMinSpinner.setVisibility(View.GONE);
					mTextViewHourUnit.setVisibility(View.GONE);
					mTextViewMinUnit.setVisibility(View.GONE);
					if (mEventType == KiwiEvent.EventType.EventTypeLunarNormal) {
						mViewLunarNumberPicker.setVisibility(View.VISIBLE);
					} else {
						mViewNumberPicker.setVisibility(View.VISIBLE);
					}

				} else {
					// Turning off rebuilds timed dates from the parts, with the end on the same
					// day as the start.
					mYearEnd = mYear;
					mMonthEnd = mMonth;
					mDayEnd = mDay;
					allDayIsChecked = 0;
					mAlldayImageButton.setImageResource(R.drawable.ic_not_click);
					allDay = false;

					mReminderTextView.setText(mReminderStringBuilder.toString());

					dtStart = LangUtils.getDate(mYear, mMonth, mDay, mHour, mMin, 0);
					dtEnd = LangUtils.getDate(mYearEnd, mMonthEnd, mDayEnd, mHourEnd, mMinEnd, 0);
					formatStartAndEndDate(dtStart, dtEnd);
					mHourSpinner.setVisibility(View.VISIBLE);
					mMinSpinner.setVisibility(View.VISIBLE);
					mTextViewHourUnit.setVisibility(View.VISIBLE);
					mTextViewMinUnit.setVisibility(View.VISIBLE);
					mViewNumberPicker.setVisibility(View.GONE);
					mViewLunarNumberPicker.setVisibility(View.GONE);
				}
			}
		});

		// Commits the parts to dates and closes the dialog; closing by tapping outside commits
		// nothing, though the change flags may already be set.
		btnDone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dtStart = LangUtils.getDate(mYear, mMonth, mDay, mHour, mMin, 0);
				// The weekly repeat takes its weekday from the start chosen here.
				Calendar startCalendar = Calendar.getInstance();
				startCalendar.setTime(dtStart);
				mWay = (startCalendar.get(Calendar.DAY_OF_WEEK) + 6) % 7;

				// On the start tab both dates are rebuilt; on the end tab only the end is, since
				// the start parts were not edited there. All-day bounds take the start of the
				// start's day and the end of the end's day.
				if (timeIsStartOrEnd) {
					if (allDay) {
						dtStart = LangUtils.getDate(mYear, mMonth, mDay, mHour, mMin, 0);
						dtEnd = LangUtils.getDate(mYearEnd, mMonthEnd, mDayEnd, mHourEnd, mMinEnd, 0);
						dtAlldayStart = LangUtils.cc_dateByMovingToBeginningOfDay(dtStart);
						dtAlldayEnd = LangUtils.cc_dateByMovingToEndOfDay(dtEnd);
						formatStartAndEndDate(dtAlldayStart, dtAlldayEnd);
					} else {
						dtStart = LangUtils.getDate(mYear, mMonth, mDay, mHour, mMin, 0);
						dtEnd = LangUtils.getDate(mYearEnd, mMonthEnd, mDayEnd, mHourEnd, mMinEnd, 0);
						formatStartAndEndDate(dtStart, dtEnd);
					}
				} else {
					if (allDay) {
						dtEnd = LangUtils.getDate(mYearEnd, mMonthEnd, mDayEnd, mHourEnd, mMinEnd, 0);
						dtAlldayStart = LangUtils.cc_dateByMovingToBeginningOfDay(dtStart);
						dtAlldayEnd = LangUtils.cc_dateByMovingToEndOfDay(dtEnd);
						formatStartAndEndDate(dtAlldayStart, dtAlldayEnd);
					} else {
						dtEnd = LangUtils.getDate(mYearEnd, mMonthEnd, mDayEnd, mHourEnd, mMinEnd, 0);
						formatStartAndEndDate(dtStart, dtEnd);
					}
				}
				LogUtils.d("ddddddddddd dtEnd:%s", dtEnd);
				dlg.cancel();
			}
		});

		// Writes picker changes into the start or end parts according to the active tab and
		// updates the year label, lunar or solar.
		mDateTimePicker.setOnTimeChangedListener(new MyDateTimePicker.OnTimeChangedListener() {

			@Override
			public void onTimeChanged(MyDateTimePicker view, int year, int monthOfYear, int dayOfMonth, int hour, int minute) {

				// Start edits mark the start as changed and, until the end has been edited, carry
				// the end along.
				if (timeIsStartOrEnd) {
					mYear = year;
					if (mEventType == KiwiEvent.EventType.EventTypeLunarNormal) {
						// 设置农历的时间。
						Date date = LangUtils.getDateYMD(mYear, monthOfYear, dayOfMonth);
						Calendar c = Calendar.getInstance();
						c.setTime(date);
						mLunar.setCalendar(c);
						mTextViewYear.setText(String.valueOf((mLunar.getYear())));
					} else {
						mTextViewYear.setText(String.valueOf(mYear));
					}
					mMonth = monthOfYear;
					timeStartIsChanged = true;
					mDay = dayOfMonth;
					mHour = hour;
					mMin = minute;
					// Until the end has been edited, it follows the start: same year, month and
					// day, and the start minute plus the default duration.
					if (!endTimeIsSetted) {
						mYearEnd = mYear;
						mMonthEnd = mMonth;
						mDayEnd = mDay;
						mHourEnd = mHour;
						mMinEnd = mMin + reminderInterval;
					}
					timeStartIsChanged = true;
				} else {
					// End edits set endTimeIsSetted, so later start changes no longer move the
					// end.
					mYearEnd = year;
					if (mEventType == KiwiEvent.EventType.EventTypeLunarNormal) {
						// 设置农历的时间。
						Date date = LangUtils.getDateYMD(mYearEnd, monthOfYear, dayOfMonth);
						Calendar c = Calendar.getInstance();
						c.setTime(date);
						mLunar.setCalendar(c);
						mTextViewYear.setText(String.valueOf((mLunar.getYear())));
					} else {
						mTextViewYear.setText(String.valueOf(mYearEnd));
					}
					mMonthEnd = monthOfYear;
					mDayEnd = dayOfMonth;
					mHourEnd = hour;
					mMinEnd = minute;
					timeEndIsChanged = true;
					LogUtils.d("dddddddddddddd mMonthEnd in crete: mHourEnd:%s mMin%s", mHourEnd, mMinEnd);
					endTimeIsSetted = true;
				}
			}

		});
	}

	/**
	 * Shows the repeat list. Positions up to invalidMaxIndex are refused for the current event
	 * length, except 0; a valid pick sets lastItem, isRepeat, repeatSummary and the label.
	 * Example: a 3-day event gives 1, so daily is ignored and weekly is accepted.
	 */
	private void showRepeatDialog() {
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		// The dialog is shown before its content view is set.
		dlg.show();

		dlg.setCanceledOnTouchOutside(true);
		int screenWidth = SysUtils.WIDTH;
		if (screenWidth > 0)
			dlg.getWindow().setLayout(screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT);

		Window window = dlg.getWindow();
		window.setContentView(R.layout.event_repeat);
		window.setGravity(Gravity.BOTTOM);
		ListView list = (ListView) window.findViewById(R.id.lv_repeat);
		mRepeatadapter = new EventRepeatAdapter(this);
		// The current choice is highlighted.
		mRepeatadapter.setCurrentItem(lastItem);
		// Reset so an event of any length starts with every position allowed, then recomputed from
		// the dates.
		invalidMaxIndex = -1;
		if (allDay) {
			if (dtAlldayStart != null && dtAlldayEnd != null) {
				int daysBetween = LangUtils.daysBetweenDate(dtAlldayEnd, dtAlldayStart);
				if (daysBetween < 1) {
					this.invalidMaxIndex = -1;
				} else if (daysBetween < 7) {
					this.invalidMaxIndex = 1;
				} else if (daysBetween < 31) {
					this.invalidMaxIndex = 3;
				} else if (daysBetween < 365) {
					this.invalidMaxIndex = 4;
				} else {
					this.invalidMaxIndex = 5;
				}
			}

		} else {
			if (dtStart != null && dtEnd != null) {
				int daysBetween = LangUtils.daysBetweenDate(dtEnd, dtStart);
				if (daysBetween < 1) {
					this.invalidMaxIndex = -1;
				} else if (daysBetween < 7) {
					this.invalidMaxIndex = 1;
				} else if (daysBetween < 31) {
					this.invalidMaxIndex = 3;
				} else if (daysBetween < 365) {
					this.invalidMaxIndex = 4;
				} else {
					this.invalidMaxIndex = 5;
				}
			}

		}

		list.setAdapter(mRepeatadapter);
		list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// A refused tap leaves the dialog open and nothing changes.
				if (position <= invalidMaxIndex && invalidMaxIndex != -1 && position != 0) {
					return;
				}
				// Picking the already selected position leaves repeatIsChanged as it was.
				if (position != lastItem) {
					repeatIsChanged = true;
					lastItem = position;
				}
				// The visible label is the adapter's title for the position.
				strRepeat = mRepeatadapter.getItemTitle(position);
				if (position == 0) {
					isRepeat = false;
				} else if (position == 1) {
					isRepeat = true;
					repeatSummary = "FREQ=DAILY;";
				} else if (position == 2) {
					StringBuilder ruleStrBuilder = new StringBuilder();
					ruleStrBuilder.append("FREQ=WEEKLY;").append("BYDAY=");
					isRepeat = true;
					// BYDAY comes from mWay: 0 gives SU through 6 giving SA. Example: mWay 3 gives
					// "FREQ=WEEKLY;BYDAY=WE".
					if (mWay == 0) {
						ruleStrBuilder.append("SU");
					} else if (1 == mWay) {
						ruleStrBuilder.append("MO");
					} else if (2 == mWay) {
						ruleStrBuilder.append("TU");
					} else if (3 == mWay) {
						ruleStrBuilder.append("WE");
					} else if (4 == mWay) {
						ruleStrBuilder.append("TH");
					} else if (5 == mWay) {
						ruleStrBuilder.append("FR");
					} else if (6 == mWay) {
						ruleStrBuilder.append("SA");
					}
					repeatSummary = ruleStrBuilder.toString();
				} else if (position == 3) {
					isRepeat = true;
					// Every weekday is a weekly rule listing Monday to Friday.
					repeatSummary = "FREQ=WEEKLY;" + "BYDAY=MO,TU,WE,TH,FR";
				} else if (position == 4) {
					isRepeat = true;
					repeatSummary = "FREQ=MONTHLY;";
				} else if (position == 5) {
					isRepeat = true;
					repeatSummary = "FREQ=YEARLY;";
				}

				mRepeatTextView.setText(strRepeat);
				dlg.cancel();
			}

		});

	}

	/**
	 * Shows the reminder list for the current type. Timed schedule items use the eight-entry list
	 * and mReminders; birthdays and all-day items use the five-entry list and mBirthReminders.
	 * Each pick replaces the whole list with one reminder, or empties it for position 0.
	 */
	private void showReminderDialog() {
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();

		dlg.setCanceledOnTouchOutside(true);
		int screenWidth = SysUtils.WIDTH;
		if (screenWidth > 0)
			dlg.getWindow().setLayout(screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT);

		Window window = dlg.getWindow();
		window.setContentView(R.layout.event_repeat);
		window.setGravity(Gravity.BOTTOM);
		ListView list = (ListView) window.findViewById(R.id.lv_repeat);
		// The same type and allDay test as saveEvent decides which list is shown, so the saved
		// list is the one edited here.
		if ((mEventType == KiwiEvent.EventType.EventTypeNormal || mEventType == KiwiEvent.EventType.EventTypeLunarNormal) && !allDay) {
			mReminderadapter = new EventReminderAdapter(this);
			mReminderadapter.setCurrentItem(reminderLastIndex);
			list.setAdapter(mReminderadapter);
			list.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Only a different position sets reminderIsChanged.
					if (position != reminderLastIndex) {
						reminderIsChanged = true;
						reminderLastIndex = position;
					}
					// The label is cleared first so it never joins the old and new text.
					if (mReminderStringBuilder != null && mReminderStringBuilder.length() > 0) {
						mReminderStringBuilder.delete(0, mReminderStringBuilder.length());
					}
					// The "none" and "at start" titles stand alone; other positions get the
					// reminder_title prefix.
					if (position == 0 || position == 1) {
						mReminderStringBuilder.append(mReminderadapter.getItemTitle(position));
					} else {
						mReminderStringBuilder.append(getString(R.string.reminder_title) + mReminderadapter.getItemTitle(position));
					}
					if (position == 0) {
						//  取消提醒
						if (mReminders != null) {
							mReminders.clear();
						}
					} else if (position == 1) {
						// Position 1 is advance 0 in seconds, which updateDate maps back to
						// position 1.
						KiwiReminder mNewReminder = new KiwiReminder();
						mNewReminder.setAdvance(0);
						mNewReminder.setUnit(KiwiReminder.TimeUnit.TimeUnitSec);
						if (mReminders != null) {
							mReminders.clear();
						} else {
							mReminders = new ArrayList<KiwiReminder>();
						}
						mReminders.add(mNewReminder);
					} else if (position == 2) {
						KiwiReminder mNewReminder = new KiwiReminder();
						mNewReminder.setAdvance(5);
						mNewReminder.setUnit(KiwiReminder.TimeUnit.TimeUnitMin);
						if (mReminders != null) {
							mReminders.clear();
						} else {
							mReminders = new ArrayList<KiwiReminder>();
						}
						mReminders.add(mNewReminder);
					} else if (position == 3) {
						KiwiReminder mNewReminder = new KiwiReminder();
						mNewReminder.setAdvance(10);
						mNewReminder.setUnit(KiwiReminder.TimeUnit.TimeUnitMin);
						if (mReminders != null) {
							mReminders.clear();
						} else {
							mReminders = new ArrayList<KiwiReminder>();
						}
						mReminders.add(mNewReminder);
					} else if (position == 4) {
						KiwiReminder mNewReminder = new KiwiReminder();
						mNewReminder.setAdvance(30);
						mNewReminder.setUnit(KiwiReminder.TimeUnit.TimeUnitMin);
						if (mReminders != null) {
							mReminders.clear();
						} else {
							mReminders = new ArrayList<KiwiReminder>();
						}
						mReminders.add(mNewReminder);
					} else if (position == 5) {
						KiwiReminder mNewReminder = new KiwiReminder();
						mNewReminder.setAdvance(1);
						mNewReminder.setUnit(KiwiReminder.TimeUnit.TimeUnitHour);
						if (mReminders != null) {
							mReminders.clear();
						} else {
							mReminders = new ArrayList<KiwiReminder>();
						}
						mReminders.add(mNewReminder);
					} else if (position == 6) {
						KiwiReminder mNewReminder = new KiwiReminder();
						mNewReminder.setAdvance(1);
						mNewReminder.setUnit(KiwiReminder.TimeUnit.TimeUnitDay);
						if (mReminders != null) {
							mReminders.clear();
						} else {
							mReminders = new ArrayList<KiwiReminder>();
						}
						mReminders.add(mNewReminder);
					} else if (position == 7) {
						KiwiReminder mNewReminder = new KiwiReminder();
						mNewReminder.setAdvance(3);
						mNewReminder.setUnit(KiwiReminder.TimeUnit.TimeUnitDay);
						if (mReminders != null) {
							mReminders.clear();
						} else {
							mReminders = new ArrayList<KiwiReminder>();
						}
						mReminders.add(mNewReminder);
					}
					mReminderTextView.setText(mReminderStringBuilder.toString());
					dlg.cancel();
				}
			});
		} else if (mEventType == KiwiEvent.EventType.EventTypeBirthday || mEventType == KiwiEvent.EventType.EventTypeLunarBirthday || allDay) {
			// The birthday list highlights reminderbirthLastIndex, set by updateDate or an earlier
			// pick.
			mEventBirthReminderAdapter = new EventBirthReminderAdapter(this);
			mEventBirthReminderAdapter.setCurrentItem(reminderbirthLastIndex);
			list.setAdapter(mEventBirthReminderAdapter);
			list.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Only a different position sets reminderIsChanged.
					if (position != reminderbirthLastIndex) {
						reminderIsChanged = true;
						reminderbirthLastIndex = position;
					}

					if (mReminderBirthStringBuilder != null && mReminderBirthStringBuilder.length() > 0) {
						mReminderBirthStringBuilder.delete(0, mReminderBirthStringBuilder.length());
					}

					// The birthday label is the adapter title without a prefix.
					mReminderBirthStringBuilder.append(mEventBirthReminderAdapter.getItemTitle(position));
					if (position == 0) {
						// 不提醒，清空提醒
						mBirthReminders.clear();
					} else if (position == 1) {
						// 当天8.00
						KiwiReminder mNewReminder = new KiwiReminder();
						mNewReminder.setAdvance(-8);
						mNewReminder.setUnit(KiwiReminder.TimeUnit.TimeUnitHour);
						mBirthReminders.clear();
						mBirthReminders.add(mNewReminder);
					} else if (position == 2) {
						// 前一天定义为4
						KiwiReminder mNewReminder = new KiwiReminder();
						mNewReminder.setAdvance(4);
						mNewReminder.setUnit(KiwiReminder.TimeUnit.TimeUnitHour);
						mBirthReminders.clear();
						mBirthReminders.add(mNewReminder);
					} else if (position == 3) {
						// 前3天定义为52
						KiwiReminder mNewReminder = new KiwiReminder();
						mNewReminder.setAdvance(52);
						mNewReminder.setUnit(KiwiReminder.TimeUnit.TimeUnitHour);
						mBirthReminders.clear();
						mBirthReminders.add(mNewReminder);
					} else if (position == 4) {
						// 前7天定义为148
						KiwiReminder mNewReminder = new KiwiReminder();
						mNewReminder.setAdvance(148);
						mNewReminder.setUnit(KiwiReminder.TimeUnit.TimeUnitHour);
						mBirthReminders.clear();
						mBirthReminders.add(mNewReminder);
					}
					LogUtils.d("dddddddddddddd mReminderBirthStringBuilder:%s", mReminderBirthStringBuilder.toString());
					// With the birthday page shown the label goes there; otherwise this is an
					// all-day schedule item and the schedule page's label is updated.
					if (scheduleCanClick) {
						mReminderBirthtTextView.setText(mReminderBirthStringBuilder.toString());
					} else {
						mReminderTextView.setText(mReminderBirthStringBuilder.toString());
					}
					dlg.cancel();
				}
			});
		}
	}

	/**
	 * Shows four buttons and routes the pick by id: 1 all, 2 following, 3 this occurrence, 4
	 * cancel.
	 */
	public void showChooseAllFollowingThisPopupWindow(final IDoChooseAllFollwingThis iDoChooseAllFollwingThis) {
		List<ButtonAlertInfo> listBtn = new ArrayList<ButtonAlertInfo>();
		ButtonAlertInfo btn1 = new ButtonAlertInfo(getResources().getString(R.string.event_view_change_tip_all), 1, Color.rgb(121, 205, 166));
		ButtonAlertInfo btn2 = new ButtonAlertInfo(getResources().getString(R.string.event_view_change_tip_following), 2, Color.rgb(121, 205, 166));
		ButtonAlertInfo btn3 = new ButtonAlertInfo(getResources().getString(R.string.event_view_change_tip_this), 3, Color.rgb(121, 205, 166));
		ButtonAlertInfo btn4 = new ButtonAlertInfo(getResources().getString(R.string.event_view_change_tip_cancel), 4, Color.rgb(245, 141, 121));
		listBtn.add(btn1);
		listBtn.add(btn2);
		listBtn.add(btn3);
		listBtn.add(btn4);
		// The callback decides the span, so the same chooser serves both editing and deleting.
		ButtonAlert.showAlertWithoutTitle(EventCreationActivity.this, listBtn, new OnAlertSelectId() {
			@Override
			public void onClick(int whichButton) {
				switch (whichButton) {
				case 1:
					iDoChooseAllFollwingThis.chooseAll();
					break;
				case 2:
					iDoChooseAllFollwingThis.chooseFollowing();
					break;
				case 3:
					iDoChooseAllFollwingThis.chooseThis();
					break;
				case 4:
					iDoChooseAllFollwingThis.chooseCancel();
					break;
				}
			}
		});
	}

	/**
	 * Takes the location picker's result. A location text updates the label, the change flag, the
	 * event being built or edited and the coordinate, then redraws the map; a result without text
	 * only clears the label.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result without data is ignored, which keeps the current location.
		if (requestCode == EQUEST_CODE_LOCATION && data != null) {
			Bundle b = data.getExtras();
			
			String strSelectedLocation = b.getString(EXTRA_KEY_LOCATION);
			if (strSelectedLocation != null) {
				// Only a different text sets locationIsChanged; mStrLocation is kept non-null by
				// viewEvent and its initial value.
				if (!mStrLocation.equals(strSelectedLocation)) {
					locationIsChanged = true;
				}
				mStrLocation = strSelectedLocation;
				mLocationTextView.setText(strSelectedLocation);
				// mNewEvent exists only after saveEvent, so while creating, the values mainly live
				// in mStrLocation and mSelectedGeo until the save copies them.
				if (createOrViewEvent == 0) {
					if (mNewEvent != null) {
						mNewEvent.setLocation(strSelectedLocation);
					}
				} else {
					if (mKiwiEvent != null) {
						mKiwiEvent.setLocation(strSelectedLocation);
					}
				}

				// The coordinate is replaced even when the result carries none.
				mSelectedGeo = (LocationCoordinate2D) b.getSerializable(EXTRA_KEY_GEO);
				if (createOrViewEvent == 0) {
					if (mNewEvent != null) {
						mNewEvent.setGeoDict(mSelectedGeo);
					}
				} else {
					if (mKiwiEvent != null) {
						mKiwiEvent.setGeoDict(mSelectedGeo);
					}
				}

				LogUtils.d("mapppp strSelectedLocation = %s; selectedGeo=%s", mLocationTextView.getText().toString(), mSelectedGeo);
				updateBaiduMap();
			} else {
				// The stored location string is kept; only the label is cleared.
				mLocationTextView.setText("");
			}
		}

	}

	/**
	 * Deletes the opened event. Repeating schedule items ask for the span and cancel keeps the
	 * screen; other events confirm in a dialog and delete all occurrences. Each path that deletes
	 * also finishes with RESULT_OK.
	 */
	public void showDeleteDialog() {
		if (bRepeatFlag && mEventType != KiwiEvent.EventType.EventTypeBirthday && mEventType != KiwiEvent.EventType.EventTypeLunarBirthday) {
			showChooseAllFollowingThisPopupWindow(new IDoChooseAllFollwingThis() {
				@Override
				public void chooseThis() {
					removeEventDataBase(KiwiEventManager.KiwiSpan.PPYSpanThisEvent);
					Intent i = new Intent();
					setResult(RESULT_OK, i);
					finish();
				}

				@Override
				public void chooseFollowing() {
					removeEventDataBase(KiwiEventManager.KiwiSpan.PPYSpanFutureEvents);
					Intent i = new Intent();
					setResult(RESULT_OK, i);
					finish();
				}

				// Cancel does nothing, so the screen stays open.
				@Override
				public void chooseCancel() {

				}

				@Override
				public void chooseAll() {
					removeEventDataBase(KiwiEventManager.KiwiSpan.PPYSpanAllEvents);
					Intent i = new Intent();
					setResult(RESULT_OK, i);
					finish();
				}
			});
		}

		else {
			PlendarBuilder builder = new PlendarBuilder(this);
			builder.setTitle(R.string.delete);
			builder.setMessage(getResources().getString(R.string.event_view_delete_tip));
			builder.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					removeEventDataBase(KiwiEventManager.KiwiSpan.PPYSpanAllEvents);
					dialog.cancel();
					Intent i = new Intent();
					setResult(RESULT_OK, i);
					finish();
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			AlertDialog dialog = builder.create();
			// Not cancelable, so a button must be chosen.
			dialog.setCancelable(false);
			dialog.show();
		}
	}

	/**
	 * Removes the event from the store with the given span and reschedules notifications. An event
	 * of the device calendar is also deleted there once the span has removed its whole series.
	 * A failure only shows a toast, and callers still finish.
	 */
	private synchronized boolean removeEventDataBase(KiwiEventManager.KiwiSpan span) {
		boolean bRes = KiwiManager.eventManager.removeEvent(mKiwiEvent, span);
		// The device calendar row is removed only when the store holds no master event for this
		// uid after the removal.
		if (mKiwiEvent.isLocalCalendar() && KiwiManager.databaseHelper.eventWithUID(mKiwiEvent.getUid2445(), "") == null) {
			new KiwiLocalCalendarHelper(this).deleteEvent(mKiwiEvent);
		}
		LocalNotifyBroadcastReceiver.setNoficationEvent(this);
		if (!bRes) {
			ViewUtils.showToast(getResources().getString(R.string.event_view_record_into_db_fail), Toast.LENGTH_LONG);
		}
		return bRes;
	}

	/**
	 * 初始化百度地图，只在用户设置了位置信息的时候，才会显示百度地图
	 */

	private void updateBaiduMap() {
		// Takes the location and coordinate from the event when it has both; the map shows only
		// with a coordinate and a location containing a non-blank character, otherwise a divider
		// line shows in its place.
		if (createOrViewEvent == 0) {
			if (mNewEvent != null && mNewEvent.getGeoDict() != null && mNewEvent.getLocation() != null) {
				mSelectedGeo = mNewEvent.getGeoDict();
				mStrLocation = mNewEvent.getLocation();
			}
		} else {
			if (mKiwiEvent != null && mKiwiEvent.getGeoDict() != null && mKiwiEvent.getLocation() != null) {
				mSelectedGeo = mKiwiEvent.getGeoDict();
				mStrLocation = mKiwiEvent.getLocation();
			}
		}
		if (mSelectedGeo != null && mStrLocation != null && mStrLocation.trim().length() >= 1) {
			mMapView.setVisibility(View.VISIBLE);
			ivMapviewLine.setVisibility(View.GONE);
			mMapView.setMapView(mSelectedGeo);
		} else {
			mMapView.setVisibility(View.GONE);
			ivMapviewLine.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Save button path. Unlike onRightClick it accepts equal start and end times and refuses an
	 * empty title; a new entry opens ViewEventActivity instead of returning a result.
	 */
	private void dealSave() {
		Intent i = new Intent();
		checkEventStatus();
		// Only a start after the end is refused.
		if (dtStart.after(dtEnd)) {
			Toast.makeText(this, getString(R.string.warning_for_time), Toast.LENGTH_SHORT).show();
		} else {
			// The repeat is rechecked against the event length only when it was changed in this
			// session.
			if (repeatIsChanged) {
				if (allDay) {
					if (dtAlldayStart != null && dtAlldayEnd != null) {
						int daysBetween = LangUtils.daysBetweenDate(dtAlldayEnd, dtAlldayStart);
						if (daysBetween < 1) {
							this.invalidMaxIndex = -1;
						} else if (daysBetween < 7) {
							this.invalidMaxIndex = 1;
						} else if (daysBetween < 31) {
							this.invalidMaxIndex = 3;
						} else if (daysBetween < 365) {
							this.invalidMaxIndex = 4;
						} else {
							this.invalidMaxIndex = 5;
						}
					}

				} else {
					if (dtStart != null && dtEnd != null) {
						int daysBetween = LangUtils.daysBetweenDate(dtEnd, dtStart);
						if (daysBetween < 1) {
							this.invalidMaxIndex = -1;
						} else if (daysBetween < 7) {
							this.invalidMaxIndex = 1;
						} else if (daysBetween < 31) {
							this.invalidMaxIndex = 3;
						} else if (daysBetween < 365) {
							this.invalidMaxIndex = 4;
						} else {
							this.invalidMaxIndex = 5;
						}
					}

				}

				if (lastItem <= invalidMaxIndex && lastItem != 0) {
					ViewUtils.showToast(getString(R.string.warning_for_time_repeat), Toast.LENGTH_SHORT);
					return;
				}
			}

			// An empty title on the active type's field shows a warning and keeps the screen.
			if (mEventType == KiwiEvent.EventType.EventTypeBirthday || mEventType == KiwiEvent.EventType.EventTypeLunarBirthday) {
				if ((mEdittxtBirthEventTitle.getEditableText().toString() == null) || (mEdittxtBirthEventTitle.getEditableText().toString().length() == 0)) {
					ViewUtils.showToast(getString(R.string.warning_for_birthevent), Toast.LENGTH_SHORT);
					return;
				}
			} else if ((mEventType == KiwiEvent.EventType.EventTypeNormal) || (mEventType == KiwiEvent.EventType.EventTypeLunarNormal)) {
				if ((mEdittxtEventTitle.getEditableText().toString().length() == 0)) {
					ViewUtils.showToast(getString(R.string.warning_for_normalevent), Toast.LENGTH_SHORT);
					return;
				}
			}

			// saveEvent builds the entry and starts its storage before the view screen opens.
			if (createOrViewEvent == 0) {
				saveEvent();
				FlurryAgent.logEvent("create_event_finish");
				MobclickAgent.onEvent(this, "create_finish");
				Bundle bundle = new Bundle();
				// mClosestEvent is set only for a birthday that keeps its year, so the view screen
				// shows the next occurrence with the age.
				if (mClosestEvent != null) {
					bundle.putSerializable("event", mClosestEvent);
				} else {
					bundle.putSerializable("event", mNewEvent);
				}
				JumpCenter.Jump2Activity(this, ViewEventActivity.class, -1, bundle);
				finish();
			} else {
				// In edit mode the change test decides between storing the edits and returning the
				// event unchanged.
				if (checkEventStatus()) {
					updateEvent();
				} else {
					Bundle bundle = new Bundle();
					bundle.putSerializable("event", mKiwiEvent);
					i.putExtras(bundle);
					setResult(RESULT_OK, i);
					finish();
				}

			}
		}

	}

	/**
	 * Callbacks for the span chooser; each caller decides what saving or deleting means for each
	 * choice.
	 */
	private interface IDoChooseAllFollwingThis {
		public void chooseThis();

		public void chooseFollowing();

		public void chooseCancel();

		public void chooseAll();
	}

	/**
	 * Routes swipes through the type buttons so swiping and tapping share one code path.
	 */
	public class MyOnPageChangeListener implements OnPageChangeListener {
		@Override
		public void onPageSelected(int arg0) {
			// Page 0 is schedule and page 1 is birthday.
			if (arg0 == 0) {
				mScheduleButton.performClick();
			} else if (arg0 == 1) {
				mBirthButton.performClick();
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}

	/**
	 * Dispatches clicks by comparing the view with the stored fields; both reminder rows open the
	 * same dialog, which picks the list by type.
	 */
	@Override
	public void onClick(View v) {
		if (v == mDatelinearLayout) {
			showMyDateTimeDialog();
		} else if (v == mImageButtonDel) {
			showDeleteDialog();
		} else if (v == mBirthButton) {
			// The switch runs only when the schedule page is active, so repeated taps on the
			// active button do nothing.
			if (!scheduleCanClick) {
				viewPager.setCurrentItem(1, true);
				MobclickAgent.onEvent(this, "create_click_birthday");
				mBirthButton.setTextColor(Color.BLACK);
				mTopAnimationImageView.startAnimation(animationIn);
				animationIn.setFillAfter(true);
				mScheduleButton.setTextColor(Color.GRAY);
				// The schedule title is saved and the birthday title is put back, so each type
				// keeps its own typed title across switches.
				mScheduleEventTitle = mEdittxtEventTitle.getText().toString();
				if (mBirthdayEventTitle != null && mBirthdayEventTitle.length() > 0) {
					mEdittxtEventTitle.setText(mBirthdayEventTitle);
					mEdittxtEventTitle.setSelection(mBirthdayEventTitle.length());
				} else {
					mEdittxtEventTitle.setText(mBirthdayEventTitle);
				}
				// When editing, the stored type wins; otherwise the lunar flag from the birth
				// dialog decides.
				if (mKiwiEvent != null) {
					mEventType = mKiwiEvent.getEventType();
				} else if (IsLunarBirthday) {
					mEventType = KiwiEvent.EventType.EventTypeLunarBirthday;
				} else {
					mEventType = KiwiEvent.EventType.EventTypeBirthday;
				}
				// updateDate rebuilds both reminder lists, so reminders picked before a switch are
				// replaced by the defaults for the new type.
				updateDate();
				updateUI();
				formatStartAndEndDate(dtBirthStart, dtBirthEnd);
			}
			scheduleCanClick = true;
		} else if (v == mScheduleButton) {
			// The reverse switch runs only when the birthday page is active.
			if (scheduleCanClick) {
				viewPager.setCurrentItem(0);
				MobclickAgent.onEvent(this, "create_click_agenda");
				mBirthButton.setTextColor(Color.GRAY);
				mTopAnimationImageView.startAnimation(animationOut);
				animationOut.setFillAfter(true);
				mScheduleButton.setTextColor(Color.BLACK);
				// The birthday title is saved and the schedule title is put back.
				mBirthdayEventTitle = mEdittxtEventTitle.getText().toString();
				if (mScheduleEventTitle != null && mScheduleEventTitle.length() > 0) {
					mEdittxtEventTitle.setText(mScheduleEventTitle);
					mEdittxtEventTitle.setSelection(mScheduleEventTitle.length());
				} else {
					mEdittxtEventTitle.setText(mScheduleEventTitle);
				}
				mEdittxtEventTitle.setHint(R.string.default_title);
				mEdittxtEventTitle.addTextChangedListener(eventTitleTextWatcher);
				if (IsLunarSchedule) {
					mEventType = KiwiEvent.EventType.EventTypeLunarNormal;
				} else {
					mEventType = KiwiEvent.EventType.EventTypeNormal;
				}
				updateDate();
				updateUI();
			}
			scheduleCanClick = false;
		} else if (v == imageViewBack) {
			// Like the title bar's back, asks only when there are edits.
			if (checkEventStatus()) {
				showExitDialog();
			} else {
				finish();
			}
		} else if (v == mSaveTv) {
			dealSave();
		} else if (v == mTriangleStart) {
			showMyDateTimeDialog();
		} else if (v == mRepeat_RelativeLayout) {
			showRepeatDialog();
		} else if (v == mLocationRelativeLayout) {
			// The picker gets the current label and, when available, the coordinate; its result
			// returns through onActivityResult with EQUEST_CODE_LOCATION.
			Bundle bundle = new Bundle();
			bundle.putString(EXTRA_KEY_LOCATION, mLocationTextView.getText().toString());
			if (createOrViewEvent == 0) {
				if (mSelectedGeo != null) {
					bundle.putSerializable(EXTRA_KEY_GEO, mSelectedGeo);
				}
			} else {
				if (mKiwiEvent != null && mKiwiEvent.getGeoDict() != null) {
					bundle.putSerializable(EXTRA_KEY_GEO, mKiwiEvent.getGeoDict());
				}
			}
			JumpCenter.Jump2Activity(this, MapPickLocationActivity.class, EQUEST_CODE_LOCATION, bundle);
		} else if (v == mReminder_RelativeLayout) {
			showReminderDialog();
		} else if (v == mBirthLinearLayout) {
			showBirthTimeDialog();
		} else if (v == mReminderBirthRelativeLayout) {
			showReminderDialog();
		}
	}

	/**
	 * Stores the event off the main thread and reschedules local notifications; it reads
	 * createOrViewEvent, mNewEvent or mKiwiEvent and span at the time it runs.
	 */
	private class saveEventAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// 新建事件的数据保存
			if (createOrViewEvent == 0) {
				// New entries are stored with the span set in saveEvent, then a refresh is sent
				// for a fixed date range widened to include the new event's own dates.
				LogUtils.d("dddddddddd mNewEvent.rrlue:%s", mNewEvent.getrRule());
				KiwiManager.eventManager.saveEvent(mNewEvent, span);
				Date d1 = LangUtils.getDate(2013, 0, 1, 0, 0, 0);
				Date d2 = LangUtils.getDate(2016, 0, 1, 0, 0, 0);
				if (mNewEvent.getDtStart() != null && mNewEvent.getDtStart().before(d1)) {
					d1 = mNewEvent.getDtStart();
				}
				if (mNewEvent.getDtEnd() != null && mNewEvent.getDtEnd().after(d2)) {
					d2 = mNewEvent.getDtEnd();
				}
				// The refresh notification covers the fixed range d1 to d2, widened to include the
				// new event's own span.
				KiwiManager.eventManager.sendEventsRefreshNotification(d1, d2);

			} else {
				// The uid is read before storing so the device calendar is updated from the series
				// under the opened event's uid.
				String uid = mKiwiEvent.getUid2445();
				KiwiManager.eventManager.saveEvent(mKiwiEvent, span);

				// Only events from the device calendar are written back there: the series the store
				// now holds under the opened event's uid. A change to one occurrence alone leaves
				// the device's row as it is.
				if (mKiwiEvent.isLocalCalendar() && span != KiwiEventManager.KiwiSpan.PPYSpanThisEvent) {
					new KiwiLocalCalendarHelper(EventCreationActivity.this).updateEvent(KiwiManager.databaseHelper.eventWithUID(uid, ""));
				}
			}

			// 重置所有的notification
			LocalNotifyBroadcastReceiver.setNoficationEvent(EventCreationActivity.this);
			// The task returns no result; nothing waits for it.
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Shared watcher for the schedule title field. For new entries it tracks whether a title
	 * exists, and it cuts any title longer than TITLE_TEXT_MAX.
	 */
	TextWatcher eventTitleTextWatcher = new TextWatcher() {
		// Last text seen by onTextChanged, checked in afterTextChanged.
		CharSequence temp;

		/**
		 * 输入字符钱调用 @param s 输入字符串 @param start 起始 @param after 之后 @param count 一共 void
		 */
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence text, int start, int before, int count) {
			temp = text;
			// Only new entries set the flag here; edits compare titles in checkEventStatus. An
			// empty field resets it.
			if (createOrViewEvent == 0) {
				titleIsChanged = true;
				if (text.toString().length() == 0) {
					titleIsChanged = false;
				}

			}

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Example: pasting 51 characters shows a toast and keeps the first 49 with the cursor
			// at the end; the setText call runs the watcher again, and 49 characters pass the
			// check.
			if (temp.length() > TITLE_TEXT_MAX) {
				Toast.makeText(EventCreationActivity.this, getString(R.string.warning_for_title), Toast.LENGTH_SHORT).show();
				temp = temp.subSequence(0, TITLE_TEXT_MAX - 1);
				mEdittxtEventTitle.setText(temp);
				mEdittxtEventTitle.setSelection(TITLE_TEXT_MAX - 1);

			}
		}
	};

}
