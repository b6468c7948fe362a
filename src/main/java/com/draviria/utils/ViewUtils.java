/*
 * Static view helpers that share state set up by initialize(). It creates the main-thread Handler
 * used by post, postDelayed and runInHandlerThread off the main thread, and it reads the density
 * that rp uses. Typefaces are created on first request and then kept, and toasts are routed to the
 * main thread whatever thread calls showToast.
 */
package com.draviria.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.draviria.base.PalendarApplication;

/**
 * Main-thread posting, dp sizes, fonts, toasts and bitmap helpers.
 */
public class ViewUtils {

	/**
	 * Null until initialize() runs, so posting before then throws a NullPointerException.
	 */
	private static Handler handler;

	/**
	 * Stays 1 until initialize(), so rp returns the dp value unchanged before then.
	 */
	private static float density = 1;

	private static Typeface lightTypeface;

	private static Typeface mediumTypeface;

	/**
	 * Creates the main-thread handler and reads the screen density.
	 */
	public static void initialize() {
		handler = new Handler(Looper.getMainLooper());
		density = PalendarApplication.getApplication().getResources().getDisplayMetrics().density;
	}

	public static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * Runs r on the main thread: at once when already there, otherwise posted.
	 */
	public static void runInHandlerThread(Runnable r) {
		// Running at once on the main thread keeps the work in order with the caller's own code
		// instead of after the queued messages.
		if (isMainThread()) {
			r.run();
		} else {
			post(r);
		}
	}

	public static void post(Runnable r) {
		handler.post(r);
	}

	public static void postDelayed(Runnable r, int delayMillis) {
		handler.postDelayed(r, delayMillis);
	}

	/**
	 * dp to px.
	 */
	public static int rp(int dp) {
		// Rounds to the nearest pixel, e.g. density 2.75 and 10 dp gives 27.5, which becomes 28.
		return Math.round(dp * density);
	}

	public static Typeface getLightTypeface() {
		// Created on the first call and reused by later calls.
		if (lightTypeface == null) {
			lightTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
		}
		return lightTypeface;
	}

	public static Typeface getMediumTypeface() {
		if (mediumTypeface == null) {
			mediumTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
		}
		return mediumTypeface;
	}

	public static String getString(int resId) {
		return PalendarApplication.getApplication().getString(resId);
	}

	public static void showToast(final String text, final int duration) {
		// A Toast needs a thread with a Looper, so it is always made and shown on the main thread.
		runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(PalendarApplication.getApplication(), text, duration).show();
			}
		});
	}

	/**
	 * {x, y, width, height} of the view on screen.
	 */
	public static int[] getLocation(View v) {
		int[] xy = new int[2];
		v.getLocationOnScreen(xy);
		// e.g. a 100x40 view at screen position (20, 300) gives {20, 300, 100, 40}.
		return new int[] { xy[0], xy[1], v.getWidth(), v.getHeight() };
	}

	public static View find(Activity activity, int id) {
		return activity.findViewById(id);
	}

	public static Bitmap bitmapFromRes(Context context, int resId) {
		return BitmapFactory.decodeResource(context.getResources(), resId);
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			// The drawable's bitmap is returned directly, without drawing.
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Drawables with no intrinsic size report -1; clamping to 1 gives a 1x1 bitmap, because
		// createBitmap rejects sizes below 1.
		int w = Math.max(drawable.getIntrinsicWidth(), 1);
		int h = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * The bitmap cut to a circle of the given radius around its centre.
	 */
	public static Bitmap getCircleBitmap(Bitmap bitmap, float radius) {
		Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The circle is drawn first as a mask; with SRC_IN the bitmap then keeps its pixels only
		// where the circle is, leaving the corners transparent.
		canvas.drawCircle(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return out;
	}
}
