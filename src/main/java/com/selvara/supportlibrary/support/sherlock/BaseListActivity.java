/*
 * Empty common superclass for list screens built on SherlockListActivity.
 */
package com.selvara.supportlibrary.support.sherlock;

import com.actionbarsherlock.app.SherlockListActivity;

public class BaseListActivity extends SherlockListActivity {

}
