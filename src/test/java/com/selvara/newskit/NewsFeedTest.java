package com.selvara.newskit;

import com.selvara.modelwebclient.remote.arraycontrollers.ArrayControllerCompletionBlock;
import com.selvara.modelwebclient.remote.arraycontrollers.RippleError;
import com.selvara.newskit.internal.models.NewsEntry;
import com.selvara.newskit.internal.models.NewsKitDatabaseHelper;
import com.selvara.newskit.list.NewsFeedArrayController;
import com.selvara.newskit.remote.NewsClient;
import com.selvara.stubs.AndroidHost;
import com.selvara.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The NewsKit feed as the app starts it (NewsKitEntryPoint.init from CsoecEntryPoint), against the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsFeedTest {
    /**
     * Made anew before every test, so the requests and posts it records start empty; the post
     * counts awaited below count from zero.
     */
    private StandInServer server;
    /**
     * The default locale found at setup, put back afterwards because setup changes it for the
     * whole JVM.
     */
    private Locale locale;

    /** Keeps what a controller's block was handed. */
    private static final class Result implements ArrayControllerCompletionBlock {
        volatile boolean done = false;
        volatile Object data;
        volatile RippleError error;

        @Override
        public void onComplete(Object data, RippleError error) {
            this.data = data;
            this.error = error;
            this.done = true;
        }
    }

    @Before
    public void startServer() throws Exception {
        locale = Locale.getDefault();
        // Set before any controller or client exists, since the refresh below is expected to
        // request the fr bundle path.
        Locale.setDefault(Locale.FRENCH);
        server = new StandInServer(new File("stubs/sample"));
        server.pointAppAtServer();
    }

    @After
    public void stopServer() {
        Locale.setDefault(locale);
        server.stop();
    }

    @Test
    public void theFeedIsRefreshedStoredListedNewestFirstAndEntriesMarkedRead() throws Exception {
        // Taken from the shared entry point, so the controller writes to the same store the test
        // reads back through the DAOs.
        NewsKitDatabaseHelper helper = NewsKitEntryPoint.getInstance().getNewsKitDatabaseHelper();
        NewsFeedArrayController controller = new NewsFeedArrayController(helper, RuntimeEnvironment.getApplication());
        Result refreshed = new Result();
        controller.refresh(refreshed);
        // refresh returns before its block runs; settle is given the done condition and a bound of
        // 10000 and is relied on to wait until the block has fired.
        AndroidHost.settle(() -> refreshed.done, 10000);
        assertNull(refreshed.error);
        assertTrue(server.requests.contains("GET /news/bundle/com.selvara.csoec/fr/rss"));

        List<NewsEntry> entries = controller.getObjects();
        // The block is handed the same list the controller now holds, not a separate copy with
        // other contents.
        assertEquals(entries, refreshed.data);
        assertEquals("Maintenance", entries.get(0).getEntryTitle());
        assertEquals("Nouvelle version", entries.get(1).getEntryTitle());
        assertEquals("La version 2 est disponible.", entries.get(1).getContent());
        assertEquals("http://www.portal.example/v2.html", entries.get(1).getLink());
        // Unboxed so assertEquals compares two primitive longs rather than a boxed Long against a
        // long literal.
        assertEquals(1709283600000L, (long) entries.get(1).getPublishedDate());
        // The feed row is stored under NewsClient.applicationBundleId, which serves as its id.
        assertEquals("Actualités CSOEC", helper.getFeedDao().queryForId(NewsClient.applicationBundleId).getFeedTitle());

        // A second client over the same helper; the test waits on the server's post count here,
        // not on the marked block.
        NewsClient client = new NewsClient(helper);
        Result marked = new Result();
        client.markEntryAsRead(entries.get(1), (data, error) -> marked.onComplete(data, error));
        AndroidHost.settle(() -> server.posts.size() == 2, 5000);
        assertEquals(2, server.posts.size());
        // The two posts may arrive in either order, so both paths go into one list and each is
        // checked with contains.
        List<String> paths = Arrays.asList(server.posts.get(0)[0], server.posts.get(1)[0]);
        assertTrue(paths.contains("/news/entry/urn:newskit:entry:1/first-read/"));
        assertTrue(paths.contains("/news/entry/urn:newskit:entry:1/read/"));
        // Besides the two posts, marking also writes the read flag to the stored entry row.
        assertTrue(helper.getEntryDao().queryForId("urn:newskit:entry:1").isRead());
        // two reads of one row are one member of a hash set, for an entry as for a feed
        assertEquals(1, new HashSet<>(Arrays.asList(entries.get(1), helper.getEntryDao().queryForId("urn:newskit:entry:1"))).size());
        assertEquals(1, new HashSet<>(Arrays.asList(client.getFeed(), helper.getFeedDao().queryForId(NewsClient.applicationBundleId))).size());

        // the same client updates the feed: its connections were all given back; the read flag stays
        Result updated = new Result();
        client.updateFeed(client.getFeed(), null, (data, error) -> updated.onComplete(data, error));
        AndroidHost.settle(() -> updated.done, 10000);
        assertNull(updated.error);
        // The update returns two entries, the same count the first refresh stored.
        assertEquals(2, ((List<?>) updated.data).size());

        Result local = new Result();
        // Reads back through the controller after the update. Index 1 is still the entry marked
        // read and index 0 is still unread, so the update did not reset the flag.
        controller.fetch(local);
        AndroidHost.settle(() -> local.done, 5000);
        assertEquals(2, ((List<?>) local.data).size());
        assertTrue(controller.getObjects().get(1).isRead());
        assertFalse(controller.getObjects().get(0).isRead());
    }

    @Test
    public void aFailedRefreshHandsOnItsError() {
        // Stopped before the controller is made, so every request fails. The block must get null
        // data and an error whose readable message starts with the fixed failure prefix.
        server.stop();
        NewsFeedArrayController controller = new NewsFeedArrayController(NewsKitEntryPoint.getInstance().getNewsKitDatabaseHelper(), RuntimeEnvironment.getApplication());
        Result refreshed = new Result();
        controller.refresh(refreshed);
        AndroidHost.settle(() -> refreshed.done, 10000);
        assertNull(refreshed.data);
        assertTrue(refreshed.error.getReadableErrorMessage().startsWith("failure occured during remote request"));
    }
}
