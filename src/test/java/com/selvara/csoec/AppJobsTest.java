/*
 * Runs the app under Robolectric against a StandInServer and checks its jobs end to end: start-up,
 * home tabs, lists, details, favorites, sharing, links, recreation and image loading. Each test
 * starts the server on a data folder before it runs. The helpers build activities, wait with
 * AndroidHost.settle until a condition holds or a timeout passes, read row texts, and drive menus
 * the way the framework would. After each test the host settles, resets and stops the server.
 */
package com.selvara.csoec;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.selvara.csoec.model.CsoecAlert;
import com.selvara.csoec.ui.HomeActivity;
import com.selvara.csoec.ui.details.ItemDetailsActivity;
import com.selvara.csoec.ui.items.ItemsListFragment;
import com.selvara.environment.Environment;
import com.selvara.orm.DataModelManager;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.remoteimageview.RemoteImageLayout;
import com.selvara.remoteimageview.RemoteImageLoader;
import com.selvara.remoteimageview.service.BitmapFetcherService;
import com.selvara.remoteimageview.service.CancelFetchBitmapContract;
import com.selvara.remoteimageview.service.FetchBitmapContract;
import com.selvara.stubs.AndroidHost;
import com.selvara.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's jobs, from its start (CsoecApplication, then HomeActivity) against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * Gives each test its own folder, deleted afterwards. It is used to build partial server data.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Kept in a field because startServer may replace it during a test and stopServer must stop
     * the current one.
     */
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        // Every test starts on the full data folder. A test may call startServer again with other
        // data.
        startServer(new File("stubs/sample"));
    }

    private void startServer(File data) throws Exception {
        // Stops the running server first, so restarting inside a test leaves no extra server
        // behind.
        if (server != null) {
            server.stop();
        }
        server = new StandInServer(data);
        // Points the app at the new server. The start-up test checks this through the hostname
        // property.
        server.pointAppAtServer();
    }

    @After
    public void stopServer() {
        // The host settles before it is reset, so pending work finishes while the server is still
        // up.
        AndroidHost.settle(300);
        AndroidHost.reset();
        server.stop();
    }

    private HomeActivity startHome(ActivityController<HomeActivity> controller) {
        // setup runs the whole create, start and resume sequence. The wait then lasts until both
        // lists are filled: three alerts and two news items, up to ten seconds.
        HomeActivity home = controller.setup().get();
        AndroidHost.settle(() -> rows(home, 0).size() == 3 && rows(home, 1).size() == 2, 10000);
        return home;
    }

    private static ListView list(HomeActivity home, int tab) {
        // Reads the list from the fragment of the given tab, so that tab's fragment must already
        // have a view.
        return (ListView) home.getFragment(tab).getView().findViewById(android.R.id.list);
    }

    private static List<String> rows(HomeActivity home, int tab) {
        ListView list = list(home, tab);
        List<String> rows = new ArrayList<String>();
        // A list without an adapter gives no rows. Each row is built fresh with a null convert
        // view, so the text reflects the current data.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = (TextView) row.findViewById(R.id.content);
            // Rows without a content view, such as group headers in the favorites tab, fall back
            // to their title view.
            rows.add((text != null ? text : (TextView) row.findViewById(android.R.id.title)).getText().toString());
        }
        return rows;
    }

    private ItemDetailsActivity openRow(HomeActivity home, int tab, int position) {
        ListView list = list(home, tab);
        // The position is passed as the id too. Right after the click, the next started activity
        // must be the details screen.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ItemDetailsActivity.class.getName(), intent.getComponent().getClassName());
        // The details screen is built from the intent the click produced, so it receives the same
        // extras.
        ItemDetailsActivity details = Robolectric.buildActivity(ItemDetailsActivity.class, intent).setup().get();
        // The wait gives the details screen time to load its item.
        AndroidHost.settle(500);
        return details;
    }

    private static android.graphics.Bitmap bitmap(RemoteImageLayout layout) {
        android.graphics.drawable.Drawable drawable = layout.getImageView().getDrawable();
        // Images are expected to be shown as BitmapDrawable. An image view with nothing loaded
        // gives null.
        return drawable == null ? null : ((android.graphics.drawable.BitmapDrawable) drawable).getBitmap();
    }

    private boolean served(String request) {
        // The wait lasts up to five seconds for the exact request line, then the check is made
        // again.
        AndroidHost.settle(() -> server.requests.contains(request), 5000);
        return server.requests.contains(request);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static MenuItem selectMenuItem(android.app.Activity activity, int itemId) {
        // A PopupMenu only supplies an empty Menu to fill. It is never shown.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.title)).getMenu();
        // Create, prepare and select are called in the order the framework uses, so an item's
        // state set in prepare is in place before it is selected.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        MenuItem item = menu.findItem(itemId);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        return item;
    }

    @Test
    public void startInitialisesTheAppAndAsksForPushRegistration() {
        // Start-up leaves the entry point holding the application itself, asks for push
        // registration through a service start, and points the hostname at the server.
        CsoecApplication app = (CsoecApplication) RuntimeEnvironment.getApplication();
        assertNotNull(CsoecEntryPoint.getInstance().getContext());
        assertEquals(app, CsoecEntryPoint.getInstance().getContext());
        assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(app).getNextStartedService().getAction());
        assertTrue(Environment.getInstance().valueForProperty("csoec.hostname").startsWith(server.url()));
    }

    @Test
    public void homeShowsFourTabsThatFollowThePager() {
        HomeActivity home = startHome(Robolectric.buildActivity(HomeActivity.class));
        com.actionbarsherlock.app.ActionBar bar = home.getSupportActionBar();
        // The tab order checked here matches the order of the pager pages.
        assertEquals(4, bar.getTabCount());
        assertEquals("Alertes", bar.getTabAt(0).getText());
        assertEquals("Actualités", bar.getTabAt(1).getText());
        assertEquals("Favoris", bar.getTabAt(2).getText());
        assertEquals("Liens", bar.getTabAt(3).getText());
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        // Tab and pager are checked in both directions: a selected tab moves the pager, and a
        // moved pager selects the tab.
        bar.selectTab(bar.getTabAt(2));
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        assertEquals(1, bar.getSelectedNavigationIndex());
    }

    @Test
    public void listsShowServerItemsNewestFirstWithoutSiteAlertsAndRefreshOnPull() {
        HomeActivity home = startHome(Robolectric.buildActivity(HomeActivity.class));
        // Alert rows are ordered newest first. Each row shows its title followed by its summary.
        assertEquals("Réforme sociale Nouvelles règles de paie.", rows(home, 0).get(0));
        assertEquals("Échéance fiscale Déclaration avant le 15 mai.", rows(home, 0).get(1));
        assertEquals("Norme comptable Mise à jour du plan comptable.", rows(home, 0).get(2));
        assertEquals("Formation continue Nouveau catalogue.", rows(home, 1).get(0));

        // a site alert stored locally (the links tab reads it) stays out of the list
        ManagedObjectContext moc = new ManagedObjectContext(home, DataModelManager.getInstance().getDataModel("csoec", home.getApplicationContext()));
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("uuid", "1049951");
        values.put("summaryTitle", "Site");
        values.put("creationTimestamp", 1800000000.0);
        moc.insertObject("CsoecAlert", values);
        // Switching away and back makes the alerts tab reload from the store, so the inserted row
        // would appear if it were not filtered out.
        home.getSupportActionBar().selectTab(home.getSupportActionBar().getTabAt(1));
        home.getSupportActionBar().selectTab(home.getSupportActionBar().getTabAt(0));
        assertEquals(3, rows(home, 0).size());
        assertEquals("Réforme sociale Nouvelles règles de paie.", rows(home, 0).get(0));
        // a list attached but not yet laid out has nothing to reload
        ItemsListFragment unshown = new ItemsListFragment();
        unshown.setClassToList(CsoecAlert.class);
        unshown.onAttach(home);
        unshown.reloadData();

        // Only requests made after this point count, so the list fetch made at start-up cannot
        // satisfy the check.
        int asked = server.requests.size();
        ListView alerts = list(home, 0);
        // A press followed by a drag down by the full list height acts as a pull on the list.
        alerts.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        alerts.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 10 + alerts.getHeight(), 0));
        // The wait lasts up to five seconds for the alert list request among the new requests.
        AndroidHost.settle(() -> server.requests.subList(asked, server.requests.size()).contains("GET /app/json/alertes"), 5000);
        assertTrue(server.requests.subList(asked, server.requests.size()).contains("GET /app/json/alertes"));
    }

    @Test
    public void aFailedListRequestShowsItsToast() throws Exception {
        // The folder holds only the news file, so the alert list request fails and the app must
        // show its error toast.
        File data = folder.newFolder("data");
        Files.copy(new File("stubs/sample/actualites.json").toPath(), new File(data, "actualites.json").toPath());
        startServer(data);
        Robolectric.buildActivity(HomeActivity.class).setup();
        // The wait lasts up to ten seconds for the list error message to become the latest toast.
        AndroidHost.settle(() -> "Impossible de lister les éléments".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals("Impossible de lister les éléments", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detailsShowTheItemRefreshItAndMoveThroughTheList() {
        HomeActivity home = startHome(Robolectric.buildActivity(HomeActivity.class));
        // The first alert row is alert 2002. Opening it also asks the server for that alert again.
        ItemDetailsActivity details = openRow(home, 0, 0);
        assertEquals("Réforme sociale", text(details, R.id.title));
        assertEquals("Social", text(details, R.id.theme));
        assertEquals("Nouvelles règles de paie. Le texte complet de l'alerte sociale.", text(details, R.id.description));
        assertFalse(text(details, R.id.date).isEmpty());
        assertTrue(served("GET /app/json/alertes/2002"));
        // The first item has no previous button, and this item has no video button.
        assertEquals(View.GONE, details.findViewById(R.id.previous_button).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.video_button).getVisibility());

        // Next moves to the second alert, which has a video and a top-right link but no
        // bottom-left link.
        details.findViewById(R.id.next_button).performClick();
        AndroidHost.settle(500);
        assertEquals("Échéance fiscale", text(details, R.id.title));
        assertEquals(View.VISIBLE, details.findViewById(R.id.video_button).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.top_right_button).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.bottom_left_button).getVisibility());
        assertTrue(served("GET /app/json/alertes/2001"));
        // Going back must clear the link buttons filled for the item shown before.
        details.findViewById(R.id.previous_button).performClick();
        assertEquals("Réforme sociale", text(details, R.id.title));
        // an item without links hides the buttons that the item before it filled
        for (int button : new int[]{R.id.top_left_button, R.id.top_right_button, R.id.bottom_left_button, R.id.bottom_right_button}) {
            assertEquals(View.GONE, details.findViewById(button).getVisibility());
        }
        // A hidden button, when clicked, starts nothing.
        details.findViewById(R.id.top_left_button).performClick();
        assertEquals(null, shadowOf(details).getNextStartedActivity());

        // The up item is built with the android home id and sent directly. It must lead back to
        // HomeActivity.
        details.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new PopupMenu(details, details.findViewById(R.id.title)).getMenu().add(0, android.R.id.home, 0, "up"));
        assertEquals(HomeActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void twoPanesShowTheChosenItemBesideTheList() {
        // The sw600dp qualifier gives the two-pane layout. Here the detail is shown beside the
        // list instead of in a new activity.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // asked while the store is still empty, the first row is selected once there are rows
        ItemsListFragment alerts = (ItemsListFragment) controller.get().getFragment(0);
        alerts.setShouldAutoSelectFirstItem(true);
        // The first reloadData runs while the store is still empty. Only the second one, made
        // after the rows exist, selects the first row.
        alerts.reloadData();
        HomeActivity home = controller.get();
        AndroidHost.settle(() -> rows(home, 0).size() == 3 && rows(home, 1).size() == 2, 10000);
        alerts.reloadData();
        // The pending fragment transaction is run, so the detail views exist before they are read.
        home.getSupportFragmentManager().executePendingTransactions();
        assertEquals("Réforme sociale", text(home, R.id.title));

        ListView news = list(home, 1);
        // Clicking a news row replaces the detail pane, fetches that item, and starts no activity.
        news.performItemClick(news.getAdapter().getView(0, null, news), 0, 0);
        home.getSupportFragmentManager().executePendingTransactions();
        AndroidHost.settle(500);
        assertEquals("Formation continue", text(home, R.id.title));
        assertTrue(served("GET /app/json/actualites/3002"));
        assertEquals(null, shadowOf(home).getNextStartedActivity());

        // After recreation, the detail pane still shows the item chosen last.
        controller.recreate();
        controller.get().getSupportFragmentManager().executePendingTransactions();
        assertEquals("Formation continue", text(controller.get(), R.id.title));
    }

    @Test
    public void favoriteIsToggledSavedAndGroupedInTheFavoritesTab() {
        HomeActivity home = startHome(Robolectric.buildActivity(HomeActivity.class));
        // The second alert row is alert 2001.
        ItemDetailsActivity details = openRow(home, 0, 1);
        // Selecting the favorite item switches its icon to the selected one and saves the flag in
        // the store.
        MenuItem favorite = selectMenuItem(details, R.id.menu_item_favorite);
        assertEquals(R.drawable.icn_favorite_selected_20x20, shadowOf(favorite.getIcon()).getCreatedFromResId());
        ManagedObjectContext moc = new ManagedObjectContext(home, DataModelManager.getInstance().getDataModel("csoec", home.getApplicationContext()));
        assertTrue(CsoecAlert.getAlert("2001", moc).getFavorite());

        home.getSupportActionBar().selectTab(home.getSupportActionBar().getTabAt(2));
        // The favorites tab shows an alerts header, the favorite alert, then the empty-news row,
        // since no news item is a favorite.
        List<String> favorites = rows(home, 2);
        assertEquals("Alertes", favorites.get(0));
        assertEquals("Échéance fiscale Déclaration avant le 15 mai.", favorites.get(1));
        assertEquals("Aucune actualité", favorites.get(2));

        ListView list = list(home, 2);
        View row = list.getAdapter().getView(1, null, list);
        // The adapter reuses a convert view that it is given, instead of building a new row.
        assertTrue(row == list.getAdapter().getView(1, row, list));
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent open = shadowOf(home).getNextStartedActivity();
        // Clicking a favorite opens the details screen on that item's id.
        assertEquals("2001", open.getStringExtra(ItemDetailsActivity.EXTRA_CURRENT_ITEM_ID));

        // Selecting the item again clears the flag. Switching tabs reloads the favorites, which
        // then show the empty-alerts row.
        selectMenuItem(details, R.id.menu_item_favorite);
        assertFalse(CsoecAlert.getAlert("2001", moc).getFavorite());
        home.getSupportActionBar().selectTab(home.getSupportActionBar().getTabAt(0));
        home.getSupportActionBar().selectTab(home.getSupportActionBar().getTabAt(2));
        assertEquals("Aucune alerte", rows(home, 2).get(0));
    }

    @Test
    public void shareSendsTheItemTextThroughAChooser() {
        HomeActivity home = startHome(Robolectric.buildActivity(HomeActivity.class));
        ItemDetailsActivity details = openRow(home, 0, 1);
        // Sharing starts a chooser that wraps a send intent, carrying the title as subject, the
        // text and link as body, and the footer string at the end.
        selectMenuItem(details, R.id.menu_item_share);
        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Échéance fiscale", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("Le texte complet de l'alerte fiscale."));
        assertTrue(text.contains("Lien : http://www.portal.example/alertes/detail.html"));
        assertTrue(text.endsWith(details.getString(R.string.share_footer)));
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared image must be a non-empty file on disk.
        assertTrue(new File(image.getPath()).length() > 0);
    }

    @Test
    public void linksOpenSiteAlertsAndWebPages() {
        HomeActivity home = startHome(Robolectric.buildActivity(HomeActivity.class));
        View links = home.getFragment(3).getView();
        // The shop button opens the details screen on site alert 1049949. The wait lasts until its
        // title is loaded.
        links.findViewById(R.id.btn_boutique).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals("1049949", intent.getStringExtra(ItemDetailsActivity.EXTRA_CURRENT_ITEM_ID));
        ItemDetailsActivity details = Robolectric.buildActivity(ItemDetailsActivity.class, intent).setup().get();
        AndroidHost.settle(() -> "Boutique".equals(text(details, R.id.title)), 5000);
        assertEquals("Boutique", text(details, R.id.title));

        // The help button opens the page in a view intent instead of inside the app.
        links.findViewById(R.id.btn_help).performClick();
        Intent web = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.portal.example/mode-emploi.html", web.getDataString());
    }

    @Test
    public void recreationRestoresTheTabAndTheShownItem() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class);
        HomeActivity home = startHome(controller);
        // The news tab is selected before a news item is opened, so the saved home state holds tab
        // 1.
        home.getSupportActionBar().selectTab(home.getSupportActionBar().getTabAt(1));
        ListView news = list(home, 1);
        news.performItemClick(news.getAdapter().getView(0, null, news), 0, 0);
        ActivityController<ItemDetailsActivity> details = Robolectric.buildActivity(ItemDetailsActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        // Recreating the details screen must restore its single fragment, without adding a second
        // one, and show the same item.
        details.recreate();
        assertEquals(1, details.get().getSupportFragmentManager().getFragments().size());
        assertEquals("Formation continue", text(details.get(), R.id.title));

        // back home, the item closed: the recreated home opens it no more
        Bundle state = new Bundle();
        // Home state is saved after the details screen was opened. A home rebuilt from it restores
        // the tab but does not start the details screen again.
        controller.saveInstanceState(state);
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup(state).get();
        assertEquals(1, again.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals(null, shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void thumbnailsLoadThroughTheServiceAndComeFromMemoryTheSecondTime() throws Exception {
        HomeActivity home = startHome(Robolectric.buildActivity(HomeActivity.class));
        // The first alert row's thumbnail is loaded from the server. It is 32 pixels wide.
        RemoteImageLayout row = (RemoteImageLayout) list(home, 0).getChildAt(0).findViewById(R.id.imageview);
        AndroidHost.settle(() -> bitmap(row) != null, 5000);
        assertEquals(32, bitmap(row).getWidth());
        assertTrue(server.requests.contains("GET /thumb-red.png"));

        java.net.URL url = new java.net.URL(server.url() + "picture-green.png");
        RemoteImageLayout first = new RemoteImageLayout(home);
        // The first layout loads the picture over the network. The second layout, given the same
        // URL, has it at once with no wait, from memory.
        first.setUrl(url);
        AndroidHost.settle(() -> bitmap(first) != null, 5000);
        RemoteImageLayout second = new RemoteImageLayout(home);
        second.setUrl(url);
        assertEquals(64, bitmap(second).getWidth());
        AndroidHost.settle(300);
        // After a short wait the picture has still been requested only once.
        assertEquals(1, java.util.Collections.frequency(server.requests, "GET /picture-green.png"));

        // the shared memory cache does not keep alive the loader that made it
        RemoteImageLoader.memoryCache = null;
        java.lang.ref.WeakReference<RemoteImageLoader> maker = new java.lang.ref.WeakReference<RemoteImageLoader>(new RemoteImageLoader(home));
        for (int i = 0; i < 20 && maker.get() != null; i++) {
            System.gc();
        }
        assertEquals(null, maker.get());
    }

    @Test
    public void aCancelledImageLoadShowsNothing() throws Exception {
        HomeActivity home = startHome(Robolectric.buildActivity(HomeActivity.class));
        // a cancel that arrives while another fetch runs does not stop the service under it
        ServiceController<BitmapFetcherService> fetcher = Robolectric.buildService(BitmapFetcherService.class).create();
        // This socket accepts the fetch and answers only when the test says so, keeping the fetch
        // running. Accepting gives up after five seconds.
        try (java.net.ServerSocket held = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            held.setSoTimeout(5000);
            // The held fetch is start 1, and the cancel for another URL is start 2.
            fetcher.withIntent(new FetchBitmapContract(new java.net.URL("http://127.0.0.1:" + held.getLocalPort() + "/held.png")).toIntent(home)).startCommand(0, 1);
            java.net.Socket request = held.accept();
            fetcher.withIntent(new CancelFetchBitmapContract("other").toIntent(home)).startCommand(0, 2);
            // A cancel for a URL that is not being fetched must not stop the service while the
            // held fetch runs.
            assertFalse(shadowOf(fetcher.get()).isStoppedBySelf());
            // A 404 ends the held fetch. The service then stops itself with the latest start id,
            // 2.
            request.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
            request.close();
        }
        AndroidHost.settle(() -> shadowOf(fetcher.get()).isStoppedBySelf(), 5000);
        assertEquals(2, shadowOf(fetcher.get()).getStopSelfId());

        RemoteImageLayout image = new RemoteImageLayout(home);
        // The query part makes this URL differ from the one cached earlier, so the memory cache
        // cannot answer it.
        image.setUrl(new java.net.URL(server.url() + "picture-green.png?cancelled"));
        // Pausing right after setUrl cancels the load, so no bitmap arrives. Resuming starts it
        // again, and the bitmap then arrives.
        image.onPause();
        AndroidHost.settle(500);
        assertEquals(null, bitmap(image));
        image.onResume();
        AndroidHost.settle(() -> bitmap(image) != null, 5000);
        assertNotNull(bitmap(image));
    }
}
