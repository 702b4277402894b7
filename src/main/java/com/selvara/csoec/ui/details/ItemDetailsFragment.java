/*
 * Shows one alert or news item in detail and lets the user page through a list of item ids, mark
 * the item as a favorite, share it, or open its video and link buttons. The arguments bundle gives
 * the item id, its model class name and the ordered id list. configureForArguments reads these,
 * loads the item from the local ManagedObjectContext and fills the widgets through configureView.
 * It then starts a remote read through apiService, keyed by buildTag. The service callbacks act
 * only when their tag matches the current item, so a reply for an item the user has left is
 * dropped. onResume and onPause start and stop both the context and the service in step.
 */
package com.selvara.csoec.ui.details;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.selvara.csoec.R;
import com.selvara.csoec.model.CsoecAlert;
import com.selvara.csoec.model.CsoecItemInterface;
import com.selvara.csoec.model.CsoecNews;
import com.selvara.csoec.service.CsoecServiceHelper;
import com.selvara.csoec.service.CsoecServiceHelperFacade;
import com.selvara.logutils.Log;
import com.selvara.orm.DataModel;
import com.selvara.orm.DataModelManager;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.remoteimageview.RemoteImageLayout;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class ItemDetailsFragment extends SherlockFragment {
	/**
	 * Keys of the arguments bundle: the current item id, its model class name (matched against
	 * CsoecAlert or CsoecNews) and the ordered list of ids used for previous and next.
	 */
	public static final String EXTRA_CURRENT_ITEM_ID = "ItemDetailsActivity.extra.EXTRA_ITEM_ID";
	public static final String EXTRA_CURRENT_ITEM_CLASS_NAME = "ItemDetailsActivity.extra.EXTRA_CURRENT_ITEM_CLASS_NAME";
	public static final String EXTRA_ITEMS_LIST = "ItemDetailsActivity.extra.EXTRA_ITEMS_LIST";

	/**
	 * Name of the file in the app's private files directory that holds the image snapshot attached
	 * when sharing.
	 */
	private static final String SHARED_FILE_NAME = "csoec.jpg";

	private RemoteImageLayout headerRemoteImageLayout = null;
	private MenuItem favoriteMenuItem = null;

	private String currentItemIdentifier = null;
	private String itemClassName = null;
	/**
	 * Ordered ids for paging; may be null, and then both navigation buttons stay hidden.
	 */
	private List<String> itemUuids = null;

	private CsoecItemInterface currentItem = null;

	/**
	 * Created in onAttach, started in onResume and stopped in onPause; while it is null, getItem
	 * returns null and no remote read is started.
	 */
	private ManagedObjectContext moc = null;

	/**
	 * Mirrors the action bar progress spinner, so setRefreshing touches the UI only when the state
	 * changes.
	 */
	private boolean refreshing = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The data model named "csoec" is looked up with the application context, while the
		// context object itself is bound to the hosting activity.
		DataModel dataModel = DataModelManager.getInstance().getDataModel("csoec", activity.getApplicationContext());
		this.moc = new ManagedObjectContext(activity, dataModel);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.items_details_fragment, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The custom action bar layout holds the header image, which must be found here before
		// configureView runs, because configureView uses it when the item has a master title URL.
		getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSherlockActivity().getSupportActionBar().setTitle("");
		getSherlockActivity().getSupportActionBar().setCustomView(R.layout.details_action_bar);
		getSherlockActivity().getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_background));
		this.headerRemoteImageLayout = (RemoteImageLayout) getSherlockActivity().getSupportActionBar().getCustomView().findViewById(R.id.details_remote_image_layout);
		
		View view = getView();
		
		final View leftButton = view.findViewById(R.id.previous_button);
		leftButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public final void onClick(View v) {
				// Worked case: ids [a, b, c] with b current gives index 1, so previous is 0 and a
				// is shown. If the current id is missing from the list, indexOf gives -1, so the
				// index is -2 and nothing happens.
				int previousIndex = ItemDetailsFragment.this.itemUuids.indexOf(ItemDetailsFragment.this.currentItemIdentifier) - 1;
				if(previousIndex >= 0 && previousIndex <= ItemDetailsFragment.this.itemUuids.size()){
					// The id is set first because getItem and buildTag both read it. The locally
					// stored copy is shown at once, then a remote read starts under the new tag,
					// so replies for the old tag no longer match.
					ItemDetailsFragment.this.currentItemIdentifier =  ItemDetailsFragment.this.itemUuids.get(previousIndex);
					ItemDetailsFragment.this.currentItem = getItem(ItemDetailsFragment.this.currentItemIdentifier);
					configureView();
					ItemDetailsFragment.this.apiService.start(buildTag());
				}
			}
		});
		final View rightButton = view.findViewById(R.id.next_button);
		rightButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public final void onClick(View v) {
				// With ids [a, b, c] and c current, next is 3, which is not below the size 3, so
				// nothing happens. A current id missing from the list gives 0 and jumps to the
				// first id.
				int nextIndex = ItemDetailsFragment.this.itemUuids.indexOf(ItemDetailsFragment.this.currentItemIdentifier) + 1;
				if(nextIndex < ItemDetailsFragment.this.itemUuids.size()){
					ItemDetailsFragment.this.currentItemIdentifier =  ItemDetailsFragment.this.itemUuids.get(nextIndex);
					ItemDetailsFragment.this.currentItem = getItem(ItemDetailsFragment.this.currentItemIdentifier);
					configureView();
					ItemDetailsFragment.this.apiService.start(buildTag());
				}
			}
		});
		final View videoButton = view.findViewById(R.id.video_button);
		videoButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public final void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				// configureView shows this button only when the item has a non-empty video URL, so
				// currentItem is set whenever it can be tapped.
				i.setData(Uri.parse(currentItem.getVideoUrlString()));
				startActivity(i);
			}
		});
		
		// Second pass over the arguments, now that the context and the view exist. A call from
		// setArguments before onAttach loads nothing.
		configureForArguments();
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		Log.d(getClass().getName(), "setArguments: " + args);
		// Can run before the fragment is attached. In that case the context is null, getItem
		// returns null, the view is absent and no request starts.
		configureForArguments();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		this.moc.start();
		
		// Resumes with the current item's tag, so a request still pending for it can report back
		// to the callbacks below.
		this.apiService.resume(buildTag());
	}

	@Override
	public void onPause() {
		super.onPause();
		
		this.apiService.pause();

		this.moc.stop();
	}

	private void configureForArguments() {
		// Every field is cleared first so values from earlier arguments do not survive when the
		// new bundle is empty or lacks a key.
		this.currentItem = null;
		this.currentItemIdentifier = null;
		this.itemClassName = null;
		this.itemUuids = null;
		
		Bundle args = getArguments();
		if(args != null && ! args.isEmpty()){
			this.currentItemIdentifier = args.getString(EXTRA_CURRENT_ITEM_ID);
			this.itemClassName = args.getString(EXTRA_CURRENT_ITEM_CLASS_NAME);
			this.itemUuids = args.getStringArrayList(EXTRA_ITEMS_LIST);
		}
		
		// The id list is not required here; without it, configureNavButtons hides both buttons.
		if(this.currentItemIdentifier == null || this.itemClassName == null){
			Log.e(getClass().getName(), "cannot show details for an unknown news/alert");
		}
		else{
			this.currentItem = getItem(this.currentItemIdentifier);
			configureView();
			// A remote read needs the context it writes into, so it is skipped before onAttach.
			if(this.moc != null){
				this.apiService.start(buildTag());
			}
		}
	}

	private String buildTag() {
		// For example, class name "com.selvara.csoec.model.CsoecNews" and id "42" give
		// "com.selvara.csoec.model.CsoecNews42". The tag changes whenever the item changes.
		return this.itemClassName + this.currentItemIdentifier;
	}

	private CsoecItemInterface getItem(String identifier) {
		CsoecItemInterface item = null;
		// An unknown class name also falls through and yields null.
		if(this.moc == null){
			item = null;
		}
		else if(itemClassName.equalsIgnoreCase(CsoecAlert.class.getName())){
			item = CsoecAlert.getAlert(identifier, this.moc);
		}
		else if(itemClassName.equalsIgnoreCase(CsoecNews.class.getName())){
			item = CsoecNews.getNews(identifier, this.moc);
		}
		return item;
	}

	protected void configureView() {
		View view = getView();
		if(view != null){
			TextView titleTextView = (TextView) view.findViewById(R.id.title);
			TextView themeTextView = (TextView) view.findViewById(R.id.theme);
			TextView dateTextView = (TextView) view.findViewById(R.id.date);
			TextView descriptionTextView = (TextView) view.findViewById(R.id.description);
			RemoteImageLayout imageViewLayout = (RemoteImageLayout) view.findViewById(R.id.imageview);
			Button videoButton = (Button) view.findViewById(R.id.video_button);
			
			// These helpers run even when no item is loaded. The navigation and favorite views
			// reset, but configureNestedButtons leaves its buttons as they were when currentItem
			// is null.
			configureNavButtons();
			syncFavoriteButtonUi();
			configureNestedButtons();
			
			// The thumbnail is cleared first so a previous item's image does not linger. It stays
			// blank when the new item has no thumbnail URL.
			imageViewLayout.getImageView().setImageBitmap(null);
			
			if(this.currentItem != null){
				
				// The header image is replaced only when the URL is non-empty; otherwise the
				// previous header stays.
				if(this.currentItem.getMasterTitleUrlString() != null
						&& this.currentItem.getMasterTitleUrlString().length() > 0){
					try {
						this.headerRemoteImageLayout.setUrl(new URL(this.currentItem.getMasterTitleUrlString()));
					} catch (MalformedURLException e) {
						Log.e(getClass().getName(), e.getLocalizedMessage());
					}
				}
				
				titleTextView.setText(this.currentItem.getTitle());
				themeTextView.setText(this.currentItem.getTheme());
				dateTextView.setText(this.currentItem.getDateDescription());
				descriptionTextView.setText(this.currentItem.getFullDescription());
				if(this.currentItem.getVideoUrlString() != null
						&& this.currentItem.getVideoUrlString().length() > 0){
					videoButton.setVisibility(View.VISIBLE);
				}
				else {
					videoButton.setVisibility(View.GONE);
				}
				
				if(this.currentItem.getThumbnailUrlString() != null
						&& this.currentItem.getThumbnailUrlString().length() > 0){
					try {
						imageViewLayout.setUrl(new URL(this.currentItem.getThumbnailUrlString()));
					} catch (MalformedURLException e) {
						Log.e(getClass().getName(), e.getLocalizedMessage());
					}
				}
			}
		}
	}
	
	private void configureNavButtons(){
		View view = getView();
		if(view != null){
			Button leftButton = (Button) view.findViewById(R.id.previous_button);
			Button rightButton = (Button) view.findViewById(R.id.next_button);
			
			if(this.itemUuids != null
					&& this.currentItem != null){
				
				// For a list of three ids: index 2 hides next and shows previous, index 0 hides
				// previous, and -1 (id not found) hides previous and shows next.
				int currentIndex = this.itemUuids.indexOf(this.currentItemIdentifier);
				
				if(this.itemUuids.size() > 0
						&& (currentIndex + 1) < this.itemUuids.size()){
					rightButton.setVisibility(View.VISIBLE);
				}
				else{
					rightButton.setVisibility(View.GONE);
				}
				
				if(currentIndex <= 0){
					leftButton.setVisibility(View.GONE);
				}
				else{
					leftButton.setVisibility(View.VISIBLE);
				}
			}
			else{
				leftButton.setVisibility(View.GONE);
				rightButton.setVisibility(View.GONE);
			}
			
		}
	}
	
	private void configureNestedButtons() {
		if(this.currentItem != null){
			
			View view = getView();
			
			if(view != null){
				
				RemoteImageLayout topLeftRemoteImageLayout = (RemoteImageLayout) view.findViewById(R.id.top_left_button);
				RemoteImageLayout topRightRemoteImageLayout = (RemoteImageLayout) view.findViewById(R.id.top_right_button);
				RemoteImageLayout bottomLeftRemoteImageLayout = (RemoteImageLayout) view.findViewById(R.id.bottom_left_button);
				RemoteImageLayout bottomRightRemoteImageLayout = (RemoteImageLayout) view.findViewById(R.id.bottom_right_button);
				
				RemoteImageLayout[] buttons = new RemoteImageLayout[]{
					topLeftRemoteImageLayout,
					topRightRemoteImageLayout,
					bottomLeftRemoteImageLayout,
					bottomRightRemoteImageLayout
				};
				
				// Each link is a map with "action_url" and "image_url". Link i configures button
				// i, links past the fourth are ignored, and buttons without a link are hidden.
				List<Map<String, String>> links = this.currentItem.getLinksArray();
				
				for(int buttonIdx = 0 ; buttonIdx < buttons.length ; buttonIdx ++){
					RemoteImageLayout currentRemoteImageLayout = buttons[buttonIdx];
					if(links != null && links.size() > buttonIdx){
						// One link to configure
						Map<String, String> entry = links.get(buttonIdx);
						final String actionUrl = entry.get("action_url");
						String imageUrl = entry.get("image_url");
						
						try {
							currentRemoteImageLayout.setUrl(new URL(imageUrl));
							
							currentRemoteImageLayout.setVisibility(View.VISIBLE);
							
							// actionUrl is captured per button, so each button opens its own link
							// with ACTION_VIEW.
							currentRemoteImageLayout.setOnClickListener(new View.OnClickListener(){
								@Override
								public final void onClick(View v) {
									Intent i = new Intent(Intent.ACTION_VIEW);
									i.setData(Uri.parse(actionUrl));
									startActivity(i);
								}
							});
						} catch (MalformedURLException e) {
							// Cannot load the image, hide the layout
							resetNestedButton(currentRemoteImageLayout);
							Log.e(getClass().getName(), e.getLocalizedMessage());
						}
						
					}
					else{
						// hide the layout button
						resetNestedButton(currentRemoteImageLayout);
					}
				}
				
			}
		}
	}
	
	private void resetNestedButton(RemoteImageLayout remoteImageLayout){
		remoteImageLayout.setVisibility(View.GONE);
		// Hidden buttons also lose their listener, so no earlier link stays attached to them.
		remoteImageLayout.setOnClickListener(null);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.item_details_menu, menu);
		
		// The menu may be created after configureView has run, so the icon is synced here as well
		// as on each view refresh.
		this.favoriteMenuItem = menu.findItem(R.id.menu_item_favorite);
		syncFavoriteButtonUi();
	}

	private void syncFavoriteButtonUi() {
		if(this.favoriteMenuItem != null){
			if(this.currentItem != null
				&& this.currentItem.getFavorite()){
				this.favoriteMenuItem.setIcon(R.drawable.icn_favorite_selected_20x20);
			}
			else{
				this.favoriteMenuItem.setIcon(R.drawable.icn_favorite_normal_20x20);
			}
		}
	}

	@Override
	@SuppressLint("WorldReadableFiles")
	public final boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean done = false;
		
		int itemId = item.getItemId();
		if(itemId == android.R.id.home){
			NavUtils.navigateUpFromSameTask(getActivity());
			done = true;
		}
		else if(itemId == R.id.menu_item_favorite){
			if(this.currentItem != null){
				// The flag is flipped on the model and persisted through its managed object before
				// the icon is updated.
				this.currentItem.setFavorite(! this.currentItem.getFavorite());
				this.currentItem.getManagedObject().save();
			}
			syncFavoriteButtonUi();
			done = true;
		}
		else if(itemId == R.id.menu_item_share){
			if(this.currentItem != null){
				Intent sharingIntent = new Intent();
				List<Map<String, String>> links = this.currentItem.getLinksArray();
				String linkUrlString = null;
				// Only the first link's action_url goes into the shared text.
				if(! links.isEmpty() && links.get(0) != null && links.get(0).containsKey("action_url")){
					linkUrlString = links.get(0).get("action_url");
				}

				Bitmap bitmap = null;

				try {
					// The visible thumbnail is read from its drawing cache and written as a JPEG
					// at quality 95 to a world-readable private file, so the receiving app can
					// open it through a file Uri. The file is attached only when a bitmap was
					// obtained.
					FileOutputStream fileOutputStream = getActivity().openFileOutput(SHARED_FILE_NAME, Context.MODE_WORLD_READABLE);
					RemoteImageLayout imageViewLayout = (RemoteImageLayout) getView().findViewById(R.id.imageview);
					imageViewLayout.getImageView().setDrawingCacheEnabled(true);
					bitmap = imageViewLayout.getImageView().getDrawingCache();
					if(bitmap != null){
						bitmap.compress(Bitmap.CompressFormat.JPEG, 95 /*ignored for PNG*/, fileOutputStream);
					}
					fileOutputStream.close();
				} catch (IOException e) {
					Log.e(getClass().getName(), e.getLocalizedMessage());
				}

				sharingIntent.setAction(Intent.ACTION_SEND);

				Uri uri = (bitmap != null ? Uri.fromFile(getActivity().getFileStreamPath(SHARED_FILE_NAME)) : null);
				String subject = this.currentItem.getSharedDescription();
				// The shared text is a leading newline, the shared description, the full
				// description, then the optional link line and the footer, each separated by a
				// blank line.
				StringBuilder builder = new StringBuilder("\n");
				builder.append(this.currentItem.getSharedDescription());
				builder.append("\n\n").append(this.currentItem.getFullDescription());
				if(linkUrlString != null && linkUrlString.length() > 0){
					builder.append("\n\n").append(getString(R.string.share_link)).append(linkUrlString);
				}
				builder.append("\n\n").append(getString(R.string.share_footer));
				
				if(uri != null){
					sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
					sharingIntent.putExtra("msg_uri", uri);
				}
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				sharingIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
				sharingIntent.putExtra(Intent.EXTRA_TITLE, subject);
				// SMS apps receive only the shared description as the message body.
				sharingIntent.putExtra("sms_body", subject);
				sharingIntent.setType("text/plain");
				startActivity(Intent.createChooser(sharingIntent,"Partager avec"));
				done = true;
			}
		}
		return done;
	}
	
	private final void setRefreshing(boolean refreshing) {
		// A repeated call with the same state does nothing, and the spinner is touched only while
		// the fragment has an activity.
		if(this.refreshing != refreshing){
			this.refreshing = refreshing;
			if(getSherlockActivity() != null){
				getSherlockActivity().setSupportProgressBarIndeterminateVisibility(refreshing);
			}
		}
	}
	
	private final CsoecServiceHelperFacade apiService = new CsoecServiceHelperFacade(){
		@Override
		public final void onCompleteRequest(String tag, boolean succeed, Object result) {
			// Replies for any tag but the current item's are ignored; such a reply also leaves the
			// spinner state alone.
			if(tag.equals(buildTag())){
				setRefreshing(false);
				if(succeed && result != null){
					// On success the first returned item replaces the current one; an empty list
					// keeps the local copy.
					List<CsoecItemInterface> items = (List<CsoecItemInterface>) result;
					if(! items.isEmpty()){
						currentItem = items.get(0);
						configureView();
					}
				}
				else {
					Log.e(getClass().getName(), "fail to remote read items: " + result);
					Toast.makeText(getActivity(), "Impossible de lire l'élément", Toast.LENGTH_SHORT).show();
				}
			}
		}
		@Override
		public final String performServiceHelperRequest(String tag) {
			String requestId = null;
			// The read is chosen by class name. A tag mismatch or an unmatched class leaves
			// requestId null, so the spinner is turned off.
			if(tag.equals(buildTag())){
				if(itemClassName.equalsIgnoreCase(CsoecAlert.class.getName())){
					requestId = CsoecServiceHelper.getInstance().readAlert(moc, currentItemIdentifier);
				}
				else if(itemClassName.equalsIgnoreCase(CsoecNews.class.getName())){
					requestId = CsoecServiceHelper.getInstance().readNews(moc, currentItemIdentifier);
				}
			}
			
			// Show the spinner while a request is pending
			setRefreshing(requestId != null);
			
			return requestId;
		}
		@Override
		public final void onResumeRequestDidSucceed(String tag) {
			if(tag.equals(buildTag())){
				// When resuming succeeds and nothing was loaded yet, the item is read again from
				// the local context and the view is refreshed.
				if(currentItem == null
						&& currentItemIdentifier != null){
					currentItem = getItem(currentItemIdentifier);
					configureView();
				}
				setRefreshing(false);
			}
		}
	};
	
}
