/*
 * Serves as the shared base for the app's screens: onCreate installs a base layout with a custom
 * title bar and an inner container, and subclasses then call setContentView so their own layout
 * lands inside that container with extra top padding. The setTitle, setLeft and setRight families
 * fill the title bar's left, center and right areas. A home-screen variant adds today, date, add,
 * settings and award controls. One shared click listener routes taps on these views to protected
 * hook methods that subclasses override. Lifecycle callbacks forward to the analytics and push
 * SDKs and to ActivityManager, and the class also owns a reusable progress dialog and the animated
 * today arrow, whose state lives in mArrowOrientationType.
 */
package com.draviria.base;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.teltelix.calendar.R;

import com.flurry.android.FlurryAgent;
import com.draviria.home.HomeActivity;
import com.draviria.utils.ActivityManager;
import com.draviria.utils.IOUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.SysUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.view.TitleLayout;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.Calendar;
import java.util.Date;

/**
 * Subclasses must call super.onCreate before setContentView, because mGroupContent, the container
 * their layout is added to, is only found there.
 */
public abstract class BaseActivity extends FragmentActivity {
	/**
	 * NONE means slid out of view and faded; LEFT and RIGHT are shown with rotation 0 and 180
	 * degrees.
	 */
	public enum HomeArrowOrientationType {
		LEFT, NONE, RIGHT
	}

	/**
	 * Holds the concrete subclass's simple name, so log lines from the shared listener name the
	 * actual screen.
	 */
	protected String TAG = getClass().getSimpleName();
	private View mviewTool;
	private LinearLayout mLeftButton;
	private ImageView mbtnLeft;
	private TextView mtxtLeft;
	private ImageView mbtnToday;
	private RelativeLayout layoutTitleText;
	private LinearLayout mRightBtnLayout;
	private ImageView mbtnRight;
	private ImageView mHomeRightBtnAdd;
	private ImageView mHomeRightBtnSettings;
	private ImageView mBtnAwardCircle;
	private RelativeLayout mLayoutAward;
	private LinearLayout mCenter_btn;
	private TextView mtxtTitle;
	private ImageView mImgTitle;
	private TitleLayout mTitleLayout;
	private View base_view;
	/**
	 * Created lazily by showPd, reused afterwards and dismissed in onDestroy.
	 */
	ProgressDialog pd;
	/**
	 * Pixel size of the default display, captured once in onCreate and not refreshed later.
	 */
	private int screen_w;
	private int screen_h;
	protected static int LOADING_DIALOG = 10;
	private ViewGroup mGroupContent = null;
	/**
	 * Starts at LEFT, so the first setLeft(NONE, ...) call differs from it and runs the slide-out.
	 */
	private HomeArrowOrientationType mArrowOrientationType = HomeArrowOrientationType.LEFT;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActivityManager.onCreated(this);
		final PushAgent pushAgent = PushAgent.getInstance(this);
		pushAgent.onAppStart();

		// Window features must be requested before any content is added, which is why this comes
		// ahead of super.setContentView below.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);

		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		screen_w = dm.widthPixels;// 获取分辨率宽度
		screen_h = dm.heightPixels;// 获取分辨率高度

		LogUtils.d("is home ? %s taskId %s",
				this.getClass().getSimpleName(),
				this.getTaskId());

		// Compares simple names only, so any class named HomeActivity gets the home layout and
		// every other screen gets the standard one; both must provide every ID looked up below,
		// since the results are used without null checks.
		if (this.getClass().getSimpleName()
				.equals(HomeActivity.class.getSimpleName())) {
			base_view = View.inflate(this, R.layout.p_home_base, null);// 基类布局
		} else {
			base_view = View.inflate(this, R.layout.p_activity_base, null);// 基类布局
		}
		// Calls the superclass directly because this class's own setContentView overloads add
		// views into mGroupContent, which is not found until after this line.
		super.setContentView(base_view);

		mviewTool = findViewById(R.id.common_titlebar);// titlebar
		mTitleLayout = (TitleLayout) findViewById(R.id.titlebar);// 自定义titleLayout
		mLeftButton = (LinearLayout) findViewById(R.id.left_button); // 左键
		mbtnLeft = (ImageView) findViewById(R.id.btn_title_left);
		mtxtLeft = (TextView) findViewById(R.id.txt_title_left);
		mtxtLeft.setTypeface(ViewUtils.getMediumTypeface());
		mRightBtnLayout = (LinearLayout) findViewById(R.id.right_btn_layout); // 右键
		mbtnRight = (ImageView) findViewById(R.id.right_btn);
		mCenter_btn = (LinearLayout) findViewById(R.id.center_button);
		mtxtTitle = (TextView) findViewById(R.id.txt_title);// 中间title内容
		mImgTitle = (ImageView) findViewById(R.id.img_title_center);// 中间头像

		// 子类内容的容器
		mGroupContent = (ViewGroup) findViewById(R.id.activity_content);

		// All four views share mClickListener, which tells them apart by identity; the right
		// layout and its image both end in onRightClick.
		mLeftButton.setOnClickListener(mClickListener);
		mbtnRight.setOnClickListener(mClickListener);
		mImgTitle.setOnClickListener(mClickListener);
		mRightBtnLayout.setOnClickListener(mClickListener);

		extendRightTouchArea();
	}

	/**
	 * Widens the tap target of the right button area with a TouchDelegate on its parent, 50 px
	 * beyond the left and top edges and 100 px beyond the right and bottom. A parent holds a
	 * single delegate, so a later call replaces the earlier one.
	 */
	public void extendRightTouchArea() {
		final View viewParent = (View) mRightBtnLayout.getParent();
		viewParent.post(new Runnable() { // Post in the parent's message queue to
											// make sure the parent lays out
											// its children before we call
											// getHitRect()
					@Override
					public void run() {
						final Rect delegateArea = new Rect();
						mRightBtnLayout.getHitRect(delegateArea);
						// Example: a hit rect of (200, 10, 260, 70) becomes (150, -40, 360, 170)
						// in the parent's coordinates.
						delegateArea.right += 100;
						delegateArea.bottom += 100;
						delegateArea.left -= 50;
						delegateArea.top -= 50;
						final TouchDelegate touchDelegate = new TouchDelegate(
								delegateArea, mRightBtnLayout);
						if (View.class
								.isInstance(mRightBtnLayout.getParent())) {
							((View) mRightBtnLayout.getParent())
									.setTouchDelegate(touchDelegate);
						}
					}
				});
	}

	/**
	 * Starts an analytics session with location reporting turned off; onStop ends it, so each
	 * visible period forms one session.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.setReportLocation(false);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

	}

	/**
	 * Paired with onPause so the analytics SDK and ActivityManager see matching resume and pause
	 * calls.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		ActivityManager.onResumed(this);

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		ActivityManager.onPaused(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Stop the analytics tracking
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a still-showing progress dialog so it does not outlive the activity's window.
		dismissPd();
		ActivityManager.onDestroyed(this);
	}

	/**
	 * The first call builds the dialog with an empty title, indeterminate and cancelable by the
	 * back key but not by a touch outside. Later calls reuse it and show it only if it is hidden
	 * and the activity is not finishing; any exception from show() is printed and swallowed.
	 */
	public void showPd() {
		if (pd == null) {

			pd = ProgressDialog.show(this, "", getString(R.string.loading),
					true, true);
			pd.setCanceledOnTouchOutside(false);
		} else {
			if (isFinishing() == false && pd.isShowing() == false) {
				try {
					pd.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Does nothing when no dialog was created or it is already hidden; the dialog object is kept
	 * for reuse.
	 */
	public void dismissPd() {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}

	@Override
	@Deprecated
	public void setContentView(View view, ViewGroup.LayoutParams params) {

	}

	@Override
	public void setContentView(int layoutResID) {
		// Inflates against mGroupContent so the root's layout params suit that container, without
		// attaching it; the View overload then adds it.
		View view = LayoutInflater.from(this).inflate(layoutResID,
				mGroupContent, false);
		// The home layout gets a plain white background on the base view, every other layout the
		// shared drawable.
		if (layoutResID == R.layout.p_home)
			base_view.setBackgroundColor(getResources().getColor(R.color.white));
		else
			base_view.setBackgroundResource(R.drawable.ic_bg_color);
		setContentView(view);
	}

	@Override
	public void setContentView(View view) {

		// Adds 10 dp of top padding on top of the view's own; density 2.0 gives (int)(20 + 0.5) =
		// 20 px, density 1.5 gives (int)15.5 = 15 px.
		float density = this.getResources().getDisplayMetrics().density;
		int dp_10 = (int) (10 * density + 0.5f);
		view.setPadding(view.getPaddingLeft(),
				(view.getPaddingTop() + dp_10), view.getPaddingRight(),
				view.getPaddingBottom());
		mGroupContent.addView(view);

	}

	@Override
	public void setTitle(CharSequence title) {

		// Any title call makes a hidden title bar visible again.
		if (mviewTool.getVisibility() != View.VISIBLE)
			mviewTool.setVisibility(View.VISIBLE);
		mCenter_btn.setVisibility(View.VISIBLE);
		mtxtTitle.setText(title);

	}

	@Override
	public void setTitle(int titleId) {

		setTitle(this.getString(titleId));

	}

	/**
	 * A null bitmap hides the center image with GONE and logs an error; a non-null one shows it,
	 * and taps on it reach onImgCenterTitle.
	 */
	public void setTitle(@CheckForNull CharSequence title, @CheckForNull Bitmap bitmap) {

		setTitle(title);

		mImgTitle.setVisibility((bitmap == null ? View.GONE : View.VISIBLE));
		if (bitmap != null) {
			mImgTitle.setImageBitmap(bitmap);
		} else {
			LogUtils.e("bitmap is null!");
		}

	}

	/**
	 * Acts only when ishome is true: clears the center title, binds the date area's listener once
	 * and fills the month and lunar texts. str1, str2 and str3 must be non-null, since they are
	 * searched and compared directly.
	 */
	public void setTitle(boolean ishome, String str1, String str2, String str3) {
		if (ishome) {
			setTitle("");
			if (mLeftButton != null) {
				if (layoutTitleText == null) {
					layoutTitleText = (RelativeLayout) mLeftButton.findViewById(R.id.layout_title_text);
					layoutTitleText.setOnClickListener(mClickListener);
				}
				// A str1 containing the localized year marker uses home_day_text_size, otherwise
				// home_title_text_size applies.
				if((str1.indexOf(getResources().getString(R.string.date_title_year)))!=-1)
				{
					((TextView) mLeftButton.findViewById(R.id.tv_home_title_month)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.home_day_text_size));
				}
				else
				{
					((TextView) mLeftButton.findViewById(R.id.tv_home_title_month)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.home_title_text_size));
					
				}
				
				((TextView) mLeftButton.findViewById(R.id.tv_home_title_month)).setText(str1);
				((TextView) mLeftButton.findViewById(R.id.tv_home_title_lunar_month)).setText(str2);
				((TextView) mLeftButton.findViewById(R.id.tv_home_title_lunar_day)).setText(str3);
				// If either lunar string is empty, both lunar views are hidden together.
				if (str3.equals("") || str2.equals("")) {
					// 隐藏阴历
					setTitleLunarHide(true);
				} else {
					setTitleLunarHide(false);
				}
			}
		}

	}

	public View getTitleBar() {

		return mviewTool;

	}

	/**
	 * Returns the container that holds the subclass layout, not the subclass's own root view.
	 */
	public View getContentView() {
		return mGroupContent;
	}

	// 打开左侧键
	public void setLeft(String content) {
		if (mviewTool.getVisibility() != View.VISIBLE)
			mviewTool.setVisibility(View.VISIBLE);
		mLeftButton.setVisibility(View.VISIBLE);
		mtxtLeft.setText(content);
	}

	public void setLeft(int rid) {
		setLeft(this.getString(rid));
	}

	/**
	 * The argument is not read. Each call hides the plain left image and text and appends a new
	 * home_left_btn view, while mbtnToday stays bound to the first copy found. It must run before
	 * the arrow-type overloads, which animate mbtnToday.
	 */
	public void setLeft(boolean ishome) {

		mLeftButton.setVisibility(View.VISIBLE);
		mbtnLeft.setVisibility(View.GONE);
		mtxtLeft.setVisibility(View.GONE);
		// 加上今天键
		View view = View.inflate(this, R.layout.home_left_btn, null);
		mLeftButton.addView(view);
		if (mbtnToday == null) {
			mbtnToday = (ImageView) mLeftButton.findViewById(R.id.iv_to_today);
			mbtnToday.setOnClickListener(mClickListener);
		}

		// With zero duration, the move to NONE hides the arrow at once.
		setLeft(HomeArrowOrientationType.NONE, 0);
	}

	/**
	 * Uses a 280 ms animation.
	 */
	public void setLeft(HomeArrowOrientationType type) {
		setLeft(type, 280);
	}

	public HomeArrowOrientationType getArrowOrientationType() {
		return mArrowOrientationType;
	}

	/**
	 * Sets the stored state without animating, so the next setLeft compares against this value.
	 */
	public void setArrowOrientationType(HomeArrowOrientationType mArrowOrientationType) {
		this.mArrowOrientationType = mArrowOrientationType;
	}

	/**
	 * Does nothing when type equals the current state. Moving to NONE slides the left button from
	 * fVisibleX to fInvisibleX while fading the today button from 0.8 to 0. Moving from NONE to
	 * LEFT or RIGHT reverses the slide, fades from 0.2 to 1 and sets the rotation at once.
	 * Flipping between LEFT and RIGHT only rotates the button by 180 degrees.
	 */
	public void setLeft(HomeArrowOrientationType type, int nDuration) {
		if (mLeftButton != null) {
			if (type != mArrowOrientationType) {
				float fVisibleX = ViewUtils.rp(5);
				// The hidden position sits rp(30) to the left of the shown one.
				float fInvisibleX = fVisibleX - ViewUtils.rp(30);
				
				AnimatorSet as=new AnimatorSet();
				as.setDuration(nDuration);

				if (type == HomeArrowOrientationType.NONE) {
					ObjectAnimator a1 = ObjectAnimator.ofFloat(mLeftButton, "x", new float[] { fVisibleX,
							fInvisibleX });
					ObjectAnimator a2 = ObjectAnimator.ofFloat(mbtnToday, "alpha", new float[] { 0.8f, 0.f });
					as.playTogether(a1, a2);
					as.start();
				} else {
					if (mArrowOrientationType == HomeArrowOrientationType.NONE) {
						
						ObjectAnimator a1 = ObjectAnimator
								.ofFloat(mLeftButton, "x", new float[] { fInvisibleX, fVisibleX })
								.setDuration(nDuration);
						
						ObjectAnimator a2 = ObjectAnimator.ofFloat(mbtnToday, "alpha", new float[] { 0.2f, 1.f });
						as.playTogether(a1, a2);
						as.start();
						
						float rotation = 0;
						switch (type) {
							case LEFT:
								rotation = 0;
								break;
							case RIGHT:
								rotation = 180;
								break;
							case NONE:
							default:
								rotation = 0;
						}

						mbtnToday.setRotation(rotation);

					} else {
						float startValue;
						switch (type) {
							case LEFT:
								startValue = 180;
								break;
							case RIGHT:
								startValue = 0;
								break;
							case NONE:
							default:
								startValue = 0;
						}
						// Animates through setRotateValue by property name; LEFT runs 180 to 360
						// and RIGHT runs 0 to 180, ending at the angles the NONE branch sets
						// directly, modulo 360. With the default 280 ms this rotation takes 250
						// ms.
						ObjectAnimator a3 = ObjectAnimator.ofFloat(this, "rotateValue", new float[] {
								startValue, 180 + startValue });
						a3.setDuration(nDuration - 30);
						a3.setInterpolator(new LinearInterpolator());
						a3.start();
					}
				}

				// Stored right after starting the animation, so a repeated call with the same type
				// is ignored even while it still runs.
				mArrowOrientationType = type;
				LogUtils.d("sssssss2 mArrowOrientationType=%s; type=%s", mArrowOrientationType, type);
			}
		}
	}

	/**
	 * Public setter that ObjectAnimator finds by reflection for the rotateValue property; renaming
	 * or removing it breaks the arrow flip.
	 */
	public void setRotateValue(float rotateValue) {
		mbtnToday.setRotation(rotateValue);
	}

	/**
	 * GONE lets the remaining title text take the space of both lunar views.
	 */
	public void setTitleLunarHide(boolean ishide) {
		if (mLeftButton != null) {
			if (ishide) {
				mLeftButton.findViewById(R.id.tv_home_title_lunar_month).setVisibility(View.GONE);
				mLeftButton.findViewById(R.id.tv_home_title_lunar_day).setVisibility(View.GONE);
			} else {
				mLeftButton.findViewById(R.id.tv_home_title_lunar_month).setVisibility(View.VISIBLE);
				mLeftButton.findViewById(R.id.tv_home_title_lunar_day).setVisibility(View.VISIBLE);
			}
		}

	}

	// 打开右侧键
	public void setRight(String content) {
		if (mviewTool.getVisibility() != View.VISIBLE)
			mviewTool.setVisibility(View.VISIBLE);
		if (mbtnRight.getVisibility() == View.GONE)
			mbtnRight.setVisibility(View.VISIBLE);

		if (!TextUtils.isEmpty(content)) {

		}

	}

	public void setRight(int rid) {
		setRight(this.getString(rid));
	}
	
	// 刷新奖励按钮上的提示圆点
	public void refreshAwardCircle() {

		// The dot shows unless: it is before the fixed online day; the stored last click is in the
		// future; or the last click falls on the same calendar day as now. A
		// stored value that Long.parseLong rejects, including null, leaves the dot shown.
		boolean bShowCircle = true;

        try {
                Calendar onlineDay = Calendar.getInstance();
                onlineDay.set(2015, 2, 13, 0, 0, 0);

                if ( Calendar.getInstance().before(onlineDay) ) {
                        //today is before online day, hide it anyway
                        bShowCircle = false;
                } else {
                        // The stored value is the epoch-millisecond time written by the award
                        // click handler, compared with now by calendar day in the default time
                        // zone.
                        long clickLastTime = Long.parseLong(IOUtils.getPreferenceValue("click_award_last_time"));

                        Calendar last = Calendar.getInstance();
                        last.setTimeInMillis(clickLastTime);
                        Calendar now = Calendar.getInstance();

                        // Example: a click stored at 09:00 today, with now at 15:00, hides the
                        // dot; the same stored time seen the next day shows it.
                        if ( last.after(now) ) {
                                bShowCircle = false;
                        } else {
                          if ( last.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
                                          last.get(Calendar.MONTH) == now.get(Calendar.MONTH) &&
                                          last.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH)) {
                               //already show earlier today, do not show it again
							bShowCircle = false;
            					}
                        }
                }
        } catch (NumberFormatException ex) {
                //if no value, show the point
        }
        
        // mBtnAwardCircle is null until setRight(true) runs, so earlier calls change no view;
        // INVISIBLE keeps the dot's space in the layout.
        if (mBtnAwardCircle != null) {
    		if (bShowCircle) {
    			mBtnAwardCircle.setVisibility(View.VISIBLE);
    		} else {

    			mBtnAwardCircle.setVisibility(View.INVISIBLE);
    		}
    	}
        
	}

	/**
	 * The home variant inflates the award, add and settings buttons and keeps references for the
	 * shared listener; the award area gets a listener and an immediate dot refresh only when
	 * SysUtils.showAwardButton() allows. Other screens get the generic more-button layout. Each
	 * call appends another view to the right layout.
	 */
	public void setRight(boolean ishome) {

		if (ishome) {
			View view = View.inflate(this, R.layout.home_right_btn, null);
			mLayoutAward = (RelativeLayout) view.findViewById(R.id.layout_award);
			mBtnAwardCircle = (ImageView) view.findViewById(R.id.iv_award_circle);
			if (SysUtils.showAwardButton()) {
				mLayoutAward.setVisibility(View.VISIBLE);
				mLayoutAward.setOnClickListener(mClickListener);
				refreshAwardCircle();
			} else {
				mLayoutAward.setVisibility(View.GONE);
				mLayoutAward.setOnClickListener(null);
			}

			mHomeRightBtnAdd = (ImageView) view.findViewById(R.id.iv_add_btn);
			mHomeRightBtnAdd.setOnClickListener(mClickListener);
			mHomeRightBtnSettings = (ImageView) view.findViewById(R.id.iv_setting_btn);
			mHomeRightBtnSettings.setOnClickListener(mClickListener);
			mRightBtnLayout.addView(view);
		} else {
			View view = View.inflate(this, R.layout.layout_title_more_btn, null);
			mRightBtnLayout.addView(view);
		}

	}

	protected TextView getTitleView() {

		return mtxtTitle;

	}

	public ImageView getLeftButton() {

		return mbtnLeft;
	}

	public ImageView getRightButton() {

		return mbtnRight;
	}

	/**
	 * Return true to consume the tap; the default false makes the listener fall back to
	 * onBackPressed.
	 */
	protected boolean onLeftClick(View view) {

		return false;
	}

	/**
	 * These hooks do nothing by default; subclasses override the ones whose buttons they show.
	 */
	protected void onRightClick(View view) {

	}

	protected void onRightClickAdd(View view) {

	}

	protected void onRightClickSettings(View view) {

	}

	protected void onLeftClickToday(View view) {

	}

	protected void onLeftClickDate(View view) {

	}

	protected void onRightClickAward(View view) {

	}

	protected void onImgCenterTitle() {

	}

	/**
	 * Routes taps by view identity in this order; fields still null, such as the home buttons on
	 * other screens, never match.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			LogUtils.d(TAG, "mClickListener: v is mLeftButton? " + (v == mLeftButton));
			if (v == mLeftButton) {
				if (!onLeftClick(v))
					onBackPressed();
			} else if (v == mRightBtnLayout || v == mbtnRight) {
				onRightClick(v);
			} else if (v == mImgTitle) {
				onImgCenterTitle();
			} else if (v == mHomeRightBtnAdd) {
				onRightClickAdd(v);
			}else if (v == mHomeRightBtnSettings) {
				onRightClickSettings(v);
			} else if (v == mbtnToday) {
				onLeftClickToday(v);
			} else if (v == layoutTitleText) {
				onLeftClickDate(v);
			} else if (v == mLayoutAward) {
	            // The click time is saved before the hook runs, so a refreshAwardCircle call
	            // inside onRightClickAward already sees today's click and hides the dot.
	            IOUtils.savePreferenceValue("click_award_last_time", Long.toString((new Date()).getTime()));
                onRightClickAward(v);
			}
		}
	};

	/**
	 * Takes the diagonal as sqrt(w² + h²) in pixels and divides by densityDpi to get inches,
	 * returning true only above 5.0. Example: 1080 x 1920 at 480 dpi gives about 2203 / 480 ≈
	 * 4.59, so false.
	 */
	protected boolean isLarge5() {
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		int screenWidth = display.getWidth();
		int screemHeight = display.getHeight();
		double dDIP = Math.sqrt((screenWidth * screenWidth) + (screemHeight * screemHeight));
		// 大于5寸的设备
		return !(dDIP / displayMetrics.densityDpi <= 5.0);
	}

	/**
	 * Both values come from onCreate and are not updated afterwards.
	 */
	public int getScreenW() {
		return screen_w;
	}

	public int getScreenH() {
		return screen_h;
	}

}
