package com.draviria.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Starts activities.
 */
public class JumpCenter {

	/**
	 * Starts the activity with the extras (may be null); a requestCode of -1 starts it plainly,
	 * any other code starts it for a result.
	 */
	public static void Jump2Activity(Activity from, Class<?> to, int requestCode, Bundle extras) {
		Intent intent = new Intent(from, to);
		if (extras != null) {
			intent.putExtras(extras);
		}
		if (requestCode == -1) {
			from.startActivity(intent);
		} else {
			from.startActivityForResult(intent, requestCode);
		}
	}
}
