/*
 * Reports a finished share of an event to two analytics agents. Callers set the event, the target
 * and the context first. uploadParameters then sends title, description and start time to one
 * agent and a birthday-or-agenda key to the other, under the friends or moments event name. It
 * clears the event afterwards, so a repeated call sends nothing until a new event is set.
 */
package com.draviria.manager;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.draviria.event.KiwiEvent;
import com.draviria.utils.LogUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class KiwiShareEventManager{
	
	private KiwiEvent shareEvent = null;
	public final static String SHARE_TO_FRIENDS = "share_wechat_friends_finish";
	public final static String SHARE_TO_MOMENTS = "share_wechat_moments_finish";
	private Context mContext;
	/**
	 * Static, so the chosen target is shared by every instance and persists between shares; it
	 * defaults to friends.
	 */
	private static boolean shareTOFriends = true;
    private String typeString = "agenda";
	
	public void setShareEvent(KiwiEvent event)
	{
		shareEvent = event;
		// Both solar and lunar birthdays report as birthday; every other type reports as agenda.
		if(KiwiEvent.EventType.EventTypeBirthday == event.getEventType()
				|| KiwiEvent.EventType.EventTypeLunarBirthday == event.getEventType()){
			typeString = "birthday";
		} else {
			typeString = "agenda";
		}
	}
	
	public void setShareToWhere(boolean shareToFriends)
	{
		shareTOFriends = shareToFriends;
	}
	
	public void setContext(Context context){
		mContext = context;
	}
	
	public void clearShareEvent()
	{
		shareEvent = null;
	}
	public void uploadParameters()
	{
		if (shareEvent != null) {
			HashMap<String,String> parameters = new HashMap<String, String>();
			parameters.put("title", shareEvent.getTitle());
			parameters.put("desc", shareEvent.getDesc());
			// The event must have a non-null start time here, or toString throws.
			parameters.put("time", shareEvent.getDtStart().toString());
	        
			HashMap<String,String> parameters2 = new HashMap<String, String>();
			parameters2.put("key", typeString);
	        
	        LogUtils.d("ddddddddddd paremeter:%s parameters2:%s",parameters,parameters2);
	        if (shareTOFriends) {
	        	FlurryAgent.onEvent(SHARE_TO_FRIENDS, parameters);
	        	MobclickAgent.onEvent(mContext, KiwiShareEventManager.SHARE_TO_FRIENDS, parameters2);
			}else {
				FlurryAgent.onEvent(SHARE_TO_MOMENTS, parameters);
				MobclickAgent.onEvent(mContext, KiwiShareEventManager.SHARE_TO_MOMENTS, parameters2);
			}
	        
	        clearShareEvent();
		}
	}

}
