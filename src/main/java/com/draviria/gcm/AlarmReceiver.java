/*
 * Handles the one-shot event reminder alarm: it keeps the CPU awake, opens one of two alarm
 * screens depending on whether the screen is off or locked, hands on the event extras, then arms
 * the next reminder.
 */
package com.draviria.gcm;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.draviria.utils.ActivityManager;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent data) {  

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);   
		boolean isScreenOff = false;
		if(!pm.isScreenOn()) {
			isScreenOff = true;
		}

		KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);  
		boolean isScreenLocked = km.inKeyguardRestrictedInputMode();

		AlarmAlertWakeLock.acquireCpuWakeLock(context);    

		Intent it = null;
		// A screen that is off or behind the keyguard gets ShowAlarmActivity; an unlocked, lit
		// screen gets ShowAlarm2Activity.
		if(isScreenLocked || isScreenOff) {
			it = new Intent(context, ShowAlarmActivity.class);    
		} else {
			it = new Intent(context, ShowAlarm2Activity.class);    
		}
		if ( ActivityManager.liveActivityCount() > 0 && ActivityManager.getActiveActivity() == null ) { 
			ActivityManager.finishAllActivities();
		}
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		it.putExtras(data.getExtras());
		context.startActivity(it);  

		// The reminder alarm is set with AlarmManager.set and fires once, so the next earliest
		// reminder must be scheduled here to keep the chain going.
		LocalNotifyBroadcastReceiver.setNoficationEvent(context);

	}


}
