/*
 * Holds no state or behaviour; only a public no-argument constructor exists.
 */
package com.draviria.manager;

public class KiwiRecommendManager {

    public KiwiRecommendManager() {
    }

}
