package com.selvara.csoec.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;

import com.actionbarsherlock.app.ActionBar;
import com.selvara.csoec.R;
import com.selvara.csoec.common.base.BasePagerActivity;
import com.selvara.csoec.model.CsoecAlert;
import com.selvara.csoec.model.CsoecItemInterface;
import com.selvara.csoec.model.CsoecNews;
import com.selvara.csoec.ui.details.ItemDetailsActivity;
import com.selvara.csoec.ui.details.ItemDetailsFragment;
import com.selvara.csoec.ui.favorites.FavoritesFragment;
import com.selvara.csoec.ui.items.ItemsListFragment;
import com.selvara.csoec.ui.links.LinksFragment;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.extras.actionbarsherlock.PullToRefreshAttacher;

/**
 * Home screen displaying tabs for news, alerts, favorites and links
 */
public class HomeActivity extends BasePagerActivity implements OnItemSelectedListener {

    /**
     * Last selected item, written by presentItemDetails and saved in onSaveInstanceState so it can
     * be shown again after recreation.
     */
    private String lastItemUUID = null;
    private String lastItemClassName = null;
    private ArrayList<String> lastItemIds = null;
    /**
     * Index of the current tab, kept up to date by onTabSelected. It is 0 on a fresh instance,
     * which is the alerts tab.
     */
    private int lastTabIndex = 0;

    private PullToRefreshAttacher pullToRefreshAttacher = null;

    boolean isDualPane = false;
    /**
     * Makes sure the first list item is auto-selected only once, whether that happens in onCreate
     * or on the first tab selection.
     */
    boolean noDetailShownYet = true;

    @Override
    protected int getContentViewResource() {
        return R.layout.main_layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Enable the indeterminate progress indicator in the action bar
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // Window features must be requested before any content is set, so requestWindowFeature has
        // to stay ahead of super.onCreate.
        super.onCreate(savedInstanceState);

        // Set isDualPane depending on whether a detail screen was there at layout time
        View detailsLayoutView = findViewById(R.id.detail);
        // Dual-pane mode needs the R.id.detail view to exist and be visible. That view is looked
        // up once, here, after super.onCreate has put the layout in place.
        isDualPane = (detailsLayoutView != null && detailsLayoutView.getVisibility() == View.VISIBLE);

        // Lock portrait mode on this screen for small screen devices
        if (!getResources().getBoolean(R.bool.supports_landscape)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Hide default icon in action bar
        if (getResources().getBoolean(R.bool.has_two_panes)) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayUseLogoEnabled(false);
        } else {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(android.R.color.transparent);
            getSupportActionBar().setLogo(android.R.color.transparent);
        }

        // Set custom view
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.home_action_bar);

        // Set a custom background for the action bar
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_background));

        // Attach Pull to Refresh attacher to the Action Bar
        uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher.Options options =
                new uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher.Options();
        options.refreshMinimizeDelay = 1000;
        pullToRefreshAttacher = PullToRefreshAttacher.get(this, options);

        // In dual-pane mode, the listview and detailed panes are visible at the same time.
        // Auto-select the first item in the current list
        if (isDualPane) {
            // lastTabIndex is still 0 here unless a tab was selected during super.onCreate.
            Fragment frag = this.getFragment(lastTabIndex);

            if (frag != null && frag instanceof ItemsListFragment) {
                ItemsListFragment newsListFrag = (ItemsListFragment) frag;
                // Cleared first so that onTabSelected does not request the auto-selection again.
                noDetailShownYet = false;
                newsListFrag.setShouldAutoSelectFirstItem(true);
            }
        }

    }

    /**
     * Create tabs array to be used with the pager activity's action bar
     *
     * @return tabsArray The tabs array
     */
    @Override
    protected final List<Pair<Integer, Class<? extends Fragment>>> createTabs() {
        // Positions 0 and 1 must stay the alert and news lists, because onTabCreated maps those
        // indexes to CsoecAlert and CsoecNews.
        List<Pair<Integer, Class<? extends Fragment>>> tabsArray = new ArrayList<Pair<Integer, Class<? extends Fragment>>>();

        tabsArray.add(0, new Pair<Integer, Class<? extends Fragment>>(R.string.alert_title, ItemsListFragment.class));
        tabsArray.add(1, new Pair<Integer, Class<? extends Fragment>>(R.string.news_title, ItemsListFragment.class));
        tabsArray.add(2, new Pair<Integer, Class<? extends Fragment>>(R.string.favorites_title, FavoritesFragment.class));
        tabsArray.add(3, new Pair<Integer, Class<? extends Fragment>>(R.string.links_title, LinksFragment.class));

        return tabsArray;
    }

    /**
     * Once the fragments are initialized when created from the tabs array,
     * set the class to list in the items list fragments accordingly with position
     */
    @Override
    protected void onTabCreated(int position, Fragment fragment) {
        if (fragment instanceof ItemsListFragment) {
            ItemsListFragment itemsListFragment = (ItemsListFragment) fragment;

            // Any position other than 0 or 1 leaves this null. With the current tab order, only
            // positions 0 and 1 hold an ItemsListFragment.
            Class<? extends CsoecItemInterface> classToList = null;
            if (position == 0) {
                classToList = CsoecAlert.class;
            } else if (position == 1) {
                classToList = CsoecNews.class;
            }

            itemsListFragment.setClassToList(classToList);
        }
    }

    /**
     * When the current tab is shown, reload data
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // The index is recorded even when no fragment exists yet for this position.
        this.lastTabIndex = tab.getPosition();
        Fragment frag = this.getFragment(lastTabIndex);

        if (frag != null) {
            // In dual pane mode (tablets), this is when we'll load the latest item.
            if (frag instanceof ItemsListFragment) {
                ItemsListFragment itemsListFragment = (ItemsListFragment) frag;

                // Only in dual pane, and only for the first list tab shown.
                if (this.noDetailShownYet && isDualPane) {
                    noDetailShownYet = false;
                    itemsListFragment.setShouldAutoSelectFirstItem(true);
                }

                // Data is reloaded every time the tab is selected, not only the first time.
                itemsListFragment.reloadData();
            } else if (frag instanceof FavoritesFragment) {
                ((FavoritesFragment) frag).reloadData();
            }
            // super.onTabSelected runs only when a fragment exists for the selected position.
            super.onTabSelected(tab, ft);
        }
    }

    public PullToRefreshAttacher getPullToRefreshAttacher() {
        return this.pullToRefreshAttacher;
    }

    @Override
    public void onItemSelected(String itemUUID, String itemClassName, ArrayList<String> itemIds) {
        presentItemDetails(itemUUID, itemClassName, itemIds);
    }

    private void presentItemDetails(String itemUUID, String itemClassName, ArrayList<String> itemIds) {
        // The selection is stored before branching, so saved state covers both the pane and the
        // separate-activity cases.
        this.lastItemUUID = itemUUID;
        this.lastItemClassName = itemClassName;
        this.lastItemIds = itemIds;

        // In dual pane, display the content in the second pane
        if (isDualPane) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            ItemDetailsFragment fragment = new ItemDetailsFragment();
            Bundle args = new Bundle();

            // These keys match the extras ItemDetailsActivity passes on to its own
            // ItemDetailsFragment, so both paths give the fragment the same arguments.
            args.putString(ItemDetailsActivity.EXTRA_CURRENT_ITEM_ID, itemUUID);
            args.putString(ItemDetailsActivity.EXTRA_CURRENT_ITEM_CLASS_NAME, itemClassName);
            args.putStringArrayList(ItemDetailsActivity.EXTRA_ITEMS_LIST, itemIds);

            fragment.setArguments(args);

            // replace swaps out whatever detail fragment the pane held before.
            fragmentTransaction.replace(R.id.detail, fragment);
            fragmentTransaction.commit();
        } else {
            Intent i = new Intent(HomeActivity.this, ItemDetailsActivity.class);

            i.putExtra(ItemDetailsActivity.EXTRA_CURRENT_ITEM_ID, itemUUID);
            i.putExtra(ItemDetailsActivity.EXTRA_CURRENT_ITEM_CLASS_NAME, itemClassName);
            i.putStringArrayListExtra(ItemDetailsActivity.EXTRA_ITEMS_LIST, itemIds);

            startActivity(i);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Clear context menu to avoid duplicating menu items
        menu.clear();

        // The menu is cleared before super adds items, so repeated menu creation does not stack
        // copies.
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in restoreSelection.
        outState.putString("itemUUID", lastItemUUID);
        outState.putString("itemClassName", lastItemClassName);
        outState.putStringArrayList("itemIds", lastItemIds);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Runs after super has restored its state. Only the detail pane is filled again: in
        // single-pane mode Android restores an open ItemDetailsActivity itself, and one that was
        // closed stays closed.
        if (isDualPane) {
            restoreSelection(savedInstanceState);
        }
    }

    void restoreSelection(Bundle savedInstanceState) {

        //We need to make sure that we get data that was saved by the onSaveInstanceState method and not null
        if (savedInstanceState != null) {
            //We try to get the previously saved data
            String itemUUID = (String) savedInstanceState.get("itemUUID");
            String itemClassName = (String) savedInstanceState.get("itemClassName");

            // A null or empty UUID or class name means nothing is restored. A null itemIds list is
            // passed through as is.
            if (itemUUID != null && itemUUID.length() > 0 && itemClassName != null && itemClassName.length() > 0) {
                presentItemDetails(itemUUID, itemClassName, savedInstanceState.getStringArrayList("itemIds"));
            }
        }
    }
}
