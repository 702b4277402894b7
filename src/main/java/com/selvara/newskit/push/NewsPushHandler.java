/*
 * Builds the notification for one received push message.
 */
package com.selvara.newskit.push;

import android.content.Context;
import android.content.Intent;

/**
 * Processes the arrival of a push message.
 */
public interface NewsPushHandler {
	public void createNotification(Context context, Intent intent);
}
