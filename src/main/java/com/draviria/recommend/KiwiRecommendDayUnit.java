/*
 * Declares an empty class with no fields or methods.
 */
package com.draviria.recommend;

public class KiwiRecommendDayUnit {
}
