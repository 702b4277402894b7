package com.selvara.newskit.list;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.selvara.logutils.Log;
import com.selvara.modelwebclient.remote.arraycontrollers.ArrayControllerCompletionBlock;
import com.selvara.modelwebclient.remote.arraycontrollers.BaseRemoteArrayController;
import com.selvara.modelwebclient.remote.arraycontrollers.RippleError;
import com.selvara.modelwebclient.remote.clients.RemoteClientCompletionBlock;
import com.selvara.newskit.internal.models.NewsEntry;
import com.selvara.newskit.internal.models.NewsFeed;
import com.selvara.newskit.internal.models.NewsKitDatabaseHelper;
import com.selvara.newskit.remote.NewsClient;

import java.sql.SQLException;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A {@link BaseRemoteArrayController} for {@link NewsEntry} objects.
 *
 */
public final class NewsFeedArrayController extends BaseRemoteArrayController<NewsEntry> {

	/**
	 * The News feed displayed by this controller.
	 */
	private NewsFeed feed = null;	
	
    /**
     * A News web client
     */
	private NewsClient client = null;
	
    /**  
     * Constructor.
     * 
     * @param helper a OrmLiteSqliteOpenHelper class that connects the Model to the local database
	 * @param context used to retrieve resources and perform database operations
     */
	public NewsFeedArrayController(OrmLiteSqliteOpenHelper helper, Context context) {
		// The client takes the helper passed to super. The feed is read once here and stays until
		// setFeed replaces it.
		super(helper, context);		
		
		client = new NewsClient(getHelper());
		feed = client.getFeed();
		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void doRemoteList(final ArrayControllerCompletionBlock completionBlock) {	
		
		// Get the RemoteClient options dictionnary
		Map<String, String> options = new HashMap<String, String>();
		
		// No options are passed; the result and any error both go to handleListDidComplete.
		client.updateFeed(feed, options, new RemoteClientCompletionBlock() {
			
			@Override
			public void onComplete(Object completionModels, RippleError error) {
				handleListDidComplete(completionModels, error, completionBlock);			
			}
		});		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void doLocalFetch(final ArrayControllerCompletionBlock completionBlock) {
		
		Log.i(NewsFeedArrayController.class.getName(), "start local get news entries");
		
		// The helper given to the constructor must be a NewsKitDatabaseHelper, or this cast throws
		// ClassCastException.
		NewsKitDatabaseHelper dbHelper = (NewsKitDatabaseHelper)getHelper();
		
		try {
			Dao<NewsEntry, String> dao = dbHelper.getEntryDao();
			// Only entries whose feed_id equals the current feed identifier. feed must not be null
			// here.
			List<NewsEntry> results = dao.query(
					dao.queryBuilder().
					where().eq("feed_id", feed.getIdentifier()).prepare());
			handleFetchDidComplete(results, null, completionBlock);
		} catch (SQLException e) {
			RippleError error = new RippleError(e);
			// On a query failure the completion gets no results and the wrapped error.
			handleFetchDidComplete(null, error, completionBlock);
		}
	}

    /**
     * {@inheritDoc}
     *
     * In this controller the entries are sorted by published date, most recent first,
     * entries without a date last.
     * Implements {@link Comparator}.
     */
    @Override
    protected final Comparator<NewsEntry> getSortComparator() {
        return new Comparator<NewsEntry>() {
            @Override
            public final int compare(NewsEntry o1, NewsEntry o2) {
                Date one = o1.getPublishedDate() != null ? new Date(o1.getPublishedDate()) : null;
                Date other = o2.getPublishedDate() != null ? new Date(o2.getPublishedDate()) : null;
                // Negating compareTo puts the later date first: if o1 is later than o2 the result
                // is negative. A dated entry always sorts before an undated one, and two undated
                // entries compare equal.
                return (one != null) ? ((other != null) ? -one.compareTo(other) : -1) : (other == null) ? 0 : 1;
            }
        };
    }		
    
    /**
     * Setter for {@link #feed}
     *
     * @param feed the feed to set
     */
    public final void setFeed(NewsFeed feed) {
    	this.feed = feed;
    }

    /**
     * Getter for {@link #feed}
     */
    public final NewsFeed getFeed() {
    	return feed;
    }
}
