/*
 * Stand-in for the ActionBar-PullToRefresh library, which no registry serves: only the members
 * the app calls. A downward pull on a registered view that is scrolled to its top starts that
 * view's listener once; no other pull starts a refresh until setRefreshComplete is called.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;

import java.util.WeakHashMap;

public class PullToRefreshAttacher implements View.OnTouchListener {

    public static class Options {
        /** Milliseconds before the refresh indicator is minimized; this stand-in shows none. */
        public int refreshMinimizeDelay = 1000;
    }

    public interface OnRefreshListener {
        void onRefreshStarted(View view);
    }

    private final WeakHashMap<View, OnRefreshListener> refreshableViews = new WeakHashMap<View, OnRefreshListener>();
    private final int touchSlop;
    private float pullStartY = Float.NaN;
    private boolean refreshing = false;

    /**
     * Options are ignored here, while the library reads them, among other things for its header.
     */
    protected PullToRefreshAttacher(Activity activity, Options options) {
        this.touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
    }

    public void addRefreshableView(View view, OnRefreshListener listener) {
        this.refreshableViews.put(view, listener);
        view.setOnTouchListener(this);
    }

    public final boolean isRefreshing() {
        return this.refreshing;
    }

    public final void setRefreshComplete() {
        this.refreshing = false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.pullStartY = isScrolledToTop(view) ? event.getY() : Float.NaN;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!this.refreshing && !Float.isNaN(this.pullStartY)
                        && event.getY() - this.pullStartY > Math.max(this.touchSlop, view.getHeight() / 4f)) {
                    this.pullStartY = Float.NaN;
                    this.refreshing = true;
                    OnRefreshListener listener = this.refreshableViews.get(view);
                    if (listener != null) {
                        listener.onRefreshStarted(view);
                    }
                }
                break;
            default:
                this.pullStartY = Float.NaN;
                break;
        }
        return false;
    }

    private static boolean isScrolledToTop(View view) {
        if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            return list.getCount() == 0 || (list.getFirstVisiblePosition() == 0
                    && (list.getChildCount() == 0 || list.getChildAt(0).getTop() >= list.getPaddingTop()));
        }
        return view.getScrollY() <= 0;
    }
}
