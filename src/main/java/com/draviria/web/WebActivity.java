/*
 * Declares an activity that only inherits what BaseActivity provides.
 */
package com.draviria.web;

import com.draviria.base.BaseActivity;

public class WebActivity extends BaseActivity {
}
