/*
 * Shows the user's favorite alerts and news from the local database in one sectioned list and
 * reports taps to the host activity. The data context and the adapter are created in
 * onActivityCreated, which also hooks pull-to-refresh on the host HomeActivity. reloadData queries
 * both entities and refills the adapter, and it runs again on every resume and every pull.
 * onResume and onPause forward to the adapter's image layouts and start or stop the data context.
 */
package com.selvara.csoec.ui.favorites;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.selvara.csoec.R;
import com.selvara.csoec.model.CsoecAlert;
import com.selvara.csoec.model.CsoecItemInterface;
import com.selvara.csoec.model.CsoecNews;
import com.selvara.csoec.ui.HomeActivity;
import com.selvara.csoec.ui.OnItemSelectedListener;
import com.selvara.orm.DataModel;
import com.selvara.orm.DataModelManager;
import com.selvara.orm.Entity;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.orm.QuerySet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class FavoritesFragment extends SherlockListFragment implements PullToRefreshAttacher.OnRefreshListener {
	private FavoriteItemArrayAdapter adapter = null;
	private ManagedObjectContext moc = null;
	private uk.co.senab.actionbarpulltorefresh.library.extras.actionbarsherlock.PullToRefreshAttacher pullToRefreshAttacher = null;
	
	private OnItemSelectedListener listener = null;
	
	/**
	 * The host must implement OnItemSelectedListener; a failed cast is rethrown with the
	 * activity's name in the message.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			this.setListener((OnItemSelectedListener) activity);
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnItemSelectedListener");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.favorites_screen, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final DataModelManager dataModelManager = DataModelManager.getInstance();
		final DataModel dataModel = dataModelManager.getDataModel("csoec", this.getActivity().getApplicationContext());
		// Built here, once the activity exists; until then moc is null and reloadData does
		// nothing.
		this.moc = new ManagedObjectContext(this.getActivity(), dataModel);

		this.adapter = new FavoriteItemArrayAdapter(this.getActivity());
		this.setListAdapter(this.adapter);
		
		// The cast requires the host to be a HomeActivity; any other host fails here with a
		// ClassCastException.
		pullToRefreshAttacher = ((HomeActivity)this.getActivity()).getPullToRefreshAttacher();
		pullToRefreshAttacher.addRefreshableView(this.getView().findViewById(android.R.id.list), this);
		this.reloadData();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Requerying on every resume keeps the list in step with the database each time the
		// fragment returns to the foreground; on first display this follows the reload in
		// onActivityCreated.
		this.reloadData();
		if (this.adapter != null) {
			this.adapter.onResume();
		}
		if (this.moc != null) {
			this.moc.start();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (this.adapter != null) {
			this.adapter.onPause();
		}
		if (this.moc != null) {
			this.moc.stop();
		}
	}

	/**
	 * The tapped item's managed-object class picks which list is sent along. An alert tap passes
	 * all favorite alert uuids and a news tap passes all favorite news uuids, in list order.
	 */
	@Override
	public void onListItemClick(final ListView listView, final View view, final int position, final long id) {
		if (this.listener != null) {
			final CsoecItemInterface item = this.adapter.getItemAtPosition(position);
			List<? extends CsoecItemInterface> items = null;
			if (item.getManagedObject().getClass() == CsoecAlert.class) {
				items = this.adapter.getAlertItems();
			} else if (item.getManagedObject().getClass() == CsoecNews.class) {
				items = this.adapter.getNewsItems();
			}
			// The cell count is only a capacity hint; it includes the headers and both groups.
			final ArrayList<String> itemIds = new ArrayList<String>(this.adapter.getCount());
			for (CsoecItemInterface listItem: items) {
				itemIds.add(listItem.getUuid());
			}
			this.listener.onItemSelected(item.getUuid(), item.getManagedObject().getClass().getName(), itemIds);
		}
	}

	public void reloadData() {
		if (this.adapter != null && this.moc != null) {
			// Clearing first is required because the adapter's setters append; alerts are loaded
			// before news so that their section comes first.
			this.adapter.clear();
			// ALERT
			final Entity alertEntity = this.moc.getDataModel().getEntity("CsoecAlert");
			// These uuids are left out of the favorite alerts; ItemsListFragment excludes the same
			// set.
			final String[] siteAlerts = new String[] {"1049951", "1049948", "1049949", "1049950"};
			// Keeps only rows whose favorite column equals "1", newest creation time first.
			final QuerySet qsAlert = this.moc.getObjects(alertEntity).filter("favorite", "1").exclude("uuid", Arrays.asList(siteAlerts)).orderBy("-creationTimestamp");
			final List<? extends CsoecAlert> listAlertItems = (List<? extends CsoecAlert>) qsAlert.result();
			this.adapter.setAlerts(listAlertItems);

			// NEWS
			final Entity newsEntity = this.moc.getDataModel().getEntity("CsoecNews");
			// News are not filtered by uuid; they use the same favorite test and order as alerts.
			final QuerySet qsNews = this.moc.getObjects(newsEntity).orderBy("-creationTimestamp").filter("favorite", "1");
			final List<? extends CsoecNews> listNewsItems = (List<? extends CsoecNews>) qsNews.result();
			this.adapter.setNews(listNewsItems);
		}
	}

	@Override
	public void onRefreshStarted(final View view) {
		// The reload is a synchronous local query, so the pull indicator is dismissed right after
		// it.
		this.reloadData();
		pullToRefreshAttacher.setRefreshComplete();
	}

	public OnItemSelectedListener getListener() {
		return listener;
	}

	public void setListener(OnItemSelectedListener listener) {
		this.listener = listener;
	}

}
