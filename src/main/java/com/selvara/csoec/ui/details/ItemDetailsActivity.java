package com.selvara.csoec.ui.details;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.selvara.csoec.R;
import com.selvara.logutils.Log;
import com.selvara.supportlibrary.support.sherlock.BaseFragmentActivity;

/**
 * Single item details, supplied after an item selection happens.
 */
public class ItemDetailsActivity extends BaseFragmentActivity {

    private ItemDetailsFragment fragment = null;

    // The item present in the layout
    public static final String EXTRA_CURRENT_ITEM_ID = "ItemDetailsActivity.extra.EXTRA_ITEM_ID";
    public static final String EXTRA_CURRENT_ITEM_CLASS_NAME = "ItemDetailsActivity.extra.EXTRA_CURRENT_ITEM_CLASS_NAME";
    // The list of item ids the item belongs to
    public static final String EXTRA_ITEMS_LIST = "ItemDetailsActivity.extra.EXTRA_ITEMS_LIST";
    // Forces full-screen details activity even on two-pane layouts
    public static final String EXTRA_FORCE_MODAL = "ItemDetailsActivity.extra.EXTRA_FORCE_ACCEPT_LANDSCAPE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        boolean forceFullScreen = false;

        // Enable the indeterminate progress indicator in the action bar
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // requestWindowFeature must come before super.onCreate and setContentView, or the window
        // rejects it.
        super.onCreate(savedInstanceState);

        // The layout is set even when the activity finishes right after.
        setContentView(R.layout.items_details_screen);

        if (getIntent() != null && getIntent().getExtras() != null) {
            // Defaults to false when the intent carries no extras.
            forceFullScreen = getIntent().getBooleanExtra(EXTRA_FORCE_MODAL, false);
        }

        // Finish activity immediately if it shouldn't be shown
        if (forceFullScreen || !getResources().getBoolean(R.bool.has_two_panes)) {
            // Enable the home action bar icon
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // Lock portrait mode on this screen for small screen devices
            if (!getResources().getBoolean(R.bool.supports_landscape)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            // Add the fragment, unless a recreation has already restored it
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragment = (ItemDetailsFragment) fragmentManager.findFragmentById(R.id.fragment_container);
            if (fragment == null) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragment = new ItemDetailsFragment();

                if (getIntent() != null) {
                    // All intent extras, including item id, class name and id list, become the
                    // fragment's arguments unchanged.
                    fragment.setArguments(getIntent().getExtras());
                }

                fragmentTransaction.add(R.id.fragment_container, fragment);
                fragmentTransaction.commit();
            }
        } else {
            // On two-pane configurations without EXTRA_FORCE_MODAL, the activity closes at once
            // and adds no fragment.
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(this.getClass().getName(), "onNewIntent: " + intent);

        if (fragment != null && intent != null) {
            // An active fragment takes no new arguments, so a fresh one shows the new item.
            fragment = new ItemDetailsFragment();
            fragment.setArguments(intent.getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
        }
    }
}
