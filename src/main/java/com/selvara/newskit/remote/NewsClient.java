/*
 * Talks to the News API to fetch a localized Atom feed for the configured bundle, to mark entries
 * read and to switch push registration on or off, keeping feed and entry rows in the ORMLite
 * database. Each public action starts a new thread, builds a URL from the "newskit.hostname"
 * environment property, and sends it through the inherited fetcher. For feed updates, the HTTP
 * success callback starts ParseNewsKitAtomFeedTask, whose onPostExecute runs the mapping and
 * saving on the main thread before reporting to the caller's block. The static applicationBundleId
 * and pushMode are shared by every instance and must be set before any request.
 */
package com.selvara.newskit.remote;

import android.os.AsyncTask;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.selvara.environment.Environment;
import com.selvara.httpfetcher.AsyncHttpResponseHandler;
import com.selvara.httpfetcher.RequestParams;
import com.selvara.logutils.Log;
import com.selvara.modelwebclient.remote.arraycontrollers.RippleError;
import com.selvara.modelwebclient.remote.clients.BaseClient;
import com.selvara.modelwebclient.remote.clients.RemoteClientCompletionBlock;
import com.selvara.modelwebclient.remote.model.ModelResource;
import com.selvara.newskit.internal.models.NewsEntry;
import com.selvara.newskit.internal.models.NewsFeed;
import com.selvara.newskit.internal.models.NewsKitDatabaseHelper;
import com.selvara.newskit.internal.utils.AtomParser;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;

/**
 * The NewsClient class is responsible of News API Web services used by the NewsKit framework.
 * 
 */
public final class NewsClient extends BaseClient {
	
	/**
	 * Concatenated into the feed, registration and identifier values; if still null, string
	 * concatenation puts the literal text "null" into each URL.
	 */
	public static String applicationBundleId = null;
	
	/**
	 * Selects the registration endpoint in doChangeNotificationsRegistration; any value other than
	 * GCM uses the apns path.
	 */
	public static PushMode pushMode = PushMode.C2DM;
	
	public enum PushMode {
		C2DM, GCM
	}
	
	public NewsClient(OrmLiteSqliteOpenHelper helper) {
		super(helper);
	}
	
	/**
	 * Returns RSS feed corresponding to the configured bundle ID.
	 * 
	 * @return The feed object if available.
	 */
	public final NewsFeed getFeed() {
		// If getFeedDao throws, null is returned; if createIfNotExists throws, the unsaved new
		// object is returned instead.
		NewsFeed feed = null;
		
		try {
			NewsKitDatabaseHelper dbHelper = (NewsKitDatabaseHelper)this.getHelper();
			Dao<NewsFeed, String> dao = dbHelper.getFeedDao();
			feed = new NewsFeed();
			feed.setIdentifier(NewsClient.applicationBundleId);
			// ORMLite returns the stored row when one with this identifier exists, so repeated
			// calls reuse a single feed per bundle.
			feed = dao.createIfNotExists(feed);
		} catch (SQLException e) {
			Log.e(NewsClient.class.getName(), "Error during feed fetch : " + e.getLocalizedMessage());
		}
		
		return feed;
	}
	
	/**
	 * Fetches the bundle feed and its entries from News API on a background thread,
	 * stores them in the database and passes the entries to the completion block.
	 */
	public final void updateFeed(NewsFeed feed, Map<String,String> options, RemoteClientCompletionBlock block) {
		Thread readThread = new Thread(new Runnable() {
			public void run() {
				// Runs on the new thread; the caller gets no return value and learns the outcome
				// only through block.
				doUpdateFeed(feed, options, block);
			}
		});
		readThread.start();
	}
	
	private final void doUpdateFeed(NewsFeed feed, Map<String,String> options, RemoteClientCompletionBlock block) {
		Log.i(NewsClient.class.getName(), "start remote get news entries");

		try {
	        NewsKitDatabaseHelper dbHelper = (NewsKitDatabaseHelper)this.getHelper();
			final Dao<NewsFeed, String> feedDao = dbHelper.getFeedDao();
			final Dao<NewsEntry, String> dao = dbHelper.getEntryDao();
			
			// Hostname and path are built per call, so an environment switch takes effect on the
			// next request.
			String host = Environment.getInstance().valueForProperty("newskit.hostname");
			
			final StringBuffer path = new StringBuffer(host);

			// Adds a separator only when missing, so with bundle B and language "fr" both "host"
			// and "host/" give "host/news/bundle/B/fr/rss".
			if (!path.toString().endsWith("/")) {
				path.append("/");
			}
			
			path.append("news/bundle/" + NewsClient.applicationBundleId + "/" + Locale.getDefault().getLanguage() + "/rss");
			
			// The options map is appended by the inherited addOptionsInPath after the fixed path.
			this.addOptionsInPath(path, options);
			
			Log.i(NewsClient.class.getName(), ">> Newskit entries url = " + path + " <<");
			
			this.getFetcher().sendRequest(new HttpGet(path.toString()) , new AsyncHttpResponseHandler() {
				@Override
				public void onFailure(Throwable e, HttpResponse response) {
					RippleError error = new RippleError("failure occured during remote request : " + e.getLocalizedMessage());
					block.onComplete(null, error);
				}
				@Override
				public void onSuccess(HttpResponse response) {
					// Parsing the response body is handed to an AsyncTask; the completion block
					// below is invoked from its onPostExecute, so mapping and database writes run
					// on the main thread.
					ParseNewsKitAtomFeedTask task = new ParseNewsKitAtomFeedTask(new RemoteClientCompletionBlock() {					
						@Override
						public void onComplete(Object data, RippleError error) {
							
							// Null when the response had no entity or reading it failed; in that
							// case error carries the cause.
							Document document = (Document)data;
							// First parse feed
							ModelResource feedResource = AtomParser.parseAtomFeedResource(document);
							// Then parse and return entries
							List<ModelResource> entries = AtomParser.parseAtomEntriesResources(document);
							
							Object newskitObject;
							
							try {
								// The feed is mapped and stored before any entry, so a feed
								// failure reports an error and saves no entries.
								newskitObject = getMappedObject(feedResource); //Representation to object
								if (newskitObject != null && newskitObject instanceof NewsFeed) {
									NewsFeed feedObject = (NewsFeed)newskitObject;
									feedDao.createOrUpdate(feedObject);
								}
							} catch (Exception e) {
								RippleError newError = new RippleError(e);
								newError.setErrorMessage("cannot parse feed rss");
								block.onComplete(null, newError);
								return;
							}
							
							List<NewsEntry> results = new ArrayList<NewsEntry>();
							
							// Then save entries
							int idx = 0;
							// Each entry is saved as soon as it is mapped; if a later one fails,
							// earlier rows stay in the database while the block gets only the
							// error.
							for (ModelResource entry : entries) {
								idx++;
								Log.d(NewsClient.class.getName(), ">> parse entry rss item number " + idx);
								try {
									newskitObject = getMappedObject(entry); //Representation to object
									if (newskitObject != null && newskitObject instanceof NewsEntry) {
										NewsEntry entryObject = (NewsEntry)newskitObject;
										// Entries are linked to the feed passed by the caller, not
										// to the feed object parsed from the document.
										entryObject.setFeed(feed);
										dao.createOrUpdate(entryObject);
										results.add(entryObject);
									}
								} catch (Exception e) {
									RippleError newError = new RippleError(e);
									newError.setErrorMessage("cannot parse entry rss item at index " + idx);
									block.onComplete(null, newError);
									return;
								}
							}
							
							// Passes along any read error from the parse task together with the
							// entries saved.
							block.onComplete(results, error);
						}
					});
					task.execute(response);
				}
			});
		} catch (Exception exception) {
			// Catches failures while getting the DAOs, reading the environment or sending, and
			// reports them from the background thread.
			RippleError error = new RippleError(exception);
			block.onComplete(null, error);
		}
	}

	/**
	 * This action marks a news entry as read, locally and on the server.
	 * @param entry News entry
	 * @param block Action completion block
	 */
	public final void markEntryAsRead(NewsEntry entry, RemoteClientCompletionBlock block) {
		// First save read state into database.
		if (!entry.isRead()) {
			// The local update happens on the caller's thread before any network request; if it
			// fails, no request is sent.
			try {
				NewsKitDatabaseHelper dbHelper = (NewsKitDatabaseHelper)this.getHelper();
				Dao<NewsEntry, String> dao = dbHelper.getEntryDao();
				// Set before dao.update, so if the update throws the in-memory entry still reads
				// as read.
				entry.setRead(true);
				dao.update(entry);
			} catch (Exception e) {
				if (block != null) {
					RippleError error = new RippleError(e);
					block.onComplete(null, error);
				}
				return;
			}
			
			// The first-read endpoint is used only when the entry was unread on entry to this
			// method.
			Thread readThread = new Thread(new Runnable() {
				public void run() {
					doMarkEntryAsRead(entry, true, block);
				}
			});
			readThread.start();
		}
		
		Thread readThread = new Thread(new Runnable() {
			public void run() {
				doMarkEntryAsRead(entry, false, block);
			}
		});
		readThread.start();
	}
	
	private final void doMarkEntryAsRead(NewsEntry entry, boolean firstRead, RemoteClientCompletionBlock block) {

		Log.i(NewsClient.class.getName(), "start marking a news entry as read");

		String host = Environment.getInstance().valueForProperty("newskit.hostname");
		
		final StringBuffer path = new StringBuffer(host);
	
		if (!path.toString().endsWith("/")) {
			path.append("/");
		}
	
		// Yields "news/entry/<uuid>/first-read/" or "news/entry/<uuid>/read/", each with a
		// trailing slash.
		path.append("news/entry/" + entry.getUuid());
		
		if (firstRead) {
			path.append("/first-read/");
		} else {
			path.append("/read/");
		}
		
		Log.i(NewsClient.class.getName(), ">> Mark news entry as read url = " + path + " <<");
	
		this.getFetcher().sendRequest(new HttpPost(path.toString()) , new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(HttpResponse response) {
				// The body is discarded but consumed so the connection's content is fully read.
				EntityUtils.consumeQuietly(response.getEntity());
				// Callers may pass a null block; callbacks are then skipped.
				if (block != null) {
					block.onComplete(response, null);
				}
			}
			
			@Override
			public void onFailure(Throwable e, HttpResponse response) {
				if (block != null) {
					RippleError error = new RippleError("failure occured during remote request : " + e.getLocalizedMessage());
					block.onComplete(null, error);
				}
			}
		});
	}

	/**
	 * This action registers the mobile device for push notification.
	 * @param registrationId Registration ID from the push service
	 * @param block Action completion block
	 */
	public final void registerForNotifications(String registrationId, RemoteClientCompletionBlock block) {
		Thread readThread = new Thread(new Runnable() {
			public void run() {
				// true sends enabled=True; the unregister method reuses the same request with
				// false.
				doChangeNotificationsRegistration(registrationId, true, block);
			}
		});
		readThread.start();
	}
	
	/**
	 * This action unregisters the mobile device for push notification.
	 * @param registrationId Registration ID from the push service
	 * @param block Action completion block
	 */
	public final void unregisterForNotifications(String registrationId, RemoteClientCompletionBlock block) {
		Thread readThread = new Thread(new Runnable() {
			public void run() {
				doChangeNotificationsRegistration(registrationId, false, block);
			}
		});
		readThread.start();
	}
	
	private final void doChangeNotificationsRegistration(String registrationId, boolean mustEnabled, RemoteClientCompletionBlock block) {
		Log.i(NewsClient.class.getName(), "start change push notification registration : " + mustEnabled);
		
		String host = Environment.getInstance().valueForProperty("newskit.hostname");
		
		final StringBuffer path = new StringBuffer(host);
	
		if (!path.toString().endsWith("/")) {
			path.append("/");
		}
		
		// Only GCM selects the gcm path; C2DM and any other value fall back to the apns path.
		if (NewsClient.pushMode == PushMode.GCM) {
			path.append("news/register/gcm/" + NewsClient.applicationBundleId + "/");
		} else {
			path.append("news/android/register/apns/" + NewsClient.applicationBundleId + "/");
		}
	
		// The token and enabled flag are sent as the POST body, not in the URL.
		RequestParams params = new RequestParams();
		params.put("token", registrationId);
		if (mustEnabled) {
			params.put("enabled", "True");
		} else {
			params.put("enabled", "False");
		}
		
		Log.i(NewsClient.class.getName(), ">> Change push notification registration url = " + path + " <<");
		
		HttpPost request = new HttpPost(path.toString());
		// The body is taken from params after both values are put, so the request carries the
		// final token and flag.
		request.setEntity(params.getEntity());
		
		this.getFetcher().sendRequest(request , new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(HttpResponse response) {
				// As in doMarkEntryAsRead, the response body is consumed and the whole response
				// handed to the block.
				EntityUtils.consumeQuietly(response.getEntity());
				if (block != null) {
					block.onComplete(response, null);
				}
			}
			
			@Override
			public void onFailure(Throwable e, HttpResponse response) {
				if (block != null) {
					RippleError error = new RippleError("failure occured during remote request : " + e.getLocalizedMessage());
					block.onComplete(null, error);
				}
			}
		});
	}
	
	/**
	 * This class is responsible for parsing the NewsKit Atom entries request responses.
	 * This is done in a background AsyncTask.
	 */
	public class ParseNewsKitAtomFeedTask extends AsyncTask<HttpResponse, Integer, Document> {

		/**
		 * Written in doInBackground and read in onPostExecute; stays null when the body was read
		 * without exceptions.
		 */
		private RippleError error = null;
		private final RemoteClientCompletionBlock block;
		
		public ParseNewsKitAtomFeedTask(RemoteClientCompletionBlock block) {
			this.block = block;
		}
		
		@Override
		protected Document doInBackground(HttpResponse... httpResponses) {
			String content = null;

			Document document = null;
			// Only the first response passed to execute is read.
			HttpEntity temp = httpResponses[0].getEntity();
			if (temp != null) {
				try {
					// Buffers the entity and decodes it, using UTF-8 when the response declares no
					// charset.
					content = EntityUtils.toString(new BufferedHttpEntity(temp), "UTF-8");
				} catch (ParseException e) {
					// Read failures are stored rather than thrown, leaving content null so no
					// document is parsed.
					error = new RippleError("failure occured during remote request : " + e.getLocalizedMessage());
					error.setError(e);
				} catch (IOException e) {
					error = new RippleError("failure occured during remote request : " + e.getLocalizedMessage());
					error.setError(e);
				}
			}
			
			if (content != null) {
				// Parsing happens off the main thread; the result may still be null if
				// AtomParser.parseXml cannot build a document.
				document = AtomParser.parseXml(content);
			}

			return document;
		}

		@Override
		protected void onPostExecute(Document document) {
			// Runs on the main thread after doInBackground and passes both the document and any
			// stored error to the block.
			this.block.onComplete(document, this.error);
		}
	}

}
