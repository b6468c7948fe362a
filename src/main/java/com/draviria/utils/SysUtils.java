/*
 * Caches device, display, storage, network and install-channel facts in public static fields and
 * answers capability questions such as whether an intent resolves, whether there is network or
 * free space, and whether the device is a tablet. initialize must run first: isTabletDevice reads
 * WIDTH and HEIGHT, checkFreeSpace reads EXTERNAL_STORAGE_WRITABLE, and showAwardButton reads
 * SOURCE, all of which stay at their defaults until then. Several methods resolve their context
 * through KiwiManager.getApplicationContext() rather than a parameter. getSystemInfo and
 * getTelephonyInfo add the live values to a JSONObject, which may be one the caller passes in.
 */
package com.draviria.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.TouchDelegate;
import android.view.View;
import android.view.WindowManager;

import com.draviria.manager.KiwiManager;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class SysUtils {
    /**
     * Two mebibytes, 1048576 × 2 = 2097152 bytes, the internal-storage threshold that
     * checkFreeSpace compares against.
     */
    private static final long MIN_STORAGE_SIZE = 1048576 * 2L;

    /**
     * Return codes of getNetworkType; a mobile connection is split into WAP and NET by its APN
     * text.
     */
    public static final int NETWORK_TYPE_NULL = 0, NETWORK_TYPE_WIFI = 1, NETWORK_TYPE_WAP = 2, NETWORK_TYPE_NET = 3;

    /**
     * Filled by initialize and supportMarket; each read of a device value sits in its own try, so
     * a failure leaves only that field null or at its fallback.
     */
    public static String ANDROID_ID, TELE_DEVICE_ID, DEVICE_NAME, PHONE_NUMBER, WIFI_MAC, MARKET_PACKAGE_NAME, MARKET_LAUNCH_ACTIVITY;
    public static String MODEL_NAME, VERSION_NAME, BRAND_NAME, MANIFACTURE_NAME;
    public static int WIDTH, HEIGHT, DENSITY;
    /**
     * Set true only when initialize manages to create a probe file on mounted external storage.
     */
    public static boolean EXTERNAL_STORAGE_WRITABLE = false;

    /**
     * Starts at 3 and initialize overwrites it with the parsed SDK value, with 3 again as the
     * fallback when parsing fails.
     */
    public static int API_LEVEL = 3;

    /**
     * Channel string read from application meta-data by initialize; it stays null until then, so
     * showAwardButton matches nothing before initialization.
     */
    public static String SOURCE = null;
    public static String[] CHANNEL_SHOW_AWARD = new String[] { "xiaomi" };

    private SysUtils() {
    }

    /**
     * Reads each source in its own try, so one failing service does not stop the rest. Empty or
     * missing ANDROID_ID becomes "emulator" and a null subscriber id becomes "" so later readers
     * can avoid null checks.
     */
    public static void initialize(@NonNull Context ctx) {
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            TELE_DEVICE_ID = tm.getDeviceId();
            DEVICE_NAME = tm.getSubscriberId();
        } catch (Exception e) {
        }
        try {
            ANDROID_ID = Settings.Secure.getString(ctx.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            LogUtils.w(e, "Failed to get ANDROID_ID");
        }
        if (LangUtils.isEmpty(ANDROID_ID))
            ANDROID_ID = "emulator";
        if (DEVICE_NAME == null)
            DEVICE_NAME = "";
        MODEL_NAME = Build.DEVICE;
        VERSION_NAME = Build.VERSION.RELEASE;
        BRAND_NAME = Build.BRAND;
        MANIFACTURE_NAME = Build.MANUFACTURER;

        try {
            WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            WIDTH = display.getWidth();
            HEIGHT = display.getHeight();
            DisplayMetrics metric = new DisplayMetrics();
            display.getMetrics(metric);
            DENSITY = metric.densityDpi;
        } catch (Exception e) {
            LogUtils.e(e, "Failed to get display info");
        }

        try {
            // check external storage
            String state = Environment.getExternalStorageState();
            // The probe only runs on mounted storage; any other state leaves
            // EXTERNAL_STORAGE_WRITABLE false.
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                File tmp = new File(Environment.getExternalStorageDirectory(), "__ppy_tmp");
                // A leftover probe from an earlier run is removed first, because createNewFile
                // returns false when the file already exists and would wrongly report unwritable
                // storage.
                if (tmp.exists())
                    tmp.delete();
                if (tmp.createNewFile()) {
                    EXTERNAL_STORAGE_WRITABLE = true;
                    tmp.delete();
                }
            }
        } catch (Exception e) {
        }

        try {
            WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            // A null MAC is stored as "", but an exception from the service leaves WIFI_MAC null.
            if (info.getMacAddress() != null)
                WIFI_MAC = info.getMacAddress();
            else
                WIFI_MAC = "";
        } catch (Exception e) {
        }

        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm.getLine1Number() != null)
                PHONE_NUMBER = tm.getLine1Number();
            else
                PHONE_NUMBER = "";
        } catch (Exception e) {
        }

        // Build.VERSION.SDK is the SDK level as text, e.g. "8" parses to 8; unparsable text yields
        // 3.
        API_LEVEL = LangUtils.parseInt(Build.VERSION.SDK, 3);
        // Read SOURCE from the UMENG_CHANNEL meta-data
        try {
            ApplicationInfo appInfo = ctx.getPackageManager().getApplicationInfo(
                    ctx.getPackageName(), PackageManager.GET_META_DATA);
            // The channel may be declared as a string or as a number. A purely numeric meta-data
            // value is stored as an int, so getString finds nothing and the getInt branch recovers
            // it. For example, 12 becomes "12", while 0 or a missing value becomes "".
            SOURCE = appInfo.metaData.getString("UMENG_CHANNEL");
            if (LangUtils.isEmpty(SOURCE)) {
                int valueInt = appInfo.metaData.getInt("UMENG_CHANNEL", 0);
                SOURCE = valueInt > 0 ? String.valueOf(valueInt) : "";
            }
        } catch (NameNotFoundException e) {
            SOURCE = "";
        }
    }

    // GENERAL SYSTEM FEATURE DETECT

    public static boolean supportIntent(Intent intent) {
        // Returns true only when at least one activity resolves the intent; a null intent, a null
        // or empty result, or any exception all give false.
        if (intent == null)
            return false;
        try {
            List<ResolveInfo> ri = KiwiManager.getApplicationContext().getPackageManager()
                    .queryIntentActivities(intent, 0);
            if (ri != null && ri.size() > 0)
                return true;
        } catch (Exception e) {
            LogUtils.e(e, "Failed in supportIntent");
        }
        return false;
    }

    public static boolean supportPicasa() {
        try {
            Intent picasaupload = new Intent(Intent.ACTION_SEND);
            picasaupload.setType("image/jpeg");
            picasaupload.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The explicit component makes resolution depend on that one package and activity
            // being installed rather than on any ACTION_SEND handler.
            picasaupload.setComponent(new ComponentName("com.google.android.apps.uploader",
                    "com.google.android.apps.uploader.picasa.PicasaSettingsActivity"));
            return supportIntent(picasaupload);
        } catch (Exception e) {
            LogUtils.e(e, "Failed in supportPicasa");
        }
        return false;
    }

    public static boolean supportMarket() {
        try {
            // Resolves a market details URI and accepts only handlers whose activity class name
            // starts with one of two fixed prefixes; other handlers of the same URI are ignored.
            Intent i = new Intent("android.intent.action.VIEW",
                    Uri.parse("market://details?id=com.papaya.papayafree2"));
            try {
                List<ResolveInfo> ri = KiwiManager.getApplicationContext().getPackageManager()
                        .queryIntentActivities(i, 0);
                if (ri != null) {
                    for (ResolveInfo re : ri) {
                        if (re.activityInfo.name.startsWith("com.google.android.finsky")
                                || re.activityInfo.name.startsWith("com.android.vending")) {
                            // The first matching handler is cached and kept on later calls, and
                            // the method returns on the first match found.
                            if (MARKET_PACKAGE_NAME == null) {
                                MARKET_PACKAGE_NAME = re.activityInfo.packageName;
                                MARKET_LAUNCH_ACTIVITY = re.activityInfo.name;
                            }
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                LogUtils.e(e, "Failed in supportMarket");
            }
        } catch (Exception e) {
            LogUtils.e(e, "Failed in supportMarket");
        }
        return false;
    }

    // CHECK DISK SPACE
    public static long getFreeSpaceSize(@CheckForNull String path) {
        // A null path, or a StatFs failure, yields 0 free bytes.
        long free = 0;
        if (path != null) {
            try {
                StatFs fs = new StatFs(path);
                // The cast to long comes before the multiply so the product does not overflow int:
                // 1,000,000 blocks × 4096 bytes = 4,096,000,000, which exceeds Integer.MAX_VALUE.
                free = (long) fs.getAvailableBlocks() * fs.getBlockSize();
                LogUtils.i("freespace %d at %s", free, path);
            } catch (Exception e) {
                LogUtils.w(e, "Failed to get free space size at " + path);
            }
        }
        return free;
    }

    public static void checkFreeSpace(@CheckForNull Context ctx) {
        try {
            if (ctx != null) {
                // External storage is measured only when internal space is below 2097152 bytes and
                // initialize found external storage writable; both sizes are only logged by
                // getFreeSpaceSize, and nothing is returned.
                if (getFreeSpaceSize(ctx.getFilesDir().getAbsolutePath()) < MIN_STORAGE_SIZE
                        && EXTERNAL_STORAGE_WRITABLE)
                    getFreeSpaceSize(Environment.getExternalStorageDirectory().getAbsolutePath());
            }
        } catch (Exception e) {
            LogUtils.w(e, "Failed to checkFreeSpace");
        }
    }

    // CHECK NETWORK AVAILABLE
    public static boolean isNetworkAvailable() {
        return isNetworkAvailable(null);
    }

    public static boolean isNetworkAvailable(Context ctx) {
        try {
            // Falls back to the application context; with neither available, or without a
            // connectivity service or active connected network, the answer is false.
            if (ctx == null)
                ctx = KiwiManager.getApplicationContext();
            if (ctx == null)
                return false;
            ConnectivityManager cm = (ConnectivityManager) ctx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null)
                return false;
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected())
                return false;
            return true;
        } catch (Exception e) {
            LogUtils.w("Failed to check network status: " + e);
        }
        return true;
    }

    /**
     * Compares the type name in exactly upper or lower case. A mobile connection whose APN
     * contains "wap", e.g. "xwap", gives NETWORK_TYPE_WAP, and any other or absent APN gives
     * NETWORK_TYPE_NET.
     */
    public static int getNetworkType() {
        ConnectivityManager conn = (ConnectivityManager) KiwiManager.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conn == null)
            return NETWORK_TYPE_NULL;
        NetworkInfo info = conn.getActiveNetworkInfo();
        if (info == null)
            return NETWORK_TYPE_NULL;
        String type = info.getTypeName();
        LogUtils.d("get net type NetworkType= %s", type);
        if (type.equals("WIFI") || type.equals("wifi")) {
            return NETWORK_TYPE_WIFI;
        } else if (type.equals("MOBILE") || type.equals("mobile")) {
            String apn = info.getExtraInfo();
            LogUtils.v("tag", "APN=" + apn);
            if (apn != null && apn.contains("wap"))
                return NETWORK_TYPE_WAP;
            else
                return NETWORK_TYPE_NET;
        } else {
            return NETWORK_TYPE_NULL;
        }
    }

    // COLLECT USEFUL SYSTEM INFO
    @NonNull
    public static JSONObject getSystemInfo(@CheckForNull JSONObject json, @NonNull Context ctx) {
        // A caller-supplied object is filled in place and returned, so keys it already holds under
        // the same names are overwritten.
        if (json == null)
            json = new JSONObject();
        try {
            // putOpt skips null values, so absent fields are omitted rather than written as JSON
            // null. An exception stops the filling, but keys added before it stay in the returned
            // object.
            json.putOpt("A_ID", LangUtils.getDeviceID(ctx));

            json.putOpt("B.ID", Build.ID);
            json.putOpt("B.PRODUCT", Build.PRODUCT);
            json.putOpt("B.DEVICE", Build.DEVICE);
            json.putOpt("B.BOARD", Build.BOARD);
            json.putOpt("B.BRAND", Build.BRAND);
            json.putOpt("B.MODEL", Build.MODEL);
            json.putOpt("B.TYPE", Build.TYPE);
            json.putOpt("B.TAGS", Build.TAGS);
            json.putOpt("B.V.INCREMENTAL", Build.VERSION.INCREMENTAL);
            json.putOpt("B.V.RELEASE", Build.VERSION.RELEASE);
            json.putOpt("B.V.SDK", Build.VERSION.SDK);

            json.putOpt("Locale", Locale.getDefault().toString());

            // Calling supportMarket here may also populate MARKET_PACKAGE_NAME and
            // MARKET_LAUNCH_ACTIVITY as a side effect.
            json.putOpt("G.MARKET", supportMarket() ? 1 : 0);
            WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            json.putOpt("D.width", display.getWidth());
            json.putOpt("D.height", display.getHeight());

            json.putOpt("P.id", ctx.getApplicationContext().getPackageName());
        } catch (Exception e) {
        }
        return json;
    }

    @SuppressWarnings("deprecation")
    @NonNull
    public static JSONObject getTelephonyInfo(@CheckForNull JSONObject json, @NonNull Context ctx) {
        // Same contract as getSystemInfo: the given object, or a new one, is returned even if a
        // service call throws partway through.
        if (json == null)
            json = new JSONObject();
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            // Each string passes through LangUtils.emptyAsNull before putOpt, which omits any
            // value that ends up null.
            json.putOpt("T.DeviceId", LangUtils.emptyAsNull(tm.getDeviceId()));
            json.putOpt("T.NetworkType", tm.getNetworkType());
            json.putOpt("T.PhoneType", tm.getPhoneType());
            json.putOpt("T.NetworkCountryIso",
                    LangUtils.emptyAsNull(tm.getNetworkCountryIso()));
            json.putOpt("T.NetworkOperator", LangUtils.emptyAsNull(tm.getNetworkOperator()));
            json.putOpt("T.NetworkOperatorName",
                    LangUtils.emptyAsNull(tm.getNetworkOperatorName()));
            json.putOpt("T.SimCountryIso", LangUtils.emptyAsNull(tm.getSimCountryIso()));
            json.putOpt("T.SimOperator", LangUtils.emptyAsNull(tm.getSimOperator()));
            json.putOpt("T.SimOperatorName", LangUtils.emptyAsNull(tm.getSimOperatorName()));
            json.putOpt("T.SubscriberId", LangUtils.emptyAsNull(tm.getSubscriberId()));
            json.putOpt("T.Line1Number", LangUtils.emptyAsNull(tm.getLine1Number()));

            WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            // The MAC is read live from the wifi service here, independent of the WIFI_MAC cached
            // by initialize.
            json.putOpt("T.MacAddress",
                    LangUtils.emptyAsNull(wifi.getConnectionInfo().getMacAddress()));
        } catch (Exception e) {
        }
        return json;
    }

    public static boolean showAwardButton(){//时间限制发米奖励按钮
        Calendar showAwardButtonDay=Calendar.getInstance();
        // Calendar.set leaves the millisecond field at the value from getInstance, so the cutoff
        // falls within the first second of the set day.
        showAwardButtonDay.set(2015, 2, 20, 0, 0, 0);//渠道悬浮入口在此日期后失效
        for (String channelAward:CHANNEL_SHOW_AWARD){
            // Only a SOURCE equal to a listed channel can show the button; the first match
            // decides, with true before the cutoff, and after it the loop breaks and the result is
            // false.
            if (channelAward.equals(SOURCE)){
                if (Calendar.getInstance().before(showAwardButtonDay)){
                    return true;
                }else break;
            }
        }
        return false;
    }

    /**
     * Null or "" returns false without querying; GET_UNINSTALLED_PACKAGES also finds packages
     * removed while their data was kept.
     */
    public static boolean checkApkExist(String packageName) {
        if (packageName == null || "".equals(packageName))
            return false;
        try {
            // Only the absence of NameNotFoundException matters; the returned ApplicationInfo is
            // not used.
            KiwiManager.getApplicationContext().getPackageManager()
                    .getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (NameNotFoundException e) {
            return false;
        }
    }

    //判断是否是PAD
    //屏幕短边大于480像素，或系统报告为超大屏幕，则视为PAD，否则就是手机
    @SuppressWarnings("unchecked")
    public static boolean isTabletDevice(Context ctx){
        // Pixel test on the cached WIDTH and HEIGHT. For example, 800×1280 has a short side of 800
        // > 480, so it counts; 480×800 has a short side of 480, which does not count. Before
        // initialize both are 0, and this stays false.
        boolean ret_px = false;

        if(WIDTH > 480 || HEIGHT > 480 ) {
            int short_side;
            short_side = HEIGHT > WIDTH? WIDTH:HEIGHT;
            if( short_side > 480 ) ret_px = true;
        }

        boolean ret = false;
        // isLayoutSizeAtLeast is called through reflection so the method resolves at run time only
        // on levels 11 and up; any reflection failure returns false outright, ignoring the pixel
        // test.
        if(LangUtils.parseInt(android.os.Build.VERSION.SDK) >= 11) { // only 3.0 and newer versions
            Configuration config = ctx.getResources().getConfiguration();
            try {
                Method mIsLayoutSizeAtLeast = config.getClass().getMethod("isLayoutSizeAtLeast",int.class);
                Boolean r =(Boolean) mIsLayoutSizeAtLeast.invoke(config, 0x00000004); // Configuration.SCREENLAYOUT_SIZE_XLARGE
                ret = r;
            }
            catch (Exception x) {
                return false;
            }
        } else {
            // for legacy devices, a density above 240 dpi counts as a tablet
            DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
            // Rebuilds dpi from the scale factor: 1.5 × 160 = 240 is not above 240, while 2.0 ×
            // 160 = 320 returns true immediately.
            int density = (int) (metrics.density * 160f);
            if (density > 240)
                return true;
        }

        return (ret || ret_px);
    }

    /**
     * Returns true when the top activity of the most recent task belongs to this context's
     * package, i.e. the app is in the foreground.
     */
    public static boolean isAction(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Requests only one task, the most recent, so an empty list means false.
        List< ActivityManager.RunningTaskInfo > task = am.getRunningTasks(1);

        if (!task.isEmpty()) {
            ComponentName topActivity = task.get(0).topActivity;
            if (topActivity.getPackageName().equals(ctx.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Work is posted to the parent so the hit rectangle is read after the view is laid out;
     * earlier it may still be empty.
     */
    public static void extendTouchArea(final View locationTv) {
        final View view = (View) locationTv.getParent();
        view.post(new Runnable() {
            @Override
            public void run() {
                final Rect delegateArea = new Rect();
                // The rect is in parent coordinates and grows 50 left and top, 100 right, 150
                // bottom. For example, (10,20,60,70) becomes (-40,-30,160,220).
                locationTv.getHitRect(delegateArea);
                delegateArea.right +=100;
                delegateArea.bottom +=150;
                delegateArea.left -= 50;
                delegateArea.top -= 50;

                TouchDelegate touchDelegate = new TouchDelegate(delegateArea, locationTv);
                // A parent holds a single TouchDelegate, so this replaces any delegate set for
                // another child of the same parent.
                if (View.class.isInstance(locationTv.getParent())) {
                    ((View) locationTv.getParent()).setTouchDelegate(touchDelegate);
                }
            }
        });
    }
}
