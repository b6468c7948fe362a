/*
 * Presents a guided setup screen of preset reminder rows and turns the rows the user switches on
 * into repeating calendar events. Each row header toggles an expanded flag, which both reveals
 * that row's editor and marks the row for creation. The editors are a day-of-month stepper, hour
 * steppers, or seven weekday toggles; pressing and holding a stepper repeats it through a timer
 * and a main-thread handler. On finish, updateData copies the edited texts back into the int
 * fields, createEvents builds one event for each switched-on row that has enough input, and an
 * AsyncTask inserts those events in one database transaction. Finish and skip both open
 * EndGuidanceActivity, passing on the launch extras when there are any, and then close this
 * screen.
 */
package com.draviria.home;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.teltelix.calendar.R;

import com.flurry.android.FlurryAgent;
import com.draviria.base.BaseActivity;
import com.draviria.event.KiwiEvent;
import com.draviria.event.KiwiRecurrenceSet;
import com.draviria.event.KiwiReminder;
import com.draviria.gcm.LocalNotifyBroadcastReceiver;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.JumpCenter;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as both click and touch listener for every stepper button. onClick performs a single step,
 * and onTouch starts and stops the hold-to-repeat timer. Because onTouch returns false, the button
 * still delivers its click, so a press always steps at least once.
 */
public class GuidanceActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
    private static final StringBuilder sb = new StringBuilder(" \u4e00 \u4e8c \u4e09 \u56db \u4e94 \u516d \u65e5 ");

    private ImageView subTractIcon;

    private EditText editDay;

    private ImageView plusIcon;

    private TextView mMon;

    private TextView mTues;

    private TextView mWedn;

    private TextView mFri;

    private TextView mSatur;

    private TextView mSun;

    private RelativeLayout creditLayout;

    private LinearLayout creditHide;

    private ImageView creditCheck;

    private TextView creditTv;

    /**
     * The expanded state also selects the row: createEvents builds the credit event only while
     * this is true. Collapsing a row therefore leaves it out of creation without resetting its
     * editor.
     */
    private boolean isCreditExpanded = false;

    /**
     * Day of month for the credit reminder. handSub1 and handPlus1 keep the stepper in 1..28, a
     * range every month contains. The edit text holds the real value, and updateData copies it
     * back here before events are built.
     */
    private int creditDate = 1;

    private RelativeLayout creditIncludeLayout;

    /**
     * Launch extras, or null when there are none; finish and skip pass them unchanged to
     * EndGuidanceActivity.
     */
    private Bundle bundle = null;

    private ImageView subTractIconCredit;

    private EditText editDayCredit;

    private ImageView plusIconCredit;

    private RelativeLayout callLayout;

    private LinearLayout callHide;

    private ImageView callCheck;

    private TextView callTv;

    private RelativeLayout movieLayout;

    private LinearLayout movieHide;

    private ImageView movieCheck;

    private TextView movieTv;

    private RelativeLayout planLayout;

    private LinearLayout planHide;

    private ImageView planCheck;

    private TextView planTv;

    private RelativeLayout exerciseLayout;

    private LinearLayout exerciseHide;

    private ImageView exerciseCheck;

    private TextView exerciseTv;

    private RelativeLayout readLayout;

    private LinearLayout readHide;

    private ImageView readCheck;

    private RelativeLayout englishLayout;

    private LinearLayout englishHide;

    private ImageView englishCheck;

    private RelativeLayout meditationLayout;

    private LinearLayout meditationHide;

    private ImageView meditationCheck;

    private RelativeLayout diaryLayout;

    private LinearLayout diaryHide;

    private ImageView diaryCheck;

    private LinearLayout callIncludeLayout;

    private TextView callMon;

    private TextView callTues;

    private TextView callWedn;

    private TextView callThur;

    private TextView callFri;

    private TextView callSatur;

    private TextView callSun;

    private RelativeLayout activeLayout;

    private LinearLayout activeHide;

    private ImageView activeCheck;

    private TextView activeTv;

    private LinearLayout activeIncludeLayout;

    private TextView activeMon;

    private TextView activeTues;

    private TextView activeWedn;

    private TextView activeThur;

    private TextView activeFri;

    private TextView activeSatur;

    private TextView activeSun;

    private LinearLayout movieIncludeLayout;

    private TextView movieMon;

    private TextView movieTues;

    private TextView movieWedn;

    private TextView movieThur;

    private TextView movieFri;

    private TextView movieSatur;

    private TextView movieSun;

    private RelativeLayout planIncludeLayout;

    private ImageView subtractIconPlan;

    private EditText editDayPlan;

    private ImageView plusIconPlan;

    private RelativeLayout exerciseIncludeLayout;

    private ImageView subtractIconExercise;

    private EditText editDayExercise;

    private ImageView plusIconExercise;

    private RelativeLayout readIncludeLayout;

    private TextView readTv;

    private ImageView subtractIconRead;

    private EditText editDayRead;

    private ImageView plusIconRead;

    private RelativeLayout englishIncludeLayout;

    private TextView englishTv;

    private ImageView subtractIconEnglish;

    private EditText editDayEnglish;

    private ImageView plusIconEnglish;

    private RelativeLayout meditationIncludeLayout;

    private TextView meditationTv;

    private ImageView subtractIconMeditation;

    private EditText editDayMeditation;

    private ImageView plusIconMeditation;

    private RelativeLayout diaryIncludeLayout;

    private TextView diaryTv;

    private ImageView subtractIconDiary;

    private EditText editDayDiary;

    private ImageView plusIconDiary;

    /**
     * Fixed hours on the 24-hour clock for events whose time the user does not edit. The credit
     * event starts at 20:00 and the call event at 12:00. The activity and movie events use the
     * Weekday constants, both 20:00.
     */
    private final int defaultHourForcredit = 20;

    private final int defaultHourForCall = 12;

    private final int defaultHourForSportWeekday = 20;

    private final int defaultHourForSport = 16;

    private final int defaultHourForMovieWeekday = 20;

    private final int defaultHourForMovie = 16;

    /**
     * Call row state. The expanded flag selects the row, and the seven day flags feed
     * getRepeatString and getDtStart. The activity and movie rows below repeat this layout with
     * their own fields.
     */
    private boolean isCallExpanded = false;

    private boolean isCallSun = false;

    private boolean isCallMon = false;

    private boolean isCallTues = false;

    private boolean isCallWedn = false;

    private boolean isCallThur = false;

    private boolean isCallFri = false;

    private boolean isCallSatur = false;

    /**
     * Display text of the selected call days, rebuilt from the flags on every day toggle. Trimming
     * replaces the builder with a new object, so don't keep a reference to it across clicks.
     */
    StringBuilder callString = new StringBuilder();

    private boolean isActiveExpanded = false;

    private boolean isActiveSun = false;

    private boolean isActiveMon = false;

    private boolean isActiveTues = false;

    private boolean isActiveWedn = false;

    private boolean isActiveThur = false;

    private boolean isActiveFri = false;

    private boolean isActiveSatur = false;

    StringBuilder activeString = new StringBuilder();

    private boolean isMovieExpanded = false;

    private boolean isMovieSun = false;

    private boolean isMovieMon = false;

    private boolean isMovieTues = false;

    private boolean isMovieWedn = false;

    private boolean isMovieThur = false;

    private boolean isMovieFri = false;

    private boolean isMovieSatur = false;

    StringBuilder movieString = new StringBuilder();

    private boolean isPlanExpanded = false;

    /**
     * The hour fields start at -1, but initData sets real defaults before initUI reads them, so -1
     * never reaches the screen.
     */
    private int planDate = -1;

    private boolean isExerciseExpanded = false;

    private int exerciseDate = -1;

    private boolean isReadExpanded = false;

    private int readDate = -1;

    private boolean isEnglishExpanded = false;

    private int englishDate = -1;

    private boolean isMeditationExpanded = false;

    private int meditationDate = -1;

    private boolean isDiaryExpanded = false;

    private int diaryDate = -1;

    /**
     * Template reminder list built once in initData. createEvent copies each entry for every
     * event, so these objects are never attached to an event.
     */
    private ArrayList<KiwiReminder> mReminders;

    /**
     * Set once in initData. getDtStart reads its weekday to decide whether a Sunday-only selection
     * starts today or a week later.
     */
    private Date today;

    /**
     * Event length in minutes, passed to getDtEnd: one hour for most rows and two hours for the
     * movie row.
     */
    private final int reminderInterval = 60;

    private final int reminderIntervalForMovie = 2 * 60;

    /**
     * Reference instant for every computed start date. createEvent also uses it as the stamp,
     * created and last-modified time. It is fixed when initData runs, not when finish is pressed.
     */
    private Date currentDay;

    /**
     * Events built by createEvents and saved by saveEventAsyncTask. Each createEvents call appends
     * to this list, and it is emptied only in onRestart, after clearOldData has deleted the
     * matching rows.
     */
    private ArrayList<KiwiEvent> mEvents;

    /**
     * Suffix written after every hour in the hour editors. handSub, handPlus and updateData all
     * split the text at this colon, so every text written to an hour editor must keep it.
     */
    private final String min = ":00";

    private StringBuilder weekSets;

    /**
     * Localized labels loaded in onCreate. time is a format string that takes a period label and
     * an hour, so String.format(time, afternoon, 8) is the label for 20:00.
     */
    private String morning;

    private String afternoon;

    private String time;

    /**
     * Repeating timer for press-and-hold stepping. It is non-null only while a stepper is held and
     * is cleared on release, on cancel and in onPause.
     */
    private Timer timer = null;

    private TextView finishTextView;

    private TextView skipTextView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These strings must be loaded before initUI, because initUI formats the row labels with
        // morning, afternoon and time.
        morning = getResources().getString(R.string.morning);
        afternoon = getResources().getString(R.string.afternoon);
        time = getResources().getString(R.string.time_day_reminder);
        bundle = this.getIntent().getExtras();
        // Records that the guidance screen was shown, through both analytics agents and the debug
        // log.
        FlurryAgent.onEvent("guide_0");
        MobclickAgent.onEvent(this, "guide_0");
        LogUtils.d("guide_0");
        // Order matters here. The layout must be inflated before initUI looks up views. initData
        // must run before initUI, so that the hour fields hold 8 and 20 rather than -1 when initUI
        // writes them into the editors.
        setContentView(R.layout.activity_guidance);
        initData();
        initUI();
        LogUtils.d("ddddddddddzzzzzzzz");
    }

    private void initUI() {
        // Each row is wired the same way: header, hidden panel, check icon and summary label, then
        // the editor inside its included layout. The included pickers reuse child ids such as dec,
        // plus and one..seven, so each child is looked up through its own parent to get that row's
        // copy rather than the first match in the whole screen.
        creditLayout = (RelativeLayout) findViewById(R.id.credit_card_layout);
        creditHide = (LinearLayout) findViewById(R.id.credit_hide);
        creditCheck = (ImageView) findViewById(R.id.credit_save_btn);
        creditIncludeLayout = (RelativeLayout) findViewById(R.id.credit_day_picker);
        creditTv = (TextView) findViewById(R.id.credit_tv);
        skipTextView = (TextView) findViewById(R.id.skip);

        subTractIconCredit = (ImageView) creditIncludeLayout.findViewById(R.id.dec);
        plusIconCredit = (ImageView) creditIncludeLayout.findViewById(R.id.plus);
        editDayCredit = (EditText) creditIncludeLayout.findViewById(R.id.time_month_or_day);
        // The credit stepper starts at day 1, matching creditDate's default, and the label is
        // formatted with the same number.
        editDayCredit.setText("1");

        creditTv.setText(String.format(getResources().getString(R.string.time_month_reminder), 1));

        // Steppers get both listeners: a click steps once, and a touch drives the hold-to-repeat
        // timer. Header rows and the skip button only need clicks.
        creditLayout.setOnClickListener(this);
        subTractIconCredit.setOnClickListener(this);
        subTractIconCredit.setOnTouchListener(this);
        plusIconCredit.setOnClickListener(this);
        plusIconCredit.setOnTouchListener(this);
        skipTextView.setOnClickListener(this);

        callLayout = (RelativeLayout) findViewById(R.id.call_layout);
        callHide = (LinearLayout) findViewById(R.id.call_hide);
        callCheck = (ImageView) findViewById(R.id.call_save_btn);
        callTv = (TextView) findViewById(R.id.call_tv);
        callIncludeLayout = (LinearLayout) findViewById(R.id.call_include);
        // The children one..seven of the call include are bound to Monday through Sunday in that
        // order. onClick and getDtStart both rely on this mapping.
        callMon = (TextView) callIncludeLayout.findViewById(R.id.one);
        callTues = (TextView) callIncludeLayout.findViewById(R.id.two);
        callWedn = (TextView) callIncludeLayout.findViewById(R.id.three);
        callThur = (TextView) callIncludeLayout.findViewById(R.id.four);
        callFri = (TextView) callIncludeLayout.findViewById(R.id.five);
        callSatur = (TextView) callIncludeLayout.findViewById(R.id.six);
        callSun = (TextView) callIncludeLayout.findViewById(R.id.seven);

        callLayout.setOnClickListener(this);
        callMon.setOnClickListener(this);
        callTues.setOnClickListener(this);
        callWedn.setOnClickListener(this);
        callThur.setOnClickListener(this);
        callFri.setOnClickListener(this);
        callSatur.setOnClickListener(this);
        callSun.setOnClickListener(this);

        activeLayout = (RelativeLayout) findViewById(R.id.active_layout);
        activeHide = (LinearLayout) findViewById(R.id.active_hide);
        activeCheck = (ImageView) findViewById(R.id.active_save_btn);
        activeTv = (TextView) findViewById(R.id.active_tv);
        activeIncludeLayout = (LinearLayout) findViewById(R.id.active_include);
        activeMon = (TextView) activeIncludeLayout.findViewById(R.id.one);
        activeTues = (TextView) activeIncludeLayout.findViewById(R.id.two);
        activeWedn = (TextView) activeIncludeLayout.findViewById(R.id.three);
        activeThur = (TextView) activeIncludeLayout.findViewById(R.id.four);
        activeFri = (TextView) activeIncludeLayout.findViewById(R.id.five);
        activeSatur = (TextView) activeIncludeLayout.findViewById(R.id.six);
        activeSun = (TextView) activeIncludeLayout.findViewById(R.id.seven);

        activeLayout.setOnClickListener(this);
        activeMon.setOnClickListener(this);
        activeTues.setOnClickListener(this);
        activeWedn.setOnClickListener(this);
        activeThur.setOnClickListener(this);
        activeFri.setOnClickListener(this);
        activeSatur.setOnClickListener(this);
        activeSun.setOnClickListener(this);

        movieLayout = (RelativeLayout) findViewById(R.id.movie_layout);
        movieHide = (LinearLayout) findViewById(R.id.movie_hide);
        movieCheck = (ImageView) findViewById(R.id.movie_save_btn);
        movieTv = (TextView) findViewById(R.id.movie_tv);

        movieIncludeLayout = (LinearLayout) findViewById(R.id.movie_include);
        movieMon = (TextView) movieIncludeLayout.findViewById(R.id.one);
        movieTues = (TextView) movieIncludeLayout.findViewById(R.id.two);
        movieWedn = (TextView) movieIncludeLayout.findViewById(R.id.three);
        movieThur = (TextView) movieIncludeLayout.findViewById(R.id.four);
        movieFri = (TextView) movieIncludeLayout.findViewById(R.id.five);
        movieSatur = (TextView) movieIncludeLayout.findViewById(R.id.six);
        movieSun = (TextView) movieIncludeLayout.findViewById(R.id.seven);

        movieLayout.setOnClickListener(this);
        movieMon.setOnClickListener(this);
        movieTues.setOnClickListener(this);
        movieWedn.setOnClickListener(this);
        movieThur.setOnClickListener(this);
        movieFri.setOnClickListener(this);
        movieSatur.setOnClickListener(this);
        movieSun.setOnClickListener(this);

        planLayout = (RelativeLayout) findViewById(R.id.today_plan_layout);
        planHide = (LinearLayout) findViewById(R.id.plan_hide);
        planCheck = (ImageView) findViewById(R.id.plan_save_btn);
        planTv = (TextView) findViewById(R.id.plan_tv);

        planIncludeLayout = (RelativeLayout) findViewById(R.id.plan_time_picker);
        subtractIconPlan = (ImageView) planIncludeLayout.findViewById(R.id.dec);
        plusIconPlan = (ImageView) planIncludeLayout.findViewById(R.id.plus);
        editDayPlan = (EditText) planIncludeLayout.findViewById(R.id.time_month_or_day);
        // With planDate 8, the editor shows "8:00" and the label uses the morning text with 8. No
        // afternoon test is made here because this default is below 12.
        editDayPlan.setText(planDate + min);
        planTv.setText(String.format(time, morning, planDate));

        planLayout.setOnClickListener(this);
        subtractIconPlan.setOnClickListener(this);
        subtractIconPlan.setOnTouchListener(this);
        plusIconPlan.setOnClickListener(this);
        plusIconPlan.setOnTouchListener(this);

        exerciseLayout = (RelativeLayout) findViewById(R.id.exercise_layout);
        exerciseHide = (LinearLayout) findViewById(R.id.exercise_hide);
        exerciseCheck = (ImageView) findViewById(R.id.exercise_save_btn);
        exerciseTv = (TextView) findViewById(R.id.exercise_tv);

        exerciseIncludeLayout = (RelativeLayout) findViewById(R.id.exercise_time_picker);
        subtractIconExercise = (ImageView) exerciseIncludeLayout.findViewById(R.id.dec);
        plusIconExercise = (ImageView) exerciseIncludeLayout.findViewById(R.id.plus);
        editDayExercise = (EditText) exerciseIncludeLayout.findViewById(R.id.time_month_or_day);
        editDayExercise.setText(exerciseDate + min);
        // The remaining hour rows default to 20, which shows as "20:00" with the afternoon text
        // and 20 - 12 = 8. The afternoon branch is hard-coded in these lines, so it matches only
        // while the defaults stay above 12.
        exerciseTv.setText(String.format(time, afternoon, exerciseDate - 12));

        exerciseLayout.setOnClickListener(this);
        subtractIconExercise.setOnClickListener(this);
        subtractIconExercise.setOnTouchListener(this);
        plusIconExercise.setOnTouchListener(this);
        plusIconExercise.setOnClickListener(this);

        readLayout = (RelativeLayout) findViewById(R.id.read_layout);
        readHide = (LinearLayout) findViewById(R.id.read_hide);
        readCheck = (ImageView) findViewById(R.id.read_save_btn);
        readIncludeLayout = (RelativeLayout) findViewById(R.id.read_time_picker);
        readTv = (TextView) findViewById(R.id.read_tv);
        subtractIconRead = (ImageView) readIncludeLayout.findViewById(R.id.dec);
        plusIconRead = (ImageView) readIncludeLayout.findViewById(R.id.plus);
        editDayRead = (EditText) readIncludeLayout.findViewById(R.id.time_month_or_day);
        editDayRead.setText(readDate + min);
        readTv.setText(String.format(time, afternoon, readDate - 12));

        readLayout.setOnClickListener(this);
        subtractIconRead.setOnClickListener(this);
        subtractIconRead.setOnTouchListener(this);
        plusIconRead.setOnClickListener(this);
        plusIconRead.setOnTouchListener(this);

        englishLayout = (RelativeLayout) findViewById(R.id.english_layout);
        englishHide = (LinearLayout) findViewById(R.id.english_hide);
        englishCheck = (ImageView) findViewById(R.id.english_save_btn);
        englishIncludeLayout = (RelativeLayout) findViewById(R.id.english_time_picker);
        englishTv = (TextView) findViewById(R.id.english_tv);
        subtractIconEnglish = (ImageView) englishIncludeLayout.findViewById(R.id.dec);
        plusIconEnglish = (ImageView) englishIncludeLayout.findViewById(R.id.plus);
        editDayEnglish = (EditText) englishIncludeLayout.findViewById(R.id.time_month_or_day);
        editDayEnglish.setText(englishDate + min);
        englishTv.setText(String.format(time, afternoon, englishDate - 12));

        englishLayout.setOnClickListener(this);
        subtractIconEnglish.setOnClickListener(this);
        plusIconEnglish.setOnClickListener(this);
        plusIconEnglish.setOnTouchListener(this);
        subtractIconEnglish.setOnTouchListener(this);

        meditationLayout = (RelativeLayout) findViewById(R.id.meditation_layout);
        meditationHide = (LinearLayout) findViewById(R.id.meditation_hide);
        meditationCheck = (ImageView) findViewById(R.id.meditation_save_btn);
        meditationIncludeLayout = (RelativeLayout) findViewById(R.id.meditation_time_picker);
        meditationTv = (TextView) findViewById(R.id.meditation_tv);
        subtractIconMeditation = (ImageView) meditationIncludeLayout.findViewById(R.id.dec);
        plusIconMeditation = (ImageView) meditationIncludeLayout.findViewById(R.id.plus);
        editDayMeditation = (EditText) meditationIncludeLayout.findViewById(R.id.time_month_or_day);
        editDayMeditation.setText(meditationDate + min);
        meditationTv.setText(String.format(time, afternoon, meditationDate - 12));

        meditationLayout.setOnClickListener(this);
        subtractIconMeditation.setOnClickListener(this);
        plusIconMeditation.setOnClickListener(this);
        subtractIconMeditation.setOnTouchListener(this);
        plusIconMeditation.setOnTouchListener(this);

        diaryLayout = (RelativeLayout) findViewById(R.id.diary_layout);
        diaryHide = (LinearLayout) findViewById(R.id.diary_hide);
        diaryCheck = (ImageView) findViewById(R.id.diary_save_btn);
        diaryIncludeLayout = (RelativeLayout) findViewById(R.id.diary_time_picker);
        diaryTv = (TextView) findViewById(R.id.diary_tv);
        subtractIconDiary = (ImageView) diaryIncludeLayout.findViewById(R.id.dec);
        plusIconDiary = (ImageView) diaryIncludeLayout.findViewById(R.id.plus);
        editDayDiary = (EditText) diaryIncludeLayout.findViewById(R.id.time_month_or_day);
        editDayDiary.setText(diaryDate + min);
        diaryTv.setText(String.format(time, afternoon, diaryDate - 12));

        diaryLayout.setOnClickListener(this);
        subtractIconDiary.setOnClickListener(this);
        plusIconDiary.setOnClickListener(this);
        subtractIconDiary.setOnTouchListener(this);
        plusIconDiary.setOnTouchListener(this);

        // The finish button triggers event creation. The skip button, wired earlier, leaves the
        // screen without building anything.
        finishTextView = (TextView) findViewById(R.id.end_btn);
        finishTextView.setOnClickListener(this);
    }

    @Override
    public void onClick(final View v) {
        // Dispatches on view identity. Row headers toggle their panel, day toggles update flags
        // and summaries, steppers step once, and finish or skip leave the screen.
        LogUtils.d("ddddddddddd : on click start%s", System.currentTimeMillis());
        if (v == creditLayout) {
            // Expanding paints the header white, shows the checked icon and reveals the editor.
            // Collapsing restores the skin-colored background and the unchecked icon. Every other
            // header below follows the same pattern with its own flag.
            if (!isCreditExpanded) {
                creditLayout.setBackgroundResource(R.color.white);
                creditCheck.setImageResource(R.drawable.ic_check_yeah);
                creditHide.setVisibility(View.VISIBLE);
                isCreditExpanded = true;
            } else {
                creditLayout.setBackgroundResource(R.color.background_skin_color);
                creditCheck.setImageResource(R.drawable.ic_check_no);
                creditHide.setVisibility(View.GONE);
                isCreditExpanded = false;
            }
        } else if (v == subTractIconCredit) {
            // A single tap steps the credit day by one, wrapping at 1 and 28. Holding the button
            // repeats the step through the timer.
            handSub1(editDayCredit, creditTv);
        } else if (v == plusIconCredit) {
            handPlus1(editDayCredit, creditTv);
        } else if (v == callLayout) {
            if (!isCallExpanded) {
                callLayout.setBackgroundResource(R.color.white);
                callCheck.setImageResource(R.drawable.ic_check_yeah);
                callHide.setVisibility(View.VISIBLE);
                isCallExpanded = true;
            } else {
                callLayout.setBackgroundResource(R.color.background_skin_color);
                callCheck.setImageResource(R.drawable.ic_check_no);
                callHide.setVisibility(View.GONE);
                isCallExpanded = false;
            }
        } else if (v == callMon || v == callTues || v == callWedn || v == callThur || v == callFri
                || v == callSatur || v == callSun) {
            if (v == callMon) {
                // setWeekStyle receives the value the flag is about to take, so the highlight
                // matches the flag once this click is handled.
                setWeekStyle((TextView) v, !isCallMon);

                isCallMon = !isCallMon;
            } else if (v == callTues) {

                setWeekStyle((TextView) v, !isCallTues);
                isCallTues = !isCallTues;
            } else if (v == callWedn) {
                setWeekStyle((TextView) v, !isCallWedn);
                isCallWedn = !isCallWedn;

            } else if (v == callThur) {
                setWeekStyle((TextView) v, !isCallThur);
                isCallThur = !isCallThur;
            } else if (v == callFri) {
                setWeekStyle((TextView) v, !isCallFri);
                isCallFri = !isCallFri;
            } else if (v == callSatur) {
                setWeekStyle((TextView) v, !isCallSatur);
                isCallSatur = !isCallSatur;
            } else if (v == callSun) {
                setWeekStyle((TextView) v, !isCallSun);
                isCallSun = !isCallSun;
            }

            // Rebuilds the summary from scratch. Each selected day appends its own fragment with a
            // separator on both sides, in Monday-to-Sunday order.
            callString.delete(0, callString.length());
            callString.append(isCallMon ? "\u3001\u4e00\u3001" : "");
            callString.append(isCallTues ? "\u3001\u4e8c\u3001" : "");
            callString.append(isCallWedn ? "\u3001\u4e09\u3001" : "");
            callString.append(isCallThur ? "\u3001\u56db\u3001" : "");
            callString.append(isCallFri ? "\u3001\u4e94\u3001" : "");
            callString.append(isCallSatur ? "\u3001\u516d\u3001" : "");
            callString.append(isCallSun ? "\u3001\u65e5\u3001" : "");

            // Removes the outer separators and collapses the doubled separators between days. With
            // separator S and selected fragments a and c, "SaSScS" loses its first and last
            // characters to give "aSSc", which becomes "aSc". When no day is selected the length
            // is 0, so this step is skipped and substring never runs on an empty builder.
            if (callString.length() >= 2) {
                callString = new StringBuilder(callString.substring(1, callString.length() - 1).replaceAll(
                        "\u3001\u3001", "\u3001"));
            }

            // With no day selected, the label shows the no-weekday text. createEvents also skips
            // this row even while it is expanded.
            if (LangUtils.isEmpty(callString)) {
                callTv.setText(getResources().getString(R.string.time_no_week_reminder));
            } else {
                callTv.setText(String.format(getResources().getString(R.string.time_week_reminder), callString));

            }

        } else if (v == activeLayout) {
            if (!isActiveExpanded) {
                activeLayout.setBackgroundResource(R.color.white);
                activeCheck.setImageResource(R.drawable.ic_check_yeah);

                activeHide.setVisibility(View.VISIBLE);
                isActiveExpanded = true;
            } else {
                activeLayout.setBackgroundResource(R.color.background_skin_color);
                activeCheck.setImageResource(R.drawable.ic_check_no);
                activeHide.setVisibility(View.GONE);
                isActiveExpanded = false;
            }
        } else if (v == activeMon || v == activeTues || v == activeWedn || v == activeThur || v == activeFri
                || v == activeSatur || v == activeSun) {
            // Same toggle-and-summary steps as the call days, applied to the activity flags and
            // label.
            if (v == activeMon) {
                setWeekStyle((TextView) v, !isActiveMon);
                isActiveMon = !isActiveMon;
            } else if (v == activeTues) {
                setWeekStyle((TextView) v, !isActiveTues);
                isActiveTues = !isActiveTues;
            } else if (v == activeWedn) {
                setWeekStyle((TextView) v, !isActiveWedn);
                isActiveWedn = !isActiveWedn;

            } else if (v == activeThur) {
                setWeekStyle((TextView) v, !isActiveThur);
                isActiveThur = !isActiveThur;
            } else if (v == activeFri) {
                setWeekStyle((TextView) v, !isActiveFri);
                isActiveFri = !isActiveFri;
            } else if (v == activeSatur) {
                setWeekStyle((TextView) v, !isActiveSatur);
                isActiveSatur = !isActiveSatur;
            } else if (v == activeSun) {
                setWeekStyle((TextView) v, !isActiveSun);
                isActiveSun = !isActiveSun;
            }

            activeString.delete(0, activeString.length());
            activeString.append(isActiveMon ? "\u3001\u4e00\u3001" : "");
            activeString.append(isActiveTues ? "\u3001\u4e8c\u3001" : "");
            activeString.append(isActiveWedn ? "\u3001\u4e09\u3001" : "");
            activeString.append(isActiveThur ? "\u3001\u56db\u3001" : "");
            activeString.append(isActiveFri ? "\u3001\u4e94\u3001" : "");
            activeString.append(isActiveSatur ? "\u3001\u516d\u3001" : "");
            activeString.append(isActiveSun ? "\u3001\u65e5\u3001" : "");

            if (activeString.length() >= 2) {
                activeString = new StringBuilder(activeString.substring(1, activeString.length() - 1).replaceAll(
                        "\u3001\u3001", "\u3001"));
            }

            if (LangUtils.isEmpty(activeString)) {
                activeTv.setText(getResources().getString(R.string.time_no_week_reminder));
            } else {
                activeTv.setText(String.format(getResources().getString(R.string.time_week_reminder), activeString));
            }

        } else if (v == movieLayout) {
            if (!isMovieExpanded) {
                movieLayout.setBackgroundResource(R.color.white);
                movieCheck.setImageResource(R.drawable.ic_check_yeah);
                movieHide.setVisibility(View.VISIBLE);
                isMovieExpanded = true;
                LogUtils.d("dddddddddddddd isMovieExpanded:%s", isMovieExpanded);
            } else {
                movieLayout.setBackgroundResource(R.color.background_skin_color);
                movieCheck.setImageResource(R.drawable.ic_check_no);
                movieHide.setVisibility(View.GONE);
                isMovieExpanded = false;
            }
        } else if (v == movieMon || v == movieTues || v == movieWedn || v == movieThur || v == movieFri
                || v == movieSatur || v == movieSun) {
            // Same toggle-and-summary steps again, this time for the movie flags.
            if (v == movieMon) {
                setWeekStyle((TextView) v, !isMovieMon);
                isMovieMon = !isMovieMon;
            } else if (v == movieTues) {
                setWeekStyle((TextView) v, !isMovieTues);
                isMovieTues = !isMovieTues;
            } else if (v == movieWedn) {
                setWeekStyle((TextView) v, !isMovieWedn);
                isMovieWedn = !isMovieWedn;
            } else if (v == movieThur) {
                setWeekStyle((TextView) v, !isMovieThur);
                isMovieThur = !isMovieThur;
            } else if (v == movieFri) {
                setWeekStyle((TextView) v, !isMovieFri);
                isMovieFri = !isMovieFri;
                LogUtils.d("dddddddddddddd isMovieFri:%s", isMovieFri);
            } else if (v == movieSatur) {
                setWeekStyle((TextView) v, !isMovieSatur);
                isMovieSatur = !isMovieSatur;
            } else if (v == movieSun) {
                setWeekStyle((TextView) v, !isMovieSun);
                isMovieSun = !isMovieSun;
            }

            movieString.delete(0, movieString.length());
            movieString.append(isMovieMon ? "\u3001\u4e00\u3001" : "");
            movieString.append(isMovieTues ? "\u3001\u4e8c\u3001" : "");
            movieString.append(isMovieWedn ? "\u3001\u4e09\u3001" : "");
            movieString.append(isMovieThur ? "\u3001\u56db\u3001" : "");
            movieString.append(isMovieFri ? "\u3001\u4e94\u3001" : "");
            movieString.append(isMovieSatur ? "\u3001\u516d\u3001" : "");
            movieString.append(isMovieSun ? "\u3001\u65e5\u3001" : "");

            // Same separator trimming as the call summary; a single selected day "SaS" becomes
            // just "a".
            if (movieString.length() >= 2) {
                movieString = new StringBuilder(movieString.substring(1, movieString.length() - 1).replaceAll(
                        "\u3001\u3001", "\u3001"));
            }

            if (LangUtils.isEmpty(movieString)) {
                movieTv.setText(getResources().getString(R.string.time_no_week_reminder));
            } else {
                movieTv.setText(String.format(getResources().getString(R.string.time_week_reminder), movieString));
            }

        } else if (v == planLayout) {
            if (!isPlanExpanded) {
                planLayout.setBackgroundResource(R.color.white);
                planCheck.setImageResource(R.drawable.ic_check_yeah);
                planHide.setVisibility(View.VISIBLE);
                isPlanExpanded = true;
            } else {
                planLayout.setBackgroundResource(R.color.background_skin_color);
                planCheck.setImageResource(R.drawable.ic_check_no);
                planHide.setVisibility(View.GONE);
                isPlanExpanded = false;
            }
        } else if (v == subtractIconPlan) {
            // Hour steppers change the hour before the colon by one, wrapping between 0 and 23,
            // and refresh the morning or afternoon label.
            handSub(editDayPlan, planTv);

        } else if (v == plusIconPlan) {
            handPlus(editDayPlan, planTv);
        } else if (v == exerciseLayout) {
            if (!isExerciseExpanded) {
                exerciseLayout.setBackgroundResource(R.color.white);
                exerciseCheck.setImageResource(R.drawable.ic_check_yeah);
                exerciseHide.setVisibility(View.VISIBLE);
                isExerciseExpanded = true;
            } else {
                exerciseLayout.setBackgroundResource(R.color.background_skin_color);
                exerciseCheck.setImageResource(R.drawable.ic_check_no);
                exerciseHide.setVisibility(View.GONE);
                isExerciseExpanded = false;
            }
        } else if (v == subtractIconExercise) {
            handSub(editDayExercise, exerciseTv);
        } else if (v == plusIconExercise) {
            handPlus(editDayExercise, exerciseTv);
        } else if (v == readLayout) {
            if (!isReadExpanded) {
                readLayout.setBackgroundResource(R.color.white);
                readCheck.setImageResource(R.drawable.ic_check_yeah);
                readHide.setVisibility(View.VISIBLE);
                isReadExpanded = true;
            } else {
                readLayout.setBackgroundResource(R.color.background_skin_color);
                readCheck.setImageResource(R.drawable.ic_check_no);
                readHide.setVisibility(View.GONE);
                isReadExpanded = false;
            }
        } else if (v == subtractIconRead) {
            handSub(editDayRead, readTv);
        } else if (v == plusIconRead) {
            handPlus(editDayRead, readTv);
        } else if (v == englishLayout) {
            if (!isEnglishExpanded) {
                englishLayout.setBackgroundResource(R.color.white);
                englishCheck.setImageResource(R.drawable.ic_check_yeah);
                englishHide.setVisibility(View.VISIBLE);
                isEnglishExpanded = true;
            } else {
                englishLayout.setBackgroundResource(R.color.background_skin_color);
                englishCheck.setImageResource(R.drawable.ic_check_no);
                englishHide.setVisibility(View.GONE);
                isEnglishExpanded = false;
            }
        } else if (v == subtractIconEnglish) {
            handSub(editDayEnglish, englishTv);
        } else if (v == plusIconEnglish) {
            handPlus(editDayEnglish, englishTv);
        } else if (v == meditationLayout) {
            if (!isMeditationExpanded) {
                meditationLayout.setBackgroundResource(R.color.white);
                meditationCheck.setImageResource(R.drawable.ic_check_yeah);
                meditationHide.setVisibility(View.VISIBLE);
                isMeditationExpanded = true;
            } else {
                meditationLayout.setBackgroundResource(R.color.background_skin_color);
                meditationCheck.setImageResource(R.drawable.ic_check_no);
                meditationHide.setVisibility(View.GONE);
                isMeditationExpanded = false;
            }
        } else if (v == subtractIconMeditation) {
            handSub(editDayMeditation, meditationTv);

        } else if (v == plusIconMeditation) {
            handPlus(editDayMeditation, meditationTv);
        } else if (v == diaryLayout) {
            if (!isDiaryExpanded) {
                diaryLayout.setBackgroundResource(R.color.white);
                diaryCheck.setImageResource(R.drawable.ic_check_yeah);
                diaryHide.setVisibility(View.VISIBLE);
                isDiaryExpanded = true;
            } else {
                diaryLayout.setBackgroundResource(R.color.background_skin_color);
                diaryCheck.setImageResource(R.drawable.ic_check_no);
                diaryHide.setVisibility(View.GONE);
                isDiaryExpanded = false;
            }
        } else if (v == subtractIconDiary) {
            handSub(editDayDiary, diaryTv);

        } else if (v == plusIconDiary) {
            handPlus(editDayDiary, diaryTv);
        } else if (v == finishTextView) {
            LogUtils.d("ddddddddddd :finishtext is click%s", System.currentTimeMillis());
            // createEvents only starts the background save. The next screen opens at once, without
            // waiting for the inserts to finish.
            createEvents();
            LogUtils.d("ddddddddddd :after createevents%s", System.currentTimeMillis());
            // Launch extras, when present, are passed on so the next screen receives the same
            // input; otherwise null is passed.
            if (bundle != null) {
                JumpCenter.Jump2Activity(GuidanceActivity.this, EndGuidanceActivity.class, -1, bundle);
                finish();
            } else {
                JumpCenter.Jump2Activity(GuidanceActivity.this, EndGuidanceActivity.class, -1, null);
                finish();
            }
        } else if (v == skipTextView) {
            // Skip records its own analytics event and leaves without creating any events.
            MobclickAgent.onEvent(this, "guide_0_skipto1");
            if (bundle != null) {
                JumpCenter.Jump2Activity(GuidanceActivity.this, EndGuidanceActivity.class, -1, bundle);
                finish();
            } else {
                JumpCenter.Jump2Activity(GuidanceActivity.this, EndGuidanceActivity.class, -1, null);
                finish();
            }
        }
    }

    /**
     * Sets the defaults before the views exist: credit day 1, plan at 8, and the other daily rows
     * at 20. One popup reminder with 0 seconds advance fires at the start time; every event built
     * here gets its own copy of it.
     */
    private void initData() {
        mReminders = new ArrayList<KiwiReminder>();
        KiwiReminder kiwiReminder = new KiwiReminder();
        kiwiReminder.setAdvance(0);
        kiwiReminder.setUnit(KiwiReminder.TimeUnit.TimeUnitSec);
        kiwiReminder.setType(KiwiReminder.ReminderType.ReminderTypePopup);
        mReminders.add(kiwiReminder);
        currentDay = new Date();
        mEvents = new ArrayList<KiwiEvent>();
        creditDate = 1;
        planDate = 8;
        exerciseDate = 20;
        readDate = 20;
        englishDate = 20;
        meditationDate = 20;
        diaryDate = 20;
        today = new Date();
    }

    /**
     * Copies the editor values back into the int fields. The steppers change only the text, so the
     * text is the source of truth. For "20:00" the colon is at index 2, substring(0, 2) is "20",
     * and the field becomes 20. Each hour text must contain a colon, as every text this class
     * writes does. The credit text has no colon and is parsed whole.
     */
    private void updateData() {
        creditDate = LangUtils.parseInt(editDayCredit.getEditableText().toString());
        String editPlan = editDayPlan.getEditableText().toString();
        int plan = editPlan.indexOf(":");
        String editExercise = editDayExercise.getEditableText().toString();
        int exercise = editExercise.indexOf(":");
        String editRead = editDayRead.getEditableText().toString();
        int read = editRead.indexOf(":");
        String editEnglish = editDayEnglish.getEditableText().toString();
        int english = editEnglish.indexOf(":");
        String editMeditation = editDayMeditation.getEditableText().toString();
        int meditation = editMeditation.indexOf(":");
        String editDiary = editDayDiary.getEditableText().toString();
        int diary = editDiary.indexOf(":");
        planDate = LangUtils.parseInt(editPlan.substring(0, plan));
        exerciseDate = LangUtils.parseInt(editExercise.substring(0, exercise));
        readDate = LangUtils.parseInt(editRead.substring(0, read));
        englishDate = LangUtils.parseInt(editEnglish.substring(0, english));
        meditationDate = LangUtils.parseInt(editMeditation.substring(0, meditation));
        diaryDate = LangUtils.parseInt(editDiary.substring(0, diary));
    }

    private void createEvents() {

        // Must run first, because the int fields still hold initData's defaults until the edited
        // texts are read back.
        updateData();

        // These locals are shared by every row block. Each block that builds an event sets its own
        // title and type, and allDay stays false throughout.
        String detailTitle = null;
        KiwiEvent.EventType detailEventType = null;
        boolean allDay = false;
        String strDescString = null;
        if (isCreditExpanded) {
            detailTitle = getResources().getString(R.string.details1_credit_card);
            // Starts on creditDate of the current month at 20:00, whether or not that day has
            // already passed, and the monthly rule repeats it on the same day each month.
            Date dtStart = getThisMonthWithFixedDayWithDefaultHour(creditDate, defaultHourForcredit);
            Date dtEnd = getDtEnd(dtStart, reminderInterval);
            String repeatSummary = "FREQ=MONTHLY;";

            detailEventType = KiwiEvent.EventType.EventTypeNormal;
            KiwiEvent event = createEvent(detailTitle, dtStart, dtEnd, repeatSummary, strDescString, detailEventType,
                    allDay, mReminders);
            // The event is appended to mEvents, which may already hold events from an earlier
            // finish in this session.
            mEvents.add(event);
        }
        if (isCallExpanded) {
            // A call event needs at least one weekday. An expanded row with no day selected
            // produces nothing, and this check also keeps getDtStart from returning null here.
            if (isCallSun | isCallMon | isCallTues | isCallWedn | isCallThur | isCallFri | isCallSatur) {
                detailTitle = getResources().getString(R.string.details2_call_parents);
                detailEventType = KiwiEvent.EventType.EventTypeNormal;
                // For Monday and Thursday this gives "FREQ=WEEKLY;BYDAY=MO,TH", with the first
                // start on Monday of the current week at 12:00.
                String repeatSummary = getRepeatString(isCallSun, isCallMon, isCallTues, isCallWedn, isCallThur,
                        isCallFri, isCallSatur);
                Date dtStart = getDtStart(isCallSun, isCallMon, isCallTues, isCallWedn, isCallThur, isCallFri,
                        isCallSatur, defaultHourForCall);
                Date dtEnd = getDtEnd(dtStart, reminderInterval);

                KiwiEvent event = createEvent(detailTitle, dtStart, dtEnd, repeatSummary, strDescString,
                        detailEventType, allDay, mReminders);
                mEvents.add(event);
            }

        }
        if (isActiveExpanded) {
            detailTitle = getResources().getString(R.string.details2_exercize);
            detailEventType = KiwiEvent.EventType.EventTypeNormal;
            // Same rule as the call row: the title and type are set first, but an event is built
            // only when at least one activity day is selected, starting at 20:00.
            if (isActiveSun | isActiveMon | isActiveTues | isActiveWedn | isActiveThur | isActiveFri | isActiveSatur) {
                String repeatSummary = getRepeatString(isActiveSun, isActiveMon, isActiveTues, isActiveWedn,
                        isActiveThur, isActiveFri, isActiveSatur);
                Date dtStart = getDtStart(isActiveSun, isActiveMon, isActiveTues, isActiveWedn, isActiveThur,
                        isActiveFri, isActiveSatur, defaultHourForSportWeekday);
                Date dtEnd = getDtEnd(dtStart, reminderInterval);

                KiwiEvent event = createEvent(detailTitle, dtStart, dtEnd, repeatSummary, strDescString,
                        detailEventType, allDay, mReminders);
                mEvents.add(event);
            }
        }
        if (isMovieExpanded) {
            detailTitle = getResources().getString(R.string.details2_movie);
            detailEventType = KiwiEvent.EventType.EventTypeNormal;
            if (isMovieSun | isMovieMon | isMovieTues | isMovieWedn | isMovieThur | isMovieFri | isMovieSatur) {
                String repeatSummary = getRepeatString(isMovieSun, isMovieMon, isMovieTues, isMovieWedn, isMovieThur,
                        isMovieFri, isMovieSatur);
                Date dtStart = getDtStart(isMovieSun, isMovieMon, isMovieTues, isMovieWedn, isMovieThur, isMovieFri,
                        isMovieSatur, defaultHourForMovieWeekday);
                // Movie events use the two-hour interval, so a 20:00 start gets a minute argument
                // of 120 in getDtEnd.
                Date dtEnd = getDtEnd(dtStart, reminderIntervalForMovie);

                KiwiEvent event = createEvent(detailTitle, dtStart, dtEnd, repeatSummary, strDescString,
                        detailEventType, allDay, mReminders);
                mEvents.add(event);
            }
        }
        if (isPlanExpanded) {
            detailTitle = getResources().getString(R.string.details3_make_aplan);
            // Daily rows start today at the edited hour, with the minutes zeroed. planDate 8 gives
            // a start at 08:00 today, a one-hour length and a daily repeat.
            Date dtStart = getThisDayWithFixedHour(planDate);
            Date dtEnd = getDtEnd(dtStart, reminderInterval);

            allDay = false;
            String repeatSummary = "FREQ=DAILY";
            detailEventType = KiwiEvent.EventType.EventTypeNormal;
            KiwiEvent event = createEvent(detailTitle, dtStart, dtEnd, repeatSummary, strDescString, detailEventType,
                    allDay, mReminders);
            mEvents.add(event);
        }
        if (isExerciseExpanded) {
            detailTitle = getResources().getString(R.string.details3_exercize);
            // Exercise, reading, English, meditation and diary repeat the plan block exactly, each
            // with its own edited hour and title.
            Date dtStart = getThisDayWithFixedHour(exerciseDate);
            Date dtEnd = getDtEnd(dtStart, reminderInterval);
            allDay = false;
            String repeatSummary = "FREQ=DAILY";
            detailEventType = KiwiEvent.EventType.EventTypeNormal;
            KiwiEvent event = createEvent(detailTitle, dtStart, dtEnd, repeatSummary, strDescString, detailEventType,
                    allDay, mReminders);
            mEvents.add(event);
        }
        if (isReadExpanded) {
            detailTitle = getResources().getString(R.string.details3_read);
            Date dtStart = getThisDayWithFixedHour(readDate);
            Date dtEnd = getDtEnd(dtStart, reminderInterval);
            allDay = false;
            String repeatSummary = "FREQ=DAILY";
            detailEventType = KiwiEvent.EventType.EventTypeNormal;
            KiwiEvent event = createEvent(detailTitle, dtStart, dtEnd, repeatSummary, strDescString, detailEventType,
                    allDay, mReminders);
            mEvents.add(event);
        }
        if (isEnglishExpanded) {
            detailTitle = getResources().getString(R.string.details3_english);
            Date dtStart = getThisDayWithFixedHour(englishDate);
            Date dtEnd = getDtEnd(dtStart, reminderInterval);
            allDay = false;
            String repeatSummary = "FREQ=DAILY";
            detailEventType = KiwiEvent.EventType.EventTypeNormal;
            KiwiEvent event = createEvent(detailTitle, dtStart, dtEnd, repeatSummary, strDescString, detailEventType,
                    allDay, mReminders);
            mEvents.add(event);
        }
        if (isMeditationExpanded) {
            detailTitle = getResources().getString(R.string.details3_meditation);
            Date dtStart = getThisDayWithFixedHour(meditationDate);
            Date dtEnd = getDtEnd(dtStart, reminderInterval);
            allDay = false;
            String repeatSummary = "FREQ=DAILY";
            detailEventType = KiwiEvent.EventType.EventTypeNormal;
            KiwiEvent event = createEvent(detailTitle, dtStart, dtEnd, repeatSummary, strDescString, detailEventType,
                    allDay, mReminders);
            mEvents.add(event);
        }
        if (isDiaryExpanded) {
            detailTitle = getResources().getString(R.string.details3_diary);
            Date dtStart = getThisDayWithFixedHour(diaryDate);
            Date dtEnd = getDtEnd(dtStart, reminderInterval);
            allDay = false;
            String repeatSummary = "FREQ=DAILY";
            detailEventType = KiwiEvent.EventType.EventTypeNormal;
            KiwiEvent event = createEvent(detailTitle, dtStart, dtEnd, repeatSummary, strDescString, detailEventType,
                    allDay, mReminders);
            mEvents.add(event);
        }

        // Any built event starts the background save, which reports the count itself. With no
        // events, an analytics event with an activity count of 0 records that nothing was added.
        if (LangUtils.isNotEmpty(mEvents)) {
            new saveEventAsyncTask().execute();
        } else {
            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("activity", String.valueOf(0));
            FlurryAgent.onEvent("add_activity", parameters);
            MobclickAgent.onEvent(GuidanceActivity.this, "add_activity", parameters);
        }
    }

    /**
     * Chooses the first occurrence of a weekly event. It takes the earliest selected day in
     * Monday-to-Saturday order within the current week, and uses Sunday only when no other day is
     * selected. The numbers passed on are Calendar weekday constants, SUNDAY 1 through SATURDAY 7.
     * It returns null when no day is selected.
     */
    private Date getDtStart(final boolean su, final boolean mo, final boolean tu, final boolean we,
            final boolean th, final boolean fr, final boolean sa, final int defaultHour) {
        Date dtStart = null;

        if (!(su | mo | tu | we | th | fr | sa)) {
            dtStart = null;

        } else {
            if (mo) {
                // Monday has priority, so with Monday and Saturday both selected the start is
                // Monday, constant 2, and the weekly rule supplies the Saturdays.
                dtStart = getThisWeekWithFixedDayWithDefaultHour(2, defaultHour);
            } else if (tu) {
                dtStart = getThisWeekWithFixedDayWithDefaultHour(3, defaultHour);
            } else if (we) {
                dtStart = getThisWeekWithFixedDayWithDefaultHour(4, defaultHour);
            } else if (th) {
                dtStart = getThisWeekWithFixedDayWithDefaultHour(5, defaultHour);
            } else if (fr) {
                dtStart = getThisWeekWithFixedDayWithDefaultHour(6, defaultHour);
            } else if (sa) {
                dtStart = getThisWeekWithFixedDayWithDefaultHour(7, defaultHour);
            } else if (su) {
                // Sunday alone: if today is a Sunday, 1 selects a Sunday in the current week.
                // Otherwise 8 asks getThisWeekWithFixedDayWithDefaultHour for the Sunday one week
                // further on.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(today);
                int dayofWeek = calendar.get(Calendar.DAY_OF_WEEK);
                if (dayofWeek == Calendar.SUNDAY) {
                    dtStart = getThisWeekWithFixedDayWithDefaultHour(1, defaultHour);
                } else {
                    dtStart = getThisWeekWithFixedDayWithDefaultHour(8, defaultHour);
                }
            }
        }
        return dtStart;
    }

    /**
     * Builds an iCalendar weekly rule that lists the selected days in Monday-to-Sunday order, with
     * shouldDot adding a comma before every day after the first. Monday, Friday and Sunday give
     * "FREQ=WEEKLY;BYDAY=MO,FR,SU"; a lone Sunday gives "FREQ=WEEKLY;BYDAY=SU"; no selected day
     * gives null.
     */
    private String getRepeatString(final boolean su, final boolean mo, final boolean tu, final boolean we,
            final boolean th, final boolean fr, final boolean sa) {
        String repeatString;
        repeatString = "FREQ=WEEKLY;BYDAY=";
        boolean shouldDot = false;

        if (!(su | mo | tu | we | th | fr | sa)) {
            repeatString = null;
        } else {
            if (mo) {
                repeatString += "MO";

                shouldDot = true;

            }
            if (tu) {
                repeatString += (shouldDot ? ",TU" : "TU");

                shouldDot = true;

            }
            if (we) {
                repeatString += (shouldDot ? ",WE" : "WE");

                shouldDot = true;

            }
            if (th) {
                repeatString += (shouldDot ? ",TH" : "TH");

                shouldDot = true;

            }
            if (fr) {
                repeatString += (shouldDot ? ",FR" : "FR");

                shouldDot = true;

            }
            if (sa) {
                repeatString += (shouldDot ? ",SA" : "SA");

                shouldDot = true;

            }
            if (su) {
                repeatString += (shouldDot ? ",SU" : "SU");

            }
            LogUtils.d("ddddddddddddd repeatString:%s", repeatString);
        }
        return repeatString;
    }

    /**
     * Moves currentDay to the given day of its own month at the given hour and zeroes the minutes,
     * seconds and milliseconds. Day 15 at hour 20 gives the 15th of this month at 20:00. The
     * credit steppers keep the day in 1..28, which exists in every month.
     */
    private Date getThisMonthWithFixedDayWithDefaultHour(final int day, final int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDay);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();

    }

    /**
     * Keeps currentDay's date, replaces the hour and zeroes the smaller fields. Hour 20 gives
     * 20:00 today even if that time has already passed.
     */
    private Date getThisDayWithFixedHour(final int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDay);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Rebuilds the start with minute + interval as the minute argument and 0 seconds. Every start
     * built here has minute 0, so the argument is 60 for most rows and 120 for movies; carrying
     * those minutes into hours is left to LangUtils.getDate. Inside this method, the local min and
     * the parameter hide the fields of the same names.
     */
    private Date getDtEnd(Date dtStart, final int reminderInterval) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dtStart);
        int min = calendar.get(Calendar.MINUTE);
        min += reminderInterval;
        Date dtEnd = LangUtils.getDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), min, 0);
        return dtEnd;
    }

    /**
     * Sets the weekday within currentDay's week and applies the given hour. Which dates count as
     * the current week follows the first day of week of the Calendar's default locale.
     */
    private Date getThisWeekWithFixedDayWithDefaultHour(int day, final int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDay);
        // Days above 7 first add whole weeks. For 8, 8 / 7 is 1 added week and 8 % 7 is 1, so the
        // result is Sunday a week on. day / 7 is already integer division, so floor has nothing
        // left to round.
        if (day > 7) {
            int week = (int) Math.floor(day / 7);
            day %= 7;
            calendar.add(Calendar.WEEK_OF_YEAR, week);
        }
        calendar.set(Calendar.DAY_OF_WEEK, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Builds an unsaved event with a new UID, timestamps from currentDay, the given start and end,
     * title, type, an optional recurrence rule and its own copies of the reminders. It returns
     * null when dtStart is null or the event manager is not set.
     */
    private KiwiEvent createEvent(final String title, final Date dtStart, final Date dtEnd,
            final String repeatSummary, final String strDescString, final KiwiEvent.EventType eventType,
            final boolean allDay, final ArrayList<KiwiReminder> mReminders) {
        KiwiEvent mNewEvent = null;
        if (dtStart != null && KiwiManager.eventManager != null) {
            Date currentDay = this.currentDay;
            Date lastModified = currentDay;
            Date created = lastModified;
            mNewEvent = new KiwiEvent();
            // Each call draws a new UID from the event manager, so every row gets a distinct event
            // even when rows share a title or time.
            mNewEvent.setUid2445(KiwiManager.eventManager.generateUID2445());
            mNewEvent.setDtStamp(currentDay);
            mNewEvent.setLastModified(lastModified);
            mNewEvent.setCreated(created);
            mNewEvent.setDirty(true);
            mNewEvent.setDeleted(false);
            mNewEvent.setSequence(0);
            // A provisional start of now and a one-hour duration are set first. The real start and
            // end are assigned further down, and first and last dates are recorded again after
            // that.
            mNewEvent.setDtStart(currentDay);
            mNewEvent.setDuration(3600000L);

            mNewEvent.setFirstDate(mNewEvent.getDtStart());
            mNewEvent.setLastDate(mNewEvent.getDtEnd());
            LogUtils.d("dddddddddd mNewEvent.getDtStart():%s mNewEvent.getDtEnd():%s", mNewEvent.getDtStart(),
                    mNewEvent.getDtEnd());
            // Every caller in this class passes allDay as false, so the else branch runs. The
            // all-day branch would stretch the start's day from its beginning to its end.
            if (allDay) {
                Date dtAlldayStart = null;
                Date dtAlldayEnd = null;
                boolean dtAllDayStartSetted = false;
                boolean dtAllDayEndSetted = false;
                if (!dtAllDayStartSetted) {
                    dtAlldayStart = LangUtils.cc_dateByMovingToBeginningOfDay(dtStart);
                }
                mNewEvent.setDtStart(dtAlldayStart);

                if (!dtAllDayEndSetted) {
                    dtAlldayEnd = LangUtils.cc_dateByMovingToEndOfDay(dtStart);
                }

                mNewEvent.setDtEnd(dtAlldayEnd);
                mNewEvent.setAllDay(allDay);
            } else {
                mNewEvent.setDtStart(dtStart);
                mNewEvent.setDtEnd(dtEnd);
                mNewEvent.setAllDay(allDay);
            }
            // First and last dates are read again after the real start and end are set, so they
            // replace the provisional values recorded above.
            mNewEvent.setFirstDate(mNewEvent.getDtStart());
            mNewEvent.setLastDate(mNewEvent.getDtEnd());
            String uid2445 = mNewEvent.getUid2445();
            // The recurrence ID is read before any rule is set. Each reminder copy below is tied
            // to this UID and this ID.
            String rid = mNewEvent.getRecurrenceID();
            mNewEvent.setTitle(title);
            mNewEvent.setEventType(eventType);
            boolean isRepeat = false;
            // Any non-empty summary counts as a rule. It becomes the event's RRULE, exclusions and
            // extra dates are cleared, and the event manager records the recurrence set on the
            // event.
            if (repeatSummary != null && repeatSummary.length() > 0) {
                isRepeat = true;
            }
            if (isRepeat) {
                mNewEvent.setExRule("");
                mNewEvent.setExDate(null);
                mNewEvent.setrDate(null);
                mNewEvent.setrRule(repeatSummary);
                KiwiRecurrenceSet rSet = new KiwiRecurrenceSet(mNewEvent);
                KiwiManager.eventManager.recordRecurrenceRule(rSet, mNewEvent);
            }
            // Each event gets its own copies of the reminders, tied to its UID and recurrence ID;
            // the reminder range follows the event's first and last dates.
            if (LangUtils.isNotEmpty(mReminders)) {
                ArrayList<KiwiReminder> reminders = new ArrayList<KiwiReminder>();
                for (int i = 0; i < mReminders.size(); i++) {
                    // Copies are needed because the template list is shared by every event, and
                    // each copy is given this event's identifiers.
                    KiwiReminder kiwiReminder = mReminders.get(i).copy();
                    kiwiReminder.setEventUID(uid2445);
                    kiwiReminder.setEventRID(rid);
                    reminders.add(kiwiReminder);
                }

                mNewEvent.setReminders(reminders);
                // Runs after the reminders are attached, so the manager sees the final reminder
                // list together with the first and last dates set above.
                KiwiManager.eventManager.recordReminderRangeInEvent(mNewEvent);
            }
        }
        return mNewEvent;
    }

    /**
     * Highlights a day toggle with the selected background and white text, or restores the plain
     * background and black text. Callers pass the flag's new value.
     */
    private void setWeekStyle(final TextView v, final boolean is) {
        if (is) {
            v.setBackgroundResource(R.drawable.ic_guidance_tv_bg_yeah);
            v.setTextColor(getResources().getColor(R.color.white));
        } else {
            v.setBackgroundResource(R.drawable.ic_guidance_tv_bg_no);
            v.setTextColor(getResources().getColor(R.color.black));
        }
    }

    /**
     * Saves mEvents off the main thread. showPd runs before the work starts, and dismissPd runs
     * afterwards on the main thread.
     */
    private class saveEventAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(final Void... params) {
            if (LangUtils.isNotEmpty(mEvents)) {
                HashMap<String, String> parameters = new HashMap<String, String>();
                // Reports how many events are being added, then sends one detail event for each
                // title inside the loop.
                parameters.put("activity", String.valueOf(mEvents.size()));
                FlurryAgent.onEvent("add_activity", parameters);
                MobclickAgent.onEvent(GuidanceActivity.this, "add_activity", parameters);
                // All inserts share one transaction. An insert id of 0 or less logs the event,
                // ends the transaction and returns at once. In that case the later events are not
                // inserted, and neither the refresh notification nor the receiver call runs.
                KiwiManager.databaseHelper.beginTransaction();
                for (KiwiEvent newEvent : mEvents) {
                    HashMap<String, String> detailParameters = new HashMap<String, String>();
                    detailParameters.put("detail", newEvent.getTitle());
                    FlurryAgent.onEvent("add_activity_detail", detailParameters);
                    MobclickAgent.onEvent(GuidanceActivity.this, "add_activity_detail", detailParameters);
                    long eventId = KiwiManager.databaseHelper.insertEvent(newEvent);
                    if (eventId <= 0) {
                        LogUtils.e("can't insert new event into database : %s", newEvent);
                        KiwiManager.databaseHelper.endTransaction();
                        return null;
                    }
                }
                // The transaction ends only after every insert has returned a positive id.
                KiwiManager.databaseHelper.endTransaction();
                // Listeners are told to refresh a fixed date range, and
                // LocalNotifyBroadcastReceiver is then given this activity to set up
                // notifications.
                Date dateStart = LangUtils.getDate(2013, 0, 1, 0, 0, 0);
                Date dateEnd = LangUtils.getDate(2016, 0, 1, 0, 0, 0);
                KiwiManager.eventManager.sendEventsRefreshNotification(dateStart, dateEnd);
                LocalNotifyBroadcastReceiver.setNoficationEvent(GuidanceActivity.this);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            showPd();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(final Void result) {
            dismissPd();
            super.onPostExecute(result);
        }
    }

    /**
     * Deletes from the Events table every row whose uid matches an event built in this session,
     * logging each result. It returns early when the database helper is missing or nothing was
     * built.
     */
    private void clearOldData() {
        if (KiwiManager.databaseHelper == null) {
            return;
        }

        if (LangUtils.isEmpty(mEvents)) {
            return;
        }
        for (KiwiEvent newEvent : mEvents) {
            String uid = newEvent.getUid2445();
            boolean result = KiwiManager.databaseHelper.deleteFromTable("Events",
                    LangUtils.format("%s = '%s'", "uid", uid), null);
            LogUtils.d("wwwwwwwwwwwwwwwwwwwww%s   uid = %s", result, uid);
        }
    }

    /**
     * Runs when the activity becomes visible again after being stopped without being destroyed.
     * Rows saved earlier are deleted and the list is emptied, so a later finish inserts only what
     * it builds then, not the earlier events a second time.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        clearOldData();
        mEvents.clear();
    }

    /**
     * Stops any hold-to-repeat timer, so stepping does not continue while the screen is not in the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * On press, starts the repeat timer with a code that names the stepper. The tens digit selects
     * the row (0 diary, 1 meditation, 2 English, 3 read, 4 exercise, 5 plan, 6 credit), and the
     * units digit the direction (0 down, 1 up). Release or cancel stops the timer. Returning false
     * lets the view still deliver its click, which performs the first step.
     */
    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: {
            LogUtils.w("wwwwwwwwwwwwww%s", "down");
            if (v == subtractIconDiary) {
                time(0);
            } else if (v == plusIconDiary) {
                time(1);
            } else if (v == subtractIconMeditation) {
                time(10);
            } else if (v == plusIconMeditation) {
                time(11);
            } else if (v == subtractIconEnglish) {
                time(20);
            } else if (v == plusIconEnglish) {
                time(21);
            } else if (v == subtractIconRead) {
                time(30);
            } else if (v == plusIconRead) {
                time(31);
            } else if (v == subtractIconExercise) {
                time(40);
            } else if (v == plusIconExercise) {
                time(41);
            } else if (v == subtractIconPlan) {
                time(50);
            } else if (v == plusIconPlan) {
                time(51);
            } else if (v == subTractIconCredit) {
                time(60);
            } else if (v == plusIconCredit) {
                time(61);
            }
            break;
        }
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP: {
            LogUtils.w("wwwwwwwwwwwwww%s", "up");
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            break;
        }
        default:
            break;
        }
        return false;
    }

    /**
     * Creates a repeating task on a daemon timer thread that posts the code to handler, so the
     * steps run on the main thread. If a timer already exists, the new task is dropped, so only
     * one stepper repeats at a time. Holding a stepper for one second gives the click's step plus
     * about nine timer steps.
     */
    private void time(final int what) {
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                // The timer thread only forwards the code; the views are changed later on the
                // handler's thread.
                Message message = new Message();
                message.what = what;
                handler.sendMessage(message);
            }
        };
        if (timer == null) {
            timer = new Timer(true);
            timer.schedule(task, 200, 100); // 延时200ms后执行，每100ms执行一次
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper and runs the steps there. Each code maps to the same step that onClick performs for
     * that stepper.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
            case 0:
                handSub(editDayDiary, diaryTv);
                break;
            case 1:
                handPlus(editDayDiary, diaryTv);
                break;
            case 10:
                handSub(editDayMeditation, meditationTv);
                break;
            case 11:
                handPlus(editDayMeditation, meditationTv);
                break;
            case 20:
                handSub(editDayEnglish, englishTv);
                break;
            case 21:
                handPlus(editDayEnglish, englishTv);
                break;
            case 30:
                handSub(editDayRead, readTv);
                break;
            case 31:
                handPlus(editDayRead, readTv);
                break;
            case 40:
                handSub(editDayExercise, exerciseTv);
                break;
            case 41:
                handPlus(editDayExercise, exerciseTv);
                break;
            case 50:
                handSub(editDayPlan, planTv);
                break;
            case 51:
                handPlus(editDayPlan, planTv);
                break;
            case 60:
                handSub1(editDayCredit, creditTv);
                break;
            case 61:
                handPlus1(editDayCredit, creditTv);
                break;
            default:
                break;
            }
        }
    };

    /**
     * Steps an hour editor down by one and refreshes its label. The hour before the colon is
     * parsed, and if it is not a number, 8 is used before stepping, giving 7. 0 wraps to 23.
     */
    private void handSub(final EditText et, final TextView tv) {

        String tmpStr = et.getText().toString();
        // The text must contain a colon, and the editors are only ever written with the ":00"
        // suffix.
        int index = tmpStr.indexOf(":");
        int date = 8;
        try {
            date = Integer.parseInt(tmpStr.substring(0, index));
        } catch (NumberFormatException e) {
        }
        if (date == 0) {
            date = 23;
        } else {
            date -= 1;
        }
        et.setText(date + min);

        // Hours above 12 use the afternoon text with hour - 12, and every other hour uses the
        // morning text. So 13 shows afternoon 1, 12 shows morning 12, and 0 shows morning 0.
        if (date > 12) {
            tv.setText(String.format(time, afternoon, date - 12));
        } else {
            tv.setText(String.format(time, morning, date));

        }
    }

    /**
     * Mirror of handSub: 23 wraps to 0, and any other hour rises by one. 12 stepping up gives 13,
     * shown as afternoon 1.
     */
    private void handPlus(final EditText et, final TextView tv) {
        String tmpStr = et.getText().toString();
        int index = tmpStr.indexOf(":");
        int date = 8;
        try {
            date = Integer.parseInt(tmpStr.substring(0, index));
        } catch (NumberFormatException e) {
        }
        if (date == 23) {
            date = 0;
        } else {
            date += 1;
        }
        et.setText(date + min);
        if (date > 12) {
            tv.setText(String.format(time, afternoon, date - 12));
        } else {
            tv.setText(String.format(time, morning, date));
        }
    }

    /**
     * Steps the credit day down, with 1 wrapping to 28. Text that does not parse falls back to 8,
     * which then becomes 7. The label uses the month reminder format with the new day.
     */
    private void handSub1(final EditText et, final TextView tv) {
        String tmpStr = et.getText().toString();

        int date = 8;
        try {
            date = Integer.parseInt(tmpStr);
        } catch (NumberFormatException e) {
        }

        if (date == 1) {
            date = 28;
        } else {
            date -= 1;
        }

        et.setText(String.valueOf(date));

        tv.setText(String.format(getResources().getString(R.string.time_month_reminder), date));

    }

    /**
     * Steps the credit day up, with 28 wrapping to 1. Text that does not parse becomes 8, which
     * then becomes 9. The editor and the label always show the same number.
     */
    private void handPlus1(final EditText et, final TextView tv) {
        String tmpStr = et.getText().toString();

        int date = 8;
        try {
            date = Integer.parseInt(tmpStr);
        } catch (NumberFormatException e) {
        }

        if (date == 28) {
            date = 1;
        } else {
            date++;
        }
        et.setText(String.valueOf(date));
        tv.setText(String.format(getResources().getString(R.string.time_month_reminder), date));
    }
}
