/*
 * Shows an animated intro only on a launch where the stored guidance marker is absent, and
 * otherwise forwards straight to HomeActivity with the launching extras. On the intro path it
 * stores the marker first, then plays a chain of fade/slide animations: three texts and three dots
 * animate in, then animate out in the same order, and the end of the last exit opens
 * GuidanceActivity. The activity is the listener for all twelve animations. Each step is scheduled
 * from the previous animation's start or end callback, and the callbacks tell the animations apart
 * with equals, so each view and direction has its own loaded instance. Pressing back skips
 * straight to GuidanceActivity.
 */
package com.draviria.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import cn.teltelix.calendar.R;

import com.flurry.android.FlurryAgent;
import com.draviria.base.BaseActivity;
import com.draviria.utils.IOUtils;
import com.draviria.utils.JumpCenter;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.ViewUtils;
import com.umeng.analytics.MobclickAgent;

/*
 * 
 * 首次启动展示的界面
 */
public class PreGuiandanceActivity extends BaseActivity implements Animation.AnimationListener {
    private TextView welTextView, thingTextView, helpTextView;
    private ImageView dot1ImageView, dot2ImageView, dot3ImageView;
    /**
     * Entry and exit animations, one instance per view and direction, because the listener
     * callbacks identify which step fired by comparing these references.
     */
    private Animation welAnimation, thingAnimation, helpAnimation;
    private Animation dot1Animation, dot2Animation, dot3Animation;
    private Animation welAnimationReverse, thingAnimationReverse, helpAnimationReverse;
    private Animation dot1AnimationReverse, dot2AnimationReverse, dot3AnimationReverse;
    /**
     * 1000 ms sets the first text's entry duration, the wait before the second text starts, and
     * the pause between the last dot's entry ending and the exit chain.
     */
    private final int delay = 1000;
    /**
     * Gap in ms between the starts of neighbouring views in both the entry and exit chains.
     */
    private final int delayBetweenWidget = 250;
    private final int delayFirstIn = 500;
    /**
     * Extras of the launching intent, passed on to whichever activity follows; stays null when the
     * intent had none.
     */
    private Bundle bundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        bundle = intent.getExtras();
        // A stored marker means the intro already ran once, so this launch skips it.
        if (checkGuidanceForFirstTime()) {
            LogUtils.d("dddddddddddddddddd");
            Intent intent1 = new Intent();
            intent1.setClass(PreGuiandanceActivity.this, HomeActivity.class);
            if (bundle != null) {
                intent1.putExtras(bundle);
            }
            startActivity(intent1);
            // Finishing here keeps this activity out of the back stack behind HomeActivity.
            finish();
        } else {
            FlurryAgent.onEvent("guide_pre_1_start");
            MobclickAgent.onEvent(PreGuiandanceActivity.this, "guide_pre_1_start");

            LogUtils.d("guide_pre_1_start");
            // The marker is written before any animation runs, so the next launch skips the intro
            // even if this one is left part way.
            IOUtils.savePreferenceValue("guidance_guidance", "guidance_for_first_time");
            // Order matters: the layout must be set before init looks up views, and the views and
            // animations must exist before startAnimation uses them.
            setContentView(R.layout.activity_pre_guidance);
            init();
            initAnimation();
            startAnimation();
        }

    }

    /**
     * Returns true only when the stored value equals the marker string exactly; a missing or empty
     * value gives false.
     */
    private boolean checkGuidanceForFirstTime() {
        boolean result = false;
        String checkString = IOUtils.getPreferenceValue("guidance_guidance");
        LogUtils.d("dddddddddd checkString:%s", checkString);
        if (!LangUtils.isEmpty(checkString) && "guidance_for_first_time".equals(checkString)) {
            result = true;
        }
        return result;
    }

    private void init() {
        welTextView = (TextView) findViewById(R.id.tv_wel);
        thingTextView = (TextView) findViewById(R.id.tv_things);
        helpTextView = (TextView) findViewById(R.id.tv_help);
        dot1ImageView = (ImageView) findViewById(R.id.imageView_dot1);
        dot2ImageView = (ImageView) findViewById(R.id.imageView_dot2);
        dot3ImageView = (ImageView) findViewById(R.id.imageView_dot3);
    }

    private void initAnimation() {
        // 蓄力动画
        welAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_translate);
        // Only the first text gets an explicit 1000 ms duration; the other eleven keep whatever
        // duration the animation resources define.
        welAnimation.setDuration(delay);
        thingAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_translate);
        helpAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_translate);
        dot1Animation = AnimationUtils.loadAnimation(this, R.anim.alpha_translate);
        dot2Animation = AnimationUtils.loadAnimation(this, R.anim.alpha_translate);
        dot3Animation = AnimationUtils.loadAnimation(this, R.anim.alpha_translate);
        // 消力动画
        welAnimationReverse = AnimationUtils.loadAnimation(this, R.anim.alpha_translate_reverse);
        thingAnimationReverse = AnimationUtils.loadAnimation(this, R.anim.alpha_translate_reverse);
        helpAnimationReverse = AnimationUtils.loadAnimation(this, R.anim.alpha_translate_reverse);
        dot1AnimationReverse = AnimationUtils.loadAnimation(this, R.anim.alpha_translate_reverse);
        dot2AnimationReverse = AnimationUtils.loadAnimation(this, R.anim.alpha_translate_reverse);
        dot3AnimationReverse = AnimationUtils.loadAnimation(this, R.anim.alpha_translate_reverse);

        // Registering this activity on every animation is what drives the chain; any animation
        // without it would stop the sequence at that point.
        welAnimation.setAnimationListener(this);
        thingAnimation.setAnimationListener(this);
        helpAnimation.setAnimationListener(this);
        dot1Animation.setAnimationListener(this);
        dot2Animation.setAnimationListener(this);
        dot3Animation.setAnimationListener(this);

        welAnimationReverse.setAnimationListener(this);
        thingAnimationReverse.setAnimationListener(this);
        helpAnimationReverse.setAnimationListener(this);
        dot1AnimationReverse.setAnimationListener(this);
        dot2AnimationReverse.setAnimationListener(this);
        dot3AnimationReverse.setAnimationListener(this);
    }

    /**
     * Only the first text is started directly; every later step is posted from the listener
     * callbacks.
     */
    private void startAnimation() {
        actionIn(welTextView, welAnimation);
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Each entry's start schedules the next view. Measured from the first text's start, the
        // second text starts at about 1000 ms, the third at 1250, and the dots at 1500, 1750 and
        // 2000. Nothing is chained from the third dot's start.
        if (animation.equals(welAnimation)) {
            delayActionIn(thingTextView, thingAnimation, delay);
        } else if (animation.equals(thingAnimation)) {
            delayActionIn(helpTextView, helpAnimation, delayBetweenWidget);
        } else if (animation.equals(helpAnimation)) {
            delayActionIn(dot1ImageView, dot1Animation, delayBetweenWidget);
        } else if (animation.equals(dot1Animation)) {
            delayActionIn(dot2ImageView, dot2Animation, delayBetweenWidget);
        } else if (animation.equals(dot2Animation)) {
            delayActionIn(dot3ImageView, dot3Animation, delayBetweenWidget);
        }else if(animation.equals(welAnimationReverse)){
            delayActionOut(thingTextView, thingAnimationReverse, delayBetweenWidget);
        }else if(animation.equals(thingAnimationReverse)){
            delayActionOut(helpTextView, helpAnimationReverse, delayBetweenWidget);
        }else if(animation.equals(helpAnimationReverse)){
            delayActionOut(dot1ImageView, dot1AnimationReverse, delayBetweenWidget);
        }else if(animation.equals(dot1AnimationReverse)){
            delayActionOut(dot2ImageView, dot2AnimationReverse, delayBetweenWidget);
        }else if(animation.equals(dot2AnimationReverse)){
            delayActionOut(dot3ImageView, dot3AnimationReverse, delayBetweenWidget);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The end of the last dot's entry, not its start, triggers the exit chain after a 1000 ms
        // pause.
        if (animation.equals(dot3Animation)) {
            delayActionOut(welTextView,welAnimationReverse , delay);
        }
        // The end of the last dot's exit closes the intro and opens the guidance screen.
        if(animation.equals(dot3AnimationReverse)){
            FlurryAgent.onEvent("guide_pre_1_finish");
            MobclickAgent.onEvent(PreGuiandanceActivity.this, "guide_pre_1_finish");
            LogUtils.d("guide_pre_1_finish");

            // The two branches differ only in passing the saved extras or null.
            if (bundle != null) {
                JumpCenter.Jump2Activity(PreGuiandanceActivity.this, GuidanceActivity.class, -1, bundle);
                finish();
            } else {
                JumpCenter.Jump2Activity(PreGuiandanceActivity.this, GuidanceActivity.class, -1, null);
                finish();
            }
            // Called after finish so that this activity swap uses the same fade resources as the
            // intro.
            overridePendingTransition(R.anim.alpha_translate, R.anim.alpha_translate_reverse);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * The parameter hides the field of the same name, so the delay passed in is used, e.g. 1000
     * for the second text rather than 250.
     */
    private void delayActionIn(final View v, final Animation animation, final int delayBetweenWidget) {
        ViewUtils.postDelayed(new Runnable() {
            public void run() {
                actionIn(v, animation);
            }
        }, delayBetweenWidget);
    }

    private void actionIn(View v, Animation animation) {
        v.startAnimation(animation);
        // With fill-after the view keeps the animation's final frame when it ends instead of
        // snapping back to its layout state.
        animation.setFillAfter(true);
    }
    
    private void delayActionOut(final View v, final Animation animation, final int delayBetweenWidget){
        ViewUtils.postDelayed(new Runnable() {
            public void run() {
                actionOut(v, animation);
            }
        }, delayBetweenWidget);
    }
    @Override  
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        boolean result;
        // Back leaves the intro for the guidance screen instead of returning to the previous
        // screen, and the method returns false after starting it.
        if (keyCode == KeyEvent.KEYCODE_BACK) { 
            if (bundle != null) {
                JumpCenter.Jump2Activity(PreGuiandanceActivity.this, GuidanceActivity.class, -1, bundle);
                finish();
            } else {
                JumpCenter.Jump2Activity(PreGuiandanceActivity.this, GuidanceActivity.class, -1, null);
                finish();
            }
            result = false;
        }else{
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    private void actionOut(View v, Animation animation) {
        // Setting the view VISIBLE before its exit animation makes sure the exit is drawn whatever
        // visibility the view had.
        v.setVisibility(View.VISIBLE);
        v.startAnimation(animation);
        animation.setFillAfter(true);
    }
}
