/*
 * Runs process-wide setup at startup and exposes the instance and application context through
 * static fields, which stay null until onCreate has run.
 */
package com.draviria.base;

import android.app.Application;
import android.content.Context;

import com.baidu.mapapi.SDKInitializer;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.LogUtils;

public class PalendarApplication extends Application {
	public static PalendarApplication application;

	private static Context mAppContext;

	@Override
	public void onCreate() {
		super.onCreate();

		LogUtils.d("PalendarApplication ... onCreate  %s", this);

		application = this;

		LogUtils.d("PalendarApplication ... initialize manager");
		// Runs before mAppContext is assigned, so code reached from here cannot rely on
		// getAppContext().
		KiwiManager.initialize(this);

		mAppContext = getApplicationContext();

		SDKInitializer.initialize(getApplicationContext());

		KiwiManager.initialInMainProgress();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	public static PalendarApplication getApplication() {
		return application;
	}

	public static Context getAppContext() {
		return mAppContext;
	}
}
