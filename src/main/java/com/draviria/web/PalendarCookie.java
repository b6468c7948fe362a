/*
 * Keeps one cookie string in a static field shared across the process.
 */
package com.draviria.web;

public class PalendarCookie {
    private static String mCookie;

    public static void setCookie(String cookie) {
        mCookie = cookie;
    }

    public static String getCookie() {
        return mCookie;
    }
}
