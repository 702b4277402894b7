package com.selvara.newskit.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.selvara.csoec.R;
import com.selvara.csoec.model.CsoecAlert;
import com.selvara.csoec.model.CsoecNews;
import com.selvara.csoec.ui.HomeActivity;
import com.selvara.csoec.ui.details.ItemDetailsActivity;
import com.selvara.stubs.AndroidHost;
import com.selvara.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * GCM's answers and messages, sent to the app's receiver as the push service would send them.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {
    /**
     * Started fresh per test, so posts.get(0) is always the first post of that test; each entry
     * holds the path at index 0 and the body at index 1.
     */
    private StandInServer server;
    private Application app;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(new File("stubs/sample"));
        server.pointAppAtServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The category is the app's package, as the receiver is addressed. Broadcasts run on the main
     * looper, so idling it makes the receiver finish before this returns.
     */
    private void fromGcm(Intent intent) {
        app.sendBroadcast(intent.addCategory("com.selvara.csoec"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends one message, reads the notification posted under id 1 and returns the intent saved in
     * its content PendingIntent, which is what a tap would start. Every call reads id 1 again, so
     * each call checks the newest notification under that id.
     */
    private Intent tapNotification(String link) {
        Intent message = new Intent(NewsPushReceiver.RECEIVE_ACTION).putExtra("message", "Nouvelle alerte");
        // Left off when null, and then the tap opens the home screen instead of an item.
        if (link != null) {
            message.putExtra("newskit_link", link);
        }
        fromGcm(message);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(app.getString(R.string.news_notification_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Nouvelle alerte", notification.extras.getString(Notification.EXTRA_TEXT));
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void aRegistrationIdIsStoredAndPostedThenPushOffUnregisters() {
        fromGcm(new Intent(NewsPushReceiver.REGISTRATION_ACTION).putExtra("registration_id", "token-42"));
        AndroidHost.settle(() -> server.posts.size() == 1, 5000);
        assertEquals("/news/register/gcm/com.selvara.csoec/", server.posts.get(0)[0]);
        // Form-encoded body with the token from the registration intent and enabled set to True.
        assertEquals("token=token-42&enabled=True", server.posts.get(0)[1]);

        // Turning push off does not post anything itself. It only starts the unregister service,
        // and the second post follows from the unregistered answer sent next.
        NewsPushCoordinator.getInstance().enablePushNotifications(false);
        assertEquals("com.google.android.c2dm.intent.UNREGISTER", lastStartedService().getAction());
        fromGcm(new Intent(NewsPushReceiver.REGISTRATION_ACTION).putExtra("unregistered", "com.selvara.csoec"));
        AndroidHost.settle(() -> server.posts.size() == 2, 5000);
        // The unregistered answer carries no token, so the token-42 in this body must come from
        // the value stored at registration.
        assertEquals("token=token-42&enabled=False", server.posts.get(1)[1]);
    }

    /**
     * Drains Robolectric's queue of started services and keeps the last one, since other starts
     * may be queued before the unregister. Returns null when nothing was started.
     */
    private Intent lastStartedService() {
        Intent last = null;
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            last = next;
        }
        return last;
    }

    @Test
    public void aMessageNotifiesAndItsTapOpensTheLinkedItemOrHome() {
        Intent alert = tapNotification("csoec://alertes/2002");
        // An alerts link makes the tap open the details screen, with the id from the link's last
        // segment and the alert model's class name as extras.
        assertEquals(ItemDetailsActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals("2002", alert.getStringExtra(ItemDetailsActivity.EXTRA_CURRENT_ITEM_ID));
        assertEquals(CsoecAlert.class.getName(), alert.getStringExtra(ItemDetailsActivity.EXTRA_CURRENT_ITEM_CLASS_NAME));

        Intent news = tapNotification("csoec://actualites/3001");
        // An actualites link maps to the news model instead, with its own id.
        assertEquals("3001", news.getStringExtra(ItemDetailsActivity.EXTRA_CURRENT_ITEM_ID));
        assertEquals(CsoecNews.class.getName(), news.getStringExtra(ItemDetailsActivity.EXTRA_CURRENT_ITEM_CLASS_NAME));

        assertEquals(HomeActivity.class.getName(), tapNotification(null).getComponent().getClassName());
    }

    @Test
    public void aTappedNotificationShowsItsItemOverAnOpenDetailsScreen() {
        Intent first = tapNotification("csoec://alertes/2002");
        // Builds the details activity from the first tap's intent and runs it through setup. The
        // title arrives after the item loads, so it is polled with settle.
        org.robolectric.android.controller.ActivityController<ItemDetailsActivity> controller = org.robolectric.Robolectric.buildActivity(ItemDetailsActivity.class, first).setup();
        ItemDetailsActivity details = controller.get();
        AndroidHost.settle(() -> "Réforme sociale".equals(title(details)), 5000);
        assertEquals("Réforme sociale", title(details));

        Intent second = tapNotification("csoec://alertes/2001");
        // The second tap reaches the running activity as a new intent. Pending fragment
        // transactions are run so the swapped content exists before the title is polled. The
        // server log then shows that the second alert was fetched.
        controller.newIntent(second);
        details.getSupportFragmentManager().executePendingTransactions();
        AndroidHost.settle(() -> "Échéance fiscale".equals(title(details)), 5000);
        assertEquals("Échéance fiscale", title(details));
        assertTrue(server.requests.contains("GET /app/json/alertes/2001"));
    }

    private static String title(ItemDetailsActivity details) {
        // Returns null while the layout has no title view yet, so settle can poll before the
        // screen is built.
        android.widget.TextView title = (android.widget.TextView) details.findViewById(R.id.title);
        return title == null ? null : title.getText().toString();
    }
}
