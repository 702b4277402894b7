/*
 * Lists all stored alerts or news, as chosen by setClassToList, and refreshes them from the remote
 * service. Stored rows are shown first from the database, then apiService is started with the
 * class name as its tag. Its callbacks either replace the rows with the fetched list or reload
 * them from the database. The refreshing and visible flags together drive the pull-to-refresh
 * indicator and the activity's progress spinner. Taps, and the optional auto-select, send the
 * item's uuid and all listed uuids to the host.
 */
package com.selvara.csoec.ui.items;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.selvara.csoec.R;
import com.selvara.csoec.model.CsoecAlert;
import com.selvara.csoec.model.CsoecItemInterface;
import com.selvara.csoec.model.CsoecNews;
import com.selvara.csoec.service.CsoecServiceHelper;
import com.selvara.csoec.service.CsoecServiceHelperFacade;
import com.selvara.csoec.ui.HomeActivity;
import com.selvara.csoec.ui.OnItemSelectedListener;
import com.selvara.logutils.Log;
import com.selvara.orm.DataModel;
import com.selvara.orm.DataModelManager;
import com.selvara.orm.Entity;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.orm.QuerySet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class ItemsListFragment extends SherlockListFragment implements PullToRefreshAttacher.OnRefreshListener {
	/**
	 * Must be set before onActivityCreated; its name serves as the request tag and its simple name
	 * as the entity name.
	 */
	private Class<? extends CsoecItemInterface> classToList = null;
	private ManagedObjectContext moc = null;
	/**
	 * True while a request built by performServiceHelperRequest is pending; it blocks a second
	 * pull-to-refresh start.
	 */
	private boolean refreshing = false;
	/**
	 * Mirrors the user-visible hint; the activity's spinner is only changed while this is true.
	 */
	private boolean visible = false;
	/**
	 * Consumed once, by reloadData.
	 */
	private boolean autoSelectFirstItemAtLaunch = false;
	private uk.co.senab.actionbarpulltorefresh.library.extras.actionbarsherlock.PullToRefreshAttacher pullToRefreshAttacher = null;
	
	private OnItemSelectedListener listener = null;
	
	@Override
    public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			this.setListener((OnItemSelectedListener) activity);
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnItemSelectedListener");
		}
		
		// Creating the data context here, before onActivityCreated, lets the first reloadData run
		// against it.
		final DataModelManager dataModelManager = DataModelManager.getInstance();
		final DataModel dataModel = dataModelManager.getDataModel("csoec", activity.getApplicationContext());
		this.moc = new ManagedObjectContext(activity, dataModel);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
	@Override
    public void onDestroy() {
	    super.onDestroy();
	}
	
	@Override
    public void onDestroyView() {
	    super.onDestroyView();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.items_list_screen, null);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The instance survives activity recreation, so classToList and the flags are kept;
		// onAttach still builds a new moc for the new activity.
		this.setRetainInstance(true);
		this.setListAdapter(new ItemArrayAdapter(this.getActivity()));
		// Pull-to-refresh is wired only when the host is a HomeActivity; otherwise
		// pullToRefreshAttacher stays null and setRefreshing skips it.
		if (this.getActivity() instanceof HomeActivity) {
			this.pullToRefreshAttacher = ((HomeActivity)this.getActivity()).getPullToRefreshAttacher();
			this.pullToRefreshAttacher.addRefreshableView(this.getView().findViewById(android.R.id.list), this);
		}
		// Stored rows are shown at once, and then a remote fetch for the listed class is started.
		this.reloadData();
		if (classToList != null) {
			apiService.start(classToList.getName());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// moc is set in onAttach, so it is non-null here.
		this.moc.start();
		((ItemArrayAdapter) this.getListAdapter()).onResume();
		if (classToList != null) {
			apiService.resume(classToList.getName());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		((ItemArrayAdapter) this.getListAdapter()).onPause();
		apiService.pause();
		this.moc.stop();
	}

	/**
	 * Updates visible, which decides whether the activity's spinner follows the refreshing state.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		this.setVisible(isVisibleToUser);
	}
	
	@SuppressLint("NewApi")
	public void reloadData() {
		// Does nothing until setClassToList has been called and the adapter exists.
		if ((this.moc != null && this.getListAdapter() != null) && this.classToList != null) {
			// qs is non-null here because classToList was checked above.
			QuerySet qs = this.getQuerySet();
			((ItemArrayAdapter) this.getListAdapter()).clear();
			((ItemArrayAdapter) this.getListAdapter()).addAll((Collection) qs.result());
			// The flag is cleared before selecting, so auto-select fires only once, on the first
			// reload that has a listener and a row to select.
			if (this.autoSelectFirstItemAtLaunch && this.listener != null && !this.getListAdapter().isEmpty()) {
				this.autoSelectFirstItemAtLaunch = false;
				showItemAtPosition(0);
			}
		}
	}

	/**
	 * Returns null when no class is set. Otherwise it returns all rows of that entity except four
	 * excluded uuids, newest first; for example, CsoecNews.class maps to the entity named
	 * "CsoecNews".
	 */
	public QuerySet getQuerySet() {
		QuerySet result = null;
		if (classToList == null) {
			result = null;
		} else {
			final Entity entity = this.moc.getDataModel().getEntity(classToList.getSimpleName());
			// Same excluded uuids as in FavoritesFragment, applied to whichever entity is listed.
			final String [] siteAlerts = new String[] {"1049951", "1049948", "1049949", "1049950"};
			result = this.moc.getObjects(entity).exclude("uuid", Arrays.asList(siteAlerts)).orderBy("-creationTimestamp");
		}
		return result;
	}
	
	/**
	 * Sorts newest first. Comparing right to left reverses the natural order, so timestamps 5 and
	 * 9 come out as 9, then 5.
	 */
	public class ItemsComparator implements Comparator<CsoecItemInterface> {
	
		@Override
		public int compare(CsoecItemInterface left, CsoecItemInterface right) {
			return right.getCreationTimestamp().compareTo(left.getCreationTimestamp());
		}
	}
	
	@Override
	public void onRefreshStarted(final View view) {
		// A pull while a request is pending is ignored; classToList must already be set.
		if (!this.refreshing) {
			apiService.start(classToList.getName());
		}
	}

	/**
	 * Every request is tagged with classToList's class name, and each callback ignores tags that
	 * do not match it.
	 */
	private final CsoecServiceHelperFacade apiService = new CsoecServiceHelperFacade() {
		@Override
		public final void onCompleteRequest(final String tag, final boolean succeed, final Object data) {
			if (tag.equals(ItemsListFragment.this.classToList.getName())) {
				ItemsListFragment.this.setRefreshing(false);
				// A successful non-empty list replaces the rows, sorted newest first; a successful
				// empty list or a non-list result leaves the current rows in place.
				if (succeed && data != null) {
					if (data instanceof List) {
						final List<CsoecItemInterface> items = (List<CsoecItemInterface>) data;
						if (!items.isEmpty()) {
							((ItemArrayAdapter) ItemsListFragment.this.getListAdapter()).clear();
							Collections.sort(items, new ItemsComparator());
							((ItemArrayAdapter) ItemsListFragment.this.getListAdapter()).addAll(items);
						}
					}
				} else {
					// Any failure, or a success with null data, is logged and shown as a short
					// toast.
					Log.e(this.getClass().getName(), "fail to remote list items: " + data);
					Toast.makeText(ItemsListFragment.this.getActivity(), "Impossible de lister les éléments", Toast.LENGTH_SHORT).show();
				}
			}
		}

		// Builds a request for alerts or news only; for any other class or tag it returns null.
		// refreshing is set from whether a request was built.
		@Override
		public final String performServiceHelperRequest(final String tag) {
			String request = null;
			if (tag.equals(ItemsListFragment.this.classToList.getName())) {
				if (ItemsListFragment.this.classToList == CsoecAlert.class) {
					request = CsoecServiceHelper.getInstance().listAlert(ItemsListFragment.this.moc);
				} else if (ItemsListFragment.this.classToList == CsoecNews.class) {
					request = CsoecServiceHelper.getInstance().listNews(ItemsListFragment.this.moc);
				}
			}
			ItemsListFragment.this.setRefreshing((request != null));
			return request;
		}

		// On this callback the rows are reread from the database rather than taken from any result
		// data.
		@Override
		public final void onResumeRequestDidSucceed(final String tag) {
			if (tag.equals(ItemsListFragment.this.classToList.getName())) {
				ItemsListFragment.this.setRefreshing(false);
				ItemsListFragment.this.reloadData();
			}
		}
	};

	/**
	 * Records the flag and completes pull-to-refresh whenever no request is pending; the
	 * activity's spinner shows the same state, but only while the fragment is visible.
	 */
	private final void setRefreshing(final boolean refreshing) {
		if (this.refreshing != refreshing) {
			this.refreshing = refreshing;
		}
		if (!this.refreshing && this.pullToRefreshAttacher != null) {
			this.pullToRefreshAttacher.setRefreshComplete();
		}
		if (this.visible && this.getActivity() instanceof HomeActivity) {
			((HomeActivity)this.getActivity()).setSupportProgressBarIndeterminateVisibility(refreshing);
		}
	}

	private final void setVisible(final boolean visible) {
		// When the fragment becomes visible the current state is reapplied so that the spinner
		// matches it; when it is hidden only the pull indicator is stopped.
		if (this.visible != visible) {
			this.visible = visible;
			if (this.visible) {
				this.setRefreshing(this.refreshing);
			} else {
				if (this.pullToRefreshAttacher != null) {
					this.pullToRefreshAttacher.setRefreshComplete();
				}
			}
		}
	}
	
	/**
	 * Must be called before onActivityCreated; otherwise reloadData does nothing and the initial
	 * fetch is skipped.
	 */
	public void setClassToList(Class<? extends CsoecItemInterface> newClassToList) {
		this.classToList = newClassToList;
	}

	@Override
	public void onListItemClick(final ListView listView, final View view, final int position, final long id) {
		this.showItemAtPosition(position);
	}

	/**
	 * Sends the item's uuid, its managed-object class name and all uuids from the last loaded
	 * batch, in list order. For example, tapping the second of three rows sends that row's uuid
	 * and a list of three uuids.
	 */
	public void showItemAtPosition(int position) {
		if (this.listener != null) {
			final ArrayList<String> itemIds = new ArrayList<String>(this.getListAdapter().getCount());
			for (CsoecItemInterface item: ((ItemArrayAdapter) this.getListAdapter()).getAllItems()) {
				itemIds.add(item.getUuid());
			}
			final CsoecItemInterface item = (CsoecItemInterface) this.getListView().getItemAtPosition(position);
			this.listener.onItemSelected(item.getUuid(), item.getManagedObject().getClass().getName(), itemIds);
		}
	}

	public OnItemSelectedListener getListener() {
		return listener;
	}

	public void setListener(OnItemSelectedListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Takes effect at the next reloadData that has a listener and at least one row.
	 */
	public void setShouldAutoSelectFirstItem(boolean yesNo) {
		this.autoSelectFirstItemAtLaunch = yesNo;
	}

}
