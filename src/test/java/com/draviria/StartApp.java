package com.draviria;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import calendarprovider.CalendarProviderStandIn;
import server.AppServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start under Robolectric, its host here: the application class runs first, then the
 * manifest's launcher activity starts as the launcher starts it. It launches twice (a first start,
 * then the next one), follows each into the screen it reaches, writes a PNG of that screen under
 * target/ and prints the texts it shows. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppServer.start();
		for (int launch = 1; launch <= 2; launch++) {
			Activity shown = launch();
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			System.out.println("Launch " + launch + ": " + shown.getClass().getName());
			print(shown.getWindow().getDecorView());
			save(shown, new File("target/start-" + launch + ".png"));
		}
	}

	/** Starts the launcher's activity and follows the screens it hands on to without a tap. */
	public static Activity launch() {
		android.content.Context app = RuntimeEnvironment.getApplication();
		// The host's device calendar: Robolectric has none, so the stand-in provider serves it.
		if (app.getContentResolver().acquireContentProviderClient(CalendarContract.AUTHORITY) == null) {
			Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
		}
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = start(intent);
		Intent next;
		while (activity.isFinishing() && (next = shadowOf(activity).getNextStartedActivity()) != null) {
			activity = start(next);
		}
		return activity;
	}

	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	static void save(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  screen: " + file.getPath());
	}
}
