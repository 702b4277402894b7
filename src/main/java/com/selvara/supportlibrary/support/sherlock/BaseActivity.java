/*
 * Empty common superclass for activities built on ActionBarSherlock's SherlockActivity.
 */
package com.selvara.supportlibrary.support.sherlock;

import com.actionbarsherlock.app.SherlockActivity;

public class BaseActivity extends SherlockActivity {

}
