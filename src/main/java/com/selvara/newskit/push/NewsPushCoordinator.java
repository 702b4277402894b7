package com.selvara.newskit.push;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.selvara.logutils.Log;
import com.selvara.modelwebclient.remote.arraycontrollers.RippleError;
import com.selvara.modelwebclient.remote.clients.RemoteClientCompletionBlock;
import com.selvara.newskit.remote.NewsClient;

/**
 * A singleton used to coordinate news push notifications
 *
 */
public class NewsPushCoordinator {
	
	/**
	 * Preferences name
	 */
	private static final String NEWSKIT_PROPERTIES_PREFS_NAME = "NewsKitPropertiesPrefs";
	
	/**
	 * Field used to store the NewsKit push registration id  
	 */
	private static final String NEWSKIT_REGISTRATION_ID_PROPERTY_FIELD = "NewsKitRegistrationIdField";
	
	/**
	 * Field used to store the enable status of News Kit push notifications
	 */
	private static final String NEWSKIT_PUSH_ENABLED_PROPERTY_FIELD = "NewsKitPushField";
	
	/**
	 * Application context
	 */
	private Context applicationContext = null;
	
	/**
	 * Push enabled ? 
	 * Note: This is a cached attribute that is also persisted in the user defaults.
	 */
	private boolean pushEnabled = false;
	
	/**
	 * Google C2DM notification sender
	 */
	private String notificationSender = null;
	
	/**
	 * Registration is in progress ?
	 */
	private boolean registrationInProgress = false;
	
	/**
	 * Unregistration is in progress ?
	 */
	private boolean unregistrationInProgress = false;
	
	/**
	 * The handler that is called on notification (receiving and processing)
	 */
	private NewsPushHandler notificationHandler = null;
	
	/**
	 * News web client
	 */
	private NewsClient newsClient = null;
	
	/**
	 * Waiting for the network to sync with the remote server ?
	 */
	private boolean waitingForConnection = false;
	
	/**
	 * The last registration state that must be pesisted in remote server
	 */
	private boolean lastDelayedRegistrationState = false;
	
	/**
	 * Connectivity broadcast receiver
	 */
	private BroadcastReceiver connectivityReceiver = null;
	
	/**
	 * Private constructor to avoid instantiation from outside the singleton
	 */
	private NewsPushCoordinator() {}

	/**
	 * Returns the singleton instance
	 */
	public static final NewsPushCoordinator getInstance() {
		// The holder class is loaded on the first call, so the instance is built lazily and, by
		// class initialisation rules, only once across threads.
		return SingletonHolder.instance;
	}

	private static class SingletonHolder {

		private static final NewsPushCoordinator instance = new NewsPushCoordinator();
	}
	
	/**
	 * Initialize this manager.
	 *
	 * @param ctx the application context
	 * @param notificationSender the google C2DM sender
	 * @param notificationHandler the handler used to process the arrival of a push
	 */
	public final void init(Context ctx, String notificationSender, NewsPushHandler notificationHandler) {
		
		// ctx is kept for the life of the process, so it should be the application context.
		this.applicationContext = ctx;
		this.notificationSender = notificationSender;
		this.notificationHandler = notificationHandler;
		
		// Listen to connectivity changes in order to sync delayed registrations with the remote server
		applicationContext.registerReceiver(
				getConnectivityReceiver(), 
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
		this.newsClient = new NewsClient(null);
		
		// Register to Google C2DM service
		// Get the pushEnabled flag
        SharedPreferences settings = ctx.getSharedPreferences(NEWSKIT_PROPERTIES_PREFS_NAME, Context.MODE_PRIVATE);
        // With no stored value push counts as enabled, so a first launch registers.
        pushEnabled = settings.getBoolean(NEWSKIT_PUSH_ENABLED_PROPERTY_FIELD, true);
		
        // Every init asks the push service again to register or unregister, according to the
        // stored setting.
        if (pushEnabled) {
        	register();
        }
        else {
        	unregister();
        }
	}
	
	/**
	 * Register for GCM.
	 */
	private final void register() {
		Log.d(NewsPushCoordinator.class.getName(), "register");
		if (applicationContext != null) {
			// Must register for GCM
			Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
	        // The "app" extra is a pending intent the push service uses to identify this
	        // application.
	        intent.putExtra("app", PendingIntent.getBroadcast(applicationContext, 0, new Intent(), 0)); // boilerplate
	        intent.putExtra("sender", this.notificationSender); 
	        applicationContext.startService(intent);
	        // Stays true until handleOnRegistration; handleOnUnregistration checks it to skip its
	        // sync while a registration is pending.
	        registrationInProgress = true;
		}
	}
	
	/**
	 * Unregister for GCM !
	 */
	private final void unregister() {
		
		Log.d(NewsPushCoordinator.class.getName(), "unregister");
		
		if (applicationContext != null) {
			// Must unregister for GCM
			Intent intent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
	        intent.putExtra("app", PendingIntent.getBroadcast(applicationContext, 0, new Intent(), 0)); // boilerplate
	        applicationContext.startService(intent);
	        unregistrationInProgress = true;
		}
	}
	
	/**
	 * Called when GCM remote serveur generated a registration id.
	 * @param context
	 * @param registrationId
	 */
	public final void handleOnRegistration(Context context, String registrationId) {
		
		Log.d(NewsPushCoordinator.class.getName(), "handleOnRegistration");
		// If unregister() was called after this registration started, its flag is still set and
		// this callback does not sync; the unregistration callback will.
		registrationInProgress = false;

		// Maybe a fast unregistration could have occured 
		if (!unregistrationInProgress) {
			
			// A null id keeps the previously stored one, which the sync below then sends.
			if (registrationId != null) {
				
	    		// Save the registration id
	    		SharedPreferences settings = applicationContext.getSharedPreferences(NEWSKIT_PROPERTIES_PREFS_NAME, Context.MODE_PRIVATE);
	            SharedPreferences.Editor editor = settings.edit();
	            editor.putString(NEWSKIT_REGISTRATION_ID_PROPERTY_FIELD, registrationId);
	            editor.commit();
			}
			
			// Synchronize here only if no fast unsubscription occured
            syncWithRemoteServer(true);
		}
	}
	
	/**
	 * Called when GCM remote serveur successfuly suppress a registration id.
	 * @param context
	 */
	public final void handleOnUnregistration(Context context) {
		
		Log.d(NewsPushCoordinator.class.getName(), "handleOnUnregistration");
		// The stored id is kept so the sync below can tell the server which id to drop.
		unregistrationInProgress = false;
		
		// Maybe a fast registration could have occured 
		if (!registrationInProgress) {
			syncWithRemoteServer(false);
		}
	}
	
	/**
	 * Sync the local registration id with the remote News web server.
	 * @param registered
	 */
	private final void syncWithRemoteServer(boolean registered) {
		
		ConnectivityManager cm = (ConnectivityManager)applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    	
    	// Only the latest requested state is kept while offline. A later call overwrites
    	// lastDelayedRegistrationState, so reconnection sends that one state alone.
    	if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable()) {
    		waitingForConnection = false;
    		doSyncWithRemoteServer(registered);
    	}
    	else {
    		// Wait for connection
    		waitingForConnection = true;
    		
    		lastDelayedRegistrationState = registered;
    	}
	}	

	/**
	 * Connectivity broadcaster receiver.
	 * 
	 * Each time connectivity is established when waiting 
	 * for connection and we've something to sync with server,
	 * do sync.
	 */
	private final BroadcastReceiver getConnectivityReceiver() {
		if (connectivityReceiver == null) {
			connectivityReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					
					// Reacts to any connectivity broadcast; syncWithRemoteServer checks the
					// network again before sending and clears waitingForConnection when it does
					// send.
					boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
					
					if (!noConnectivity) {
						if (waitingForConnection) {
							// Sync with remote server								
							syncWithRemoteServer(lastDelayedRegistrationState);
						}			
					}
				}
			};
		}
		return connectivityReceiver;
	}
	
	private final void doSyncWithRemoteServer(boolean registered) {
			
		SharedPreferences settings = applicationContext.getSharedPreferences(NEWSKIT_PROPERTIES_PREFS_NAME, Context.MODE_PRIVATE);
        String regId = settings.getString(NEWSKIT_REGISTRATION_ID_PROPERTY_FIELD, null);
        // Without a stored registration id nothing is sent, for registration or unregistration.
        // Server errors are only logged; no retry follows.
        if (regId != null) {
        	if (registered) {
        		newsClient.registerForNotifications(regId, new RemoteClientCompletionBlock() {	
		        	@Override
		        	public void onComplete(Object completionModel, RippleError error) {
		        		if (error != null) {
		                    Log.e(NewsPushCoordinator.class.getName(), "error during push notification registration remote sync : " + error.getReadableErrorMessage());
		                } 
		            }
		        });	
        	}
        	else {
        		newsClient.unregisterForNotifications(regId, new RemoteClientCompletionBlock() {	
		        	@Override
		        	public void onComplete(Object completionModel, RippleError error) {
		        		if (error != null) {
		                    Log.e(NewsPushCoordinator.class.getName(), "error during push notification registration remote sync : " + error.getReadableErrorMessage());
		                } 
		            }
		        });	
        	}	        	
        }
	}
	
	/**
	 * Called when a GCM error occurred.
	 * 
	 * @param context
	 * @param error
	 */
	public final void handleOnError(Context context, String error) {
		Log.e(NewsPushCoordinator.class.getName(), "handleOnError");
		// The error answers the pending request, so its flag no longer holds back the sync of a
		// later registration or unregistration.
		registrationInProgress = false;
		unregistrationInProgress = false;
	}
	
	/**
	 * Called when a new GCM notification have been received.
	 * @param context
	 * @param intent
	 */
	public final void handleOnMessageReceived(Context context, Intent intent) {	
		Log.d(NewsPushCoordinator.class.getName(), "handleOnMessageReceived");
		// Messages arriving before init, or after init with no handler, are dropped.
		if (notificationHandler != null) {
			notificationHandler.createNotification(context, intent);
		}
	}
	
	
	/**
	 * Enable or disable the push notification registration
	 * 
	 * @param enabled
	 */
	public final void enablePushNotifications(boolean enabled) {
		
		// Ignored before init and when the state is unchanged, so repeated calls do not restart
		// registration.
		if (applicationContext != null && !(this.pushEnabled == enabled)) {
			
			this.pushEnabled = enabled;
			
			// Save the the preference in user defaults
        	SharedPreferences prefs = applicationContext.getSharedPreferences(NEWSKIT_PROPERTIES_PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(NEWSKIT_PUSH_ENABLED_PROPERTY_FIELD, pushEnabled);
            // The setting is saved before the request, so the next init follows it even if this
            // request never completes.
            editor.commit();
            
			if (pushEnabled) {
				register();
			} else {
				unregister();
			}
		}
	}
	
	/**
	 * Gets whether the news notifications are active according to the settings.
	 */
	public final boolean isPushEnabled() {
		return this.pushEnabled;
	}
}
