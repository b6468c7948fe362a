package com.draviria.setting;

/**
 * An account connection listed in the settings (KiwiSettingsManager.connections).
 */
public class KiwiConnection {
}
