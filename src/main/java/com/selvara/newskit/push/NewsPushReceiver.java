/*
 * Takes broadcasts from the C2DM push service and routes each one to one NewsPushCoordinator
 * handler, chosen from the action and the extras.
 */
package com.selvara.newskit.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selvara.logutils.Log;

/**
 * Receives the push service's answers (registration, unregistration, error) and its messages, and
 * hands each of them to the {@link NewsPushCoordinator}.
 */
public class NewsPushReceiver extends BroadcastReceiver {
	/**
	 * The action the push service uses for answers to registration and unregistration requests.
	 */
	public static final String REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Every intent is logged before it is routed, whatever its action.
		Log.d(NewsPushReceiver.class.getName(), "onReceive: " + intent);
		NewsPushCoordinator coordinator = NewsPushCoordinator.getInstance();
		if (REGISTRATION_ACTION.equals(intent.getAction())) {
			// Error is checked first, then unregistered, and only then registration, so an answer
			// with an error never counts as a registration.
			String error = intent.getStringExtra("error");
			if (error != null) {
				coordinator.handleOnError(context, error);
			} else if (intent.getStringExtra("unregistered") != null) {
				coordinator.handleOnUnregistration(context);
			} else {
				// The registration id extra is passed as read, and may be null if the service sent
				// none.
				coordinator.handleOnRegistration(context, intent.getStringExtra("registration_id"));
			}
		} else if (RECEIVE_ACTION.equals(intent.getAction())) {
			// Intents with any other action are ignored.
			coordinator.handleOnMessageReceived(context, intent);
		}
	}
}
