/*
 * Builds and posts a system notification when a push arrives. createNotification takes the
 * "message" extra as the body text and asks the subclass for the title and icon. It gets the
 * activity to open on tap from buildIntentFromNotification, which subclasses may override. That
 * intent is wrapped with its parent activities into a pending intent and posted.
 */
package com.selvara.newskit.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.selvara.logutils.Log;

/**
 * Implementation of an {@link NewsPushHandler} that implements several methods
 * 
 * The purpose of this implementation is to insure a minimun consistency between NewsKit {@link NewsPushHandler}
 *
 */
public abstract class BaseNewsPushHandler implements NewsPushHandler {
	
	public abstract int getNotificationIconResource(Context context, Intent intent);

	public abstract String getNotificationTitle(Context context, Intent intent);
    
    @Override
    public void createNotification(Context context, Intent intent) {
    	
    	Log.d(getClass().getName(), "createNotification");
    	
    	String message = intent.getStringExtra("message");
    	
    	String title = getNotificationTitle(context, intent);
    	int iconId = getNotificationIconResource(context, intent);
    	
    	NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context)
    	        .setSmallIcon(iconId)
    	        .setContentTitle(title)
    	        .setContentText(message)
    	        .setAutoCancel(true)
    	        .setDefaults(Notification.DEFAULT_ALL);
    	
    	Intent resultIntent = buildIntentFromNotification(context, intent);
		
		// addParentStack adds the parent activities declared for the resolved activity, so
		// pressing Back from the opened screen leads to those parents.
		ComponentName callingActivity = resultIntent.resolveActivity(context.getPackageManager());
    	TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
    	stackBuilder.addParentStack(callingActivity);
    	stackBuilder.addNextIntent(resultIntent);
    	
    	// Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and replaces
    	// its extras, so a tap carries the latest push's data.
    	PendingIntent resultPendingIntent =
    	        stackBuilder.getPendingIntent(
    	            0,
    	            PendingIntent.FLAG_UPDATE_CURRENT
    	        );
    	
    	builder.setContentIntent(resultPendingIntent);
    	
    	NotificationManager notifyMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    	
    	// A fixed id of 1 makes each new push replace the previous notification instead of adding
    	// another.
    	notifyMgr.notify(1, builder.build());
    }
	
	public Intent buildIntentFromNotification(Context context, Intent intent) {
		
		Intent notifIntent = new Intent(context.getApplicationContext(), getNotificationActivityToStart(context, intent));
		// Copies every extra of the incoming push so that the target activity can read the
		// payload.
		notifIntent.putExtras(intent);
		notifIntent.putExtra("com.selvara.newskit.push.NewsPushHandler.NewsKit", true);
		// If the target activity is already in the task, the activities above it are cleared and
		// that instance receives the intent instead of a new one being created.
		notifIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				 			 Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		return notifIntent;
	}
	
	public abstract Class<?> getNotificationActivityToStart(Context context, Intent intent);
}
