/*
 * Declares an empty settings class with no fields or methods.
 */
package com.draviria.setting;

public class PalendarSetting {
}
