/*
 * Registers two mapper workers under their model names, so that resources carrying those names are
 * turned into feeds and entries. init must run before any mapping lookup for those names. The
 * entry worker reads the stored entry through its helper, which must be a NewsKitDatabaseHelper
 * set with setHelper.
 */
package com.selvara.newskit.internal.models.mappers;

import com.selvara.logutils.Log;
import com.selvara.modelwebclient.remote.mapper.MapperWorkersDatabase;
import com.selvara.modelwebclient.remote.mapper.RippleMapperWorker;
import com.selvara.modelwebclient.remote.model.ModelResource;
import com.selvara.newskit.internal.models.NewsEntry;
import com.selvara.newskit.internal.models.NewsFeed;
import com.selvara.newskit.internal.models.NewsKitDatabaseHelper;
import com.selvara.newskit.remote.NewsClient;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

/**
 * Singleton pattern: registers the mapper workers of the models that AtomParser produces.
 */
public final class NewsKitMapperWorkersEntryPoint {
	private NewsKitMapperWorkersEntryPoint() {
	}

	private static class SingletonHolder {
		private static final NewsKitMapperWorkersEntryPoint INSTANCE = new NewsKitMapperWorkersEntryPoint();
	}

	public static final NewsKitMapperWorkersEntryPoint getInstance() {
		return SingletonHolder.INSTANCE;
	}

	public final void init() {
		// These names must equal the model names on the resources that the workers are looked up
		// for. Calling init again replaces the registered workers.
		MapperWorkersDatabase.getInstance().registerMapperWorker("atom.feed", new NewsFeedMapperWorker());
		MapperWorkersDatabase.getInstance().registerMapperWorker("atom.entry", new NewsEntryMapperWorker());
	}

	/**
	 * The feed is the one of the application bundle, whatever id the document gives it.
	 */
	static final class NewsFeedMapperWorker extends RippleMapperWorker {
		@Override
		public Object mappedObject(Object representation) {
			Map<String, Object> fields = ((ModelResource) representation).getFields();
			// The id is always the application bundle id, so every mapped feed targets the same
			// row.
			NewsFeed feed = new NewsFeed(NewsClient.applicationBundleId);
			feed.setBundleId(NewsClient.applicationBundleId);
			// A key missing from the fields gives null. A value that is not a String fails the
			// cast.
			feed.setFeedTitle((String) fields.get("title"));
			feed.setFeedDescription((String) fields.get("subtitle"));
			feed.setAuthor((String) fields.get("authorname"));
			feed.setCopyright((String) fields.get("rights"));
			feed.setLink((String) fields.get("linkhref"));
			return feed;
		}
	}

	/**
	 * An entry already stored keeps its read flag.
	 */
	static final class NewsEntryMapperWorker extends RippleMapperWorker {
		@Override
		public Object mappedObject(Object representation) {
			ModelResource resource = (ModelResource) representation;
			Map<String, Object> fields = resource.getFields();
			// The remote identifier serves both as the primary id and as the uuid.
			NewsEntry entry = new NewsEntry(resource.getIdentifier());
			entry.setUuid(resource.getIdentifier());
			entry.setEntryTitle((String) fields.get("title"));
			entry.setContent((String) fields.get("summary"));
			entry.setContentType((String) fields.get("summarytype"));
			entry.setLink((String) fields.get("linkalternate"));
			entry.setIconURL((String) fields.get("linkenclosure"));
			// The updated field fills the published date. It is null when the field is absent or
			// cannot be parsed.
			entry.setPublishedDate(parseDate((String) fields.get("updated")));
			// False by default. An entry stored under the same id passes on its flag, so mapping
			// again does not mark read entries unread.
			entry.setRead(false);
			try {
				// The query goes through the entry DAO by id, so the helper must already be set to
				// a NewsKitDatabaseHelper.
				NewsEntry stored = ((NewsKitDatabaseHelper) getHelper()).getEntryDao().queryForId(resource.getIdentifier());
				if (stored != null) {
					entry.setRead(stored.isRead());
				}
			} catch (SQLException e) {
				// A failed query is only logged, and the entry keeps read set to false.
				Log.e(NewsEntryMapperWorker.class.getName(), "cannot read stored entry: " + e.getLocalizedMessage());
			}
			return entry;
		}

		private static Long parseDate(String date) {
			Long result = null;
			if (date != null) {
				try {
					// A new formatter is built on each call because SimpleDateFormat keeps parse
					// state. The XXX pattern needs an offset such as Z or +02:00 right after the
					// seconds, so a value with fractional seconds fails and yields null.
					result = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ENGLISH).parse(date).getTime();
				} catch (ParseException e) {
					Log.e(NewsEntryMapperWorker.class.getName(), "cannot parse updated date: " + date);
				}
			}
			return result;
		}
	}
}
