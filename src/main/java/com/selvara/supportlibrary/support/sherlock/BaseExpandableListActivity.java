/*
 * Empty common superclass for expandable list screens built on SherlockExpandableListActivity.
 */
package com.selvara.supportlibrary.support.sherlock;

import com.actionbarsherlock.app.SherlockExpandableListActivity;

public class BaseExpandableListActivity extends SherlockExpandableListActivity {

}
