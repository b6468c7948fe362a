/*
 * Keeps the user's calendar defaults in memory: default event duration, default reminders,
 * reminder delivery flags, a woeid and six notification types. It saves them as strings in a
 * key-value store named "__settings__". Construction opens the store and loads from it in three
 * steps: first duration, flags and woeid, then reminders from the numbered slots "_reminder_0"
 * onward, then notification types. Most setters write to the store at once, while replace and
 * changes made through the list from getDefaultReminder affect memory only. When slot 0 has never
 * been written, reminders also come from the settings response parsed in loadSettingsWithCallback.
 * Every reminder added passes through setDefaultReminder and addDefaultReminder, which detach it
 * from any event and rewrite the slots.
 */
package com.draviria.manager;

import com.draviria.database.KiwiDatabase;
import com.draviria.event.KiwiReminder;
import com.draviria.setting.KiwiConnection;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.WebUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class KiwiSettingsManager {


    private String woeid;
    private EventDuration defaultEventDuration;
    /**
     * Starts as an empty list, so the reminder methods can read it before anything is loaded;
     * getDefaultReminder hands out this same list object, not a copy.
     */
    private ArrayList<KiwiReminder> defaultReminders = new ArrayList<KiwiReminder>();
    private ArrayList<KiwiConnection> connections;
    private boolean remindByEmail;
    private boolean remindByNotification;


    /**
     * Declaration order matters: stored notification settings are ordinals of these constants, and
     * parseNotifySettings maps a two-bit value onto them, so reordering changes what saved values
     * mean.
     */
    public enum PPYNotificationType {
        //0x0：Off      0x01：Email      0x02：Popup     0x03：Email+Popup
        PPYNotificationTypeNone,
        PPYNotificationTypeEmail,
        PPYNotificationTypePopup,
        PPYNotificationTypeBoth
    }

    public static String kNotificationUserConnectionsUpdated = "kNotificationUserConnectionsUpdated";
    public static String kNotificationWoeidChanged = "kNotificationWoeidChanged";
    private static final boolean privateEventCanShare =  true;

    public static final String SETTING_DEFAULT_REMINDER = "reminder";
    public static final String SETTING_REMINDER_EMAIL = "remindByEmail";
    public static final String SETTING_REMINDER_NOTIFICATIONS = "remindByNotification";
    public static final String SETTING_DEFAULT_DURATION = "eventDuration";
    public static final String SETTING_WOEID = "woeid";

    public static final String SETTING_NOTIFY = "notificationSettings";
    /**
     * These six keys are used directly as store keys by loadNotificationSettings and
     * parseNotifySettings, each holding a PPYNotificationType ordinal written as a decimal string.
     */
    public static final String SETTING_NOTIFY_INVITATIONS = "inviteNotificationOn";
    public static final String SETTING_NOTIFY_EVENTUPDATE = "eventupdateNotificationType";
    public static final String SETTING_NOTIFY_EVENTREPLIES = "eventReplyNotificationOn";
    public static final String SETTING_NOTIFY_EVENTCANCEL = "cancelNotificationOn";
    public static final String SETTING_NOTIFY_EVENTCOMMENT = "commentNotificationOn";
    public static final String SETTING_NOTIFY_EVENTMENTION = "mentionNotificationOn";

    public static final String ppy_notification_defaultsettingsupdated = "ppy_notification_defaultsettingsupdated";
    public static final String ppy_notification_ioscalendarupdated = "ppy_notification_ioscalendarupdated";
    public static final String ppy_notification_notificationsettingsupdated = "ppy_notification_notificationsettingsupdated";

    /**
     * Filled from the store during construction by loadNotificationSettings; parseNotifySettings
     * overwrites all six and saves them.
     */
    private PPYNotificationType invitationNotificationType;
    private PPYNotificationType eventupdateNotificationType;
    private PPYNotificationType replyNotificationType;
    private PPYNotificationType cancelNotificationType;
    public PPYNotificationType getInvitationNotificationType() {
        return invitationNotificationType;
    }
    public PPYNotificationType getEventupdateNotificationType() {
        return eventupdateNotificationType;
    }
    public PPYNotificationType getReplyNotificationType() {
        return replyNotificationType;
    }
    public PPYNotificationType getCancelNotificationType() {
        return cancelNotificationType;
    }
    public PPYNotificationType getCommentNotificationType() {
        return commentNotificationType;
    }
    public PPYNotificationType getMentionNotificationType() {
        return mentionNotificationType;
    }
    private PPYNotificationType commentNotificationType;
    private PPYNotificationType mentionNotificationType;


    /**
     * Created first in the constructor because every load and save in this class goes through it;
     * close() on the manager closes it.
     */
    public KiwiSettingsDB settingDB;

    /**
     * Thin wrapper over a KiwiDatabase named "__settings__" that keeps each setting as a string
     * under a string key, with an int variant used for the duration unit.
     */
    public class KiwiSettingsDB {
        private KiwiDatabase db = null;
        public KiwiSettingsDB() {
            super();
            db = new KiwiDatabase();
            db.setName("__settings__");
            // The store is opened once per wrapper and stays open until close() is called.
            db.open();
        }

        public void saveSettingValue(String key, String value) {
            db.kvSave(key, value);
        }

        public void close() {
            db.close();
        }

        public void saveSettingInt(String key, int value) {
            db.kvSaveInt(key, value);
        }

        public boolean deleteSettingValueFor(String key) {
            return db.deleteKv(key);
        }

        public String loadSettingValueForKey(String key) {
            // Yields null for a key never saved, which syncDataWithCallback uses to tell an unset
            // slot 0 from one blanked with an empty string.
            String str = db.newKV(key);
            return str;
        }
    }

    public KiwiSettingsManager() {
        settingDB = new KiwiSettingsDB();
        // Runs after the store exists because it reads every setting from it; null means no
        // callback is invoked on the response path.
        this.syncDataWithCallback(null);
    }



    public String getWoeid() {
        // An empty field is refilled from the store on each call, so a woeid cleared with
        // setWoeid("") comes back from the stored copy.
        if (LangUtils.isEmpty(woeid)) {
            this.woeid = settingDB.loadSettingValueForKey(SETTING_WOEID);
        }
        return this.woeid;
    }

    public void close() {
        settingDB.close();
    }

    public void setWoeid(String woeid) {
        this.woeid = woeid;
        // Only non-empty values are persisted; an empty or null one changes the field but leaves
        // the stored woeid as it was.
        if (LangUtils.isNotEmpty(woeid)) {
            settingDB.saveSettingValue(SETTING_WOEID, woeid);
        }
    }

    public EventDuration getDefaultEventDuration() {
        return defaultEventDuration;
    }
    public void setDefaultEventDuration(EventDuration duration) {
        this.defaultEventDuration = duration;
        // The duration must be non-null. Its length is stored as a decimal string under
        // "_duration_" and its unit as an ordinal under "_duration_unit_", the keys
        // loadLocalDefaultSettings reads back.
        settingDB.saveSettingValue("_duration_", String.valueOf(duration.time));
        settingDB.saveSettingInt("_duration_unit_", duration.timeUnit.ordinal());
    }

    public ArrayList<KiwiReminder> getDefaultReminder() {
        // Returns the live list, so edits through it stay in memory until a later save rewrites
        // the slots.
        return this.defaultReminders;
    }

    /**
     * Writes each reminder in the current list to the slot "_reminder_" plus its index, then may
     * blank the slot after the last one.
     */
    public void removeDefaultReminder(KiwiReminder reminder) {
        if(reminder == null)
            return;

        int i = -1;
        if (LangUtils.isEmpty(defaultReminders)) {
            return;
        }
        for(KiwiReminder updateReminder : defaultReminders){
            // indexOf gives the first equal element's position, so after the loop i holds the last
            // reminder's index when the list has no duplicates.
            i = defaultReminders.indexOf(updateReminder);
            settingDB.saveSettingValue("_reminder_" + i, updateReminder.propertiesJsonDictionary().toString());
        }
        // Example: one reminder leaves i = 0, so slot 1 is blanked below and loadReminder stops
        // after slot 0; two or more give i >= 1 and return with later slots untouched.
        if(i < 0 || i >= 1 ){
            return;
        }
        settingDB.saveSettingValue("_reminder_" + (i+1), "");
    }

    public void removeAllDefaultReminder() {
        // A blanked slot 0 is non-null, so the next syncDataWithCallback loads no reminders and
        // does not parse the settings response; loadReminder stops at slot 0, so slot 4 needs no
        // blanking.
        defaultReminders.clear();
        for(int j = 0;j < 4;j++){
            settingDB.saveSettingValue("_reminder_" + j, "");
        }
    }

    /**
     * Clears the reminder's event UID, RID and id so it is tied to no event, and when update is
     * false turns an SMS reminder into a popup one. addDefaultReminder then always saves, so the
     * loaders that call this with false also rewrite the slots they read.
     */
    public void setDefaultReminder(KiwiReminder defaultReminder, boolean update) {
        LogUtils.d("setDefaultReminder reminder %s update %s", defaultReminder, update);
        if (defaultReminder == null) {
            return;
        }

        defaultReminder.setEventUID("");
        defaultReminder.setEventRID("");
        defaultReminder.setID(0L);

        if (!update) {
            if (defaultReminder.getType() == KiwiReminder.ReminderType.ReminderTypeSMS) {
                defaultReminder.setType(KiwiReminder.ReminderType.ReminderTypePopup);
            }
        }
        this.addDefaultReminder(defaultReminder);
    }

    /**
     * Always returns true; no stored setting is consulted.
     */
    public boolean privateEventCanShare() {
        //判断日历设置是否能够分享
        return true;
    }

    /**
     * A slot 0 never written means the defaults were never configured. In that case the settings
     * response is also parsed, and the callback is called only on that path. A slot blanked by
     * removeAllDefaultReminder ("no reminder") keeps the empty list. The constructor passes null.
     */
    public void syncDataWithCallback(KiwiManager.KiwiSyncListener callback) {
        String current = settingDB.loadSettingValueForKey("_reminder_" + 0);
        if(current == null){
            // highLoadSettings runs first on both branches, so duration, flags and woeid are in
            // place before the response is parsed.
            highLoadSettings();
            loadSettingsWithCallback(callback);
        } else {
            highLoadSettings();
        }
    }

    public void setRemindByEmail(boolean b) {
        remindByEmail = b;
        // Stored as "1" or "0"; loadLocalDefaultSettings treats a missing value as true.
        settingDB.saveSettingValue("_remind_by_email_", b ? "1" : "0");
    }

    public void setRemindByNotification(boolean b) {
        remindByNotification = b;
        settingDB.saveSettingValue("_remind_by_notification_", b ? "1" : "0");
    }

    private void highLoadSettings() {
        // The three steps read disjoint sets of keys; loadReminder also writes its slots back
        // through setDefaultReminder.
        loadLocalDefaultSettings();
        loadReminder();
        loadNotificationSettings();
    }

    private void loadNotificationSettings() {
        // Each stored ordinal string is mapped back to a constant through LangUtils.getEnumObj;
        // the six reads do not depend on each other.
        String value = settingDB.loadSettingValueForKey(SETTING_NOTIFY_INVITATIONS);
        invitationNotificationType = LangUtils.getEnumObj(PPYNotificationType.values(), value);
        value = settingDB.loadSettingValueForKey(SETTING_NOTIFY_EVENTUPDATE);
        eventupdateNotificationType = LangUtils.getEnumObj(PPYNotificationType.values(), value);
        value = settingDB.loadSettingValueForKey(SETTING_NOTIFY_EVENTREPLIES);
        replyNotificationType = LangUtils.getEnumObj(PPYNotificationType.values(), value);
        value = settingDB.loadSettingValueForKey(SETTING_NOTIFY_EVENTCANCEL);
        cancelNotificationType = LangUtils.getEnumObj(PPYNotificationType.values(), value);
        value = settingDB.loadSettingValueForKey(SETTING_NOTIFY_EVENTCOMMENT);
        commentNotificationType = LangUtils.getEnumObj(PPYNotificationType.values(), value);
        value = settingDB.loadSettingValueForKey(SETTING_NOTIFY_EVENTMENTION);
        mentionNotificationType = LangUtils.getEnumObj(PPYNotificationType.values(), value);
    }

    /**
     * Reads slots "_reminder_0" to "_reminder_4" in order and stops at the first empty one, so a
     * blank slot ends the list even if later slots hold data. Entries are appended to the current
     * list without clearing it, and addDefaultReminder's checks decide what is kept.
     */
    private void loadReminder() {
        ArrayList<String> savedReminders = new ArrayList<String>();
        for( int i = 0; i < 5; i++ ) {
            String savedReminder = settingDB.loadSettingValueForKey("_reminder_" + i);
            if(LangUtils.isEmpty(savedReminder)) break;
            savedReminders.add(savedReminder);
        }
        for (String savedReminder : savedReminders) {
            try {
                JSONObject jsonObj = WebUtils.parseJsonObject(savedReminder);
                HashMap<String, Object> dict = WebUtils.jsonToMap(jsonObj);
                KiwiReminder defaultReminder = KiwiReminder.reminderFromPropertiesDictionary(dict);

                setDefaultReminder(defaultReminder, false);
            } catch (Exception e) {
                LogUtils.e(e, "jsonToPlain parse failed, json = %s", savedReminder);
            }
        }
    }

    /**
     * Fills duration, the two reminder flags and the woeid from the store, with defaults for
     * missing keys. Example: with neither "_duration_" nor "_duration_unit_" stored, the duration
     * becomes 1 TimeUnitHour, which timeInSeconds turns into 3600.
     */
    private void loadLocalDefaultSettings() {
        String str = settingDB.loadSettingValueForKey("_type_"); //pretend to get type
        // An existing duration object is reused, so code already holding it sees the reloaded
        // values.
        if (defaultEventDuration == null) {
            defaultEventDuration = new EventDuration();
        }

        str = settingDB.loadSettingValueForKey("_duration_");
        if (LangUtils.isNotEmpty(str)) {
            // parseLong is given 0 as its fallback for a stored value that is not a number.
            defaultEventDuration.time = LangUtils.parseLong(str, 0L);
        } else {//1 hour by default
            defaultEventDuration.time = 1;
        }

        str = settingDB.loadSettingValueForKey("_duration_unit_");
        if (LangUtils.isNotEmpty(str)) {
            defaultEventDuration.timeUnit = LangUtils.getEnumObj(KiwiReminder.TimeUnit.values(), str);
        } else {
            defaultEventDuration.timeUnit = KiwiReminder.TimeUnit.TimeUnitHour;
        }

        str = settingDB.loadSettingValueForKey("_remind_by_email_");
        if (LangUtils.isEmpty(str)) {
            remindByEmail = true;
        } else {
            remindByEmail = LangUtils.parseBoolean(str);
        }
        str = settingDB.loadSettingValueForKey("_remind_by_notification_");
        if (LangUtils.isEmpty(str)) {
            remindByNotification = true;
        } else {
            remindByNotification = LangUtils.parseBoolean(str);
        }

        str = settingDB.loadSettingValueForKey(SETTING_WOEID);
        // The stored woeid replaces the in-memory one here, even with null when none was saved.
        this.woeid = str;
    }

    /**
     * Parses the response in the literal below. A "res" other than 0, or a missing one read as -1,
     * reports failure through the callback and stops. Otherwise the "calendar" object and the
     * "reminder" array under "settings" are each handled only when present, and success is
     * reported. A null callback is allowed on both paths.
     */
    private void loadSettingsWithCallback(final KiwiManager.KiwiSyncListener callback) {
        String response = "{\"res\": 0, \"settings\": {\"reminder\": [{\"k\": \"70e8wj0i\", \"tu\": 1, \"t\": 1, \"ta\": 10}, {\"k\": \"jk1v74uv\", \"tu\": 1, \"t\": 3, \"ta\": 10}]}}}";
        JSONObject json = WebUtils.parseJsonObject(response);
        int res = WebUtils.getJsonInt(json, "res", -1);
        if (res != 0) {
            if (callback != null) {
                callback.onFinish(false, "load settings failed,response error");
            }
            return;
        } else {
            JSONObject settingsDict = WebUtils.getJsonObject(json, "settings");
            JSONObject calendarSettingDict = WebUtils.getJsonObject(settingsDict, "calendar");

            if (calendarSettingDict != null) {
                parseCalendarSettings(calendarSettingDict);
            }
            JSONArray reminderSettings = WebUtils.getJsonArray(settingsDict, "reminder");
            if (reminderSettings != null) {
                parseReminderSettings(reminderSettings);
            }
        }

        if (callback != null) {
            callback.onFinish(true, null);
        }
    }


    /**
     * Non-static inner class, so each instance needs an enclosing KiwiSettingsManager; holds a
     * length and a KiwiReminder.TimeUnit.
     */
    public class EventDuration {
        private long time;
        private KiwiReminder.TimeUnit timeUnit;

        @Override
        public String toString() {
            return super.toString() + "-----{time: " + time + " timeUnit: " + timeUnit + "}";
        }


        public EventDuration() {}
        public EventDuration(long time, KiwiReminder.TimeUnit timeUnit) {
            super();
            this.time = time;
            this.timeUnit = timeUnit;
        }

        /**
         * Returns a new instance with the same time and unit, so changing the copy leaves the
         * original alone.
         */
        public EventDuration copy() {
            EventDuration d = new EventDuration(time, timeUnit);
            return d;
        }

        //second
        public long timeInSeconds() {
            // timeUnit must be non-null, since switching on a null enum throws
            // NullPointerException. Example: time 2 with TimeUnitDay gives 60*60*24*2 = 172800,
            // and a week multiplies by 604800. The int constants are widened to long when
            // multiplied by time. Units without a case return time unchanged.
            long interval = time;
            switch (timeUnit) {
                case TimeUnitSec:
                    interval = time;
                    break;
                case TimeUnitMin:
                    interval = 60 * time;
                    break;
                case TimeUnitHour:
                    interval = 60 * 60 * time;
                    break;
                case TimeUnitDay:
                    interval = 60 * 60 * 24 * time;
                    break;
                case TimeUnitWeek:
                    interval = 60 * 60 * 24 * 7 * time;
                    break;
                default:
                    interval = time;
                    break;
            }
            return interval;
        }
        public long getTime() {
            return time;
        }
        public void setTime(long time) {
            this.time = time;
        }
        public KiwiReminder.TimeUnit getTimeUnit() {
            return timeUnit;
        }
        public void setTimeUnit(KiwiReminder.TimeUnit timeUnit) {
            this.timeUnit = timeUnit;
        }
    }

    private void parseCalendarSettings(JSONObject json) {
    }

    /**
     * Each element is converted by reminderFromJsonDictionary; elements that yield null are
     * skipped, and the rest are saved through setDefaultReminder.
     */
    private void parseReminderSettings(JSONArray reminderSettings) {
        for (int i = 0; i < reminderSettings.length(); i++) {
            JSONObject json = WebUtils.getJsonObject(reminderSettings, i);
            KiwiReminder defaultReminder = KiwiReminder.reminderFromJsonDictionary(json);
            if (defaultReminder != null) {
                setDefaultReminder(defaultReminder, false);
            }
        }
    }
    /**
     * For each kind, the android_ flag becomes bit 1 and the plain flag bit 0, and their sum
     * selects a PPYNotificationType; missing flags count as 0. Example: android_comment 1 and
     * comment 0 give 0b10 = 2, the 0x02 Popup entry on the enum, and both set give 3. All six
     * results are then stored as ordinal strings for loadNotificationSettings.
     */
    private void parseNotifySettings(JSONObject notifySettings) {
        int bitValue = 0;
        bitValue = WebUtils.getJsonInt(notifySettings, "android_invitation", 0);
        bitValue <<= 1;
        bitValue |= WebUtils.getJsonInt(notifySettings, "invitation", 0);
        invitationNotificationType = LangUtils.getEnumObj(PPYNotificationType.values(), bitValue);
        bitValue = WebUtils.getJsonInt(notifySettings, "android_event_update", 0);
        bitValue <<= 1;
        bitValue |= WebUtils.getJsonInt(notifySettings, "event_update", 0);
        eventupdateNotificationType = LangUtils.getEnumObj(PPYNotificationType.values(), bitValue);
        bitValue = WebUtils.getJsonInt(notifySettings, "android_update_of_cancel", 0);
               bitValue <<= 1;
               bitValue |= WebUtils.getJsonInt(notifySettings, "update_of_cancel", 0);
        cancelNotificationType = LangUtils.getEnumObj(PPYNotificationType.values(), bitValue);
        bitValue = WebUtils.getJsonInt(notifySettings, "android_comment", 0);
        bitValue <<= 1;
        bitValue |= WebUtils.getJsonInt(notifySettings, "comment", 0);
        commentNotificationType = LangUtils.getEnumObj(PPYNotificationType.values(), bitValue);
        bitValue = WebUtils.getJsonInt(notifySettings, "android_reply", 0);
        bitValue <<= 1;
        bitValue |= WebUtils.getJsonInt(notifySettings, "reply", 0);
        replyNotificationType = LangUtils.getEnumObj(PPYNotificationType.values(), bitValue);
        bitValue = WebUtils.getJsonInt(notifySettings, "android_mention", 0);
        bitValue <<= 1;
        bitValue |= WebUtils.getJsonInt(notifySettings, "mention", 0);
        mentionNotificationType = LangUtils.getEnumObj(PPYNotificationType.values(), bitValue);

        settingDB.saveSettingValue(SETTING_NOTIFY_EVENTREPLIES, String.valueOf(replyNotificationType.ordinal()));
        settingDB.saveSettingValue(SETTING_NOTIFY_EVENTUPDATE, String.valueOf(eventupdateNotificationType.ordinal()));
        settingDB.saveSettingValue(SETTING_NOTIFY_INVITATIONS, String.valueOf(invitationNotificationType.ordinal()));
        settingDB.saveSettingValue(SETTING_NOTIFY_EVENTCANCEL, String.valueOf(cancelNotificationType.ordinal()));
        settingDB.saveSettingValue(SETTING_NOTIFY_EVENTCOMMENT, String.valueOf(commentNotificationType.ordinal()));
        settingDB.saveSettingValue(SETTING_NOTIFY_EVENTMENTION, String.valueOf(mentionNotificationType.ordinal()));
    }

    /**
     * Changes only the in-memory list and saves nothing; index must lie in 0..size-1 or remove
     * throws IndexOutOfBoundsException.
     */
    public void replace(int index,KiwiReminder reminder){
        defaultReminders.remove(index);
        defaultReminders.add(index,reminder);
    }
    /**
     * Public entry point that always saves the slots after adding.
     */
    public void addDefaultReminder(KiwiReminder r) {
        addDefaultReminder(r, true);
    }
    /**
     * Adds r unless it is null, already contained, or has the same key as the first reminder. Once
     * more than two are held, a first reminder with an empty key is dropped. With needSave, the
     * slots are rewritten the same way removeDefaultReminder does.
     */
    private void addDefaultReminder(KiwiReminder r, boolean needSave) {
        if (r == null) return;
        if (defaultReminders == null) {
            defaultReminders = new ArrayList<KiwiReminder>();
        }
        if(defaultReminders.size() == 0) {
            if (!defaultReminders.contains(r)) {
                defaultReminders.add(r);
            }
        }else{

            KiwiReminder firstR = LangUtils.getFirstObj(defaultReminders);
            if (firstR != null && !firstR.getKey().equals(r.getKey())){
                if (!defaultReminders.contains(r)) {
                    defaultReminders.add(r);
                }

            }
            if(defaultReminders.size() > 2){
                if(firstR.getKey().equals("")){
                    defaultReminders.remove(0);
                }
            }
        }

        if (needSave && LangUtils.isNotEmpty(defaultReminders)) {
            int i = -1;
            for(KiwiReminder updateReminder : defaultReminders){
                i = defaultReminders.indexOf(updateReminder);
                settingDB.saveSettingValue("_reminder_" + i, updateReminder.propertiesJsonDictionary().toString());
                LogUtils.d("dddddddddddnow defaultReminders is %s",defaultReminders);
            }
            // Only a single-reminder list blanks slot 1 here, so loadReminder stops after slot 0.
            if(i < 0 || i >= 1 ){
                return;
            }
            settingDB.saveSettingValue("_reminder_" + (i+1), "");
        }

    }


}
