/*
 * Empty common superclass for expandable list screens; it adds nothing to ExpandableListActivity.
 */
package com.selvara.supportlibrary.support.base;

import android.app.ExpandableListActivity;

public class BaseExpandableListActivity extends ExpandableListActivity {

}
