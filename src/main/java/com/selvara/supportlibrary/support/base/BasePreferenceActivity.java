/*
 * Empty common superclass for preference screens; it adds nothing to PreferenceActivity.
 */
package com.selvara.supportlibrary.support.base;

import android.preference.PreferenceActivity;

public class BasePreferenceActivity extends PreferenceActivity {

}
