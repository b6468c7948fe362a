/*
 * Shows one day of the Chinese lunar almanac next to a pet fish that the user feeds once a day and
 * releases to send a wish. onCreate runs init, which works out the date to show and its almanac
 * row, decodes the 48 animation frames, loads the stored pets in getPetAsyncTask, and sets up the
 * Rebound spring and the WeChat API. The task's onPostExecute then runs initData, initUI and
 * updateUI, or it saves a default pet and lets savePetAsyncTask bind the views instead. Clicks,
 * onResume and both tasks read and write the shared fields kiwiFish, pets, alreadyFeed and
 * currentDay. At five HP the release button opens a share dialog that posts to the share URL and
 * sends a WeChat web page; the next onResume then raises a new fish.
 */
package com.draviria.pet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.teltelix.calendar.R;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;
import com.draviria.base.BaseActivity;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.Constant;
import com.draviria.utils.IOUtils;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.Lunar;
import com.draviria.utils.SysUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.utils.WebUtils;
import com.draviria.web.UrlRequest;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The activity is its own spring listener, which scales the share targets. It is also the click
 * listener for the buttons, triangles and guidance views, and the listener of the shared fade-out
 * animation, whose end cancels the current dialog.
 */
public class KiwiFishActivity extends BaseActivity implements SpringListener, View.OnClickListener, Animation.AnimationListener
{
    private TextView lunarTextView;
    private TextView lunarYearTextView;
    private TextView lunarMonthTextView;
    private TextView lunarDayTextView;

    private TextView yiTextView;

    private TextView jiTextView;
    private View view;
    private TextView fishNameTextView;

    /**
     * Set to "now" by initTime and moved forward by onResume when a day has passed. Feeding logic
     * measures the pet's raise date against this value.
     */
    private Date currentDay;

    private TextView releaseTextView;
    private RelativeLayout leftTriangle;
    private LinearLayout rightTriangle;

    private ImageView fishImageView;
    private ImageView heartImageView1;
    private ImageView heartImageView2;
    private ImageView heartImageView3;
    private ImageView heartImageView4;
    private ImageView heartImageView5;

    private AnimationDrawable animationDrawable;

    private Button gotItButton;
    private Button feedButton;
    private Button releaseButton;
    private GridView gridView;

    private final int maxHP = 5;

    /**
     * Multiplied by the item width to give the strip's scroll offset. HorizontalScrollView clamps
     * the offset to its content, so the counter itself can run past the ends.
     */
    private int scrollIndex = 0;
    /**
     * Width of one wish cell, passed through ViewUtils.rp wherever it is used.
     */
    private final int itemWidth = 57;
    /**
     * True once the fish counts as fed for currentDay. It makes the feed button show a message
     * instead of adding HP.
     */
    private boolean alreadyFeed = false;
    private boolean fishIsChanged = false;
    
    /**
     * Milliseconds a popup stays fully visible before outAnimation starts fading it.
     */
    private final int delay = 2000;
    
    /**
     * Daemon timer that drives the fish frames. It is created once by initTime and cancelled in
     * onDestroy.
     */
    private Timer mTimer;
    private TimerTask timerTask;
    
    private LinearLayout msgLayout;
    
    /**
     * Spring whose value is the scale of both share targets: end value 1 shows them and 0 shrinks
     * them away.
     */
    private Spring mSpring;
    private SpringSystem mSpringSystem;
    
    /**
     * Shared by every popup; because its listener is this activity, each time it ends
     * onAnimationEnd cancels whatever dialog dlg holds at that moment.
     */
    private Animation outAnimation;
    private Animation inAnimation;
    private Animation zoomAnimation;
    
    private RelativeLayout wishLightLayout;
    
    private LinearLayout fishGuidanceLayout;
    
    /**
     * Lets a tap on the guidance background start the fade-out only once.
     */
    private boolean dlgIsCancel;
    
    /**
     * Raw screen position of the last touch on the grid. It is recorded by the touch listener
     * before the item click handler reads it.
     */
    private int locX;
    private int locY;
    
    /**
     * Set after a feed so setFishHeart zooms the heart that was just filled.
     */
    private boolean hpIncrease = false;
    
    
    /**
     * Keeps the grid's slide-in animation in onWindowFocusChanged to a single run.
     */
    private boolean gridViewAnimationIsDone = false;
    private boolean initAniDrawble = false;
    /**
     * The pet being shown, which is the last entry of pets after loading.
     */
    private KiwiPet kiwiFish;
    private Bitmap bmp;
    /**
     * The decoded animation frames. The timer cycles through them and onDestroy recycles them.
     */
    private ArrayList<Bitmap> bmps;
    
    /**
     * Current frame, kept in 0..47 by the timer task.
     */
    private int imageIndex = 0;
    private final int numOfPic = 48;
    
    private ImageView fishImageView2;

    /**
     * Almanac row for selectDate. When it is null, updateUI leaves the yi and ji texts untouched.
     */
    private HuangLi huangLi;
    private Lunar mLunar;

    private String lunarString;
    private String yiString;
    
    View mAllFriendsiView;
    View mfriendView;
    private IWXAPI wxApi;
    private HorizontalScrollView mHorizontalScrollView;
    /**
     * Number of wish strings, copied in init and used to cap the lit grid items and the release
     * count.
     */
    private int wishsSize;
    
    /**
     * All stored pets in database order, newest last. The release and share code derive the wish
     * index from its size.
     */
    private ArrayList<KiwiPet> pets;
    private Date raiseDate;
    private Date releaseDate;
    private int fishHP;
    private KiwiPet.PetType fishtType;
    private String uid2445;
    private Button addHp;
    private Button removeFish;
    /**
     * Day shown in the almanac: the Date passed under "current_date", or currentDay when the
     * intent has no extras.
     */
    private Date selectDate;
    private boolean fromResume = false;
    
    /**
     * setContentView must come before init, because the tasks that init starts call initUI, which
     * looks up views in this layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.d("ffffffffffff oncreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kiwi_fish);
        
        init();
    }

    
    /**
     * Runs from onCreate, and again from onResume when the notification preference is set. Each
     * run recomputes the dates, may show the guidance, decodes a new frame list, reloads the pets
     * and recreates the spring and WeChat API.
     */
    private void init(){
        LogUtils.d("fffffffff init");
        // wishStrings is declared further down, but as an instance field initializer it is already
        // filled before onCreate runs.
        wishsSize = wishStrings.length;
        initTime();
        
        // for guidance
        if(checkViewForFirstTime()){
            showGuidanceForFirstTime();
        }
        
        bmps = new ArrayList<Bitmap>();
        
        // the fish animation frames are consecutive drawable resources
        for (int i = 0; i < numOfPic; i++)
        {
            // Each frame is kept as a full Bitmap for the life of the activity, so all 48 stay in
            // memory until onDestroy recycles them.
            bmp = BitmapFactory.decodeResource(getResources(), 2130837672 + i);
            bmps.add(bmp);
        }
        
        initAnimation();
        // Loading runs off the UI thread. Until its onPostExecute calls initUI, the view fields
        // are still null.
        new getPetAsyncTask().execute();
        
        initSpring();
        
        // wechatShare needs this registered API for isWXAppInstalled and sendReq.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
    }
    
    /**
     * Loads the three animations used later. outAnimation reports to this activity, zoomAnimation
     * pulses a heart, and inAnimation is stretched to 1000 ms for the grid's slide-in.
     */
    private void initAnimation(){
        
        outAnimation = AnimationUtils.loadAnimation(this, R.anim.actout);
        outAnimation.setAnimationListener(this);
        
        zoomAnimation = AnimationUtils.loadAnimation(this, R.anim.act_zoom);

        inAnimation = AnimationUtils.loadAnimation(this, R.anim.actin);
        inAnimation.setDuration(1000);
    }
    
    /**
     * In Rebound's SpringConfig, the tension of 800 makes the share targets snap quickly and the
     * friction of 20 limits how much they overshoot.
     */
    private void initSpring(){
        
        mSpringSystem = SpringSystem.create();
        mSpring = mSpringSystem.createSpring();
        mSpring.addListener(this);
        SpringConfig config = new SpringConfig(TENSION, DAMPER);
        mSpring.setSpringConfig(config);
        
    }
    
    /**
     * Given null, it builds and saves a default pet. Otherwise it applies HP loss for missed days
     * to the loaded pet, measured from its raise date, which the feed handler resets to the
     * feeding day.
     */
    private void initData(KiwiPet petFish){
        if (petFish == null)
        {
            initDefaultData();
            
            savePetfish();
            
        }else{
            // abs makes the result independent of which date daysBetweenDate treats as later.
            int days = Math.abs(LangUtils.daysBetweenDate(currentDay, petFish.getRaiseDate()));
            
            // Fed on currentDay already, so feeding stays blocked.
            if(days < 1){
                alreadyFeed = true;
            }
            
            // hp drops for every missed day
            if(days > 1){
                if(petFish.getHp() < 5){
                    // Each day beyond the first costs one HP, floored at 0. For example, HP 3 and
                    // a raise date three days back gives 3-3+1 = 1. A one-day gap changes nothing
                    // and leaves feeding open; a full fish keeps its HP and is only marked as fed.
                    petFish.setHp(petFish.getHp()-days+1 > 0 ? petFish.getHp()-days+1:0);
                }else{
                    alreadyFeed = true;
                }
            }
        }   
    }
    /**
     * The sixty day names in cycle order from 甲子. getDaygz returns a name's position here as the
     * day index for the almanac lookup.
     */
    public final String[] ganZhiNameList =
        {
                "甲子", "乙丑", "丙寅", "丁卯", "戊辰", "己巳", "庚午", "辛未", "壬申", "癸酉", "甲戌", "乙亥",
                "丙子", "丁丑", "戊寅", "己卯", "庚辰", "辛巳", "壬午", "癸未", "甲申", "乙酉", "丙戌", "丁亥",
                "戊子", "己丑", "庚寅", "辛卯", "壬辰", "癸巳", "甲午", "乙未", "丙申", "丁酉", "戊戌", "己亥",
                "庚子", "辛丑", "壬寅", "癸卯", "甲辰", "乙巳", "丙午", "丁未", "戊申", "己酉", "庚戌", "辛亥",
                "壬子", "癸丑", "甲寅", "乙卯", "丙辰", "丁巳", "戊午", "己未", "庚申", "辛酉", "壬戌", "癸亥" };
    
    /**
     * Linear search for the Lunar day name among the 60 entries. A name not found falls back to 0,
     * so the almanac lookup still receives an index in range.
     */
    private int getDaygz(Date selectDate){
        Calendar c = Calendar.getInstance();
        c.setTime(selectDate);
        Lunar lunar = new Lunar(c);
        
        int pos = -1;
        for (int i = 0; i < 60; i++)
        {
            if(lunar.cyclicalDay().equals(ganZhiNameList[i])){
                pos = i;
                break;
            }
        }
        
        if(pos == -1){
            pos = 0;
        }
        
        return pos;
    }
    
    // index (0-11) of the day in the twelve-day cycle counted from Lichun
    private int getDayjx(Date selectDate){
        // The count starts from the number of days between the date and the Lichun date of its own
        // year.
        Date today = selectDate;
        Calendar c = Calendar.getInstance(); 
        c.setTime(today);
        Lunar lunar = new Lunar(c);
        
        int dayNum = LangUtils.daysBetweenDate(today, lunar.getLichunDate());
        int count = -1;
        
        // A negative count is computed again against the Lichun of the year before, with c moved
        // back one year.
        if(dayNum < 0){
            c.add(Calendar.YEAR, -1);
            Lunar newLunar = new Lunar(c);
            dayNum = LangUtils.daysBetweenDate(today, newLunar.getLichunDate());
        }
        
        // Empty unless the date itself is one of the twenty-four solar terms.
        String holiday = lunar.getChineseTwentyFourDay();
        
        if(LangUtils.isEmpty(holiday)){
            
            // Walks day by day from the first of the month up to and including the date, counting
            // the days that are solar terms. A Lunar is rebuilt for each day because the term name
            // depends on the date.
            Date firstDayOfMonth = LangUtils.cc_dateByMovingToFirstDayOfTheCurrentMonth(today);
            c.setTime(firstDayOfMonth);
            Lunar lunar1 = new Lunar(c);
            String tmp24Day = lunar1.getChineseTwentyFourDay();
            int count24Day = 0;
            while(LangUtils.daysBetweenDate(today, c.getTime()) >= 0){
                if(!LangUtils.isEmpty(tmp24Day)){
                    count24Day++;
                }
                
                c.add(Calendar.DATE, 1);
                Lunar lunar11 = new Lunar(c);
                tmp24Day = lunar11.getChineseTwentyFourDay();
            }
            
            // Only reached when selectDate is not a solar term. Otherwise count stays -1.
            count = (int) LangUtils.monthsBetweenDate(today, lunar.getLichunDate()) + count24Day - 1;
        }
        
        // Java's % keeps the sign of its left operand, so index lies in -11..11. Adding 2 and 12
        // before the final % maps it into 0..11: for example, dayNum 5 and count -1 give 6 and
        // then 8, while a difference of -3 gives 11.
        int index = (dayNum-count)%12;

        return (index+2+12) % 12;
    }
    
    /**
     * Fills currentDay, selectDate, huangLi, mLunar and lunarString, which updateUI reads. It
     * therefore has to run before any updateUI call.
     */
    private void initTime(){
        currentDay = new Date();

        LogUtils.d("fffffffffff currentDay:%s", currentDay);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        
        if(bundle != null){
            // The caller passes the day to show as a Serializable Date under the key current_date.
            selectDate = (Date) bundle.getSerializable("current_date");
        }else{
            selectDate = currentDay;
        }
        
        // The almanac row is looked up by the twelve-day index and the sixty-day index of
        // selectDate.
        huangLi = KiwiManager.databaseHelper.huangliWithGzAndJz(getDayjx(selectDate), getDaygz(selectDate));
        
        Calendar cal = Calendar.getInstance();
        cal.setTime(selectDate);
        mLunar = new Lunar(cal);

        lunarString = mLunar.getMonthAndDayNotLeap();
        
        // Each init restarts the fish animation from its first frame.
        imageIndex = 0;
        //add timer
        if(mTimer == null){
            // The timer is created once. A second init from onResume keeps the existing timer and
            // its scheduled task.
            mTimer = new Timer(true);
        }
    }
    
    /**
     * Binds views and listeners. Both tasks' onPostExecute can call it, so it may run more than
     * once; timeFishImageView still schedules only one task.
     */
    private void initUI(){
        
        gridView = (GridView) findViewById(R.id.grid);
        // fish view
        view = findViewById(R.id.View_fish_bg);
        fishNameTextView = (TextView) findViewById(R.id.textView_fish_name);
        
        heartImageView1 = (ImageView) findViewById(R.id.imageView_heart_1);
        heartImageView2 = (ImageView) findViewById(R.id.imageView_heart_2);
        heartImageView3 = (ImageView) findViewById(R.id.imageView_heart_3);
        heartImageView4 = (ImageView) findViewById(R.id.imageView_heart_4);
        heartImageView5 = (ImageView) findViewById(R.id.imageView_heart_5);
        
        releaseTextView = (TextView) findViewById(R.id.textView_time_to_release);
        
        fishImageView = (ImageView) findViewById(R.id.imageView_fish);
        
        feedButton = (Button) findViewById(R.id.Button_feed);
        
        releaseButton = (Button) findViewById(R.id.Button_release);
        
        // lunar
        lunarTextView = (TextView) findViewById(R.id.TextView_lunar);
        lunarYearTextView = (TextView) findViewById(R.id.textView_year);
        lunarMonthTextView = (TextView) findViewById(R.id.textView_month);
        lunarDayTextView = (TextView) findViewById(R.id.textView_day);
        
        leftTriangle = (RelativeLayout) findViewById(R.id.layout_left);
        rightTriangle = (LinearLayout) findViewById(R.id.layout_right);
        
        yiTextView = (TextView) findViewById(R.id.TextView_yi_cotent);

        jiTextView = (TextView) findViewById(R.id.TextView_ji_content);

        
        mHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.hs);
        
        leftTriangle.setOnClickListener(this);
        rightTriangle.setOnClickListener(this);
        
        feedButton.setOnClickListener(this);
        releaseButton.setOnClickListener(this);
        
        fishImageView.setOnClickListener(this);

        timeFishImageView();
    }
    
    /**
     * Refreshes the almanac texts and, for a non-null pet, the hearts, the wish strip, the feed
     * button and the release countdown. fromResume suppresses the heart zoom.
     */
    private void updateUI(KiwiPet petFish, boolean fromResume){
        
        // suitable and unsuitable activities of the day
        if(huangLi != null){
            yiTextView.setText(huangLi.getYi());
            jiTextView.setText(huangLi.getJi());
        }
        
        lunarTextView.setText(lunarString);
        
        lunarDayTextView.setText("· "+mLunar.cyclicalDay() + getResources().getString(R.string.date_title_day));
        
        lunarYearTextView.setText("· "+mLunar.cyclicalYear()+mLunar.animalsYear()+getResources().getString(R.string.date_title_year));
        
        lunarMonthTextView.setText("· "+mLunar.cyclicalMon() + getResources().getString(R.string.date_title_month));
        
        if (petFish != null)
        {
            setFishHeart(petFish.getHp(), fromResume);
            
            // The grid lights items according to how many pets exist.
            if(LangUtils.isNotEmpty(pets)){
                setGridView(pets.size());
            }else{
                setGridView(0);
            }
            
            // First-time users start with the grid hidden; onWindowFocusChanged later reveals it
            // with the slide-in.
            if(checkViewForFirstTime()){
                gridView.setVisibility(View.INVISIBLE);
            }else{
                gridView.setVisibility(View.VISIBLE);
            }
            
            // Fed today: the feed button shows its idle look. Fed earlier with HP under 5: it
            // shows its active look and feeding is allowed. A full fish keeps the idle look
            // without changing alreadyFeed.
            if(Math.abs(LangUtils.daysBetweenDate(currentDay, petFish.getRaiseDate())) < 1){
                alreadyFeed = true;
                feedButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_fish_iv));
            }else if(petFish.getHp() < 5){
                alreadyFeed = false;    
                feedButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_fish_iv_click));
            }else{
                feedButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_fish_iv));
            }
            
            // days to release
            int days = 5 - petFish.getHp();
            LogUtils.d("ffffffffffff days:%s", days);
            
            releaseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_fish_iv));
            
            // The remaining days are the missing hearts: HP 3 shows fish_feed_2, and HP 5 shows
            // fish_feed_5 and switches the release button to its active look. Any HP outside 0..5
            // leaves the text unchanged.
            if(days == 0){
                releaseTextView.setText(getResources().getString(R.string.fish_feed_5));
                releaseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_fish_iv_click));
            }else if(days == 1){
                releaseTextView.setText(getResources().getString(R.string.fish_feed_1));
            }else if(days == 2){
                releaseTextView.setText(getResources().getString(R.string.fish_feed_2));
            }else if(days == 3){
                releaseTextView.setText(getResources().getString(R.string.fish_feed_3));
            }else if(days == 4){
                releaseTextView.setText(getResources().getString(R.string.fish_feed_4));
            }else if(days == 5){
                releaseTextView.setText(getResources().getString(R.string.fish_feed_0));
            }
        }
    }
    
    /**
     * Fills the first size hearts and hollows the rest. The last filled heart zooms only after a
     * feed and not on resume, and a size outside 0..5 leaves all hearts as they were.
     */
    private void setFishHeart(int size, boolean fromResume){
        
        switch (size)
        {
            case 0:
                heartImageView1.setImageResource(R.drawable.ic_hollow_heart);
                heartImageView2.setImageResource(R.drawable.ic_hollow_heart);
                heartImageView3.setImageResource(R.drawable.ic_hollow_heart);
                heartImageView4.setImageResource(R.drawable.ic_hollow_heart);
                heartImageView5.setImageResource(R.drawable.ic_hollow_heart);
                break;
            case 1:
                heartImageView1.setImageResource(R.drawable.ic_heart);
                if(hpIncrease && !fromResume){
                    heartImageView1.startAnimation(zoomAnimation);
                }
                
                heartImageView2.setImageResource(R.drawable.ic_hollow_heart);
                heartImageView3.setImageResource(R.drawable.ic_hollow_heart);
                heartImageView4.setImageResource(R.drawable.ic_hollow_heart);
                heartImageView5.setImageResource(R.drawable.ic_hollow_heart);
                break;
            case 2:
                heartImageView1.setImageResource(R.drawable.ic_heart);
                heartImageView2.setImageResource(R.drawable.ic_heart);
                if(hpIncrease && !fromResume){
                    heartImageView2.startAnimation(zoomAnimation);
                }
                heartImageView3.setImageResource(R.drawable.ic_hollow_heart);
                heartImageView4.setImageResource(R.drawable.ic_hollow_heart);
                heartImageView5.setImageResource(R.drawable.ic_hollow_heart);
                break;
            case 3:
                heartImageView1.setImageResource(R.drawable.ic_heart);
                heartImageView2.setImageResource(R.drawable.ic_heart);
                heartImageView3.setImageResource(R.drawable.ic_heart);
                if(hpIncrease && !fromResume){
                    heartImageView3.startAnimation(zoomAnimation);
                }
                heartImageView4.setImageResource(R.drawable.ic_hollow_heart);
                heartImageView5.setImageResource(R.drawable.ic_hollow_heart);
                break;
            case 4:
                heartImageView1.setImageResource(R.drawable.ic_heart);
                heartImageView2.setImageResource(R.drawable.ic_heart);
                heartImageView3.setImageResource(R.drawable.ic_heart);
                heartImageView4.setImageResource(R.drawable.ic_heart);
                if(hpIncrease && !fromResume){
                    heartImageView4.startAnimation(zoomAnimation);
                }
                heartImageView5.setImageResource(R.drawable.ic_hollow_heart);
                break;
            case 5:
                heartImageView1.setImageResource(R.drawable.ic_heart);
                heartImageView2.setImageResource(R.drawable.ic_heart);
                heartImageView3.setImageResource(R.drawable.ic_heart);
                heartImageView4.setImageResource(R.drawable.ic_heart);
                heartImageView5.setImageResource(R.drawable.ic_heart);
                
                if(hpIncrease && !fromResume){
                    heartImageView5.startAnimation(zoomAnimation);
                }
                break;

            default:
                break;
        }
    }
    
    /**
     * Builds a Koi with 0 HP raised yesterday, so the day gap is 1 and the feed button is open
     * straight away. The release date is dateByAddingTimeDay(raiseDate, 4): a raise on the 9th
     * gives the 13th.
     */
    private void initDefaultData(){
        // pet raised since yesterday
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDay);
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        
        raiseDate = calendar.getTime();
        // fishtType and fishHP mirror the values put on the new pet.
        kiwiFish = KiwiManager.petManager.createKiwiPet(raiseDate);
        fishtType = KiwiPet.PetType.Koi;
        fishHP = 0;

        releaseDate = LangUtils.dateByAddingTimeDay(raiseDate, 4);
        
        kiwiFish.setPetType(fishtType);
        kiwiFish.setHp(fishHP);
        kiwiFish.setRaiseDate(raiseDate);
        kiwiFish.setReleaseDate(releaseDate);
        
    }
    
    /**
     * Saving runs in savePetAsyncTask, whose onPostExecute then binds the UI and adds the pet to
     * pets.
     */
    private void savePetfish(){
        new savePetAsyncTask().execute();
    }
    
    private void uploadFish(){
        
    }
    
    private void addFishHp(){
        fishHP = fishHP+1;
        
        if(fishHP >= 5){
            fishHP = 5;
        }
        
        kiwiFish.setHp(fishHP);
        
        new savePetAsyncTask().execute();
    }
    
    /**
     * Dispatches on the clicked view by equals, so views from the guidance dialog only match after
     * showGuidanceForFirstTime has assigned them.
     */
    @Override
    public void onClick(View v) {
        if(v.equals(rightTriangle)){
            scrollIndex++;
            // Moves the strip one item right; the left triangle below moves it one item back.
            mHorizontalScrollView.scrollTo(scrollIndex*ViewUtils.rp(itemWidth), 0);
            
        }else if(v.equals(leftTriangle)){
            scrollIndex--;
            mHorizontalScrollView.scrollTo(scrollIndex*ViewUtils.rp(itemWidth), 0);
        }else if(v.equals(feedButton)){
            feedButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_fish_iv));

            // already feed today
            if(alreadyFeed){
                if(kiwiFish.getHp() >= 5){
                    showAlreadyFeedMsg(true);
                }else{
                    showAlreadyFeedMsg(false);
                }
            }else{
                // raise the fish
                alreadyFeed = true;
                // The raise date is overwritten with the feeding day. initData and updateUI
                // measure missed days and the once-a-day rule from this date.
                kiwiFish.setRaiseDate(currentDay);
                // HP rises by one, capped at 5, and the pet is saved synchronously before the UI
                // refreshes.
                kiwiFish.setHp(kiwiFish.getHp()+1 >= 5? 5:kiwiFish.getHp()+1);
                KiwiManager.petManager.saveKiwiPet(kiwiFish);
                // The analytics event name carries the new HP, for example raise_3 after the third
                // feed.
                MobclickAgent.onEvent(this, "raise_"+String.valueOf(kiwiFish.getHp()));
                
                LogUtils.d("fffffffff raise num:%s", "raise_"+String.valueOf(kiwiFish.getHp()));
                
                hpIncrease = true;
                updateUI(kiwiFish, false);
                
                if(kiwiFish.getHp() >= 5){
                    showAlreadyFeedMsg(true);
                }
            }
        }else if(v.equals(releaseButton)){
            int hp = kiwiFish.getHp();
            
            // Releasing needs full HP; below that a warning popup points at the release button.
            if(hp < 5){
                showReleaseMsg();
            }else{
                
                // With more pets than wishes, no wish remains to send, so only a warning is shown.
                if(pets.size()  > wishsSize){
                    ViewUtils.showToast(getResources().getString(R.string.fish_share_warning), Toast.LENGTH_LONG);
                    
                    releaseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_fish_iv));
                }else{
                    HashMap<String, String> parameters = new HashMap<String, String>();
                    
                    if(pets != null && pets.size() <= wishStrings.length){
                        // The wish matches the current pet's position: with three pets,
                        // wishStrings[2] is sent.
                        parameters.put("free", wishStrings[pets.size()-1]);
                    }
                    
                    MobclickAgent.onEvent(this, "free", parameters);
                    LogUtils.d("ffffffffff free :%s", parameters);
                    share(kiwiFish);
                }
            }
        }else if(v.equals(fishImageView)){
            
        }else if(v.equals(gotItButton)){
            // Hides the guidance contents and fades out the light layout. When outAnimation ends,
            // onAnimationEnd cancels the guidance dialog held in dlg.
            fishImageView2.setVisibility(View.INVISIBLE);
            msgLayout.setVisibility(View.INVISIBLE);
            wishLightLayout.startAnimation(outAnimation);
            outAnimation.setFillAfter(true);
            outAnimation.setAnimationListener(this);
        }else if(v.equals(fishGuidanceLayout)){
            // A background tap does the same as the button, but dlgIsCancel limits it to the first
            // tap.
            if(!dlgIsCancel){
                fishImageView2.setVisibility(View.INVISIBLE);
                msgLayout.setVisibility(View.INVISIBLE);
                wishLightLayout.startAnimation(outAnimation);
                outAnimation.setFillAfter(true);
                
                dlgIsCancel = true;
            }
        }
    };
    
    /**
     * Places the popup to the left of the feed button and picks the text by whether the fish is
     * full.
     */
    private void showAlreadyFeedMsg(boolean full){
        int[] loc = getLocation(feedButton, 190, 40);
        
        if(full){
            showToast(getResources().getString(R.string.fish_can_release), loc[0], loc[1], R.layout.fish_warning);
        }else{
            showToast(getResources().getString(R.string.fish_already_feed), loc[0], loc[1], R.layout.fish_warning);
        }
    }
    
    /**
     * Position for a dialog placed left of the view and vertically centered on it.
     * @param v the anchor view
     * @param layoutWidth rp layout width
     * @param layoutHeight rp layout height
     * @return x and y of the dialog
     */
    private int[] getLocation(View v, int layoutWidth, int layoutHeight){
        int[] locForDialog = new int[2];
        
        int[] loc = ViewUtils.getLocation(v);
        int x,y;
        
        Rect frame = new Rect();
        // status bar height
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        
        x = loc[0] - ViewUtils.rp(layoutWidth);
        // Screen y of the view's middle, minus half the popup and the status bar. With a top of
        // 500, loc[3] of 40, a popup height of 80 and a status bar of 50, y = 500+20-40-50 = 430.
        y = loc[1] + loc[3]/2 - ViewUtils.rp(layoutHeight)/2 - statusBarHeight;
        
        locForDialog[0] = x;
        locForDialog[1] = y;
        
        return locForDialog;
    }
    
    private AlertDialog dlg;
    /**
     * Not an Android Toast: this is an AlertDialog with layoutId as its content, placed at x and
     * y. It is kept in dlg so the fade-out's end cancels it.
     */
    private void showToast(String text, int x, int y, int layoutId){
        dlg = new AlertDialog.Builder(this).create();
        // show comes first because the AlertDialog installs its own content the first time it is
        // shown, which would replace a layout set earlier.
        dlg.show();
        
        dlg.setCanceledOnTouchOutside(true);
        
        Window window = dlg.getWindow();
        window.setContentView(layoutId);
        
        WindowManager.LayoutParams lp = window.getAttributes();
        
        // With TOP|LEFT gravity, lp.x and lp.y are offsets from the window's top-left corner.
        window.setGravity(Gravity.TOP|Gravity.LEFT);
        
        lp.x = x;
        lp.y = y;

        window.setAttributes(lp);
        
        dlg.getWindow().setLayout(ViewUtils.rp(209), LinearLayout.LayoutParams.WRAP_CONTENT);
        
        final  LinearLayout linearLayout = (LinearLayout) window.findViewById(R.id.linearLayout1);
        final TextView textView = (TextView) window.findViewById(R.id.textView_warning);
        final ImageView imageView = (ImageView) window.findViewById(R.id.imageView1);
        
        textView.setText(text);
        
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.cancel();
            }
        });
        
        // After delay, the body and arrow fade out with the shared animation, and its end then
        // cancels dlg.
        ViewUtils.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                linearLayout.startAnimation(outAnimation);
                imageView.startAnimation(outAnimation);
                outAnimation.setFillAfter(true);
            }
        }, delay);
    }
    
    /**
     * Same placement as the feed message, anchored on the release button.
     */
    private void showReleaseMsg(){
        int[] loc = getLocation(releaseButton, 190, 40);
        showToast(getResources().getString(R.string.fish_release_warning), loc[0], loc[1], R.layout.fish_warning);
    }
    
    /**
     * Returns true until the preference holds exactly "fish_guidance_value".
     */
    private boolean checkViewForFirstTime(){
        String checkString = IOUtils.getPreferenceValue("fish_guidance_key");
        
        if (LangUtils.isEmpty(checkString) || !"fish_guidance_value".equals(checkString))
        {
            return true;
        }
        
        return false;
    }
    
    /*show guidance for the first time*/
    private void showGuidanceForFirstTime(){
        // Reset so the first background tap can dismiss the guidance.
        dlgIsCancel = false;
        
        // Stored in dlg so the fade-out started by onClick ends by cancelling this dialog.
        dlg = new AlertDialog.Builder(this).create();
        dlg.show();

        dlg.setCanceledOnTouchOutside(true);
        Window window = dlg.getWindow();
        
        // set the layout of dlg
        window.setContentView(R.layout.fish_guidance);
        WindowManager.LayoutParams lp = window.getAttributes();
        
        window.setGravity(Gravity.TOP|Gravity.LEFT);
        // set size of dialog
        dlg.getWindow().setLayout(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        
        // These views are found in the dialog window and kept as fields, so the activity's onClick
        // can compare against them.
        gotItButton = (Button) window.findViewById(R.id.button_got_it);
        gotItButton.setOnClickListener(this);
    
        fishGuidanceLayout = (LinearLayout) window.findViewById(R.id.fish_guidance_layout);
        fishGuidanceLayout.setOnClickListener(this);
    
        
        wishLightLayout =  (RelativeLayout) window.findViewById(R.id.Layout_wish_light);
        
        msgLayout = (LinearLayout) window.findViewById(R.id.layout_msg);
        
        fishImageView2 = (ImageView) window.findViewById(R.id.imageView_fish1);

    }
    
    private void share(KiwiPet petFish){
        showShareDialog();
    }
    
    /**
     * Full-screen dialog with a friend target and a timeline target. The local dlg shadows the
     * field, so the shared fade-out never closes this dialog.
     */
    private void showShareDialog(){
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.show();

        dlg.setCanceledOnTouchOutside(true);
        final int screenWidth = SysUtils.WIDTH;
        final Window window = dlg.getWindow();
        // set the layout of dlg
        window.setContentView(R.layout.share_event);
        final int height = SysUtils.HEIGHT;
        
        // Stretched to SysUtils.WIDTH by SysUtils.HEIGHT only when both are positive; otherwise
        // the dialog keeps its default size.
        if(height > 0 && screenWidth > 0){
            dlg.getWindow().setLayout(screenWidth, height);
        }

        window.setGravity(Gravity.CENTER);
        
        final LinearLayout linearLayoutShareLayout = (LinearLayout) window.findViewById(R.id.linearLayout_share);
        final LinearLayout linearLayoutShareToFriend = (LinearLayout) window.findViewById(R.id.linearLayout_friend);
        final LinearLayout linearLayoutShareToALL = (LinearLayout) window.findViewById(R.id.linearLayout_all);
    
        // Kept in fields because onSpringUpdate scales these two views.
        mfriendView = linearLayoutShareToFriend;
        mAllFriendsiView = linearLayoutShareToALL;
        
        // The spring starts at Rebound's default value of 0, so the targets grow from nothing to
        // full size.
        mSpring.setEndValue(1);
        
        linearLayoutShareToFriend.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mSpring.setEndValue(0);
                KiwiManager.shareManager.setSharePet(kiwiFish);
                KiwiManager.shareManager.setContext(KiwiFishActivity.this);
                // Flag 0 asks wechatShare for the chat-session scene.
                shareKiwiPet(kiwiFish, 0);
                dlg.cancel();
            }
        });
        linearLayoutShareToALL.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                KiwiManager.shareManager.setSharePet(kiwiFish);
                KiwiManager.shareManager.setContext(KiwiFishActivity.this);
                // Flag 1 asks for the timeline scene.
                shareKiwiPet(kiwiFish, 1);
                mSpring.setEndValue(0);
                dlg.cancel();
            }
        });
        linearLayoutShareLayout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // A tap outside both targets shrinks them and closes the dialog without sharing.
                mSpring.setEndValue(0);
         
                dlg.cancel();
            }
        });
    }

    /**
     * Posts the wish and a lunar date description to FISH_SHARE_URL and reads back a JSON "url".
     * Both callbacks go through ViewUtils.runInHandlerThread before showing a toast or calling
     * wechatShare.
     */
    private void shareKiwiPet(final KiwiPet petFish, final int flag)
    {
        try
        {
            UrlRequest r = new UrlRequest(new URL(Constant.FISH_SHARE_URL));
            r.setRequestMethod("POST");
            
            if(pets != null && pets.size() <= wishStrings.length) {
                r.addPostParam("word", wishStrings[pets.size()-1]);
            }
            
            // The description joins year, animal sign, month and day from mLunar, each followed by
            // its label and separated by "·".
            String timeDesc = mLunar.cyclicalYear()+mLunar.animalsYear()+getResources().getString(R.string.date_title_year)+
                    "·" + 
                    mLunar.cyclicalMon() + getResources().getString(R.string.date_title_month)+
                    "·"+
                    mLunar.cyclicalDay() + getResources().getString(R.string.date_title_day);
            
            r.addPostParam("timedesc", timeDesc);
            r.setDelegate(new UrlRequest.RequestDelegate()
            {

                @Override
                public void requestFailed(@CheckForNull
                UrlRequest failRequest, int statusCode)
                {
                    ViewUtils.runInHandlerThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ViewUtils.showToast(getString(R.string.send_failed), Toast.LENGTH_LONG);
                        }
                    });
                }

                @Override
                public void requestFinished(@CheckForNull
                UrlRequest finishedRequest)
                {
                    // Undecodable data becomes an empty string, which yields no url and so no
                    // share.
                    final String content = LangUtils.utf8String(finishedRequest.getData(), "");

                    JSONObject dict = WebUtils.parseJsonObject(content);
                    
                    LogUtils.d("fffffff dict:%s", dict.toString());
                    
                    final String url = WebUtils.getJsonString(dict, "url", null);
                    LogUtils.d("ffffffff urlstring:%s", url);
                    
                    ViewUtils.runInHandlerThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (LangUtils.isNotEmpty(url))
                            {
                                // An empty url quietly ends the share here, without the failure
                                // toast.
                                wechatShare(flag, url);
                            }
                        }
                    });
                }
            });

            r.start();
        }
        catch (Exception e)
        {
        }
    }
    
    private void wechatShare(final int flag, final String url)
    {
        if (url == null || url.length() == 0)
        {
            ViewUtils.runInHandlerThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ViewUtils.showToast(getString(R.string.send_failed), Toast.LENGTH_LONG);
                }
            });
            return;
        }

        // A missing app only produces a warning toast; the request is still built and sent.
        if (!wxApi.isWXAppInstalled())
            Toast.makeText(this, getString(R.string.warning_for_no_weixin), Toast.LENGTH_LONG).show();
        
        if (KiwiManager.shareManager.getSharePet()!= null)
        {
            // This flag makes the next onResume raise a new pet after the user returns from
            // sharing.
            KiwiManager.shareManager.setCanRaise(true);
        }
        
        WXWebpageObject webpage = new WXWebpageObject();
        LogUtils.d("fffffffff url:%s", url);
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        if(pets != null && pets.size() <= wishStrings.length) {
            // The title is the current pet's wish, and the description fills it into the
            // fish_free_title format.
            msg.title = wishStrings[pets.size()-1];
            msg.description = String.format(getResources().getString(R.string.fish_free_title), wishStrings[pets.size()-1]);
        }
        
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(selectDate);

        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_xuyuan);
        msg.setThumbImage(thumb);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds gives each request a distinct transaction string.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        wxApi.sendReq(req);
    }
    
    
    /**
     * A TimerTask on the timer's thread advances the frame, and a posted runnable shows it.
     * Copying the index into frame fixes the bitmap chosen at that tick.
     */
    private void timeFishImageView(){
        
        if(timerTask == null){
            timerTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    imageIndex++;
                    
                    if(imageIndex > 47){
                        imageIndex = 0;
                    }
                    final int frame = imageIndex;
                    
                    ViewUtils.runInHandlerThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            fishImageView.setImageBitmap(bmps.get(frame));
                        }
                    });
                }
            };
                
            // Starts after 200 ms with a tick every 42 ms, which is about 24 frames per second, so
            // the 48 frames loop in roughly 2 s.
            mTimer.schedule(timerTask, 200, 42);
        }
        
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
    }
    
    /**
     * One wish per released pet, used in order: pets.size()-1 picks the current one.
     */
    private final String[] wishStrings = {"身体健康", "心想事成", "蒸蒸日上", "出入平安", "财源广进", "步步高升", "好事连连", "家庭和睦", "笑口常开", "登峰造极"};
    
    /**
     * Builds the one-row wish strip. num is the pet count, capped at wishsSize+1, so at most every
     * item lights up: 12 pets become 11, which flowers all 10.
     */
    private void setGridView(int num) {
        LogUtils.d("ffffffffff num:%s", num);
        if(num > wishsSize){
            num = wishsSize+1;
        }
        
        LogUtils.d("ffffffffff wishsize:%s", wishsSize);
        
        final int number = num;
        
        int size = wishStrings.length;
        // The grid is as wide as all ten columns together, so it lays them out in one row inside
        // the horizontal scroll view.
        int gridviewWidth = size * ViewUtils.rp(57);
        int itemWidth = ViewUtils.rp(57);
        
        android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridviewWidth, android.widget.LinearLayout.LayoutParams.MATCH_PARENT);
        
        gridView.setLayoutParams(params); // 设置GirdView布局参数,横向布局的关键
        
        gridView.setColumnWidth(itemWidth); // 设置列表项宽
        gridView.setHorizontalSpacing(0); // 设置列表项水平间距
        gridView.setStretchMode(GridView.NO_STRETCH);
        gridView.setNumColumns(size); // 设置列数量=列表集合数
        
        List<String> wishList = new ArrayList<String>();
        for (int i = 0; i < wishStrings.length; i++)
        {
            wishList.add(wishStrings[i]);
        }
        
        GridViewAdapter adapter = new GridViewAdapter(getApplicationContext(), wishList, num);
        gridView.setAdapter(adapter);

        // Returns false so the click still fires after the raw touch point has been saved.
        gridView.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                locX = (int) event.getRawX();
                locY = (int) event.getRawY();
                return false;
            }
        });
        
        final int scrollx = mHorizontalScrollView.getScrollX();
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                String text;
                
                // With number 3, positions 0 and 1, the pets already past, show their wish text;
                // later positions show the warning.
                if(position < number-1){
                    text = String.format(getResources().getString(R.string.fish_light_wish), wishStrings[position]);
                }else{
                    text = getResources().getString(R.string.fish_light_wish_warning);
                }
                
                // Lifts the anchor 25 above the touch point.
                locY = locY-ViewUtils.rp(25);
                
                int[] loc = adjustGridViewItem(view, locX, locY);
                
                LogUtils.d("ffffffffff adjust touchx:%s :%s", loc[0], loc[1]);
                showLightClickToast(loc[0], loc[1], text);
            }
        });
    }
    
    /**
     * Snaps the touch x to the column under it, allowing for the scroll remainder; y is the item's
     * own top. With rp results of 57, 36 and 6, scroll 20 and touch 150: shift = -20, relativeX =
     * 114, (134/57)*57 = 114, so x = 114+28+36-6-20 = 152.
     */
    private int[] adjustGridViewItem(View v, int touchx, int touchy){
        
        int scrollx = mHorizontalScrollView.getScrollX();
        int maginLeft = ViewUtils.rp(36);
        int itemWidth = ViewUtils.rp(57);
        int adjust = ViewUtils.rp(6);
        
        LogUtils.d("ffffffffff itemwidth :%s", itemWidth);
        
        int[] loc = new int[2];
        int[] locItem = ViewUtils.getLocation(v);
        loc[1] = locItem[1];
        
        int relativeX = touchx - maginLeft;
        
        LogUtils.d("ffffffffff touchx:%s relative :%s scrollx:%s (relativeX / itemWidth):%s", touchx, relativeX, scrollx, relativeX / itemWidth);

        int shift = 0;
        
        // A remainder under half an item is treated as scrolled back; otherwise it counts as the
        // rest of the item ahead.
        if((scrollx%itemWidth) < itemWidth/2){
            
            shift = - scrollx%itemWidth;
        }else{
            
            shift = itemWidth-scrollx%itemWidth;
        }
        
        loc[0] = (relativeX-shift)/itemWidth*itemWidth + itemWidth/2 + maginLeft - adjust +  shift;
        
        return loc;
    }
    
    /**
     * Adapter over the wish texts. index is the number passed by setGridView, which decides which
     * items show a flower instead of a bulb.
     */
    public class GridViewAdapter extends BaseAdapter {
        List<String> list;
        int index = 0;
        Context context;
        
        public GridViewAdapter(Context _context, List<String> _list, int index) {
            this.list = _list;
            this.context = _context;
            this.index = index;
        }
        
        @Override
        public int getCount() {
            return list.size();
        }
        
        @Override
        public Object getItem(int position) {
            return list.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            
            // Rows are recycled through a ViewHolder kept in the view's tag.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.fish_wish_item, null);
                holder = new ViewHolder();
                
                holder.imageView = (ImageView) convertView
                        .findViewById(R.id.ImageView_light);
                holder.tv = (TextView) convertView
                        .findViewById(R.id.TextView_wish);
                
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            // With index 3, positions 0 and 1 get the flower and the rest get the bulb.
            if(position+1 < index){
                holder.imageView.setImageResource(R.drawable.ic_flower);
            }else{
                holder.imageView.setImageResource(R.drawable.ic_bulb);
            }
            
            holder.tv.setText(list.get(position));
            holder.tv.setOnClickListener(KiwiFishActivity.this);
            
            return convertView;
        }
        
        class ViewHolder {
            private ImageView imageView;
            private TextView tv;
        }
    }
    
    /**
     * Show the toast when clicking the light item
     * @param x x position of the item
     * @param y y position of the item
     * @param text text to show
     */
    private void showLightClickToast(int x, int y, final String text){
        
        // Shows at most one bubble at a time: nothing opens while dlg is still showing.
        if(dlg == null || !dlg.isShowing()){
            int imageWidth = ViewUtils.rp(14);
            int imageHeight = ViewUtils.rp(14);
            int maginTop = ViewUtils.rp(40);
            int maginTopForImage = ViewUtils.rp(40);
            
            dlg = new AlertDialog.Builder(this).create();
            dlg.show();
            
            dlg.setCanceledOnTouchOutside(true);
            final int screenWidth = SysUtils.WIDTH;
            final Window window = dlg.getWindow();
            
            // AbsoluteLayout lets the arrow and the bubble sit at exact pixel positions inside the
            // full-screen dialog.
            AbsoluteLayout abslayout = new AbsoluteLayout(this);
            
            // set the layout of dlg
            window.setContentView(abslayout);
       
            final int height = SysUtils.HEIGHT;
            
            if(height > 0 && screenWidth > 0){
                dlg.getWindow().setLayout(screenWidth, height);
            }
            
            // status bar height
            Rect frame = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            int top = frame.top;

            window.setGravity(Gravity.CENTER);
            
            final ImageView imageView = new ImageView(this);
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_triange_down_blackgreen));
            
            final TextView textView = new TextView(this);
            textView.setTextColor(getResources().getColor(R.color.black_light_green));
            textView.setText(text);
            textView.setBackgroundColor(getResources().getColor(R.color.black_green_bg));
            textView.setTextSize(15);
            textView.setEms(2);
            
            int padding = ViewUtils.rp(10);
            int padRadius = ViewUtils.rp(3);
            
            textView.setPadding(padding, 0, padding, 0);
            
            // textView init position
            int mid = screenWidth/2 - ViewUtils.rp(200)/2;
            // mid is the left edge of a 200-wide bubble centred on screen. A touch left of mid
            // moves the bubble to start just before x; a touch past rightLoc ends it near x;
            // otherwise it stays centred.
            int rightLoc = mid + ViewUtils.rp(180);
            
            int textLeft = mid;
            
            if(x < mid){
                textLeft = x - padding;
            }else if(x > rightLoc){
                textLeft = x-ViewUtils.rp(200)+padding*2;
            }
            
            // The arrow sits maginTopForImage above y, and the bubble sits one bubble height above
            // the arrow, plus one.
            AbsoluteLayout.LayoutParams lpForImageView = 
                    new AbsoluteLayout.LayoutParams(
                            imageWidth, imageHeight,
                            x,
                            y - maginTopForImage);

            AbsoluteLayout.LayoutParams lpForText = 
                    new AbsoluteLayout.LayoutParams(
                            ViewUtils.rp(200),
                            ViewUtils.rp(40),
                            textLeft,
                            y - maginTop - maginTopForImage + ViewUtils.rp(1)
                            );
            
            abslayout.addView(textView, lpForText);
            // Added after the text so the arrow draws on top of the bubble's edge.
            abslayout.addView(imageView, lpForImageView);
            
            abslayout.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v)
                {
                    dlg.cancel();
                }
            });
            
            // Fades the bubble and arrow after delay; the animation's end cancels this dialog
            // through dlg.
            ViewUtils.postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    textView.startAnimation(outAnimation);
                    imageView.startAnimation(outAnimation);
                    outAnimation.setFillAfter(true);
                }
            }, delay);  
            
        }
    }

    /**
     * on window focus changed, set the gridview visible
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // Runs once, and only for first-time viewers, whose grid updateUI kept hidden.
        if(!gridViewAnimationIsDone){
            if(checkViewForFirstTime()){
                LogUtils.d("ffffffff window set visible");
                gridView.setVisibility(View.VISIBLE);
                gridView.startAnimation(inAnimation);
                inAnimation.setFillAfter(true);
                
                gridViewAnimationIsDone = true;
            }
            
        }
    }
    
    @Override
    public void onSpringActivate(Spring spring) {
    }
    
    @Override
    public void onSpringAtRest(Spring spring) {
    }
    
    @Override
    public void onSpringEndStateChange(Spring spring) {
    }
    
    @Override
    public void onSpringUpdate(Spring spring) {
        // The spring value is used directly as the scale of both targets: 0 is invisible and 1 is
        // full size.
        float value = (float) spring.getCurrentValue();
        float scale = value;
                
        mfriendView.setScaleX(scale);
        mfriendView.setScaleY(scale);
        
        mAllFriendsiView.setScaleX(scale);
        mAllFriendsiView.setScaleY(scale);
        
    }

    @Override
    public void onAnimationStart(Animation animation) {
        
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if(dlg != null){
            dlg.cancel();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        
    }
    
    /**
     * Initialized as fields, so they hold these values before onCreate calls initSpring.
     */
    private double TENSION = 800;
    private double DAMPER = 20;
    
    /**
     * Creates and saves a fresh default pet, adds it to pets, refreshes the UI and shows a popup
     * above the fish.
     */
    private void raiseAnotherPet(){
        initDefaultData();
        KiwiManager.petManager.saveKiwiPet(kiwiFish);
        
        if(LangUtils.isNotEmpty(pets)){

            // With more than five pets, the strip scrolls toward its end so the newest items are
            // in view.
            if(pets.size() > 5 && mHorizontalScrollView != null){
                
                mHorizontalScrollView.scrollTo(pets.size()*ViewUtils.rp(itemWidth), 0);
            }
            
            pets.add(kiwiFish);
        }
        
        updateUI(kiwiFish, false);
        
        int layoutWidth = 200, layoutHeight = 54;
        
        int adjust = ViewUtils.rp(25);
        
        int[] loc = ViewUtils.getLocation(fishImageView);
        
        int x,y;
        
        Rect frame = new Rect();
        // status bar height
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        
        // Centres a 200-wide popup over the fish, then shifts it right by rp(25); y places it
        // above the fish, below the status bar offset.
        x = loc[0] + loc[2]/2 - ViewUtils.rp(layoutWidth)/2 + adjust;
        
        LogUtils.d("ffffffffff x:%s loc[0]:%s", x, loc[0]);
        
        y = loc[1] - ViewUtils.rp(layoutHeight) - statusBarHeight + adjust;
        
        showToast(getResources().getString(R.string.fish_get_new_fish), x, y, R.layout.get_new_fish);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        fromResume = false;
        
        LogUtils.d("ffffffffffff onresume");
        String valueString = IOUtils.getPreferenceValue("is_fish_notification_key");
        
        Date date = new Date();
        
        int days = Math.abs(LangUtils.daysBetweenDate(date, currentDay));
        
        // After a day change, the UI is refreshed with fromResume true, so no heart zooms.
        if(days >= 1){
            currentDay = date;
            fromResume = true;
            updateUI(kiwiFish, true);
        }
        
        // A non-empty notification value re-runs init to reload everything, then the value is
        // cleared so it happens once.
        if(LangUtils.isNotEmpty(valueString)){
            //init pets and view
            init();
            
            LogUtils.d("ffffffffffff onresume2");
            
            IOUtils.savePreferenceValue("is_fish_notification_key", "");
        }
        
        // Set by wechatShare after a share, and cleared here with the share pet so only one new
        // fish is raised and later shares raise none.
        if(KiwiManager.shareManager != null && KiwiManager.shareManager.getCanRaise()){
            
            // Raised before the flag and pet are cleared in the next lines.
            raiseAnotherPet();
            
            KiwiManager.shareManager.setCanRaise(false);
            KiwiManager.shareManager.clearSharePet();
        }
    }
    
    /**
     * Saves kiwiFish off the UI thread, then binds the views and records the pet in pets on the UI
     * thread.
     */
    private class savePetAsyncTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... params)
        {
            
            KiwiManager.petManager.saveKiwiPet(kiwiFish);
            
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            
            if(kiwiFish != null){
                initUI();
            
                if(LangUtils.isEmpty(pets)){
                    pets = new ArrayList<KiwiPet>();
                }
                
                // contains uses KiwiPet.equals, so saving a pet that pets already holds does not
                // add it or refresh again.
                if(!pets.contains(kiwiFish)){
                    pets.add(kiwiFish);
                    updateUI(kiwiFish, false);
                }
            }

        }
        
    }
    
    /**
     * Loads every pet with a null filter. The newest is taken as the last element, and a missing
     * list leads to a default pet.
     */
    private class getPetAsyncTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... params)
        {
            pets = KiwiManager.databaseHelper.petsWithFilter(null);
            
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            
            if(LangUtils.isNotEmpty(pets)){ 
                kiwiFish = pets.get(pets.size()-1);

                LogUtils.d("fffffffff kiwifish:%s", kiwiFish);
                
                initData(kiwiFish);
                
                initUI();
                
                updateUI(kiwiFish, false);
           
            }else{
                initDefaultData();
                
                // The save task's onPostExecute then calls initUI and updateUI for the new pet.
                savePetfish();
            }
        }
        
    }
    
    private class initAnimationDrawableAsyncTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... params)
        {
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
        }
        
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        // The timer is cancelled before the frames are recycled, so no new tick picks a frame
        // afterwards.
        if(mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }
        
        if (LangUtils.isNotEmpty(bmps)){
            for(int i = 0; i < bmps.size(); i++){
                bmps.get(i).recycle();
            }
        }
        
        if (view != null)
        {
            view.setBackgroundResource(0);
        }
        
        if (fishImageView != null)
        {
            fishImageView.setBackgroundResource(0);
        }
        
        if(fishImageView2 != null){
            fishImageView2.setBackgroundResource(0);
        }

        System.gc();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        boolean isBack = true;
        
        // Back or home marks the guidance as seen and finishes. Returning false for these keys
        // skips the default handling; other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)
        {
            IOUtils.savePreferenceValue("fish_guidance_key", "fish_guidance_value");
            finish();
            
            isBack = false;
        }else{
            isBack = super.onKeyDown(keyCode, event);
        }
        
        return isBack;
    }
}
