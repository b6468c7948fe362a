package com.draviria.utils;

/**
 * Marks a request delegate whose callbacks must run on the main thread.
 */
public interface MainThreadCallback {
}
