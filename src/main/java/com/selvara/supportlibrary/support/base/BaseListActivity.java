/*
 * Empty common superclass for list screens; it adds nothing to ListActivity.
 */
package com.selvara.supportlibrary.support.base;

import android.app.ListActivity;

public class BaseListActivity extends ListActivity {

}
