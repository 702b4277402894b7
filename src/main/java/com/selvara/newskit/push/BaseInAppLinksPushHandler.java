package com.selvara.newskit.push;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An abstract default implementation of a {@link NewsPushHandler} that handles in app links.
 * 
 * The in-app link is read from the "newskit_link" extra of the notification and matched
 * against the regular expressions registered with {@link #registerHandler(String, InAppLinkHandler)}.
 * The handler of the first matching expression builds the intent to start.
 */
public abstract class BaseInAppLinksPushHandler extends BaseNewsPushHandler {
	
	/**
	 * The handlers to use to resolve links
	 */
	private Map<String, InAppLinkHandler> handlers = null;
	
	/**
	 * Builds an intent for an in-app link matching a registered expression
	 */
	public interface InAppLinkHandler {
		
		/**
		 * @param c a context
		 * @param matcher a regular expression matcher
		 */
		public Intent handleLink(Context c, Matcher matcher);
	}
	
	/**
	 * Maps a key with a InAppLinkHandler object
	 * 
	 * @param key a regular expression that identifies an in-app link.
	 * @param handler the handler used for matching links
	 */
	public void registerHandler(String key, InAppLinkHandler handler) {
		// The map is created lazily; until a handler is registered every notification opens the
		// default activity. Registering an existing expression replaces its handler.
		if (handlers == null) {
			handlers = new HashMap<String, InAppLinkHandler>();
		}
		
		handlers.put(key, handler);
	}
	
	@Override
	public final Intent buildIntentFromNotification(Context context, Intent intent) {
		
		Intent buildedIntent = null;
		
		if (handlers != null && intent.getExtras() != null) {
			String inAppLink = intent.getExtras().getString("newskit_link");
			
			if (inAppLink != null && inAppLink.length() > 0) {
				
				// Resolve the link
				Iterator<Map.Entry<String, InAppLinkHandler>> it = handlers.entrySet().iterator();
			    // HashMap order is not registration order, so when several expressions match,
			    // which handler runs is not fixed.
			    while (it.hasNext()) {
			        Map.Entry<String, InAppLinkHandler> pairs = it.next();
			        
			        // String.matches needs the expression to cover the whole link.
			        if (inAppLink.matches(pairs.getKey())) {
			        	
			        	Pattern p = Pattern.compile(pairs.getKey());
						// This new matcher has not been run yet; the handler must call matches()
						// or find() before reading groups.
						Matcher m = p.matcher(inAppLink); // get a matcher object
						
				        // The handler must return a non-null intent, since flags are set on it
				        // right away.
				        buildedIntent = pairs.getValue().handleLink(context, m);
				        
				        buildedIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				        		 			   Intent.FLAG_ACTIVITY_SINGLE_TOP);
				        
				        break;
				    }
			    }
			}
		}
		
		if (buildedIntent == null) {
			// Fall back to the default activity
			buildedIntent = new Intent(context.getApplicationContext(), getDefaultActivityToStart(context, intent));
		}
		
		return buildedIntent;
	}

	public abstract Class<?> getDefaultActivityToStart(Context context, Intent intent);

	@Override
	public Class<?> getNotificationActivityToStart(Context context, Intent intent) {
		return getDefaultActivityToStart(context, intent);
	}

}
