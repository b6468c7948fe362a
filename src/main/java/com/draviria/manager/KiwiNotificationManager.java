package com.draviria.manager;

/**
 * Held by KiwiManager.notificationManager. Data-change notices go through
 * KiwiManager.notifyDataChanged, so it has no members.
 */
public class KiwiNotificationManager {
}
