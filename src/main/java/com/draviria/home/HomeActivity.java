/*
 * Runs the app's main calendar screen. A paged day view of events sits beneath a week strip that
 * can be pulled down into a month grid. All three views share one selected date, mSelectedDate.
 * Taps, swipes, the date dialog and outside jumps change it through refreshSelectedDateDelay. From
 * there, debounced messages on mHandler are routed by the source of the change, so only the other
 * views get refreshed. A single updateThread worker fills eventsDict, a map from gallery page to
 * per-day items, with up to fifteen days around a date. Data-change, weather, duty/rest and clock
 * callbacks feed back into the same handler and worker.
 */
package com.draviria.home;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.teltelix.calendar.R;

import com.flurry.android.FlurryAgent;
import com.igexin.sdk.PushManager;
import com.draviria.adapter.EventsGalleryAdapter2;
import com.draviria.adapter.EventsListAdapter;
import com.draviria.adapter.ListItem;
import com.draviria.award.AwardWebActvity;
import com.draviria.base.BaseActivity;
import com.draviria.base.PalendarConfig;
import com.draviria.base.TimeChangedReceiver;
import com.draviria.event.KiwiEvent;
import com.draviria.event.KiwiReminder;
import com.draviria.gcm.LocalNotifyBroadcastReceiver;
import com.draviria.gcm.ShowAlarm2Activity;
import com.draviria.home.month.MonthNewListener;
import com.draviria.home.month.MonthNewPagerFragment;
import com.draviria.home.month.MonthViewCache;
import com.draviria.home.setting.DefaultSettingActivity;
import com.draviria.home.week.WeekNewListener;
import com.draviria.home.week.WeekNewPagerFragment;
import com.draviria.home.week.WeekViewCache;
import com.draviria.manageevent.EventCreationActivity;
import com.draviria.manageevent.ViewEventActivity;
import com.draviria.manager.KiwiEventManager;
import com.draviria.manager.KiwiManager;
import com.draviria.pet.KiwiFishActivity;
import com.draviria.utils.CalendarHelper;
import com.draviria.utils.CalendarUtil;
import com.draviria.utils.Constant;
import com.draviria.utils.DayStyle;
import com.draviria.utils.IOUtils;
import com.draviria.utils.JumpCenter;
import com.draviria.utils.KiwiDutyRestSelectDateHelper;
import com.draviria.utils.KiwiEventsCountHelper;
import com.draviria.utils.KiwiLocalCalendarHelper;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.Lunar;
import com.draviria.utils.SysUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.utils.WebUtils;
import com.draviria.view.EventViewPager;
import com.draviria.view.KiwiDrawerLayout;
import com.draviria.view.WeekdayArrayAdapter;
import com.draviria.view.interfac.TimeChangedListener;
import com.draviria.view.timepicker.ChooseDatePicker;
import com.draviria.weather.KiwiWeatherNew;
import com.draviria.web.UrlRequest;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.message.PushAgent;
import com.umeng.update.UmengUpdateAgent;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself with several global helpers for data, event-count, duty/rest and stay-view
 * callbacks; onDestroy removes these registrations again.
 */
public class HomeActivity extends BaseActivity implements KiwiManager.KiwiDataNotifyListener, TimeChangedListener,
        KiwiDutyRestSelectDateHelper.UpdateRestOrDutyListener, KiwiDrawerLayout.StayViewChanger,
        KiwiEventsCountHelper.KiwiEventsCountNotifyListener {

    /** The Constant DEFAULT_DURATION. */
    public static final long DEFAULT_DURATION = 5000;

    /** The Constant DEFAULT_START_DELAY. */
    public static final long DEFAULT_START_DELAY = 5000;

    /** The Constant DEFAULT_REPEAT_COUNT. */
    public static final int DEFAULT_REPEAT_COUNT = -1;

    /**
     * Header frame that holds the week strip; its height is set to one cell, and drawer callbacks
     * switch it between visible and invisible.
     */
    private FrameLayout mHead_layout;

    /**
     * Day-by-day event pager; page MAX_EVENTS_SCROLL_COUNT / 2 is today, and each page step is one
     * day.
     */
    private EventViewPager mEventGallery;

    /**
     * Drawer that slides the event pager over the month grid; its expanded state is what onStop
     * saves.
     */
    private KiwiDrawerLayout mSlidingLayout;

    private ImageView ivGoToFish;

    /**
     * Page count of the event pager; starting at the middle page (42000) leaves 42000 days to
     * swipe in either direction.
     */
    public static final int MAX_EVENTS_SCROLL_COUNT = 84000;

    public static final int MAX_MONTH_SCROLL_COUNT = 2800;

    public static final int MAX_WEEK_SCROLL_COUNT = 12000;

    private FeedbackAgent agent;

    /**
     * Bundle key under which the selected date survives activity recreation.
     */
    private static final String KEY_SELECTED_DATE = "selected_date";

    /** The Cell_Width. */
    private int Calendar_Width = 0, Cell_Width = 0, Cell_height = 0;

    private static final int MONTH_CALENDAR_COLUMN = 7;

    /**
     * Number of month-grid rows, used for the grid height and for how far the drawer can slide.
     */
    private int mRowsOfMonthCalendar = 6;

    /**
     * Where the current selection change came from; onPageSelected acts only while this is
     * SELECT_TYPE_FROM_EVENTS_SCROLL, and refreshSelectedUI resets it to that value after each
     * dispatch.
     */
    private int mSelectSourceType = SELECT_TYPE_FROM_EVENTS_SCROLL;

    /**
     * Selection-source codes, passed as arg1 of CALENDAR_UPDATE_CALENDAR messages and used to
     * choose which views refreshSelectedUI redraws.
     */
    private static final int SELECT_TYPE_FROM_EVENTS_SCROLL = 0;

    private static final int SELECT_TYPE_FROM_WEEK_CLICK = 1;

    private static final int SELECT_TYPE_FROM_WEEK_SCROLL = 2;

    private static final int SELECT_TYPE_FROM_MONTH_CLICK = 3;

    private static final int SELECT_TYPE_FROM_MONTH_SCROLL = 4;

    private static final int SELECT_TYPE_FROM_JUMP_TO = 5;

    /**
     * Fifteen items is the window the worker builds (the date plus seven days on each side);
     * notify also uses this as the span above which it reloads everything instead of patching
     * single days.
     */
    private static final int MAX_EVENTS_COUNT = 15;

    /**
     * Per-day list items keyed by gallery position (42000 + days to today). The worker thread
     * writes this map and the UI thread reads it through the adapter.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, ListItem> eventsDict = new HashMap<>(MAX_EVENTS_COUNT);

    private int mSolarYear;

    private int mSolarMonth;

    private int mSolarDay;

    /**
     * Whether the date dialog opens in lunar mode; the picker's change listener updates it, so the
     * next dialog keeps the last mode.
     */
    private boolean isLunar = false;

    /**
     * Message codes handled by mHandler; each delayed refresh removes pending messages of its own
     * code first.
     */
    private final static int UPDATE_DATA = 17;

    private final static int CALENDAR_UPDATE_CALENDAR = 7;

    private final static int CALENDAR_UPDATE_WEEK = 9;

    private final static int CALENDAR_UPDATE_MONTH = 16;

    private final static int CALENDAR_UPDATE_EVENT_LIST = 18;

    private LinearLayout layContent = null;

    private RelativeLayout mCanlendarLayout = null;

    /**
     * Volatile flag written from more than one thread.
     */
    volatile boolean mScrollMonth = false;

    /*
     * 记录月历是否展开的偏好设置键
     */
    private static final String SP_SHOW_CALENDAR_KEY = "show_calendar";

    /**
     * 选中的时间
     */
    private Date mSelectedDate;

    /**
     * The "today" the screen was built for; onDateChangedListener replaces it when the calendar
     * day changes, and the today button jumps to it.
     */
    private Calendar mTodayOriginal;

    private MonthNewPagerFragment mMonthPagerFragment;

    private WeekNewPagerFragment mWeekPagerFragment;

    private TimeChangedReceiver mReceiver;

    /**
     * The event-loading worker that is currently or was last running; excuteAyncTask reads its
     * type, date and stop flag to decide whether to start a new one.
     */
    private updateThread mUpdateEventsTask;

    /**
     * Pager adapter that is handed eventsDict; cleared in onDestroy, so background callbacks check
     * it for null before notifying.
     */
    private EventsGalleryAdapter2 mEventsGalleryAdapter;

    static boolean bIsBeforeToday = false;

    /**
     * 一周的第一天
     */
    private int mFirstDayOfWeek = Calendar.MONDAY;

    /**
     * Push client id, kept in a field because the device-info callback reads it later to decide
     * whether to send the second upload.
     */
    private String cid;

    private Date chooseDate;

    private ImageView imageView;

    /**
     * Main-thread handler that carries every delayed refresh. Date-bearing messages put the date
     * in obj and a flag or source type in arg1, and messages with a null obj are dropped.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // arg1 carries the selection source for CALENDAR_UPDATE_CALENDAR, and a force flag (1
            // = force) for the week and month codes.
            switch (msg.what) {
            case CALENDAR_UPDATE_CALENDAR:
                if (msg.obj != null) {
                    updateSelectedDate((Date) msg.obj, msg.arg1);
                }
                break;
            case CALENDAR_UPDATE_WEEK:
                if (msg.obj != null) {
                    boolean bForceUpdate = (msg.arg1 == 1);
                    refreshWeekPager((Date) msg.obj, bForceUpdate);
                }
                break;
            case CALENDAR_UPDATE_MONTH:
                if (msg.obj != null) {
                    boolean bForceUpdate = (msg.arg1 == 1);
                    refreshMonthPager((Date) msg.obj, bForceUpdate);
                }
                break;
            // UPDATE_DATA reloads the window around today; CALENDAR_UPDATE_EVENT_LIST asks the
            // worker for a type 1 trim-and-fill around the given date.
            case UPDATE_DATA:
                initData();
                break;
            case CALENDAR_UPDATE_EVENT_LIST:
                if (msg.obj != null) {
                    excuteAyncTask(1, (Date) msg.obj);
                }
                break;
            }
        }
    };

    /**
     * The order matters here. init must run before initEventUI because it inflates the pager that
     * initEventUI binds. Listener registration comes before the first data load so that early
     * notifications reach this screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /* insert local holiday dates info to database */
        KiwiManager.insertHolidays();

        /**
         * 个推消息推送
         */
        PushManager.getInstance().initialize(this.getApplicationContext());

        /** init the whole resource for holiday flaging of duty and rest */
        KiwiDutyRestSelectDateHelper.getStringArray();

        // Registers for duty/rest changes, which arrive in updateRestOrDuty and schedule forced
        // week and month redraws.
        KiwiDutyRestSelectDateHelper.setListener(this);
        /** 友盟消息推送 */
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.enable();

        /** 友盟自动更新SDK */
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UmengUpdateAgent.update(this);
        // The layout must be set before init looks up views such as the week header and the
        // drawer.
        setContentView(R.layout.p_home);
        setLeft(true);
        setTitle(true, "", "", "");
        setRight(true);

        KiwiManager.addNotifyListener(this);

        KiwiEventsCountHelper.setKiwiEventsCountNotifyListener(this);

        // Tells the event-count helper which weekday starts a week, matching the week and month
        // fragments.
        KiwiEventsCountHelper.setFirstDayOfWeek(mFirstDayOfWeek);
        mTodayOriginal = Calendar.getInstance();

        // Starts on the current moment; init's first changeSelectedDateNow sets the title from it.
        mSelectedDate = new Date();
        // Zero days from today, so the header arrow starts hidden.
        updateTitleImage(0);
        init();
        initEventUI();

        // Posted rather than called directly, so the first full load starts after onCreate
        // returns.
        mHandler.sendEmptyMessage(UPDATE_DATA);
        // Schedules the three local notification kinds; onDateChangedListener schedules them again
        // when the day rolls over.
        LocalNotifyBroadcastReceiver.setNotificationAlarm(this);
        LocalNotifyBroadcastReceiver.setNoficationEvent(this);
        LocalNotifyBroadcastReceiver.setNotificationFish(this);

        // Listens for clock, date, zone and per-minute tick broadcasts; TimeChangedReceiver calls
        // back into onDateChangedListener, which ignores changes within the same day.
        mReceiver = new TimeChangedReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_TICK);
        registerReceiver(mReceiver, filter);
        mReceiver.setListener(this);
        // Extras are present when the screen is opened from a notification or another screen. An
        // event_id opens the invite dialog, and the alarm flag forwards the whole bundle to the
        // event viewer.
        Bundle bundle = getIntent().getExtras();
        LogUtils.d("dddddddddd in home bundle:%s", bundle);
        if (bundle != null) {
            String strEventID = bundle.getString("event_id");
            if (!LangUtils.isEmpty(strEventID)) {
                showGettingEventDialog(strEventID);
            }
            MobclickAgent.onEvent(HomeActivity.this, "app_open_notification");
            bundle.getBoolean("is_notification");
            boolean isFromShowAlarm = bundle.getBoolean("from_show_alarm_activity", false);
            LogUtils.d("dddddddddd isFromShowAlarm:%s", isFromShowAlarm);
            if (isFromShowAlarm) {
                LogUtils.d("dddddddddd home to view bundle:%s", bundle);
                JumpCenter.Jump2Activity(HomeActivity.this, ViewEventActivity.class, -1, bundle);
            }
        } else {
            MobclickAgent.onEvent(HomeActivity.this, "app_open_icon");
        }

        /** 友盟 用户反馈 */
        agent = new FeedbackAgent(HomeActivity.this);
        // A non-empty stored city id is pushed to the weather manager and also triggers the device
        // and push-id upload.
        agent.sync();
        /* 将天气信息的city id传给服务器 */
        String cityId = IOUtils.getPreferenceValue("cityid");
        if (cityId != null && cityId.length() > 0) {
            KiwiManager.weatherManager.notify(KiwiManager.KiwiDataNotifyType.KiwiDataNotifyTypeWoeidChanged, cityId);
            uploadInfo(cityId);
        }

        /**
         * 接受外面跳转过来的指定日程的date, 并跳往该date的日历页面 */
        if (bundle != null) {
            // A date passed in as home_event_date becomes the selection as a jump, which refreshes
            // the week, month and list.
            Date chooseDate = (Date) bundle.getSerializable("home_event_date");
            if (chooseDate != null && !mSelectedDate.equals(chooseDate)) {
                refreshSelectedDateDelay(chooseDate, SELECT_TYPE_FROM_JUMP_TO, 0);
            }
        }
        // After process death the saved date wins over today; the header arrow is recomputed from
        // its distance to now.
        if (savedInstanceState != null) {
            mSelectedDate = (Date) savedInstanceState.getSerializable(KEY_SELECTED_DATE);
            if (mSelectedDate != null) {
            	//内存回收后主界面选中日期不能重置为当前
                refreshSelectedDateDelay(mSelectedDate, SELECT_TYPE_FROM_JUMP_TO, 0);
                int daysBetween = LangUtils.daysBetweenDate2(mSelectedDate, new Date());
                updateTitleImage(daysBetween);
            }
        }
    }

    /**
     * Saves the date the views currently show, so onCreate can restore it instead of resetting to
     * today.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	/*当前日历页面中显示的最新日期*/
        outState.putSerializable(KEY_SELECTED_DATE, mSelectedDate);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onLeftClickDate(View view) {
        showTimeDialog(mSelectedDate);
    }

    /**
     * Refreshes the award indicator before opening the award web page in its own activity.
     */
    @Override
    protected void onRightClickAward(View view) {
        /** 点击奖励圈时刷新奖励圈 */
        refreshAwardCircle();
        Intent ii = new Intent(HomeActivity.this, AwardWebActvity.class);
        ii.putExtra("url", "http://calendar-app.example/rili/award_" + SysUtils.SOURCE);
        startActivity(ii);
    }

    /**
     * Compares exact timestamps. mTodayOriginal keeps the time it was taken, so a selection made
     * through the gallery (which also carries a time) usually differs and triggers the jump.
     */
    @Override
    protected void onLeftClickToday(View view) {
        if (!mSelectedDate.equals(mTodayOriginal.getTime())) {
            refreshSelectedDateDelay(mTodayOriginal.getTime(), SELECT_TYPE_FROM_JUMP_TO, 0);
            MobclickAgent.onEvent(HomeActivity.this, "click_today");
        }
    }

    /**
     * Returns true to report the left click as handled.
     */
    @Override
    protected boolean onLeftClick(View view) {
        return true;
    }

    /**
     * Shows a dialog for an event shared by id. It fetches the event from the server and, on
     * success, fills the dialog and arms the add button. Pressing add saves a local copy, updating
     * it if one with the same uid already exists. Failures show a message in the title, and any
     * exception while building the request is swallowed.
     */
    private void showGettingEventDialog(final String strEventID) {
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_event_adding);
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        dlg.setCanceledOnTouchOutside(false);
        // The dialog is five sixths of the screen width; e.g. on a 1080-pixel screen that is 900
        // pixels.
        layoutParams.width = SysUtils.WIDTH * 5 / 6;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        final TextView tvEventTitle = (TextView) window.findViewById(R.id.tv_event_title);
        final TextView tvEventTime = (TextView) window.findViewById(R.id.tv_event_time);
        final TextView tvEventDesc = (TextView) window.findViewById(R.id.tv_event_desc);
        TextView tvCancel = (TextView) window.findViewById(R.id.tv_cancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg.dismiss();

            }
        });
        // The add button has no listener until a valid event arrives, so it does nothing when the
        // fetch fails.
        final TextView tvAdd = (TextView) window.findViewById(R.id.tv_add);
        try {
            UrlRequest r = new UrlRequest(new URL(String.format(PalendarConfig.DEFAULT_HOST_RILI
                    + "calendar/event_info?event_id=%s", WebUtils.urlEncode(strEventID))));
            // Both callbacks may run off the main thread, so every view change is posted through
            // ViewUtils.runInHandlerThread.
            r.setDelegate(new UrlRequest.RequestDelegate() {

                @Override
                public void requestFailed(@CheckForNull UrlRequest failRequest, int statusCode) {
                    ViewUtils.runInHandlerThread(new Runnable() {

                        @Override
                        public void run() {
                            tvEventTitle.setText("日程信息获取失败，请确保网络畅通再重试");
                            tvEventTime.setVisibility(View.GONE);
                            tvEventDesc.setVisibility(View.GONE);
                        }
                    });

                }

                @Override
                public void requestFinished(@CheckForNull UrlRequest finishedRequest) {
                    // The server sends start and end in seconds, which are multiplied by 1000;
                    // e.g. 1000 becomes Date(1,000,000 ms). Missing fields default to 0.
                    String content = LangUtils.utf8String(finishedRequest.getData(), "");
                    JSONObject dict = WebUtils.parseJsonObject(content);
                    JSONObject event = WebUtils.getJsonObject(dict, "event");
                    long start = WebUtils.getJsonLong(event, "start", 0);
                    long end = WebUtils.getJsonLong(event, "end", 0);
                    JSONArray guestsArray = WebUtils.getJsonArray(event, "guest");
                    String kiwiEventID = WebUtils.getJsonString(event, "client_id");
                    String title = WebUtils.getJsonString(event, "title");
                    String desc = WebUtils.getJsonString(event, "desc");
                    // is_allday is an int flag; any non-zero value means all-day.
                    int intAllDay = WebUtils.getJsonInt(event, "is_allday", 0);
                    boolean isAllday = (intAllDay == 0 ? false : true);
                    final Date dtStart = new Date();
                    dtStart.setTime(start * 1000);
                    final Date dtEnd = new Date();
                    dtEnd.setTime(end * 1000);

                    // A start or end of 0 means the fields were missing; the dialog then keeps its
                    // layout text and the add button stays inert.
                    if (start != 0 && end != 0) {
                        final String timeSummary = DayStyle.formatStartAndEndDate(dtStart, dtEnd);
                        if (dtStart != null && dtEnd != null) {
                            // Copied into a final local so the click listener below can capture
                            // it.
                            final boolean z = isAllday;
                            ViewUtils.runInHandlerThread(new Runnable() {

                                @Override
                                public void run() {
                                    tvEventTitle.setText(title);
                                    tvEventTime.setText(timeSummary);
                                    tvEventDesc.setText(desc);
                                    tvAdd.setTextColor(getResources().getColor(R.color.line_green));
                                    tvAdd.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            // Builds the event fresh from the server data; an
                                            // existing event with the same uid and recurrence id
                                            // only lends its event type and attendees.
                                            KiwiEvent event = new KiwiEvent();
                                            event.setAllDay(z);
                                            event.setEventID(kiwiEventID);
                                            KiwiEvent ee = KiwiManager.eventManager.eventWithUID(
                                                    event.getUid2445(), event.getRecurrenceID());

                                            // The stamp and last-modified time are taken from the
                                            // start time. The event is marked dirty, not deleted,
                                            // at sequence 0, so sync treats it as a pending local
                                            // change.
                                            event.setDtStamp(dtStart);
                                            event.setLastModified(event.getDtStamp());

                                            event.setDirty(true);
                                            event.setDeleted(false);
                                            event.setSequence(0);

                                            event.setDtStart(dtStart);
                                            event.setDtEnd(dtEnd);

                                            event.setTitle(title);
                                            event.setDesc(desc);
                                            // Marked as an invitation, with the shared event id
                                            // stored as its sync id.
                                            event.setSource(KiwiEvent.EventSource.EventSourceInvitedMe);
                                            event.setSyncID(strEventID);
                                            if (ee != null) {
                                                event.setAttendees(ee.attendees());
                                                event.setEventType(ee.getEventType());
                                            }

                                            event.setAttendees(guestsArray);
                                            event.setFirstDate(event.getDtStart());
                                            event.setLastDate(event.getDtEnd());

                                            // handle reminder;

                                            if (!z) {
                                                // 普通日程，使用默认的提醒时间
                                                if (KiwiManager.settingManager != null) {
                                                    // Timed events take the user's default reminders,
                                                    // and are left without reminders if the setting
                                                    // manager is not ready.
                                                    ArrayList<KiwiReminder> reminders = KiwiManager.settingManager
                                                            .getDefaultReminder();
                                                    event.setReminders(reminders);

                                                }
                                            } else {
                                                // All-day events get a single reminder of 4 hours,
                                                // measured in hours.
                                                KiwiReminder newReminder = new KiwiReminder();
                                                newReminder.setAdvance(4);
                                                newReminder.setUnit(KiwiReminder.TimeUnit.TimeUnitHour);
                                                ArrayList<KiwiReminder> reminders = new ArrayList<>();
                                                reminders.add(newReminder);
                                                event.setReminders(reminders);
                                            }

                                            // check if need to upgrade this event
                                            if (ee != null) {
                                                // An existing copy is saved across all its
                                                // occurrences.
                                                KiwiManager.eventManager.saveEvent(event,
                                                        KiwiEventManager.KiwiSpan.PPYSpanAllEvents);
                                                ViewUtils.showToast("成功更新1个日程！", Toast.LENGTH_LONG);
                                            } else {
                                                // A new event is inserted directly, and the
                                                // data-change notification carries start and end so
                                                // notify() can refresh just those days.
                                                KiwiManager.databaseHelper.insertEvent(event);
                                                ViewUtils.showToast("成功添加1个日程！", Toast.LENGTH_LONG);
                                                KiwiManager.notifyDataChanged(
                                                        KiwiManager.KiwiDataNotifyType.KiwiDataNotifyTypeEventLocal,
                                                        dtStart, dtEnd);
                                            }
                                            // Jumps the whole screen to the event's start unless
                                            // that exact moment is already selected.
                                            if (!mSelectedDate.equals(dtStart)) {
                                                refreshSelectedDateDelay(dtStart, SELECT_TYPE_FROM_JUMP_TO, 0);
                                            }
                                            dlg.dismiss();
                                        }

                                    });
                                }
                            });

                        }

                    }
                }
            });
            // The request runs on its own; this method returns while the dialog still shows its
            // layout text.
            r.start();
        } catch (Exception e1) {
        }

    }

    /**
     * Debounced week redraw: each call cancels any pending week message, so only the last date
     * within the delay is drawn.
     */
    private void refreshWeekPagerDelay(Date date, int delay) {
        refreshWeekPagerDelay(date, false, delay);
    }

    private void refreshWeekPagerDelay(Date date, boolean bForceUpdate, int delay) {
        Message msg = new Message();
        mHandler.removeMessages(CALENDAR_UPDATE_WEEK);
        msg.what = CALENDAR_UPDATE_WEEK;
        msg.obj = date;
        msg.arg1 = bForceUpdate ? 1 : 0;
        mHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * Redraws the week pager on the given date; a null date or a missing fragment makes this a
     * no-op.
     */
    private void refreshWeekPager(Date date, boolean bForceUpdate) {
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        LogUtils.d("/////// refreshWeekPager date=%s", s.format(date));
        if (mWeekPagerFragment != null && date != null) {
            mWeekPagerFragment.refreshView(date, bForceUpdate);
        }
    }

    /**
     * Month counterpart of refreshWeekPager.
     */
    @SuppressLint("SimpleDateFormat")
    private void refreshMonthPager(Date date, boolean bForceUpdate) {
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        LogUtils.d("/////// refreshMonthPager date=%s", s.format(date));
        if (mMonthPagerFragment != null && date != null) {
            mMonthPagerFragment.refreshView(date, bForceUpdate);
        }
    }

    /**
     * Debounced month redraw without forcing; cancels any pending month message first.
     */
    private void refreshMonthPagerDelay(Date date, int delay) {
        refreshMonthPagerDelay(date, false, delay);
    }

    /**
     * 延迟刷新月视图
     */
    private void refreshMonthPagerDelay(Date date, boolean bForceUpdate, int delay) {
        Message msg = new Message();
        mHandler.removeMessages(CALENDAR_UPDATE_MONTH);
        msg.what = CALENDAR_UPDATE_MONTH;
        msg.obj = date;
        msg.arg1 = bForceUpdate ? 1 : 0;
        mHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * Debounced request that asks the worker (type 1) to re-centre eventsDict on the date.
     */
    private void refreshEventsListDelay(Date date, int delay) {
        Message msg = new Message();
        mHandler.removeMessages(CALENDAR_UPDATE_EVENT_LIST);
        msg.what = CALENDAR_UPDATE_EVENT_LIST;
        msg.obj = date;
        mHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * Full reload (type 0) of the window around now, skipped until the database helper exists.
     */
    public void initData() {

        // 获取数据
        if (KiwiManager.databaseHelper != null)
            excuteAyncTask(0, new Date());
    }

    /**
     * Saves whether the month grid is expanded ("1") or collapsed ("0"); init reads this back on
     * the next launch.
     */
    @Override
    protected void onStop() {
    	/**
    	 * 记录当前日历列表是否处于月视图状态
    	 */
        if (mSlidingLayout != null) {
            if (mSlidingLayout.isExpand()) {
                IOUtils.savePreferenceValue(SP_SHOW_CALENDAR_KEY, "1");
            } else {
                IOUtils.savePreferenceValue(SP_SHOW_CALENDAR_KEY, "0");
            }
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        KiwiManager.removeNotifyListener(this);
        // Drops every pending refresh so none runs against the torn-down views.
        mHandler.removeCallbacksAndMessages(null);
        mEventsGalleryAdapter = null;
        mEventGallery = null;
        // 清除设备信息上传标记
        IOUtils.savePreferenceValue("device_info_upload_key", null);
        // Clears the upload marker so the next creation of this screen uploads device info again,
        // then unregisters the time receiver registered in onCreate.
        unregisterReceiver(mReceiver);
        mReceiver = null;
        if (mUpdateEventsTask != null) {
            // Asks the running worker to stop at its next check; it is not interrupted.
            mUpdateEventsTask.shouldStop = true;
        }
        dismissPd();
        // removeListener, 防止内存泄漏
        KiwiDutyRestSelectDateHelper.cleanListener();
        KiwiEventsCountHelper.removeKiwiEventsCountNotifyListener(this);
        KiwiDutyRestSelectDateHelper.recycleBitmap();
        MonthViewCache.getInstance().clearCache();
        WeekViewCache.getInstance().clearCache();
    }

    /**
     * Back calls the manager's exit routine first, then the default back handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            KiwiManager.exit();
        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * Binds the gallery to eventsDict and centres it on today.
     */
    private void initEventUI() {
        mEventsGalleryAdapter = new EventsGalleryAdapter2(getSupportFragmentManager());
        mEventsGalleryAdapter.setData(eventsDict);
        mEventGallery.setAdapter(mEventsGalleryAdapter);
        // The middle page is today: page 42000 maps to 0 days.
        mEventGallery.setCurrentItem(MAX_EVENTS_SCROLL_COUNT / 2);
        // Fades neighbouring pages by alpha = |1 − |position||; e.g. position 0 gives 1, ±0.5
        // gives 0.5 and ±1 gives 0.
        mEventGallery.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View view, float position) {
                float normalizedposition = Math.abs(Math.abs(position) - 1);
                view.setAlpha(normalizedposition);
            }
        });
        // Keeps three pages on each side alive, which helps swipes reuse already-built day pages.
        mEventGallery.setOffscreenPageLimit(3);
        mEventGallery.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Handles swipes only. Programmatic page changes set mSelectSourceType to another
            // source first, so they skip this and run through refreshSelectedUI instead.
            @Override
            public void onPageSelected(int position) {
                if (position < mEventsGalleryAdapter.getCount()) {
                    Date currentDate = null;
                    LogUtils.d("mSelectSourceType onPageSelected type = %s", mSelectSourceType);
                    if (mSelectSourceType == SELECT_TYPE_FROM_EVENTS_SCROLL) {
                        if (position >= 0 && position < mEventsGalleryAdapter.getCount()) {
                            // Position to date: e.g. page 42003 gives days = 3, the date three
                            // days after now.
                            int days = position - MAX_EVENTS_SCROLL_COUNT / 2;
                            currentDate = LangUtils.dateByAddingTimeDay(new Date(), days);
                            updateTitleImage(days);
                            refreshSelectedUI(currentDate);
                        }
                    }
                }
            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    /**
     * Builds one day's item (events, weather, list adapter) and stores it under key 42000 +
     * daysToToday(date). Called from the worker thread and from justUpdateSpecifiedEvent.
     */
    private void getListItemByDate(Date date) {
        // synchronize with calendar database
        ListItem item = new ListItem(this);
        int daysToToday = LangUtils.daysToToday(date);
        KiwiLocalCalendarHelper klch = new KiwiLocalCalendarHelper(this);
        // Asks the local calendar helper for the day's events before the event manager is queried
        // below.
        klch.retrieveEvents(LangUtils.cc_dateByMovingToBeginningOfDay(date), LangUtils.cc_dateByMovingToEndOfDay(date));
        ArrayList<KiwiEvent> events = null;
        KiwiWeatherNew weather = null;

        // Events and weather are read for the span from the start to the end of the day.
        if (KiwiManager.eventManager != null) {
            events = KiwiManager.eventManager.eventsFromDate(
                    LangUtils.cc_dateByMovingToBeginningOfDay(date),
                    LangUtils.cc_dateByMovingToEndOfDay(date));
        }

        if (KiwiManager.weatherManager != null) {
            weather = KiwiManager.weatherManager.getWeatherDataAtDate(LangUtils
                    .cc_dateByMovingToBeginningOfDay(date));
        }
        EventsListAdapter adapter = new EventsListAdapter(HomeActivity.this);

        // The manager filters the day's list, then the result is sorted before the adapter gets
        // it; an empty or null list leaves the adapter without data.
        events = KiwiManager.eventManager.filterSomeEventsOfDate(date, events);
        if (events != null && events.size() > 0) {
            Collections.sort(events);
            adapter.setData(events);
        }

        item.setWeather(weather);
        item.setCurrentDay(date);
        // This key must match the page numbering in onPageSelected, or the gallery would show the
        // wrong day.
        item.setAdapter(adapter);
        // inverse the key: daysToToday, according the onPageSelect
        eventsDict.put(MAX_EVENTS_SCROLL_COUNT / 2 + daysToToday, item);
    }

    /**
     * 刷新特定日期日程数据
     * 添加删除修改日程后刷新
     */
    private synchronized void justUpdateSpecifiedEvent(Date date) {
        // Rebuilds a day only if it is already in the loaded window; days outside it are built
        // when the window moves.
        if (date != null) {
            int off = MAX_EVENTS_SCROLL_COUNT / 2 + LangUtils.daysToToday(date);
            if (eventsDict.keySet().contains(off)) {
                getListItemByDate(date);
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mEventsGalleryAdapter != null)
                            mEventsGalleryAdapter.notifyDataSetChanged();
                    }
                });
            }

        }
    }

    /**
     * 获取接下来几天的天气并刷新日程列表
     */
    public void updateFiveDayWeather() {
        // Walks six days from today (offsets 0 to 5), refreshing each loaded item's weather. It
        // stops at the first day not in eventsDict and then skips the adapter notification.
        Calendar calendar = new GregorianCalendar();
        Date date = new Date();
        for (int i = 0; i < 6; i++) {
            Date end = calendar.getTime();
            int daysToToday = LangUtils.daysToToday(end);
            LogUtils.w("iiiiiiiiiiiiii %s", daysToToday);
            ListItem item = eventsDict.get(MAX_EVENTS_SCROLL_COUNT / 2 + daysToToday);
            if (item == null) {
                return;
            }
            KiwiWeatherNew weather = null;
            if (KiwiManager.weatherManager != null) {
                weather = KiwiManager.weatherManager
                        .getWeatherDataAtDate(LangUtils.cc_dateByMovingToBeginningOfDay(end));
            }
            LogUtils.d("iiiiiiiii weatherNew111111 %d =%s", i, weather);
            if (item != null) {
                item.setWeather(weather);
            }
            eventsDict.put(MAX_EVENTS_SCROLL_COUNT / 2 + daysToToday, item);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        ViewUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                if (mEventsGalleryAdapter != null)
                    mEventsGalleryAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 刷新指定日期的天气
     */
    public void updateWeather(Date date) {
        // Refreshes weather for one day only if that day is loaded, then redraws the gallery on
        // the main thread.
        int daysToToday = LangUtils.daysToToday(date);
        ListItem item = eventsDict.get(MAX_EVENTS_SCROLL_COUNT / 2 + daysToToday);
        if (item != null) {
            KiwiWeatherNew weather = null;
            if (KiwiManager.weatherManager != null) {
                weather = KiwiManager.weatherManager.getWeatherDataAtDate(LangUtils
                        .cc_dateByMovingToBeginningOfDay(date));
            }
            if (item != null) {
                item.setWeather(weather);
            }
            eventsDict.put(MAX_EVENTS_SCROLL_COUNT / 2 + daysToToday, item);
            ViewUtils.runInHandlerThread(new Runnable() {
                @Override
                public void run() {
                    if (mEventsGalleryAdapter != null)
                        mEventsGalleryAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /** 刷新日程列表 */
    private void updateEventUI() {
        // Hands the current map back to the adapter unless the activity is closing.
        if (!HomeActivity.this.isFinishing() && mEventsGalleryAdapter != null) {
            mEventsGalleryAdapter.setData(eventsDict);
        }

    }

    public void setImage(Bitmap b) {
        imageView.setImageBitmap(b);
    }

    /**
     * Request code 19 refreshes the gallery; any non-OK result closes the progress dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 19) {
            if (mEventsGalleryAdapter != null)
                mEventsGalleryAdapter.notifyDataSetChanged();

        }
        if (resultCode != RESULT_OK) {
            dismissPd();
        }
    }

    /*
     * 手指开始滑动
     */
    private void slideStart(boolean expand) {
        // Expanding is logged as an analytics event; collapsing makes the week header visible
        // again.
        if (expand) {
            MobclickAgent.onEvent(this, "gesture_pull_monthview");
        } else {
            mHead_layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * While the month grid is open, horizontal swiping of the event gallery is turned off. Closing
     * the grid turns swiping back on.
     */
    private void slideFinished(boolean expand) {
        if (expand) {
            // 首次展开月历后隐藏引导层
            if (!IOUtils.getPreferenceValue("leader").equals("0")) {
                // The first expansion stores "0", which hides the guide layer for good.
                IOUtils.savePreferenceValue("leader", "0");
                findViewById(R.id.view_leader).setVisibility(View.GONE);
            }
            mEventGallery.setCanScroll(false);
        } else {
            mEventGallery.setCanScroll(true);
        }
    }

    /**
     * Stay-view callbacks from the drawer show or hide the week header.
     */
    @Override
    public void onStayViewShow() {
        mHead_layout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStayViewGone() {
        mHead_layout.setVisibility(View.INVISIBLE);
    }

    /*
     * UI加载
     * 1.初始化UI
     * 2.设置周自定义view参数属性
     * 3.设置月自定义view参数属性
     */
    public void init() {
        
        // Setting the date first gives the title and event counts a value before any view exists.
        changeSelectedDateNow(mSelectedDate);
        KiwiEventsCountHelper.getEventsCount(mSelectedDate);
        // Cells are square: e.g. a 1080-pixel screen gives 1080 / 7 + 1 = 155 pixels for both
        // width and height.
        Calendar_Width = getScreenW();
        Cell_Width = Calendar_Width / MONTH_CALENDAR_COLUMN + 1;
        Cell_height = Cell_Width;

        // initial the week day name views
        LinearLayout layout_week_name = (LinearLayout) findViewById(R.id.layout_week_name);
        GridView weekdayGridView = (GridView) layout_week_name.findViewById(R.id.weekday_gridview);
        ArrayList<String> weekNameListData = new ArrayList<>();
        // Weekday headers start from mFirstDayOfWeek; with Monday first, column 0 shows Monday.
        for (int iDay = 0; iDay < MONTH_CALENDAR_COLUMN; iDay++) {
            String WeekDay = DayStyle.getShortWeekDayName(DayStyle.getWeekDay(iDay, mFirstDayOfWeek));
            weekNameListData.add(WeekDay);
        }
        WeekdayArrayAdapter weekdaysAdapter = new WeekdayArrayAdapter(HomeActivity.this,
                R.layout.week_name_list_item, weekNameListData);
        weekdayGridView.setAdapter(weekdaysAdapter);

        // initial the month calendar view
        View view1 = generateCalendarMain();
        // view1 is the month grid (given an explicit id so view2 can sit below it), and view2 is
        // the event pager page.
        view1.setId(16755404);
        View view2 = LayoutInflater.from(this).inflate(R.layout.p_home_page2, null);

        // The week header is exactly one cell tall.
        mHead_layout = (FrameLayout) findViewById(R.id.layout_week_calendar);
        // set height layout
        ViewGroup.LayoutParams weekParams = mHead_layout.getLayoutParams();
        weekParams.height = Cell_height;
        mHead_layout.setLayoutParams(weekParams);

        // Must run before the sliding listener below, which calls into mWeekPagerFragment.
        initWeekPagerUI();

        // Schedules the first forced week and month redraw, two seconds later.
        updateDutyOrRestDates();

        mEventGallery = (EventViewPager) view2.findViewById(R.id.events_gallery);
        ivGoToFish = (ImageView) view2.findViewById(R.id.iv_go_to_fish);
        // Opens the pet screen, passing the selected date.
        ivGoToFish.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                HashMap<String, String> parameters = new HashMap<>();
                parameters.put("userid", SysUtils.ANDROID_ID);
                FlurryAgent.onEvent("fish_entry", parameters);
                MobclickAgent.onEvent(HomeActivity.this, "fish_entry");
                LogUtils.d("fffffffff fish_entry");
                Bundle bundle = new Bundle();
                bundle.putSerializable("current_date", mSelectedDate);
                JumpCenter.Jump2Activity(HomeActivity.this, KiwiFishActivity.class, -1, bundle);

            }
        });

        // A null click listener lets the guide layer catch taps without acting on them.
        final View view_leader = view2.findViewById(R.id.view_leader);
        view_leader.setOnClickListener(null);
        // "0" means the guide was dismissed. Any other value, including the first run, shows the
        // guide. While no choice is stored, vibrate plus the system default notification ringtone
        // are stored as the defaults.
        if ("0".equals(IOUtils.getPreferenceValue("leader"))) {
            view_leader.setVisibility(View.GONE);
        } else {
            view_leader.setVisibility(View.VISIBLE);
        }
        if (LangUtils.isEmpty(IOUtils.getPreferenceValue("whether_vibrate"))) {
            // 默认铃声和震动由默认变为从系统取得
            IOUtils.savePreferenceValue("whether_vibrate", "vibrate");
            // The system default notification sound's title and uri are stored; no title is saved
            // if no ringtone resolves.
            Uri notification = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (notification != null) {
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                if (r != null) {
                    String temp = r.getTitle(this);
                    IOUtils.savePreferenceValue("default_bell_name", temp);
                }
                IOUtils.savePreferenceValue("default_bell_uri",
                        notification.toString());
            }
        }

        mSlidingLayout = (KiwiDrawerLayout) ViewUtils.find(this, R.id.drawer_layout);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        // Month grid at the top, event pager below it; the drawer slides the pager over the grid.
        mSlidingLayout.addView(view1, params);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, view1.getId());
        mSlidingLayout.addView(view2, params);
        // Both slide callbacks switch off the week fragment's up/down gesture handling.
        mSlidingLayout.setSlidingListener(new KiwiDrawerLayout.SlidingEventListener() {

            @Override
            public void startSliding(boolean isExpand) {
                slideStart(isExpand);
                // 去掉下方日程页面的手势监听
                mWeekPagerFragment.setUpOrDown(false);
            }

            @Override
            public void onSlidingFinish(boolean expand) {
                slideFinished(expand);
                // 去掉下方日程页面的手势监听
                mWeekPagerFragment.setUpOrDown(false);
            }
        });

        mSlidingLayout.setStayViewChanger(this);
        // The drawer must know the cell height and the selected week's row to slide to the right
        // place.
        mSlidingLayout.setCurrentWeekMonthHeight(Cell_height);
        /** 初始化滑动黑板所在的行 */
        int currentRowsIndex = CalendarHelper.getRowIndexOfThisWeek(
                CalendarHelper.convertDateToDateTime(mSelectedDate), mFirstDayOfWeek);
        mSlidingLayout.setCurrentWeekMonthRowIndex(currentRowsIndex);
        mWeekPagerFragment.setSlidingLayout(mSlidingLayout);

        Calendar tmp_calendar = new GregorianCalendar();
        // 恢复上次月视图的展开状态
        boolean showCalendar = IOUtils.getPreferenceValue(SP_SHOW_CALENDAR_KEY).equals("1");
        // The restored state is logged as a month or week open; initKiwiDrawerLayoutMarginTop then
        // shows one week or expands the grid.
        if ((showCalendar)) {
            MobclickAgent.onEvent(HomeActivity.this, "app_open_month");
        } else {
            MobclickAgent.onEvent(HomeActivity.this, "app_open_week");
        }

        initKiwiDrawerLayoutMarginTop(!showCalendar);
        // push默认开启
        LogUtils.d("eeeeeeeeeeeeeeeeeeeeeeeee%s",
                IOUtils.getPreferenceValue("message_push_open"));
        // Push is turned on the first time, while no choice is stored yet.
        if (LangUtils.isEmpty(IOUtils.getPreferenceValue("message_push_open"))) {
            IOUtils.savePreferenceValue("message_push_open", "true");
            PushManager.getInstance().turnOnPush(getApplication());
        }

        // May open the alarm reminder screen, based on a stored counter.
        jumpShowAlarmActivity();
    }

    /*
     * 初始化滑动周视图部件
     */
    private void initWeekPagerUI() {
        // Week strip fragment, sized by cell width and started on mFirstDayOfWeek.
        mWeekPagerFragment = new WeekNewPagerFragment();

        Bundle args = new Bundle();
        args.putInt("width_height", Cell_Width);
        args.putInt("startDayOfWeek", mFirstDayOfWeek);
        mWeekPagerFragment.setArguments(args);

        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.replace(R.id.layout_week_calendar, mWeekPagerFragment);
        t.commit();

        // Week taps and swipes become selections after a 100 ms debounce; the source type keeps
        // the week strip from redrawing itself.
        WeekNewListener listener = new WeekNewListener() {

            @Override
            public void onSelectDate(Date date, View view) {

                if (!mSelectedDate.equals(date)) {
                    refreshSelectedDateDelay(date, SELECT_TYPE_FROM_WEEK_CLICK, 100);
                }
            }

            @Override
            public void onChangeWeek(int day, int month, int year) {

                // The callback's month is 1-based; e.g. month 3 becomes index 2 (March) for
                // GregorianCalendar.
                Calendar calendar = new GregorianCalendar(year, month - 1, day);

                Date date = calendar.getTime();
                if (!mSelectedDate.equals(date)) {
                    refreshSelectedDateDelay(date, SELECT_TYPE_FROM_WEEK_SCROLL, 100);
                }
            }
        };

        mWeekPagerFragment.setKiwiWeekAndDayListener(listener);

    }

    @Override
    public void updateRestOrDuty() {
        updateDutyOrRestDates();
    }

    /**
     * Queues a forced month and week redraw two seconds out unless one of that kind is already
     * pending. This lets bursts of changes collapse into one redraw per view.
     */
    private synchronized void updateDutyOrRestDates() {
        if (!mHandler.hasMessages(CALENDAR_UPDATE_MONTH)) {
            LogUtils.d("///////// !!!!!mHandler.hasMessages  updateDutyOrRestDates");
            Message msg = new Message();
            msg.what = CALENDAR_UPDATE_MONTH;
            msg.obj = mSelectedDate;
            msg.arg1 = 1;
            mHandler.sendMessageDelayed(msg, 2000);
        } else {
            LogUtils.d("///////// mHandler.hasMessages  updateDutyOrRestDates");
        }

        if (!mHandler.hasMessages(CALENDAR_UPDATE_WEEK)) {
            Message msg = new Message();
            msg.what = CALENDAR_UPDATE_WEEK;
            msg.obj = mSelectedDate;
            msg.arg1 = 1;
            mHandler.sendMessageDelayed(msg, 2000);
        }
    }

    /*
     * 生成月日历视图，并绑定选中日期与翻月的回调
     */
    private View generateCalendarMain() {
        // Builds the month container, whose height is six rows; e.g. 6 × 155 = 930 pixels.
        layContent = CalendarUtil.createLayout(this, 1);

        /** 月自定义控件新的容器 */
        mCanlendarLayout = new RelativeLayout(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, mRowsOfMonthCalendar * Cell_height);
        mCanlendarLayout.setLayoutParams(params);
        // The fragment transaction below places the month fragment by this same id.
        mCanlendarLayout.setId(4096);

        // initial the Kiwi month view

        mMonthPagerFragment = new MonthNewPagerFragment();
        Bundle args = new Bundle();
        args.putInt("width_height", Cell_Width);
        args.putInt("startDayOfMonth", mFirstDayOfWeek);

        mMonthPagerFragment.setArguments(args);

        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.replace(4096, mMonthPagerFragment);
        t.commit();

        MonthNewListener listener = new MonthNewListener() {

            @Override
            public void onSelectDate(Date date, View view) {
                // Tapping a day in another month (a spill-over cell) is treated as a jump with no
                // delay. A day in the same month is a 100 ms month click.
                if (!mSelectedDate.equals(date)) {
                    if (!LangUtils.isSameMonth(date, mSelectedDate))
                        refreshSelectedDateDelay(date, SELECT_TYPE_FROM_JUMP_TO, 0);
                    else
                        refreshSelectedDateDelay(date, SELECT_TYPE_FROM_MONTH_CLICK, 100);
                }
            }

            @Override
            public void onChangeMonth(int day, int month, int year) {

                // A month swipe selects the 1st of the new month, and only if the month really
                // changed; e.g. swiping to month 4 selects April 1st.
                Calendar calendar = new GregorianCalendar(year, month - 1, 1);

                Date date = calendar.getTime();
                if (!LangUtils.isSameMonth(date, mSelectedDate))
                    refreshSelectedDateDelay(date, SELECT_TYPE_FROM_MONTH_SCROLL, 100);
            }
        };

        mMonthPagerFragment.setKiwiMonthAndDayListener(listener);

        layContent.addView(mCanlendarLayout);

        return layContent;
    }

    /*
     * 根据与今天相差的天数设置头部箭头
     */
    private void updateTitleImage(int daysBetween) {
        // A positive gap shows the left arrow, a negative one the right arrow, and zero shows
        // none.
        LogUtils.d("sssssss daysBetween=%s", daysBetween);
        if (daysBetween == 0) {
            setLeft(HomeArrowOrientationType.NONE);
        } else if (daysBetween > 0) {
            setLeft(HomeArrowOrientationType.LEFT);
        } else if (daysBetween < 0) {
            setLeft(HomeArrowOrientationType.RIGHT);
        }
        // The arrow guidance dialog appears the first time the selection leaves today.
        if (daysBetween != 0) {
            if (checkArrowGuidanceForFirstTime()) {
                showGuidanceForArrowDialog();
            }
        }
    }

    /*
     * kiwidrawerlayout设置最小top值
     * bFirstWeek true 仅展示当前周, false 展开月历
     */
    private void initKiwiDrawerLayoutMarginTop(boolean bFirstWeek) {
        // The drawer can slide up by all rows but one; e.g. −(6 − 1) × 155 = −775 pixels, which
        // leaves one week visible.
        int margin = 0 - (mRowsOfMonthCalendar - 1) * Cell_height;

        mSlidingLayout.setExpandTop(margin, bFirstWeek);
        if (!bFirstWeek) {
            mSlidingLayout.setExpand(true);
        }
    }

    /**
     * Cancels every pending selection-driven refresh.
     */
    private void removeAllSelectDelayMessage() {
        mHandler.removeMessages(CALENDAR_UPDATE_CALENDAR);
        mHandler.removeMessages(CALENDAR_UPDATE_WEEK);
        mHandler.removeMessages(CALENDAR_UPDATE_MONTH);
        mHandler.removeMessages(CALENDAR_UPDATE_EVENT_LIST);
    }

    /**
     * Sets the date and title right away and cancels all pending refreshes. Callers that want a
     * refresh must therefore schedule it after calling this.
     */
    private void changeSelectedDateNow(Date date) {
        mSelectedDate = date;
        // The title update is posted so it runs on the UI thread even when the caller is not on
        // it.
        ViewUtils.post(new Runnable() {

            @Override
            public void run() {
                setTitle(true, formatTitleMonth(mSelectedDate), formatTitleLunarMonth(mSelectedDate),
                        formatTitleLunarDay(mSelectedDate));
            }
        });
        KiwiDutyRestSelectDateHelper.setSelectedDay(mSelectedDate);
        removeAllSelectDelayMessage();
    }

    private void refreshSelectedDateDelay(Date date, int selectSourceType, int delay) {
        // Updates the date and title now, then schedules the full view update after the delay so
        // rapid changes collapse into one.
        changeSelectedDateNow(date);
        Message msg = new Message();
        mHandler.removeMessages(CALENDAR_UPDATE_CALENDAR);
        msg.what = CALENDAR_UPDATE_CALENDAR;
        msg.obj = date;
        msg.arg1 = selectSourceType;
        mHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * Applies a selection: moves the duty/rest marker row and then turns the gallery to the date's
     * page. The gallery is turned only when it is not already there and the date is within 42000
     * days.
     */
    private void updateSelectedDate(Date date, int selectSourceType) {
        changeSelectedDateNow(date);

        // retrieve calendar events if necessary
        KiwiEventsCountHelper.getEventsCount(mSelectedDate);

        /** 更新黑板的行数 */
        int currentRowsIndex = CalendarHelper.getRowIndexOfThisWeek(
                CalendarHelper.convertDateToDateTime(date), mFirstDayOfWeek);

        // The drawer's highlighted row follows the week that holds the date.
        mSlidingLayout.setCurrentWeekMonthRowIndex(currentRowsIndex);

        if (mEventsGalleryAdapter != null && mEventsGalleryAdapter.getCount() > 0) {
            int currentPos = mEventGallery.getCurrentItem();
            if (currentPos >= 0 && currentPos < mEventsGalleryAdapter.getCount()) {
                // Gap between the date and now, turned into a page: e.g. a date five days ahead
                // gives page 42005.
                int days = LangUtils.daysBetweenDate2(date, new Date());

                if (mEventGallery.getCurrentItem() != MAX_EVENTS_SCROLL_COUNT / 2 + days && Math.abs(days) < MAX_EVENTS_SCROLL_COUNT / 2) {
                    // Set before setCurrentItem so the resulting onPageSelected does not treat the
                    // move as a user swipe.
                    mSelectSourceType = selectSourceType;
                    LogUtils.d("mSelectSourceType setCurrentItem type = %s", mSelectSourceType);
                	// setCurrentItem is called without animation; an IllegalStateException from it
                	// is printed and the refresh continues.
                	try{
                        mEventGallery.setCurrentItem(MAX_EVENTS_SCROLL_COUNT / 2 + days
                                , false);
                	}catch(IllegalStateException e){
                		e.printStackTrace();
                	}
                    // Weather, arrow and views are updated here because onPageSelected skips
                    // non-swipe sources.
                    updateWeather(date);
                    updateTitleImage(days);
                    refreshSelectedUI(date);
                }
            }
        }
    }

    /**
     * Redraws every view except the one that caused the selection, with delays that let scroll
     * animations finish. It then resets the source to "gallery swipe".
     */
    private void refreshSelectedUI(Date currentDate) {
        LogUtils.d("mSelectSourceType refreshSelectedUI type = %s", mSelectSourceType);
        switch (mSelectSourceType) {
        case SELECT_TYPE_FROM_EVENTS_SCROLL:

            // For a swipe, the date change must come before scheduling, because
            // changeSelectedDateNow cancels pending refreshes.
            changeSelectedDateNow(currentDate);

            /** 更新黑板的行数 */
            int currentRowsIndex = CalendarHelper.getRowIndexOfThisWeek(
                    CalendarHelper.convertDateToDateTime(mSelectedDate), mFirstDayOfWeek);

            mSlidingLayout.setCurrentWeekMonthRowIndex(currentRowsIndex);
            refreshWeekPagerDelay(currentDate, 300);
            refreshMonthPagerDelay(currentDate, 300);
            refreshEventsListDelay(currentDate, 0);
            break;
        // A week tap updates the month after 10 ms and the list at once; a week swipe waits 100
        // and 400 ms.
        case SELECT_TYPE_FROM_WEEK_CLICK:
            refreshMonthPagerDelay(currentDate, 10);
            refreshEventsListDelay(currentDate, 0);
            break;
        case SELECT_TYPE_FROM_WEEK_SCROLL:
            refreshMonthPagerDelay(currentDate, 100);
            refreshEventsListDelay(currentDate, 400);
            break;
        // A month tap updates the week at once; a month swipe also redraws the month itself after
        // 300 ms and the list after 500 ms.
        case SELECT_TYPE_FROM_MONTH_CLICK:
            refreshWeekPagerDelay(currentDate, 0);
            refreshEventsListDelay(currentDate, 0);
            break;
        case SELECT_TYPE_FROM_MONTH_SCROLL:
            refreshWeekPagerDelay(currentDate, 50);
            if (mMonthPagerFragment instanceof MonthNewPagerFragment) {
                refreshMonthPagerDelay(currentDate, 300);
            }
            refreshEventsListDelay(currentDate, 500);
            break;
        // A jump has no originating view, so the week, month and list are all redrawn after 300
        // ms.
        case SELECT_TYPE_FROM_JUMP_TO:
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            LogUtils.d("zzzzzz SELECT_TYPE_FROM_JUMP_TO currentDate=%s", format.format(currentDate));
            refreshWeekPagerDelay(currentDate, 300);
            refreshMonthPagerDelay(currentDate, 300);
            refreshEventsListDelay(currentDate, 300);
            break;
        default:
            break;
        }
        mSelectSourceType = SELECT_TYPE_FROM_EVENTS_SCROLL;
    }

    /**
     * Logs the click and opens event creation for the selected day.
     */
    @Override
    protected void onRightClickAdd(View view) {
        super.onRightClick(view);
        FlurryAgent.logEvent("create_event_click");
        jump2EventCreationActivity();
        MobclickAgent.onEvent(HomeActivity.this, "create_icon");
    }

    @Override
    protected void onRightClickSettings(View view) {
        JumpCenter.Jump2Activity(this, DefaultSettingActivity.class, -1, null);
        MobclickAgent.onEvent(HomeActivity.this, "click_setting");
    }

    /**
     * Opens event creation on the selected day at the current clock time; e.g. a selected day at
     * midnight with the clock at 14:05:30 becomes that day at 14:05:30.
     */
    public void jump2EventCreationActivity() {
        Bundle bundle = new Bundle();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(mSelectedDate);
        Calendar currCalendar = Calendar.getInstance();
        int hour = currCalendar.get(Calendar.HOUR_OF_DAY);
        int min = currCalendar.get(Calendar.MINUTE);
        int second = currCalendar.get(Calendar.SECOND);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, second);
        bundle.putSerializable("current_date", calendar);
        JumpCenter.Jump2Activity(HomeActivity.this, EventCreationActivity.class, -1, bundle);

    }

    /**
     * Reacts to data changes. Event and label changes reload the whole window or patch only the
     * affected days. Weather changes refresh either the next six days or the selected day.
     */
    @Override
    public void notify(KiwiManager.KiwiDataNotifyType notifyType, Object... params) {
        LogUtils.d("KiwiDataNotifyType.home..%s params %s", notifyType, params);
        switch (notifyType) {
        case KiwiDataNotifyTypeLabelStatus:
        case KiwiDataNotifyTypeEventSync:
        case KiwiDataNotifyTypeEventLocal:
            // An empty map or no date range means a full reload around the selection (type 3,
            // which replaces a running worker).
            if (eventsDict.size() == 0 || params == null || params.length == 0) {
                excuteAyncTask(3, mSelectedDate);
            } else {
                if (params != null && params.length > 1) {
                    Date dateStart = (Date) params[0];
                    Date dateEnd = (Date) params[1];
                    LogUtils.d("ccccccccccccc notify ");
                    KiwiEventsCountHelper.addEventsCount(dateStart, dateEnd, mSelectedDate);
                    // retrieve events based on the dateStart
                    int off = Math.abs(LangUtils.daysBetweenDate(dateEnd, dateStart));
                    // The change spans off + 1 days; e.g. start and end two days apart gives off =
                    // 2, so three single-day refreshes run.
                    LogUtils.d("KiwiDataNotifyType start %s end %s %d", dateStart, dateEnd, off);

                    // A span above fifteen days reloads the whole window instead.
                    if (off > MAX_EVENTS_COUNT) {
                        excuteAyncTask(0, mSelectedDate);

                    } else {
                        for (int i = 0; i <= off; i++) {
                            excuteAyncTask(2, LangUtils.dateByAddingTimeDay(dateStart, i));
                        }
                    }
                }
            }
            break;
        // A first parameter of 1 means the multi-day forecast changed; any other value or no value
        // refreshes only the selected date.
        case KiwiDataNotifyTypeWeather:
            if (params != null && params.length > 0) {
                int type = (Integer) params[0];
                if (type == 1) {
                    updateFiveDayWeather();
                    break;
                }
            }
            if (mSelectedDate != null) {
                updateWeather(mSelectedDate);
            }
            break;
        default:
            break;
        }

    }

    /**
     * Gatekeeper for the single worker. Type 0 reloads the window, 1 trims and fills, 2 rebuilds
     * one day, and 3 becomes a forced 0. It decides whether to start a new worker, replace the
     * running one or drop the request.
     */
    private synchronized void excuteAyncTask(int type, Date date) {

        // A new worker starts when none exists, the last one has finished or stopped, or both the
        // old and new work are single-day refreshes.
        if (mUpdateEventsTask == null || mUpdateEventsTask.shouldStop || (mUpdateEventsTask.type == 2 && type == 2)) {
            // A trim (type 1) with no worker ever run is dropped, because there is nothing yet to
            // trim.
            if (mUpdateEventsTask == null && type == 1) {
                return;
            }
            if (type == 3)
                type = 0;
        } else {
            boolean shouldReturn = false;
            // While a worker runs, a request seven or more days from its date, or a forced one,
            // stops it and starts a full reload. Example: running on day D, a request for D + 8
            // reloads around D + 8, while one for D + 3 is dropped.
            if (mUpdateEventsTask != null
                    && (Math.abs(LangUtils.daysBetweenDate(date, mUpdateEventsTask.date)) >= 7 || type == 3)) {
                mUpdateEventsTask.shouldStop = true;
                type = 0;
            } else {
                shouldReturn = true;
            }
            if (shouldReturn) {
                return;
            }
        }
        // Each run uses a new thread; the old one only sees its shouldStop flag.
        mUpdateEventsTask = new updateThread();
        mUpdateEventsTask.date = date;
        mUpdateEventsTask.type = type;
        mUpdateEventsTask.start();
    }

    /**
     * Acts only when the calendar day differs from mTodayOriginal, so per-minute ticks do nothing
     * within the same day.
     */
    @Override
    public void onDateChangedListener() {
        Calendar today = Calendar.getInstance();
        if (today.get(Calendar.YEAR) != mTodayOriginal.get(Calendar.YEAR)
                || today.get(Calendar.MONTH) != mTodayOriginal.get(Calendar.MONTH)
                || today.get(Calendar.DATE) != mTodayOriginal.get(Calendar.DATE)) {
            LocalNotifyBroadcastReceiver.setNotificationAlarm(this);
            LocalNotifyBroadcastReceiver.setNoficationEvent(this);
            LocalNotifyBroadcastReceiver.setNotificationFish(this);
            // Moves "today" forward, then redraws the title and reloads the window around the new
            // now.
            mTodayOriginal = (Calendar) today.clone();
            setTitle(true, formatTitleMonth(mSelectedDate),
                    formatTitleLunarMonth(mSelectedDate),
                    formatTitleLunarDay(mSelectedDate));
            initData();
            refreshAwardCircle();
        }
    }

    /**
     * Same coalesced two-second forced redraw as updateDutyOrRestDates, triggered when event
     * counts change.
     */
    @Override
    public void refreshEventsCount() {
        /* update calendar */
        if (!mHandler.hasMessages(CALENDAR_UPDATE_MONTH)) {
            LogUtils.d("///////// !!!!!mHandler.hasMessages  refreshEventsCount");
            Message msg = new Message();
            msg.what = CALENDAR_UPDATE_MONTH;
            msg.obj = mSelectedDate;
            msg.arg1 = 1;
            mHandler.sendMessageDelayed(msg, 2000);
        } else {
            LogUtils.d("///////// mHandler.hasMessages  refreshEventsCount");
        }

        if (!mHandler.hasMessages(CALENDAR_UPDATE_WEEK)) {
            Message msg = new Message();
            msg.what = CALENDAR_UPDATE_WEEK;
            msg.obj = mSelectedDate;
            msg.arg1 = 1;
            mHandler.sendMessageDelayed(msg, 2000);
        }
    }

    /**
     * 获得标题中的月份，非今年时带上年份
     */
    public String formatTitleMonth(Date date) {
        // Returns only the month name for the current year; otherwise the year text from
        // formatTitleYear comes first.
        Calendar calCalendar = Calendar.getInstance();
        calCalendar.setTime(date);
        int iMonth = calCalendar.get(Calendar.MONTH);
        String[] monthNames = DayStyle.getMonthNames();
        int iYear = calCalendar.get(Calendar.YEAR);
        if (Calendar.getInstance().get(Calendar.YEAR) != iYear) {
            return formatTitleYear(date) + monthNames[iMonth];
        } else {
            return monthNames[iMonth];
        }
    }

    /**
     * Year number followed by the localized year suffix string.
     */
    public String formatTitleYear(Date date) {
        Calendar calCalendar = Calendar.getInstance();
        calCalendar.setTime(date);
        int iYear = calCalendar.get(Calendar.YEAR);
        return Integer.toString(iYear) + getResources().getString(R.string.date_title_year);
    }

    /**
     * Lunar month text for the date; if the lunar conversion throws, an empty string is returned.
     */
    public String formatTitleLunarMonth(Date date) {
        Calendar calCalendar = Calendar.getInstance();
        calCalendar.setTime(date);
        Lunar lunar = new Lunar(calCalendar);
        String sbTitle = "";
        try {
            sbTitle = lunar.getLunarMonthString();
        } catch (Exception e) {
        }
        return sbTitle;
    }

    /**
     * Lunar day text; also returns an empty string if conversion fails.
     */
    public String formatTitleLunarDay(Date date) {
        Calendar calCalendar = Calendar.getInstance();
        calCalendar.setTime(date);
        Lunar lunar = new Lunar(calCalendar);
        String sbTitle = "";
        try {
            sbTitle = lunar.getLunarDayString();
        } catch (Exception e) {
        }

        return sbTitle;
    }

    /**
     * Date picker dialog, solar or lunar by isLunar. It is seeded with the date, tracks each
     * change in mSolar*, and selects the result on "done" or "today".
     */
    private void showTimeDialog(Date date) {
        int screenWidth = SysUtils.WIDTH;

        final AlertDialog dlg = new AlertDialog.Builder(HomeActivity.this).create();
        Calendar calendar = Calendar.getInstance();
        LogUtils.d("dddddd dtBirthStart:%s", date);
        calendar.setTime(date);
        // The starting values are used if "done" is pressed without touching the picker.
        mSolarYear = calendar.get(Calendar.YEAR);
        mSolarMonth = calendar.get(Calendar.MONTH);
        mSolarDay = calendar.get(Calendar.DAY_OF_MONTH);
        final ChooseDatePicker chooseDatePicker = new ChooseDatePicker(HomeActivity.this, isLunar, date);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenWidth + 80,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        chooseDatePicker.setLayoutParams(lp);
        dlg.setView(chooseDatePicker, 0, 0, 0, 0);
        dlg.show();
        dlg.setCanceledOnTouchOutside(true);
        Window window = dlg.getWindow();
        window.setGravity(Gravity.CENTER);
        NumberPicker mMonthSpinner = (NumberPicker) dlg.findViewById(R.id.numberPicker_solar_month);
        NumberPicker mDaySpinner = (NumberPicker) dlg.findViewById(R.id.numberPicker_solar_day);
        NumberPicker mYearSpinner = (NumberPicker) dlg.findViewById(R.id.numberPicker_solar_year);
        final NumberPicker mLunarMonthSpinner = (NumberPicker) dlg.findViewById(R.id.numberPicker_lunar_month);
        final NumberPicker mLunarDaySpinner = (NumberPicker) dlg.findViewById(R.id.numberPicker_lunar_day);
        final NumberPicker mLunarYearSpinner = (NumberPicker) dlg.findViewById(R.id.numberPicker_lunar_year);
        final TextView mTextViewMonthUnit = (TextView) dlg.findViewById(R.id.textView_month_unit);
        final TextView mTextViewDayUnit = (TextView) dlg.findViewById(R.id.textView_day_unit);
        Button btnDone = (Button) dlg.findViewById(R.id.button_done);
        Button btnToToday = (Button) dlg.findViewById(R.id.button_to_today);
        // Widens the dialog to the screen when the width is known.
        if (screenWidth > 0) {
            dlg.getWindow().setLayout(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Shows the lunar or the solar set of spinners, never both.
        if (isLunar) {
            mYearSpinner.setVisibility(View.GONE);
            mMonthSpinner.setVisibility(View.GONE);
            mDaySpinner.setVisibility(View.GONE);
            mTextViewMonthUnit.setVisibility(View.GONE);
            mTextViewDayUnit.setVisibility(View.GONE);
            mLunarYearSpinner.setVisibility(View.VISIBLE);
            mLunarMonthSpinner.setVisibility(View.VISIBLE);
            mLunarDaySpinner.setVisibility(View.VISIBLE);
        } else {
            mYearSpinner.setVisibility(View.VISIBLE);
            mMonthSpinner.setVisibility(View.VISIBLE);
            mDaySpinner.setVisibility(View.VISIBLE);
            mTextViewMonthUnit.setVisibility(View.VISIBLE);
            mTextViewDayUnit.setVisibility(View.VISIBLE);
            mLunarYearSpinner.setVisibility(View.GONE);
            mLunarMonthSpinner.setVisibility(View.GONE);
            mLunarDaySpinner.setVisibility(View.GONE);
        }

        // Stores the picker's latest values and mode; "done" builds the date from these fields.
        chooseDatePicker.setOnTimeChangedListener(new ChooseDatePicker.OnTimeChangedListener() {

            @Override
            public void onTimeChanged(ChooseDatePicker view, boolean isLunar, int year,
                                      int month, int day) {
                LogUtils.d("dddddddddd year:%d month:%d day:%d", year, month, day);
                HomeActivity.this.isLunar = isLunar;
                mSolarYear = year;
                mSolarMonth = month;
                mSolarDay = day;
            }
        });
        btnDone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new selection is made only if the picked day differs from the current one.
                chooseDate = LangUtils.getDateYMD(mSolarYear, mSolarMonth, mSolarDay);
                LogUtils.d("ddddddddddd chooseDate:%s", chooseDate);
                dlg.cancel();
                if (!mSelectedDate.equals(chooseDate)) {
                    refreshSelectedDateDelay(chooseDate, SELECT_TYPE_FROM_JUMP_TO, 0);
                }
            }
        });
        btnToToday.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// Resets the picker to the stored today and jumps there, unless it is already
            	// selected.
            	chooseDate = mTodayOriginal.getTime();
                chooseDatePicker.setDate(isLunar, chooseDate);
                if (!mSelectedDate.equals(chooseDate)) {
                    refreshSelectedDateDelay(chooseDate, SELECT_TYPE_FROM_JUMP_TO, 0);
                }
                dlg.cancel();
            }
        });
    }

    /***
     * 判断是否启动showAlarm Activity
     */
    public void jumpShowAlarmActivity() {
        // Counter stored as text. A missing or empty value is set to "0". When the value read is
        // "2", it is set to "3" and the alarm reminder screen opens once.
        String mTmpCount = IOUtils.getPreferenceValue("count_of_igetui_receiver");
        Bundle bundle = new Bundle();
        bundle.putBoolean("warming_reminder", true);
        if (mTmpCount == null) {
            IOUtils.savePreferenceValue("count_of_igetui_receiver", "0");
        } else if (mTmpCount.length() == 0) {
            IOUtils.savePreferenceValue("count_of_igetui_receiver", "0");
        }
        if ("2".equals(mTmpCount)) {
            IOUtils.savePreferenceValue("count_of_igetui_receiver", "3");
            JumpCenter.Jump2Activity(this, ShowAlarm2Activity.class, -1, bundle);
        }
    }

    /**
     * 弹出引导层
     */
    private void showGuidanceForArrowDialog() {
        // Guidance dialog in the top-left corner. The cancel icon closes it; tapping the text
        // closes it and jumps to today.
        final AlertDialog dlg = new AlertDialog.Builder(HomeActivity.this).create();
        dlg.show();
        dlg.setCanceledOnTouchOutside(true);
        Window window = dlg.getWindow();
        window.setContentView(R.layout.home_arrow_guidance);
        window.getAttributes();
        window.setGravity(Gravity.TOP | Gravity.LEFT);
        dlg.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView textView = (TextView) window.findViewById(R.id.textView_null);
        ImageView cancelImageView = (ImageView) window.findViewById(R.id.imageView_cancel);
        cancelImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg.cancel();
            }
        });
        textView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg.cancel();
                onLeftClickToday(null);

            }
        });
    }

    /**
     * 上传个推push ID 到服务器
     */
    private void uploadInfo(final String cityId) {
    	/*
    	 * 先上传设备标识，成功后再上传个推返回的cid和城市id
    	 */
        String deviceUploadInfo = IOUtils.getPreferenceValue("device_info_upload_key");
        // Uploads at most once while the marker is set; onDestroy clears the marker, so a later
        // creation of this screen uploads again.
        if (deviceUploadInfo == null) {
            IOUtils.savePreferenceValue("device_info_upload_key",
                    "device_info_upload_for_first_time");
        } else if (deviceUploadInfo.equals("device_info_upload_for_first_time")) {
            return;
        }
        // The upload URL prefixes come from constants; each request appends the url-encoded,
        // encrypted JSON payload.
        String deviceInfo = Constant.STRING_UPLOAD_WIFI_MAC;
        String cidInfo = Constant.STRING_UPLOAD_PUSH_TOKEN;
        String s1 = Constant.STRING_UPLOAD_DEVICE_TAG;
        try {

            // The stored value is read back when the call returns null or empty; the push client
            // id is then stored each time.
            cid = PushManager.getInstance().getClientid(this);
            LogUtils.d("dddddddddddget in home cid:%s", cid);
            if (cid == null || cid.length() == 0) {
                cid = IOUtils.getPreferenceValue("ge_tui_cid_key");
                LogUtils.d("dddddddddddget in preference in home cid:%s", cid);
            }
            // Whatever id was found, possibly null, is written back as the stored id.
            IOUtils.savePreferenceValue("ge_tui_cid_key", cid);
            // Second payload: device id, push id when present, and the city id.
            JSONObject jsonObject2 = new JSONObject();
            jsonObject2.put("WIFIMAC", SysUtils.ANDROID_ID);
            if (cid != null) {
                jsonObject2.put("PUSH_TOKEN", cid);
            }
            jsonObject2.put("device_info_upload_city_id", cityId);
            LogUtils.d("dddddddddddddddd cityId:%s", cityId);
            String jsonString2 = WebUtils.encrypt(jsonObject2.toString());
            String urlString2 = WebUtils.urlEncode(jsonString2);
            // Built now but started only after the device request succeeds.
            final UrlRequest r2 = new UrlRequest(new URL(cidInfo + urlString2));
            r2.setRequestMethod("GET");

            r2.setDelegate(new UrlRequest.RequestDelegate() {

                @Override
                public void requestFailed(@CheckForNull UrlRequest failRequest, int statusCode) {

                }

                @Override
                public void requestFinished(@CheckForNull UrlRequest finishedRequest) {

                    String content = LangUtils.utf8String(finishedRequest.getData(), "");
                    JSONObject dict = WebUtils.parseJsonObject(content);
                    LogUtils.d("ddddddddddddddddd2222 dict=%s", dict);
                }

            });

            // First payload carries only the device id.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("WIFIMAC", SysUtils.ANDROID_ID);
            String jsonString = WebUtils.encrypt(jsonObject.toString());
            final UrlRequest r = new UrlRequest(new URL(deviceInfo + WebUtils.urlEncode(jsonString)));
            r.setRequestMethod("GET");

            r.setDelegate(new UrlRequest.RequestDelegate() {

                @Override
                public void requestFailed(@CheckForNull UrlRequest failRequest, int statusCode) {

                }

                @Override
                public void requestFinished(@CheckForNull UrlRequest finishedRequest) {

                    String content = LangUtils.utf8String(finishedRequest.getData(), "");
                    JSONObject dict = WebUtils.parseJsonObject(content);
                    LogUtils.d("ddddddddddddddddd11111 dict=%s", dict);
                    // The callback may run off the main thread, so the follow-up request is
                    // started from the handler thread, and only if a push id is known.
                    ViewUtils.runInHandlerThread(new Runnable() {

                        @Override
                        public void run() {
                            if (cid != null && cid.length() > 0) {
                                LogUtils.d("ddddddddddd in home cid:%s", cid);
                                r2.start();
                            }
                        }
                    });
                }

            });
            // Starts the chain; any exception while building either request is swallowed.
            r.start();
        } catch (Exception e1) {
        }
    }

    /**
     * Returns true and stores the marker when it is not yet set, so the guidance dialog is shown
     * once.
     */
    private boolean checkArrowGuidanceForFirstTime() {
        String checkString = IOUtils.getPreferenceValue("home_arrow_guidance_key");

        boolean flag = true;
        if (LangUtils.isEmpty(checkString)
                || !"home_arrow_guidance_value".equals(checkString)) {
            IOUtils.savePreferenceValue("home_arrow_guidance_key",
                    "home_arrow_guidance_value");
            flag = true;
        } else {
            flag = false;
        }

        return flag;
    }

    /**
     * Background loader for eventsDict. Runs once per instance and ends by setting shouldStop,
     * which excuteAyncTask reads as "finished". The loader checks shouldStop between days so a
     * newer request can cut it short.
     */
    public class updateThread extends Thread {
        private Date date;

        private int type = 0;

        /**
         * Volatile so a stop request from the main thread is seen inside the loops.
         */
        private volatile boolean shouldStop = false;

        @Override
        public void run() {
            LogUtils.d("uuuuuuuuuuuuu  run %s %d %s", date, type, shouldStop);
            // A null date ends the worker at once, marking it finished.
            if (date == null) {
                shouldStop = true;
            } else
                try {
                	/*
                	 * type 1: 保留选中日期前后7天的数据并补齐缺失的天
                	 * type 0: 重新加载选中日期前后7天的数据
                	 * type 2: 只刷新指定日期
                	 */
                    if (type == 1) {
                        // Type 1 keeps keys within seven of the date's page and removes the rest.
                        // Example: for page 42005 it keeps 41998 to 42012 and then builds any
                        // missing ones.
                        int off = MAX_EVENTS_SCROLL_COUNT / 2 + LangUtils.daysToToday(date);
                        Set<Integer> keys = eventsDict.keySet();
                        ArrayList<Integer> sortKeys = new ArrayList<>(keys);
                        Collections.sort(sortKeys);
                        LogUtils.d("uuuuuuuuuuuuu eventsdict sortKeys = %s", sortKeys);

                        if (LangUtils.isNotEmpty(sortKeys)) {
                            // If the date's own day is not loaded, trimming cannot centre on it,
                            // so the worker falls back to a full reload.
                            if (keys.contains(off)) {
                                ArrayList<Integer> addKeys = new ArrayList<>();

                                for (Integer k : sortKeys) {
                                    if (k >= off - 7 && k <= off + 7) {
                                        continue;
                                    }
                                    eventsDict.remove(k);
                                }
                                for (int i = 0; i < 7; i++) {
                                    if (!eventsDict.containsKey(off - i - 1)) {
                                        addKeys.add(off - i - 1);
                                    }
                                    if (!eventsDict.containsKey(off + i + 1)) {
                                        addKeys.add(off + i + 1);
                                    }
                                }
                                // Missing days are built one at a time, checking for a stop
                                // request before each.
                                for (int i = 0; i < addKeys.size(); i++) {
                                    if (shouldStop) {
                                        LogUtils.w(
                                                "uuuuuuuuuuuuu updateThread stop thread type = 0 i = %d",
                                                i);
                                        return;
                                    }
                                    int d = addKeys.get(i);
                                    getListItemByDate(
                                            LangUtils.dateByAddingTimeDay(date, d - off));
                                }
                                LogUtils.d("uuuuuuuuuuuuu eventsDict deleted %s", addKeys);
                                ArrayList<Integer> s = new ArrayList<>(eventsDict.keySet());
                                Collections.sort(s);
                                LogUtils.d("uuuuuuuuuuuuu eventsdict sortKeys = %s", s);
                            } else {
                                type = 0;
                            }
                        }
                    }
                    // Type 0 clears the map and builds the date first, then shows it before
                    // loading its neighbours.
                    if (type == 0) {
                        long t = System.currentTimeMillis();
                        eventsDict.clear();
                        getListItemByDate(date);
                        if (shouldStop) {
                            LogUtils.d(" uuuuuuuuuuuuu  stop thread type = 1 first day");
                            return;
                        }
                        ViewUtils.runInHandlerThread(new Runnable() {
                            @Override
                            public void run() {

                                updateEventUI();
                            }
                        });
                        LogUtils.d("uuuuuuuuuuuuu eventsDict current   = %s date %s",
                                eventsDict.keySet(), date);

                        // Adds days in pairs, one before and one after, out to seven on each side,
                        // for 15 days in all.
                        for (int i = 0; i < 7; i++) {
                            Date d = LangUtils.dateByAddingTimeDay(date, (-1 - i));
                            getListItemByDate(d);
                            d = LangUtils.dateByAddingTimeDay(date, (i + 1));
                            getListItemByDate(d);
                            if (shouldStop) {
                                LogUtils.d(" uuuuuuuuuuuuu  stop thread type = 1 i = %d", i);
                                return;
                            }
                            LogUtils.d("uuuuuuuuuuuuu eventsDict events  = %s i = %s ",
                                    eventsDict.keySet(), i);

                            // Pushes partial results to the UI after the pairs at i = 1, 3 and 6,
                            // so nearby days appear before all fifteen are loaded.
                            if (i == 1 || i == 3 || i == 6 || i == 11) {
                                ViewUtils.runInHandlerThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        updateEventUI();
                                    }
                                });

                            }
                        }
                        LogUtils.d("uuuuuuuuuuu eventsDict = %s keys %s time = %s",
                                eventsDict, eventsDict.keySet(), System.currentTimeMillis() - t);
                    } else if (type == 2) {
                        justUpdateSpecifiedEvent(date);
                    }

                    // Marks the worker finished so the next request can start a new one.
                    shouldStop = true;
                } catch (Exception e) {
                    // Errors also mark the worker finished, so later requests are not blocked
                    // behind it.
                    shouldStop = true;
                    LogUtils.dw(" update thread throw exception %s", e.getMessage());
                }
        }

        /**
         * Adds the stop flag to the thread's string form for log lines that print the worker.
         */
        @Override
        public String toString() {
            return super.toString() + "---------{ shouldStop=" + shouldStop + "}";
        }
    }
}
