/*
 * Static registry holding the app-wide managers and a list of data-change listeners. initialize()
 * builds the web dispatcher and the session, event, weather, notification, share and pet managers
 * where still null, then calls initSession for settings, database, weather init and sync.
 * initialInMainProgress starts location and, when syncManager exists, an attendance fetch.
 * Components publish changes through notifyDataChanged, which fans out to every registered
 * KiwiDataNotifyListener, moving delivery off the main thread. clearManager and exit use
 * mDataNotifyListeners and weatherManager without null checks, so initialize must have run first.
 */
package com.draviria.manager;

import android.app.Application;
import android.content.Context;

import com.draviria.base.PalendarApplication;
import com.draviria.cache.CacheManager;
import com.draviria.database.KiwiDatabaseHelper;
import com.draviria.gcm.KiwiGCMManager;
import com.draviria.utils.ActivityManager;
import com.draviria.utils.AddHolidayEventsHelper;
import com.draviria.utils.IOUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.SysUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.web.WebDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * All global objects or variables are put here. It also
 * serves as globally-used objects generator, such as KiwiDatabaseHelper, etc.
 */
public class KiwiManager {

    /**
     * Keys of the map fireRetrieveListener builds: the result key is always present, the value key
     * only on success.
     */
    public static final String RETRIEVE_RESULT_KEY = "ret";
    public static final String RETRIEVE_VALUE_KEY = "value";
    public static KiwiSyncManager syncManager;
    public static KiwiSettingsManager settingManager;
    public static KiwiDatabaseHelper databaseHelper;
    /**
     * Null until initialize; add, remove and notify use it under the KiwiManager.class monitor,
     * which synchronized static methods and the explicit blocks share.
     */
    private static ArrayList<KiwiDataNotifyListener> mDataNotifyListeners;
    public static WebDispatcher webDispatcher;
    public static KiwiSessionManager sessionManager;
    public static KiwiEventManager eventManager;
    public static KiwiWeatherManager weatherManager;
    public static KiwiNotificationManager notificationManager;
    public static KiwiShareManager shareManager;
    public static KiwiPetManager petManager;

    public enum ManagerType {
        ManagerTypeLabel,
        ManagerTypeEvent,
        ManagerTypeComment,
        ManagerTypeContact,
        ManagerTypeCategory,
        ManagerTypeSetting,
        ManagerTypeIOSEvent,
        ManagerTypeFeed,
        ManagerTypeWeather,
        ManagerTypeMAX
    }

    /**
     * Kinds of change passed to listeners; the params depend on the type, for example
     * KiwiDataNotifyTypeLocation carries one LocationCoordinate2D.
     */
    public enum KiwiDataNotifyType {
        KiwiDataNotifyTypeEventSync,
        KiwiDataNotifyTypeEventLocal,
        KiwiDataNotifyTypeRecommendFinish,
        KiwiDataNotifyTypeNewsFeed,
        KiwiDataNotifyTypeSetting,
        KiwiDataNotifyTypeContact,
        KiwiDataNotifyTypeReminder,
        KiwiDataNotifyTypeLabelStatus,
        KiwiDataNotifyTypeWoeidChanged,
        KiwiDataNotifyTypeLocation,
        KiwiDataNotifyTypeWeather,
        KiwiDataNotifyTypeLaunch,
        KiwiDataNotifyTypeSyncGoogle,
        KiwiDataNotifyTypeWXResult
    }

    /**
     * Called on a new background thread when the change was posted from the main thread, so UI
     * work inside it must be moved back.
     */
    public interface KiwiDataNotifyListener {
        void notify(KiwiDataNotifyType type, Object... params);
    }

    public interface RetrieveListener {
        void onFinish(HashMap<String, Object> retDict);
    }

    public interface KiwiResultListener {
        void onFinish(boolean isGetResult);
    }

    public interface KiwiSyncListener {
        void onFinish(boolean retValue, String Info);
    }


    public KiwiManager() {

    }


    public static Application getApplicationContext() {
        return PalendarApplication.getApplication();
    }

    /**
     * Initialize the manager class. Put all
     * the initial jobs in here.
     *
     * @param context Context of application.
     */
    public static void initialize(Context context) {
        // Each object is created only when still null, so repeated initialize calls keep existing
        // instances.
        if (webDispatcher == null) {
            webDispatcher = new WebDispatcher();
        }
        SysUtils.initialize(context);
        ViewUtils.initialize();

        if (mDataNotifyListeners == null) {
            mDataNotifyListeners = new ArrayList<KiwiDataNotifyListener>();
        }

        if (sessionManager == null) {
            sessionManager = new KiwiSessionManager();
        }

        if (eventManager == null) {
            eventManager = new KiwiEventManager();
        }

        if (weatherManager == null) {
            weatherManager = new KiwiWeatherManager();
        }

        if (notificationManager == null) {
            notificationManager = new KiwiNotificationManager();
        }

        CacheManager.initCache("palendar", context);
        if (shareManager == null) {
            shareManager = new KiwiShareManager();
        }
        if (petManager == null) {
            petManager = new KiwiPetManager();
        }

        // Runs last so weatherManager already exists when initSession calls its init.
        initSession();
    }

    private static void initLocation() {
        KiwiLocationManagerNew.getLocationManager().init();
    }

    /**
     * for db operation invoke this method in main process
     */
    public static void initialInMainProgress() {
        // Location starts here rather than in initialize.
        initLocation();

        if (syncManager != null) {
            syncManager.fetchAttendInOtherThread(null);
        }
    }

    /**
     * for db operation such as database,setting and so on.
     */
    public static void initSession() {
        // clearManager sets settingManager and databaseHelper back to null, so calling initSession
        // afterwards opens them again.
        if (settingManager == null) {
            settingManager = new KiwiSettingsManager();
        }

        if (databaseHelper == null) {
            databaseHelper = new KiwiDatabaseHelper();
        }

        // weatherManager is built in initialize; if initSession runs before it, the weather init
        // is skipped.
        if (weatherManager != null) {
            weatherManager.init();
        }

        if (syncManager == null) {
            syncManager = new KiwiSyncManager();
        }
    }

    /**
     * insert holiday if needed
     */
    public static void insertHolidays() {
        // Holidays are added unless the "add_lead_holidays_new_change" preference equals "1"; the
        // older "add_lead_holidays_new" flag is removed first.
        if (!"1".equals(IOUtils.
                getPreferenceValue("add_lead_holidays_new_change"))) {

            IOUtils.removePreferenceValue("add_lead_holidays_new");
            AddHolidayEventsHelper.addLeadHolidays();

        }

    }

    public static void clearManager() {
        // Cleared under the class lock so this cannot overlap a sendNotify iterating the list.
        synchronized (KiwiManager.class) {
            mDataNotifyListeners.clear();
        }
        weatherManager.destroy();
        if (settingManager != null) {
            // Closes the settings database through the manager's settingDB before dropping the
            // reference.
            settingManager.settingDB.close();
            settingManager = null;
        }
        if (databaseHelper != null) {
            databaseHelper.close();
            databaseHelper = null;
        }
        KiwiGCMManager.getGCMManager().clear();
    }

    public static void exit() {
        synchronized (KiwiManager.class) {
            mDataNotifyListeners.clear();
        }
        // Unlike clearManager, exit forgets the stored location and finishes all activities but
        // leaves the database and settings open.
        KiwiLocationManagerNew.getLocationManager().clear(true);
        weatherManager.destroy();
        ActivityManager.finishAllActivities();
    }

    public static boolean isOfflineMode() {
        return false;
    }


    /**
     * Show the network activity indicator in status bar
     */
    public static void showNetworkActivityIndicator() {

    }

    /**
     * Hide the network activity indicator in status bar
     */
    public static void hideNetworkActivityIndicator() {

    }

    /**
     * A null listener gets nothing; for example ret=false gives a map with only ret=false and the
     * value is ignored, while ret=true adds the value under its key.
     */
    public static void fireRetrieveListener(RetrieveListener l, boolean ret, Object value) {
        if (l == null) {
            return;
        }
        HashMap<String, Object> retDict = new HashMap<String, Object>();
        retDict.put(RETRIEVE_RESULT_KEY, ret);
        if (ret) {
            retDict.put(RETRIEVE_VALUE_KEY, value);
        }
        l.onFinish(retDict);
    }

    /**
     * Null and already-registered listeners are skipped, so each listener appears at most once.
     */
    public static synchronized void addNotifyListener(KiwiDataNotifyListener l) {
        if (l != null && !mDataNotifyListeners.contains(l)) {
            mDataNotifyListeners.add(l);
        }
    }

    public static synchronized void removeNotifyListener(KiwiDataNotifyListener l) {
        if (l != null) {
            for (Iterator<KiwiDataNotifyListener> i = mDataNotifyListeners.iterator(); i.hasNext(); ) {
                KiwiDataNotifyListener removeLis = i.next();
                // Matches by identity rather than equals and removes every match.
                if (removeLis == l) {
                    LogUtils.d(" removeNotifyListener %s", l);
                    i.remove();
                }
            }
        }
    }

    /**
     * From the main thread each call starts a new thread, and the lock is held only while starting
     * it; elsewhere delivery runs on the caller's thread.
     */
    public static synchronized void notifyDataChanged(final KiwiDataNotifyType type,
                                                      final Object... params) {
        if (ViewUtils.isMainThread()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sendNotify(type, params);
                }
            }).start();
        } else {
            sendNotify(type, params);
        }

    }

    /**
     * Listeners run in registration order while the class lock is held, so add and remove calls
     * from other threads wait until delivery finishes.
     */
    private static synchronized void sendNotify(KiwiDataNotifyType type, Object... params) {
        for (Iterator<KiwiDataNotifyListener> i = mDataNotifyListeners.iterator(); i.hasNext(); ) {
            KiwiDataNotifyListener l = i.next();
            l.notify(type, params);
        }
    }

}
