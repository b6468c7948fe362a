// Stand-in for the Umeng feedback SDK: there is no feedback server, so sync finds no replies and the
// feedback screen is not available (the call is logged).
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

public class FeedbackAgent {

	private final Context context;

	public FeedbackAgent(Context context) {
		this.context = context;
	}

	public void sync() {
		Log.d("FeedbackAgent", "sync: no replies");
	}

	public void startFeedbackActivity() {
		Log.d("FeedbackAgent", "startFeedbackActivity from " + context.getClass().getSimpleName() + ": not available");
	}
}
