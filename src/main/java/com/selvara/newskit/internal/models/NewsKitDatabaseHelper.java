/*
 * Creates and drops the feed and entry tables through ORMLite, and hands out cached DAOs for both.
 * An upgrade throws all stored rows away and rebuilds the schema.
 */
package com.selvara.newskit.internal.models;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The NewsKit database: the feeds and their entries.
 */
public class NewsKitDatabaseHelper extends OrmLiteSqliteOpenHelper {
	private static final String DATABASE_NAME = "newskit.db";
	/**
	 * Raising this number makes onUpgrade run on existing installs, and that deletes all feeds and
	 * entries.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Created on first request and then reused for the helper's lifetime.
	 */
	private Dao<NewsFeed, String> feedDao = null;
	private Dao<NewsEntry, String> entryDao = null;

	public NewsKitDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			// Feeds are created before entries, the reverse of the drop order in onUpgrade.
			TableUtils.createTable(connectionSource, NewsFeed.class);
			TableUtils.createTable(connectionSource, NewsEntry.class);
		} catch (SQLException e) {
			// The overridden method cannot throw SQLException, so a failure becomes unchecked and
			// stops database creation.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// Entries are dropped before feeds. The true flag ignores errors, so a missing table
			// does not stop the upgrade.
			TableUtils.dropTable(connectionSource, NewsEntry.class, true);
			TableUtils.dropTable(connectionSource, NewsFeed.class, true);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		// The tables are recreated empty, with the current schema.
		onCreate(database, connectionSource);
	}

	public Dao<NewsFeed, String> getFeedDao() throws SQLException {
		if (this.feedDao == null) {
			this.feedDao = getDao(NewsFeed.class);
		}
		return this.feedDao;
	}

	public Dao<NewsEntry, String> getEntryDao() throws SQLException {
		if (this.entryDao == null) {
			this.entryDao = getDao(NewsEntry.class);
		}
		return this.entryDao;
	}
}
