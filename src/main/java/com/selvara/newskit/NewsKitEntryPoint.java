/*
 * Process-wide singleton that sets up the news kit and hands out its database helper. init stores
 * the context and records the bundle id for NewsClient. It then sets up the environment, the
 * mapper workers and push handling, in that order. getNewsKitDatabaseHelper builds the helper
 * lazily from the stored context, and destroy closes it.
 */
package com.selvara.newskit;

import android.content.Context;

import com.selvara.newskit.internal.models.NewsKitDatabaseHelper;
import com.selvara.newskit.internal.models.mappers.NewsKitMapperWorkersEntryPoint;
import com.selvara.newskit.push.NewsPushCoordinator;
import com.selvara.newskit.push.NewsPushHandler;
import com.selvara.newskit.remote.NewsClient;
import com.selvara.newskit.remote.NewsKitEnvironment;

public final class NewsKitEntryPoint {
	private Context context = null;
	private NewsKitDatabaseHelper newsKitDatabaseHelper = null;
	
	/**
	 * The holder class loads only on the first getInstance call, giving lazy creation under the
	 * JVM's class-initialisation locking.
	 */
	private static class SingletonHolder {
		private static final NewsKitEntryPoint instance = new NewsKitEntryPoint();
	}
	
	private NewsKitEntryPoint() {}
	
	public static final NewsKitEntryPoint getInstance() {
		return SingletonHolder.instance;
	}
	
	public final void init(Context context, String bundleId, String notificationSender, NewsPushHandler notificationHandler) {
		this.context = context;
		
		NewsClient.applicationBundleId = bundleId;
		(new NewsKitEnvironment()).init(this.context);
		
		NewsKitMapperWorkersEntryPoint.getInstance().init();
		
		NewsPushCoordinator.getInstance().init(this.context, notificationSender, notificationHandler);
	}
	
	public final void destroy() {
		if (this.newsKitDatabaseHelper != null)
			this.newsKitDatabaseHelper.close();
	}
	
	public final NewsKitDatabaseHelper getNewsKitDatabaseHelper() {
		// Built from the context stored by init; before init that context is null.
		if (this.newsKitDatabaseHelper == null)
			this.newsKitDatabaseHelper = new NewsKitDatabaseHelper(this.context);
	
		return this.newsKitDatabaseHelper;
	}
}
