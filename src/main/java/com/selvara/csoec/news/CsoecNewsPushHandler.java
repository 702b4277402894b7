/*
 * Turns in-app links carried by push notifications into intents that open item details, and
 * supplies the notification's icon, title and fallback activity. The constructor registers one
 * regex per item kind with the inherited registerHandler, pairing "alertes" links with CsoecAlert
 * and "actualites" links with CsoecNews. Each handler builds an ItemDetailsActivity intent that
 * carries the numeric id from the link, the item class name and a forced-modal flag.
 */
package com.selvara.csoec.news;

import android.content.Context;
import android.content.Intent;

import com.selvara.csoec.R;
import com.selvara.csoec.model.CsoecAlert;
import com.selvara.csoec.model.CsoecNews;
import com.selvara.csoec.ui.HomeActivity;
import com.selvara.csoec.ui.details.ItemDetailsActivity;
import com.selvara.newskit.push.BaseInAppLinksPushHandler;

import java.util.regex.Matcher;

public class CsoecNewsPushHandler extends BaseInAppLinksPushHandler {

    @Override
    public final int getNotificationIconResource(Context context, Intent intent) {
        // notification small icon
        return R.drawable.ic_launcher;
    }

    @Override
    public final String getNotificationTitle(Context context, Intent intent) {
        // notification title
        return context.getString(R.string.news_notification_title);
    }

    @Override
    public Class<?> getDefaultActivityToStart(Context context, Intent intent) {
        // activity started when no link handler matches
        return HomeActivity.class;
    }

    public CsoecNewsPushHandler() {
        // register each linkRegex with its corresponding handler
        registerHandler("csoec://alertes/(\\d+)", new InAppLinkHandler() {
            // Returns null when find() locates no match, so no details intent is built for that
            // link.
            @Override
            public Intent handleLink(Context context, Matcher matcher) {
                Intent intent = null;

                if (matcher.find()) {
                    intent = new Intent(context, ItemDetailsActivity.class);
                    // The id goes in as the captured String, not as a parsed number, so
                    // ItemDetailsActivity receives "42" and not 42.
                    intent.putExtra(ItemDetailsActivity.EXTRA_CURRENT_ITEM_ID, matcher.group(1));
                    intent.putExtra(ItemDetailsActivity.EXTRA_CURRENT_ITEM_CLASS_NAME,
                            CsoecAlert.class.getName());
                    // The class name tells ItemDetailsActivity which model type to load for the
                    // id, and the modal flag is set on every link-opened details screen.
                    intent.putExtra(ItemDetailsActivity.EXTRA_FORCE_MODAL,
                            true);
                }
                return intent;
            }
        });

        registerHandler("csoec://actualites/(\\d+)", new InAppLinkHandler() {
            @Override
            public Intent handleLink(Context context, Matcher matcher) {
                Intent intent = null;

                // Same flow as the alert handler; only the captured path segment and the model
                // class differ.
                if (matcher.find()) {
                    intent = new Intent(context, ItemDetailsActivity.class);
                    intent.putExtra(ItemDetailsActivity.EXTRA_CURRENT_ITEM_ID, matcher.group(1));
                    intent.putExtra(ItemDetailsActivity.EXTRA_CURRENT_ITEM_CLASS_NAME,
                            CsoecNews.class.getName());
                    intent.putExtra(ItemDetailsActivity.EXTRA_FORCE_MODAL,
                            true);
                }
                return intent;
            }
        });

    }
}
