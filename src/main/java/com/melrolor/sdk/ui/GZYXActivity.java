/*
 * An empty activity that takes all its behavior from BaseActivity.
 */
package com.melrolor.sdk.ui;

import com.melrolor.sdk.api.ui.activity.BaseActivity;

public class GZYXActivity extends BaseActivity {
}
