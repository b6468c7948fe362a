/*
 * Plays a short intro sequence and then hands off to the home screen. It shows a top image, two
 * text lines and a join button one after another, each with its own copy of the same animation
 * resource. onCreate records a "guide_1" event with two analytics agents and the log. It then
 * wires the views, loads the animations and starts the first one. onAnimationEnd reveals the next
 * view when the previous animation ends. Tapping the button records "guide_2" and opens
 * HomeActivity with this screen's incoming extras.
 */
package com.draviria.home;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import cn.teltelix.calendar.R;

import com.flurry.android.FlurryAgent;
import com.draviria.base.BaseActivity;
import com.draviria.utils.LogUtils;
import com.umeng.analytics.MobclickAgent;

public class EndGuidanceActivity extends BaseActivity implements View.OnClickListener,Animation.AnimationListener{
	private TextView btn;
	private ImageView topImageView;
	private TextView funTextView;
	private TextView offerTextView;
	
	/**
	 * Four separate instances are loaded from one resource so onAnimationEnd can tell, by object
	 * identity, which step just finished.
	 */
	Animation topImageAnimation;
	Animation funAnimation;
	Animation offerAnimation;
	Animation btnAnimation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.onEvent("guide_1");
		MobclickAgent.onEvent(this, "guide_1");
		LogUtils.d("guide_1");
		
		setContentView(R.layout.p_end_guidance);
		initUI();
		initAnimation();
		startAnimation();
	}
	
	private void initUI(){
		topImageView = (ImageView)findViewById(R.id.top);
		funTextView = (TextView)findViewById(R.id.tv_1);
		offerTextView = (TextView)findViewById(R.id.tv_2);
		
		btn = (TextView)findViewById(R.id.join);
		btn.setOnClickListener(this);
		btn.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					((TextView)v).setTextColor(Color.WHITE);
					break;
				case MotionEvent.ACTION_UP:
					((TextView)v).setTextColor(Color.BLACK);
					break;
					
				default:
					break;
				}
				// Returning false leaves the event unconsumed, so the click listener still fires
				// after the colour change.
				return false;
			}
		});
	}
	
	private void initAnimation(){
		topImageAnimation = AnimationUtils.loadAnimation(this, R.anim.actin);
		funAnimation = AnimationUtils.loadAnimation(this, R.anim.actin);
		offerAnimation = AnimationUtils.loadAnimation(this, R.anim.actin);
		btnAnimation = AnimationUtils.loadAnimation(this, R.anim.actin);
	}
	
	private void startAnimation(){
		topImageView.setVisibility(View.VISIBLE);
		topImageView.startAnimation(topImageAnimation);
		// Keeps the view in the animation's end state once it finishes instead of snapping back.
		topImageAnimation.setFillAfter(true);
		topImageAnimation.setAnimationListener(this);

		// Only these three animations report their end here, so the chain stops after the button's
		// animation.
		funAnimation.setAnimationListener(this);
		offerAnimation.setAnimationListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == btn) {
			FlurryAgent.onEvent("guide_2");
			MobclickAgent.onEvent(this, "guide_2");
			LogUtils.d("guide_2");
			Bundle bundle = new Bundle();
			// The empty Bundle is replaced by the launching intent's extras, which can be null,
			// hence the check before forwarding them.
			bundle = this.getIntent().getExtras();
			Intent intent = new Intent();  
	           intent.setClass(this, HomeActivity.class);
	           if (bundle != null) {
				intent.putExtras(bundle);
			}
	           startActivity(intent);  
	           // Finishing removes this screen from the back stack, so Back from HomeActivity does
	           // not return here.
	           finish();
		}
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Animation does not override equals, so this compares identity against the three
		// listened-to animations.
		if (animation.equals(topImageAnimation)) {
			funTextView.setVisibility(View.VISIBLE);
			funTextView.startAnimation(funAnimation);
			funAnimation.setFillAfter(true);
			
		} else if (animation.equals(funAnimation)) {
			offerTextView.setVisibility(View.VISIBLE);
			offerTextView.startAnimation(offerAnimation);
			offerAnimation.setFillAfter(true);
		} else if (animation.equals(offerAnimation)) {
			btn.setVisibility(View.VISIBLE);
			btn.startAnimation(btnAnimation);
			btnAnimation.setFillAfter(true);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

}
