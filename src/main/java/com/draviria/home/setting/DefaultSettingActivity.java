/*
 * Lets the user view and change calendar defaults: event duration, the default reminder, the bell
 * and vibration summary and the push toggle, with rows for feedback and a group info dialog.
 * onCreate runs init to bind views and the two string-array adapters. initData then reads the
 * stored duration and reminder list from KiwiManager.settingManager and turns them into list
 * indices and labels through parseDuration and parseReminder. The duration and reminder dialogs
 * write a choice to the settings manager at once, while onRightClick saves the indices picked in
 * the inline lists and closes the screen. The index fields, the type count and reminderLastIndex
 * are the shared state that links reading, display and saving.
 */
package com.draviria.home.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.teltelix.calendar.R;

import com.igexin.sdk.PushManager;
import com.draviria.adapter.DefaultSettingAdapter;
import com.draviria.base.BaseActivity;
import com.draviria.event.KiwiReminder;
import com.draviria.event.KiwiReminder.ReminderType;
import com.draviria.event.KiwiReminder.TimeUnit;
import com.draviria.gcm.LocalNotifyBroadcastReceiver;
import com.draviria.manageevent.EventReminderAdapter;
import com.draviria.manager.KiwiManager;
import com.draviria.manager.KiwiSettingsManager;
import com.draviria.manager.KiwiSettingsManager.EventDuration;
import com.draviria.utils.IOUtils;
import com.draviria.utils.JumpCenter;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.SysUtils;
import com.draviria.utils.ViewUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.ArrayList;

import static com.draviria.event.KiwiReminder.ReminderType.ReminderTypeEmail;
import static com.draviria.event.KiwiReminder.ReminderType.ReminderTypeNone;
import static com.draviria.event.KiwiReminder.ReminderType.ReminderTypePopup;
import static com.draviria.event.KiwiReminder.TimeUnit.TimeUnitDay;
import static com.draviria.event.KiwiReminder.TimeUnit.TimeUnitHour;
import static com.draviria.event.KiwiReminder.TimeUnit.TimeUnitMin;
import static com.draviria.event.KiwiReminder.TimeUnit.TimeUnitSec;

/**
 * 默认设置
 */

public class DefaultSettingActivity extends BaseActivity implements OnClickListener {

    /**
     * Clickable rows; each one is routed through onClick by its view id.
     */
    private RelativeLayout mEvent_duration, mReminder, mReminder_method; // 默认事件时长，默认提醒时间，提醒方式
    private ImageView      imageView_back;

    /**
     * Reminder list as read in initData; onRightClick fetches a fresh list from the settings
     * manager instead of using this one.
     */
    private ArrayList<KiwiReminder> kiwiReminder;

    private KiwiSettingsManager kiwiSettingsManager;
    private KiwiSettingsManager.EventDuration duration;

    private RelativeLayout mLayout_qq_group;

    private ImageView mVibrate;

    private TextView mDuration, mReminder_time, mVertionCode; // 默认事件时长时间值，默认提醒时间值,
                                                      // 版本String

    private TextView mTextView_reminder_method; // 提醒方式后面的文字（铃声/震动）

    private ListView             mDuration_listView, mReminder_listView;
    private String[]             mDuration_array, mReminder_array;
    private DefaultSettingAdapter mDurationAdapter, mReminderAdapter;

    /**
     * Adapter of the bottom reminder dialog, rebuilt each time showReminderDialog opens.
     */
    private EventReminderAdapter                mReminderadapter;

    /**
     * Position in mDuration_array of the chosen duration. It stays 1 when no stored duration
     * matches an entry, and onRightClick and the duration dialog save whatever entry it points to.
     */
    private int    mDuration_index   = 1;
    /**
     * Position in mReminder_array of the chosen reminder. It is forced to 0 when the stored
     * advance is 0, and onRightClick maps it to a unit: 0 seconds, 1 to 3 minutes, 4 and 5 hours,
     * 6 days.
     */
    private int    mReminder_index   = 1;
    /**
     * Only read when mRemind_type_size is 1: 0 means email and any other value popup, as
     * getReminderType decides.
     */
    private int    mRemind_type_index = 1;
    /**
     * Number of delivery types the stored reminders use (0, 1 or 2). Only parseReminder sets it,
     * and onRightClick uses it to assign types.
     */
    private int    mRemind_type_size  = 0;
    /**
     * Label shown in mReminder_time for the reminder chosen in the dialog.
     */
    private String mReminderString;

    private boolean isVibrate = false;
    private LinearLayout       mReminder_layout;
    /**
     * Row of the reminder dialog that matches the current default, 0 for none through 7 for three
     * days; that row is highlighted when the dialog opens.
     */
    private int                reminderLastIndex = 0;
    private RelativeLayout     mLayout_feedback;
    private FeedbackAgent      agent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init must run first, because initData and parseDuration read the string arrays, list
        // views and adapters it creates.
        init();
        initData();
        // The feedback agent is kept so the feedback row can open its screen later.
        agent = new FeedbackAgent(this);
        agent.sync();
    }

    /**
     * 环境初始化
     */

    public void initData() {
        // Both values come from the shared settings manager. Either may be null, in which case the
        // matching parse step is skipped and the index defaults stay.
        kiwiSettingsManager = KiwiManager.settingManager;
        duration = kiwiSettingsManager.getDefaultEventDuration();
        kiwiReminder = kiwiSettingsManager.getDefaultReminder();
        if (duration != null)
            parseDuration(duration);
        if (kiwiReminder != null)
            parseReminder(kiwiReminder);
        // Shows "v" plus the package versionName. If the lookup throws, only a warning is logged
        // and the view keeps its layout text.
        mVertionCode = (TextView) findViewById(R.id.textview_copytight);
        PackageManager pm = getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
            String version = info.versionName;
            mVertionCode.setText("v" + version);
        } catch (Exception e) {
            LogUtils.w("DefaultSetting  %s","cannot get the versionCode");
        }
        // The inline lists get the parsed indices checked, so a right-button save starts from the
        // stored values.
        mDuration_listView.setItemChecked(mDuration_index, true);
        mDuration.setText(mDurationAdapter.getItem(mDuration_index));

        // The text set on mReminder_time here is replaced at the end of this method by
        // mReminderString.
        mReminder_listView.setItemChecked(mReminder_index, true);
        if (mReminder_index == 0)
            mReminder_time.setText(R.string.reminder_ontime);
        else
            mReminder_time.setText(mReminderAdapter.getItem(mReminder_index));
        // 显示默认提醒选项
        int defaultIndex = 0;
        // Only the first stored reminder decides the label and the dialog row. Worked example:
        // unit TimeUnitMin with advance 10 gives row 3 and the ten-minute string. A minute advance
        // other than 5, 10 or 30, or a day advance other than 1 or 3, sets neither field, so
        // reminderLastIndex keeps its initial 0.
        if (LangUtils.isNotEmpty(kiwiReminder)) {
            // Units are matched by comparing their string form with text spelled like the constant
            // names.
            if (kiwiReminder.get(defaultIndex).getUnit().toString().equals("TimeUnitSec")) {
                mReminderString = getString(R.string.reminder_now);
                reminderLastIndex = 1;
            } else if (kiwiReminder.get(defaultIndex).getUnit().toString().equals("TimeUnitMin")) {
                if (kiwiReminder.get(defaultIndex).getAdvance() == 5) {
                    reminderLastIndex = 2;
                    mReminderString = getString(R.string.reminder_5min);
                } else if (kiwiReminder.get(defaultIndex).getAdvance() == 10) {
                    reminderLastIndex = 3;
                    mReminderString = getString(R.string.reminder_10min);
                } else if (kiwiReminder.get(defaultIndex).getAdvance() == 30) {
                    mReminderString = getString(R.string.reminder_30min);
                    reminderLastIndex = 4;
                }
            } else if (kiwiReminder.get(defaultIndex).getUnit().toString().equals("TimeUnitHour")) {
                mReminderString = getString(R.string.reminder_1hour);
                reminderLastIndex = 5;
            } else if (kiwiReminder.get(defaultIndex).getUnit().toString().equals("TimeUnitDay")) {
                if (kiwiReminder.get(defaultIndex).getAdvance() == 1) {
                    reminderLastIndex = 6;
                    mReminderString = getString(R.string.reminder_1day);
                } else if (kiwiReminder.get(defaultIndex).getAdvance() == 3) {
                    reminderLastIndex = 7;
                    mReminderString = getString(R.string.reminder_3days);
                }
            }
        } else {
            // A null or empty list shows the no-reminder title and selects row 0 of the dialog.
            mReminderString = getString(R.string.reminder_title_null);
            reminderLastIndex = 0;
        }
        mReminder_time.setText(mReminderString);
    }

    /**
     * 控件初始化
     */
    public void init() {
        setContentView(R.layout.default_setting);
        imageView_back = (ImageView) findViewById(R.id.imageView_default_back);
        mReminder_layout = (LinearLayout) findViewById(R.id.reminder_layout);
        mTextView_reminder_method = (TextView) findViewById(R.id.reminder_method);
        mEvent_duration = (RelativeLayout) findViewById(R.id.event_duration);
        mReminder = (RelativeLayout) findViewById(R.id.reminder);
        mReminder_method = (RelativeLayout) findViewById(R.id.reminder_method_relativelayout);
        mLayout_qq_group = (RelativeLayout) findViewById(R.id.layout_qq_group);
        mLayout_feedback = (RelativeLayout) findViewById(R.id.layout_feedback);

        mDuration = (TextView) findViewById(R.id.duration);
        mReminder_time = (TextView) findViewById(R.id.reminder_time);
        mDuration_listView = (ListView) findViewById(R.id.event_dur_listview);
        mReminder_listView = (ListView) findViewById(R.id.reminder_listview);

        mDuration_array = getResources().getStringArray(R.array.event_duration);
        mReminder_array = getResources().getStringArray(R.array.reminder);
        // Two separate adapter instances, one per array, so the duration and reminder lists keep
        // their own data and current item.
        mDurationAdapter = new DefaultSettingAdapter(this);
        mReminderAdapter = new DefaultSettingAdapter(this);
        mDurationAdapter.setData(mDuration_array);
        mReminderAdapter.setData(mReminder_array);
        mDuration_listView.setAdapter(mDurationAdapter);
        mReminder_listView.setAdapter(mReminderAdapter);
        mVibrate = (ImageView) findViewById(R.id.push_open);
        // The push icon follows the stored "message_push_open" string. A value other than "true"
        // or "false" leaves the layout's default icon.
        if ("true".equals(IOUtils.getPreferenceValue("message_push_open"))) {
            mVibrate.setImageResource(R.drawable.ic_reminder_pressed);
        } else if ("false".equals(IOUtils.getPreferenceValue("message_push_open"))) {
            mVibrate.setImageResource(R.drawable.ic_reminder_normal);
        }
        mVibrate.setOnClickListener(this);

        // 点击事件
        mEvent_duration.setOnClickListener(this);
        mReminder.setOnClickListener(this);
        mReminder_method.setOnClickListener(this);
        mLayout_feedback.setOnClickListener(this);
        mLayout_qq_group.setOnClickListener(this);

        // 字体
        ((TextView) findViewById(R.id.event_duration_text)).setTypeface(ViewUtils.getLightTypeface());
        mDuration.setTypeface(ViewUtils.getLightTypeface());
        ((TextView) findViewById(R.id.reminder_me_text)).setTypeface(ViewUtils.getLightTypeface());

        mReminder_time.setTypeface(ViewUtils.getLightTypeface());
        // A pick in the inline duration list only updates the label and index and reveals the
        // right button; nothing is saved until onRightClick.
        mDuration_listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mDuration.setText(mDurationAdapter.getItem(position));
                mDuration_index = position;

                setRightBtnVisible();
            }
        });

        // The inline reminder list updates the label and index only and does not reveal the right
        // button.
        mReminder_listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mReminder_time.setText(mReminderAdapter.getItem(position));
                mReminder_index = position;

            }

        });
        imageView_back.setOnClickListener(this);
    }

    /**
     * Calls setRight with an empty label only while the base activity's right button is gone, so
     * later selections skip the call.
     */
    public void setRightBtnVisible() {
        if (getRightButton().getVisibility() == View.GONE) {
            setRight("");
        }
    }

    @Override
    public void onClick(View v) {
        LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) mReminder_layout
                .getLayoutParams();

        switch (v.getId()) {
            case R.id.imageView_default_back: {
                finish();
                break;
            }
            case R.id.layout_qq_group: {
                AlertDialog.Builder builder = new AlertDialog.Builder(DefaultSettingActivity.this);
                builder.setTitle(R.string.qq_group_title);
                // The TextView is detached from its inflated parent before it goes to setView,
                // because an Android view can belong to only one parent at a time.
                LinearLayout layout = (LinearLayout) View.inflate(DefaultSettingActivity.this,
                        R.layout.dialog_view_left_message, null);
                TextView view = (TextView) layout.findViewById(R.id.content);
                layout.removeView(view);
                view.setTypeface(ViewUtils.getLightTypeface());
                view.setText(R.string.qq_group_message);
                builder.setView(view);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog dialog = builder.create();
                // The dialog cannot be dismissed with back or an outside touch; only the OK button
                // closes it.
                dialog.setCancelable(false);
                dialog.show();
                break;
            }
            case R.id.event_duration:
                showDurationDialog();
                // The analytics event is sent after the dialog opens, once per tap on the row.
                MobclickAgent.onEvent(this, "change_duration");
                break;
            case R.id.reminder:
                showReminderDialog();
                MobclickAgent.onEvent(this, "change_reminder");

                break;
            case R.id.reminder_method_relativelayout:
                // Opens the bell and vibration screen; onResume rebuilds the summary text when the
                // user comes back.
                JumpCenter.Jump2Activity(this, NotifycationActivity.class, -1, null);

                break;
            case R.id.push_open:
                // Toggles the stored flag, the icon and the push service together. If the
                // preference holds neither "true" nor "false", a tap does nothing.
                if ("true".equals(IOUtils.getPreferenceValue("message_push_open"))) {
                    mVibrate.setImageResource(R.drawable.ic_reminder_normal);
                    IOUtils.savePreferenceValue("message_push_open", "false");
                    LogUtils.d("wwwwwwwwwwwwwwww %s",PushManager.getInstance().isPushTurnedOn(getApplication()));
                    PushManager.getInstance().turnOffPush(getApplication());
                } else if ("false".equals(IOUtils.getPreferenceValue("message_push_open"))) {
                    mVibrate.setImageResource(R.drawable.ic_reminder_pressed);
                    IOUtils.savePreferenceValue("message_push_open", "true");
                    LogUtils.d("wwwwwwwwwwwwwwww %s",PushManager.getInstance().isPushTurnedOn(getApplication()));
                    PushManager.getInstance().turnOnPush(getApplication());
                }

                break;
                
            case R.id.layout_feedback:

                // Uses the agent created and synced in onCreate.
                agent.startFeedbackActivity();
                break;
            default:
                break;

        }

    }

    @Override
    protected void onRightClick(View v) {
        super.onRightClick(v);
        // The duration label is split back into a number and a unit. Worked example: a label whose
        // first space-separated token is "2" and which contains the hour tip string yields
        // EventDuration(2, TimeUnitHour).
        String duration = mDurationAdapter.getItem(mDuration_index);
        TimeUnit timeUnit = getDurationTimeUnit(duration);
        EventDuration eduration = kiwiSettingsManager.new EventDuration(getDurationTime(duration), timeUnit);

        kiwiSettingsManager.setDefaultEventDuration(eduration);

        String reminderstr = mReminderAdapter.getItem(mReminder_index);

        // The list is fetched again, so any change already made by showReminderDialog is what gets
        // edited here. A null result becomes an empty list, and the loop below then does nothing.
        ArrayList<KiwiReminder> reminder  = KiwiManager.settingManager.getDefaultReminder();
        LogUtils.d("before setReminder reminderlist is :%s", reminder);
        if (reminder == null) {
            LogUtils.d("before newReminder reminder is :%s", reminder);
            reminder = new ArrayList<KiwiReminder>();
        }
        for (int i = 0; i < reminder.size(); i++) {
            // Every stored reminder gets the same advance and unit from mReminder_index, and an
            // index above 6 leaves them unchanged. Index 0 sets an advance of 0 seconds, at the
            // event time.
            if (mReminder_index == 0) {

                reminder.get(i).setUnit(TimeUnitSec);
                reminder.get(i).setAdvance(0);

            } else if (mReminder_index == 1 || mReminder_index == 2 || mReminder_index == 3) {
                // The number comes from the second space-separated token of the reminder label.
                reminder.get(i).setAdvance((int) getReminderTime(reminderstr));
                reminder.get(i).setUnit(TimeUnitMin);
            } else if (mReminder_index == 4 || mReminder_index == 5) {
                reminder.get(i).setAdvance((int) getReminderTime(reminderstr));
                reminder.get(i).setUnit(TimeUnitHour);
            } else if (mReminder_index == 6) {
                reminder.get(i).setAdvance((int) getReminderTime(reminderstr));
                reminder.get(i).setUnit(TimeUnitDay);
            }

        }
        KiwiReminder reminder1 = null, reminder2 = null;
        LogUtils.d("before setReminder reminderlist is :%s", reminder);
        // With two stored reminders both are edited, and with one only the first. With more than
        // two, entries 0 and 1 are used and the rest are left out.
        if (reminder.size() == 2) {
            reminder1 = reminder.get(0);
            reminder2 = reminder.get(1);
        } else if (reminder.size() == 1) {
            reminder1 = reminder.get(0);
        }else if (reminder.size() > 2) {
           
            reminder1 = reminder.get(0);
            reminder2 = reminder.get(1);
        }
       
        if (reminder1 == null)
            reminder1 = new KiwiReminder();

        LogUtils.d("before setReminder reminderTypeSize is :%d", mRemind_type_size);
        // Types are assigned from the counts parseReminder found. Worked example: stored reminders
        // [email, popup] give a type count of 2, so reminder1 becomes email and reminder2 popup.
        // When there was no second entry, reminder2 is first made as a copy of reminder1.
        if (mRemind_type_size == 0) {
            reminder1.setType(ReminderTypeNone);

            if (reminder2 != null)
                reminder2.setType(ReminderTypeNone);

        } else if (mRemind_type_size == 1) {
            // With one type, getReminderType picks email or popup from mRemind_type_index, and any
            // second reminder is set to none.
            reminder1.setType(getReminderType());


            if (reminder2 != null)
                reminder2.setType(ReminderTypeNone);
        } else {
            reminder1.setType(ReminderTypeEmail);

            if (reminder2 == null)
                reminder2 = reminder1.copy();
            reminder2.setType(ReminderTypePopup);
        }

        // Existing slots 0 and 1 are replaced, and each reminder is also passed to
        // setDefaultReminder. reminder2 can still be null at the second call when fewer than two
        // reminders were stored and fewer than two types were counted.
        if (reminder.size() > 0)
            KiwiManager.settingManager.replace(0, reminder1);
        LogUtils.d("before setReminder reminder1 is :%s", reminder1);
        KiwiManager.settingManager.setDefaultReminder(reminder1, true);
        if (reminder.size() > 1) {
                KiwiManager.settingManager.replace(1, reminder2);
        }
        LogUtils.d("before setReminder reminder2 is :%s", reminder2);
        KiwiManager.settingManager.setDefaultReminder(reminder2, true);
        // Local notifications are rescheduled from the new defaults before the screen closes.
        LocalNotifyBroadcastReceiver.setNoficationEvent(this);
        finish();
    }

    /**
     * Maps the parsed type count and index to one type: count 0 gives none, count 1 with index 0
     * gives email, and every other case gives popup.
     */
    public ReminderType getReminderType() {
        ReminderType reminderType = null;

        if (mRemind_type_size == 0) {
            reminderType = ReminderTypeNone;
        } else if (mRemind_type_size == 1) {
            if (mRemind_type_index == 0) {
                reminderType = ReminderTypeEmail;
            } else {
                reminderType = ReminderTypePopup;
            }
        } else {
            reminderType = ReminderTypePopup;
        }
        return reminderType;
    }

    /**
     * Returns the unit whose localized tip text occurs in the label, checking minute, then hour,
     * then day. It returns null when none occurs.
     */
    public TimeUnit getDurationTimeUnit(String time) {
        TimeUnit timeUnit = null;
        if (time.contains(getResources().getString(R.string.event_minute_tip))) {
            timeUnit = TimeUnitMin;
        } else if (time.contains(getResources().getString(R.string.event_hour_tip))) {
            timeUnit = TimeUnitHour;
        } else if (time.contains(getResources().getString(R.string.event_day_tip))) {
            timeUnit = TimeUnitDay;
        }
        return timeUnit;
    }

    /**
     * Reads the leading number of a duration label; an empty or null label gives 0.
     */
    public long getDurationTime(@CheckForNull String time) {
        if (TextUtils.isEmpty(time)) {
            return 0;
        }
        String[] out = time.split(" ");
        return LangUtils.parseInt(out[0]);
    }

    /**
     * Reads the number in the second space-separated token of a reminder label, so the label must
     * contain at least one space; an empty or null label gives 0.
     */
    public long getReminderTime(@CheckForNull String time) {
        if (TextUtils.isEmpty(time)) {
            return 0;
        }
        String[] out = time.split(" ");
        return LangUtils.parseInt(out[1]);
    }

    /**
     * Inverse of getDurationTimeUnit for day, hour and minute; any other unit, seconds included,
     * gives an empty string.
     */
    public String getUnit(TimeUnit timeUnit) {
        String unit = "";
        if (timeUnit == TimeUnitDay) {
            unit = getResources().getString(R.string.event_day_tip);
        } else if (timeUnit == TimeUnitHour) {
            unit = getResources().getString(R.string.event_hour_tip);
        } else if (timeUnit == TimeUnitMin) {
            unit = getResources().getString(R.string.event_minute_tip);
        }
        return unit;
    }

    /**
     * Rebuilds the label text "time unit" and finds it in mDuration_array by substring match. The
     * loop does not stop at a match, so the last entry containing the text wins. With no match the
     * previous index stays.
     */
    public void parseDuration(EventDuration duration) {

        String time = duration.getTime() + " " + getUnit(duration.getTimeUnit());
        for (int i = 0; i < mDuration_array.length; i++) {
            if (mDuration_array[i].contains(time)) {
                mDuration_index = i;
            }

        }
    }

    public void parseReminder(ArrayList<KiwiReminder> reminder) {
        if (reminder == null || reminder.size() == 0)
            return;
        KiwiReminder reminder1 = reminder.get(0);
        // Same substring search as parseDuration, using the first reminder's advance and unit.
        String remindtime = reminder1.getAdvance() + " " + getUnit(reminder1.getUnit());
        for (int i = 0; i < mReminder_array.length; i++) {
            if (mReminder_array[i].contains(remindtime)) {
                mReminder_index = i;
            }

        }
        // A zero advance selects entry 0 whatever the search found, since getUnit gives no text
        // for seconds.
        if (reminder1.getAdvance() == 0) {
            mReminder_index = 0;
        }

        // 判断三种提醒方式
        int none = 0;
        int email = 0;
        int notification = 0;
        LogUtils.d("++++++++++++++++++++++++parse Reminder reminder:%s", reminder);
        // Counts the reminders of each delivery type.
        for (KiwiReminder rem : reminder) {
            if (rem.getType() == ReminderTypeNone) {
                none++;
            }
            if (rem.getType() == ReminderTypeEmail) {
                email++;
            }
            if (rem.getType() == ReminderTypePopup) {
                notification++;
            }
        }
        // Maps the counts to a type count and an index. Worked example: two popup reminders give
        // notification = 2, so the count is 1 with index 1 (popup), while one email plus one popup
        // gives a count of 2. Combinations not listed, such as three reminders of one type, leave
        // both fields as they were.
        if (email == 0 && notification == 0) {
            mRemind_type_size = 0;
        } else if (email == 1 && notification == 0) {
            mRemind_type_size = 1;
            mRemind_type_index = 0;
        } else if (notification == 1 && email == 0) {
            mRemind_type_size = 1;
            mRemind_type_index = 1;
        } else if (email == 1 && notification == 1) {
            mRemind_type_size = 2;
        } else if (notification == 2) {
            mRemind_type_size = 1;
            mRemind_type_index = 1;
        }else if(email==2){
            mRemind_type_size = 1;
            mRemind_type_index = 0;
        }
        LogUtils.d("+++++++++++++mRemind_type_size in parse:%d",mRemind_type_size);

    }

    private void setLayoutBGNormal() {
        if (mReminder_listView.getVisibility() == View.GONE
                && mDuration_listView.getVisibility() == View.GONE) {
            mReminder.setBackgroundDrawable(getResources()
                    .getDrawable(R.drawable.ic_setting_item_bkg));
            mEvent_duration.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.ic_setting_item_bkg));

        }
    }

    /**
     * Rebuilds the reminder-method summary on each resume, so coming back from the notification
     * settings screen shows the current bell and vibration choice. The text is set before
     * super.onResume runs.
     */
    @Override
    protected void onResume() {
        // 初始化铃声和震动参数
        if (IOUtils.getPreferenceValue("whether_vibrate").equals(
                "vibrate")) {
            isVibrate = true;
        } else {
            isVibrate = false;
        }
        String bellName = IOUtils.getPreferenceValue("default_bell_name");
        String vibrateString = IOUtils.getPreferenceValue("whether_vibrate");

        mTextView_reminder_method.setText("");

        // A null, empty or literal "无铃声" bell name counts as no bell.
        if (bellName == null || bellName.equals("") || bellName.equals("无铃声")) {
            mTextView_reminder_method.setText(getString(R.string.reminder_no_bell));
        } else {
            mTextView_reminder_method.setText(getResources().getString(R.string.reminder_bell));
        }

        // Vibration shows as on only when the stored value equals "vibrate".
        if (vibrateString != null && isVibrate) {
            mTextView_reminder_method.append(" " + getString(R.string.reminder_shake));
        } else {
            mTextView_reminder_method.append(" " + getString(R.string.reminder_shake_no));
        }


        super.onResume();
    }

    /**
     * Builds a bottom dialog of reminder presets. A tap saves the preset at once, unlike the
     * inline list, which waits for onRightClick.
     */
    private void showReminderDialog() {
        AlertDialog dlg = new AlertDialog.Builder(this).create();
        // The dialog is shown before its window content is replaced, because AlertDialog installs
        // its own layout when first shown and would otherwise cover the custom one.
        dlg.show();
        dlg.setCanceledOnTouchOutside(true);
        // The dialog spans SysUtils.WIDTH when that is positive; otherwise it keeps the default
        // width.
        int screenWidth = SysUtils.WIDTH;
        if (screenWidth > 0) {
            dlg.getWindow().setLayout(screenWidth, LayoutParams.WRAP_CONTENT);
        }

        Window window = dlg.getWindow();
        window.setContentView(R.layout.event_repeat);
        window.setGravity(Gravity.BOTTOM); // 此处可以设置dialog显示的位置

        final ListView list = (ListView) window.findViewById(R.id.lv_repeat);

        mReminderadapter = new EventReminderAdapter(this);
        // Marks the row that matches the current default, as set in initData or by the last pick.
        mReminderadapter.setCurrentItem(reminderLastIndex);
        list.setAdapter(mReminderadapter);

        list.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (position != reminderLastIndex) {
                    reminderLastIndex = position;
                }

                // Rows 0 and 1 use the title alone; later rows get the reminder_title prefix.
                if (position == 0 || position == 1) {
                    mReminderString = mReminderadapter.getItemTitle(position);
                } else {
                    mReminderString = getString(R.string.reminder_title)
                            + mReminderadapter.getItemTitle(position);
                }
                // Each choice first clears all stored default reminders, and row 0 stops there,
                // leaving no reminder. Rows 1 to 7 then add one popup reminder: 0 seconds, 5, 10
                // and 30 minutes, 1 hour, 1 day and 3 days. These match the rows initData derives
                // from a stored reminder, so reopening the dialog highlights the same row.
                if (position == 0) {
                    KiwiManager.settingManager.removeAllDefaultReminder();
                } else if (position == 1) {
                    KiwiManager.settingManager.removeAllDefaultReminder();
                    KiwiReminder reminder = new KiwiReminder();
                    reminder.setType(ReminderType.ReminderTypePopup);
                    reminder.setAdvance(0);
                    reminder.setUnit(TimeUnitSec);
                    KiwiManager.settingManager.addDefaultReminder(reminder);

                } else if (position == 2) {
                    KiwiManager.settingManager.removeAllDefaultReminder();
                    KiwiReminder reminder = new KiwiReminder();
                    reminder.setType(ReminderType.ReminderTypePopup);
                    reminder.setAdvance(5);
                    reminder.setUnit(TimeUnitMin);
                    KiwiManager.settingManager.addDefaultReminder(reminder);

                } else if (position == 3) {
                    KiwiManager.settingManager.removeAllDefaultReminder();
                    KiwiReminder reminder = new KiwiReminder();
                    reminder.setType(ReminderType.ReminderTypePopup);
                    reminder.setAdvance(10);
                    reminder.setUnit(TimeUnitMin);
                    KiwiManager.settingManager.addDefaultReminder(reminder);
                } else if (position == 4) {
                    KiwiManager.settingManager.removeAllDefaultReminder();
                    KiwiReminder reminder = new KiwiReminder();
                    reminder.setType(ReminderType.ReminderTypePopup);
                    reminder.setAdvance(30);
                    reminder.setUnit(TimeUnitMin);
                    KiwiManager.settingManager.addDefaultReminder(reminder);
                } else if (position == 5) {
                    KiwiManager.settingManager.removeAllDefaultReminder();
                    KiwiReminder reminder = new KiwiReminder();
                    reminder.setType(ReminderType.ReminderTypePopup);
                    reminder.setAdvance(1);
                    reminder.setUnit(TimeUnitHour);
                    KiwiManager.settingManager.addDefaultReminder(reminder);
                } else if (position == 6) {
                    KiwiManager.settingManager.removeAllDefaultReminder();
                    KiwiReminder reminder = new KiwiReminder();
                    reminder.setType(ReminderType.ReminderTypePopup);
                    reminder.setAdvance(1);
                    reminder.setUnit(TimeUnitDay);
                    KiwiManager.settingManager.addDefaultReminder(reminder);
                } else if (position == 7) {
                    KiwiManager.settingManager.removeAllDefaultReminder();
                    KiwiReminder reminder = new KiwiReminder();
                    reminder.setType(ReminderType.ReminderTypePopup);
                    reminder.setAdvance(3);
                    reminder.setUnit(TimeUnitDay);
                    KiwiManager.settingManager.addDefaultReminder(reminder);
                }

                // The label is updated and local notifications are rescheduled from the new list
                // before the dialog closes.
                mReminder_time.setText(mReminderString.toString());
                // 设置提醒
                LocalNotifyBroadcastReceiver.setNoficationEvent(DefaultSettingActivity.this);
                dlg.cancel();
            }
        });

    }

    // 默认事件时间的选择,持续时间值
    private void showDurationDialog() {
        // Same bottom-dialog setup as showReminderDialog, but a tap saves the duration at once.
        AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.show();
        dlg.setCanceledOnTouchOutside(true);
        int screenWidth = SysUtils.WIDTH;
        if (screenWidth > 0) {
            dlg.getWindow().setLayout(screenWidth, LayoutParams.WRAP_CONTENT);
        }
        Window window = dlg.getWindow();
        window.setContentView(R.layout.event_repeat);
        window.setGravity(Gravity.BOTTOM); // 此处可以
                                           // 设置dialog显示的位置

        final ListView list = (ListView) window.findViewById(R.id.lv_repeat);

        // The same adapter instance also backs mDuration_listView.
        list.setAdapter(mDurationAdapter);
        mDurationAdapter.setCurrentItem(mDuration_index);
        list.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mDuration.setText(mDurationAdapter.getItem(position));

                // The index is updated before saving, so a later onRightClick saves this same
                // choice.
                mDuration_index = position;
                // 保存默认事件时长
                String duration = mDurationAdapter.getItem(mDuration_index);
                TimeUnit timeUnit = getDurationTimeUnit(duration);

                EventDuration eduration = kiwiSettingsManager.new EventDuration(
                        getDurationTime(duration), timeUnit);
                kiwiSettingsManager.setDefaultEventDuration(eduration);
                dlg.cancel();
            }
        });

    }

}
