/*
 * Abstract activity that shows one fragment per action bar tab inside a ViewPager and keeps the
 * selected tab and the visible page in step. Subclasses supply (title resource, fragment class)
 * pairs through createTabs. getTabs builds that list lazily, together with the fragments cache.
 * The nested adapter fills the cache as pages are instantiated and calls onTabCreated for each
 * fragment it creates itself. The selected tab index is saved with the instance state and
 * reapplied on restore.
 */
package com.selvara.csoec.common.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.selvara.csoec.R;
import com.selvara.supportlibrary.support.sherlock.BaseFragmentActivity;

import java.util.List;

/**
 * Activity showing one fragment per action bar tab in a view pager.
 * Subclasses provide the tabs through {@link #createTabs()}.
 */
public abstract class BasePagerActivity extends BaseFragmentActivity implements ActionBar.TabListener {

    private ViewPager viewPager = null;
    private List<Pair<Integer, Class<? extends Fragment>>> tabs = null;

    /**
     * Bundle key for the selected tab index, written in onSaveInstanceState and read in
     * onRestoreInstanceState.
     */
    private static String SELECTED_TAB_KEY = "BasePagerActivity.selected.tab";

    /**
     * Holds the fragment for each tab position. instantiateItem fills it and getItem reads it.
     * getTabs creates it with the same length as the tab list, so it stays null until getTabs
     * first runs.
     */
    protected Fragment[] fragments = null;

    SectionsPagerAdapter sectionsPagerAdapter = null;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup content View
        setContentView(this.getContentViewResource());

        // Identify Main layout
        viewPager = (ViewPager) findViewById(R.id.pager);
        // The layout from getContentViewResource must contain a ViewPager with id pager, or
        // activity creation fails here.
        if (viewPager == null)
            throw new RuntimeException("view pager cannot be found in the layout !");

        // Setup ViewPage
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                getSupportActionBar().setSelectedNavigationItem(position);
            }
        });

        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), getTabs().size());

        // With the limit equal to the tab count, every page stays attached, so cached fragments
        // are not torn down when the user moves to another tab.
        viewPager.setOffscreenPageLimit(getTabs().size());

        viewPager.setAdapter(sectionsPagerAdapter);
        viewPager.setPageMargin(0);

        for (int i = 0; i < getTabs().size(); i++) {
            ActionBar.Tab tab = createTab(actionBar, i);
            tab.setTabListener(this);
            actionBar.addTab(tab);
        }

    }

    protected int getContentViewResource() {
        return R.layout.base_pager_activity_screen;
    }

    protected abstract List<Pair<Integer, Class<? extends Fragment>>> createTabs();

    protected ActionBar.Tab createTab(ActionBar actionBar, int position) {
        return actionBar.newTab()
                .setText(getTabTitle(position))
                .setTabListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt(SELECTED_TAB_KEY, getSupportActionBar().getSelectedNavigationIndex());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey(SELECTED_TAB_KEY)) {
            int selectedTab = savedInstanceState.getInt(SELECTED_TAB_KEY);
            // getSelectedNavigationIndex gives -1 when no tab is selected, so a saved -1 is
            // restored as tab 0.
            if (selectedTab <= -1)
                selectedTab = 0;
            this.setSelectedTab(selectedTab);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        this.viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Hides the indeterminate progress indicator each time the user leaves a tab.
        this.setSupportProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    public void setSelectedTab(int index) {
        this.getSupportActionBar().setSelectedNavigationItem(index);
    }

    /**
     * Builds the tab list on the first call and sizes the fragments array to match. Later calls
     * return the same list.
     */
    public List<Pair<Integer, Class<? extends Fragment>>> getTabs() {
        if (this.tabs == null) {
            this.tabs = this.createTabs();
            this.fragments = new Fragment[this.tabs.size()];
        }
        return this.tabs;
    }

    /**
     * Returns the cached fragment for this position. If none exists yet, it returns a newly
     * created one that has been passed to onTabCreated.
     */
    public final Fragment getFragment(int at) {
        return sectionsPagerAdapter.getItem(at);
    }

    protected String getTabTitle(int position) {
        return this.getString(getTabs().get(position).first);
    }

    /**
     * Called only when getItem creates a fragment, not when instantiateItem reuses one the
     * fragment manager already holds.
     */
    protected abstract void onTabCreated(int position, Fragment fragment);

    /**
     * A {@link android.support.v4.app.FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm, int count) {
            super(fm);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may return a fragment the fragment manager already holds, such as one
            // recreated after a restore, without calling getItem. Storing it here keeps the cache
            // matching what is shown.
            Fragment instance = (Fragment) super.instantiateItem(container, position);
            fragments[position] = instance;
            return instance;
        }

        @Override
        public Fragment getItem(int position) {

            Fragment result = null;
            if (fragments.length > position)
                result = fragments[position];


            if (result == null) {
                // Creates the fragment from the class name in the tab pair, with no arguments.
                result = Fragment.instantiate(BasePagerActivity.this, getTabs().get(position).second.getName());
                onTabCreated(position, result);
            }
            return result;
        }

        @Override
        public int getCount() {
            return getTabs().size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getTabTitle(position);
        }

    }

}
