/*
 * Empty common superclass for preference screens built on SherlockPreferenceActivity.
 */
package com.selvara.supportlibrary.support.sherlock;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class BasePreferenceActivity extends SherlockPreferenceActivity {

}
