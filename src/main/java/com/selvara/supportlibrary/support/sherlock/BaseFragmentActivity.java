/*
 * Empty common superclass for fragment screens built on SherlockFragmentActivity.
 */
package com.selvara.supportlibrary.support.sherlock;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class BaseFragmentActivity extends SherlockFragmentActivity {

}
