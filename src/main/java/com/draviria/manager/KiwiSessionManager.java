/*
 * Tracks session state: an online or offline mode chosen from network connectivity at
 * construction, a session key, a pending upload image and a retrieve listener, all held in memory.
 * The session dictionary is kept as a JSON string in preferences under PPY_SESSION_DICT_KEY and
 * parsed again on every read. The remove helpers delete preference entries. Both UrlRequest
 * delegate callbacks have empty bodies.
 */
package com.draviria.manager;

import android.graphics.Bitmap;

import com.draviria.utils.IOUtils;
import com.draviria.utils.LangUtils;
import com.draviria.utils.WebUtils;
import com.draviria.web.UrlRequest;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import org.json.JSONObject;

public class KiwiSessionManager implements UrlRequest.RequestDelegate {
    private static final String LOGIN_ACCOUNT_NAME = "login_account_email";
    private static final String LOGIN_ACCOUNT_PWD = "login_account_pwd";
    public enum KiwiSessionMode {
        KiwiSessionModeOffline,
        KiwiSessionModeOnline
    }

    public static final String USER_INFO = "user_log_info";
    public static final String USER_THIRD_INFO = "user_thrid_log_info";
    public static final String PPY_SESSION_COOKIE_NAME = "PSESSID";
    public static final String PPY_SESSION_DICT_KEY = "__ppy_session_dict__";

    /**
     * This default is replaced by the constructor's connectivity check.
     */
    private KiwiSessionMode mode = KiwiSessionMode.KiwiSessionModeOnline;
    private String mSessionKey;
    private boolean mNeedTutorial = false;
    private KiwiManager.RetrieveListener mListener;
    private Bitmap mImage;

    public KiwiSessionMode getMode() {
        return mode;
    }

    public void setMode(KiwiSessionMode mode) {
        this.mode = mode;
    }

    public String getSessionKey() {
        return mSessionKey;
    }

    public void setSessionKey(String sessionKey) {
        mSessionKey = sessionKey;
    }

    public boolean getNeedTutorial() {
        return mNeedTutorial;
    }

    public KiwiSessionManager() {
        // Connectivity is checked only here; later network changes do not update the mode unless
        // setMode is called.
        mode = WebUtils.isNetworkConnected(KiwiManager.getApplicationContext()) ? KiwiSessionMode.KiwiSessionModeOnline : KiwiSessionMode.KiwiSessionModeOffline;
    }

    @Override
    public void requestFinished(@CheckForNull UrlRequest finishedRequest) {

    }

    @Override
    public void requestFailed(@CheckForNull UrlRequest failRequest, int statusCode) {

    }

    public void setListener(KiwiManager.RetrieveListener listener) {
        mListener = listener;
    }

    /**
     * Null is ignored, so passing null does not clear a previously set image.
     */
    public void setUploadImage(@CheckForNull Bitmap bitmap) {
        if (bitmap != null) {
            mImage = bitmap;
        }
    }

    public Bitmap getUploadImage() {
        return mImage;
    }

    public JSONObject sessionDictionary() {
        JSONObject obj;
        String ret = IOUtils.getPreferenceValue(PPY_SESSION_DICT_KEY);
        // Returns null when nothing or an empty string is stored; otherwise whatever
        // WebUtils.parseJsonObject yields for the text.
        obj = LangUtils.isEmpty(ret) ? null : WebUtils.parseJsonObject(ret);
        return obj;
    }

    /**
     * only removes session dictionary
     */
    public void removeSessionDictionary() {
        IOUtils.removePreferenceValue(PPY_SESSION_DICT_KEY);
    }


    /**
     * 移除第三方连接的保存数据
     */
    public void removeConnectionSession() {
        // Removes only the two third-party binding flags; the session dictionary and other values
        // stay.
        IOUtils.removePreferenceValue("close_fb_bind");
        IOUtils.removePreferenceValue("close_google_bind");
    }

}
