/*
 * Holds what is being shared (an event or a pet), the chosen destination and a pet-raising flag,
 * and reports a finished event share to Flurry and Umeng analytics. Callers set the event, context
 * and destination first. uploadParameters then sends one analytics event named for the destination
 * and clears the event.
 */
package com.draviria.manager;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.draviria.event.KiwiEvent;
import com.draviria.pet.KiwiPet;
import com.draviria.utils.LogUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class KiwiShareManager {


    private KiwiEvent shareEvent = null;
    private KiwiPet sharePet;
    /**
     * Analytics label: "birthday" for birthday and lunar birthday events, "agenda" for all others.
     */
    private String typeString = "agenda";
    private boolean canRaiseAnotherPet = false;
    private Context mContext;

    public void setShareEvent(KiwiEvent event){
        shareEvent = event;
        // The event must be non-null, since its type is read at once.
        if(event.getEventType() == KiwiEvent.EventType.EventTypeBirthday
                ||event.getEventType() == KiwiEvent.EventType.EventTypeLunarBirthday){
            typeString = "birthday";
        }else{
            typeString = "agenda";
        }

    }

    public KiwiEvent getShareEvent(){
        return shareEvent;
    }

    public static final String SHARE_TO_MOMENTS = "share_wechat_moments_finish";
    public static final String SHARE_TO_FRIENDS = "share_wechat_friends_finish";
    /**
     * Static, so every instance shares this destination choice; it defaults to friends.
     */
    private static boolean shareTOFriends  = true;

    /**
     * 设置点击的哪个按钮进入了分享，true表示朋友，false表示朋友圈
     */
    public void setShareToWhere(boolean shareTOFriend){
        shareTOFriends = shareTOFriend;
    }

    public void setContext(Context context){
        mContext = context;
    }

    public void clearShareEvent(){
        shareEvent = null;
    }

    public void setSharePet(KiwiPet pet){
        sharePet = pet;
    }

    public KiwiPet getSharePet(){
        return sharePet;
    }

    public void clearSharePet(){
        sharePet = null;
    }

    public void setCanRaise(boolean canRaise){
        canRaiseAnotherPet = canRaise;
    }

    public boolean getCanRaise(){
        return canRaiseAnotherPet;
    }

    public void uploadParameters(){
        if(shareEvent != null){
            // Flurry gets title, description and start time, and Umeng gets only the type label.
            // The start time must be non-null, and mContext must already be set through
            // setContext.
            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("title",shareEvent.getTitle());
            parameters.put("desc",shareEvent.getDesc());
            parameters.put("time", shareEvent.getDtStart().toString());
            HashMap<String, String> parameters2 = new HashMap<String, String>();
            parameters2.put("key",typeString);
            LogUtils.d("ddddddddddd paremeter:%s parameters2:%s",parameters,parameters2);
            if(shareTOFriends){
                FlurryAgent.onEvent(SHARE_TO_FRIENDS,parameters);
                MobclickAgent.onEvent(mContext,SHARE_TO_FRIENDS,parameters2);
            }else{
                FlurryAgent.onEvent(SHARE_TO_MOMENTS,parameters);
                MobclickAgent.onEvent(mContext,SHARE_TO_MOMENTS,parameters2);
            }
            // Clearing the event makes a repeat call do nothing until another event is set.
            clearShareEvent();
        }
    }

}
