/*
 * Stand-in for the ActionBar-PullToRefresh library's ActionBarSherlock extra, which no registry
 * serves: the attacher of a Sherlock activity.
 */
package uk.co.senab.actionbarpulltorefresh.library.extras.actionbarsherlock;

import android.app.Activity;

public class PullToRefreshAttacher extends uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher {

    protected PullToRefreshAttacher(Activity activity, Options options) {
        super(activity, options);
    }

    /**
     * Nothing Sherlock-specific; the library's extra fits its header to Sherlock's action bar.
     */
    public static PullToRefreshAttacher get(Activity activity, Options options) {
        return new PullToRefreshAttacher(activity, options);
    }
}
