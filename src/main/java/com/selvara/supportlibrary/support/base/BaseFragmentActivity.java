/*
 * Empty common superclass for screens built on the support FragmentActivity.
 */
package com.selvara.supportlibrary.support.base;

import android.support.v4.app.FragmentActivity;

public class BaseFragmentActivity extends FragmentActivity {

}
