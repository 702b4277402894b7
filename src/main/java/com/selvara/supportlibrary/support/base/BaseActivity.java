/*
 * Empty common superclass for plain activities; it adds nothing to Activity.
 */
package com.selvara.supportlibrary.support.base;

import android.app.Activity;

public class BaseActivity extends Activity {

}
