/*
 * Exercises CsoecService against a StandInServer that serves canned JSON from a stubs folder, with
 * a new ManagedObjectContext over the "csoec" data model as the store the assertions read. Each
 * test starts the server and points the app at it before the service is built, and the server is
 * stopped after each test. The pipeline tests pass one context to both the mapper and the merger
 * through the extras map, so mapped objects and merged rows end up in the same store that the
 * assertions then query. GatedService, a small ConcurrentIntentService, checks that the service
 * stops itself only after its last pending intent is handled.
 */
package com.selvara.csoec.service;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.selvara.csoec.model.CsoecAlert;
import com.selvara.csoec.model.CsoecNews;
import com.selvara.csoec.service.contract.ListAlertContract;
import com.selvara.csoec.service.contract.ReadNewsContract;
import com.selvara.orm.DataModelManager;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.resourceprocessor.fetcher.ResourceRequest;
import com.selvara.resourceprocessor.mapper.MapperStageException;
import com.selvara.rest.service.ConcurrentIntentService;
import com.selvara.rest.service.processor.ResourceServiceProcessor;
import com.selvara.rest.service.processor.ServiceProcessor;
import com.selvara.stubs.StandInServer;

import org.apache.http.client.methods.HttpGet;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The REST service kit as CsoecService puts it together: contracts, request builders, processors
 * and the REST_DATA pipeline that maps alerts and news and merges them into the ORM.
 */
@RunWith(RobolectricTestRunner.class)
public class CsoecServiceTest {
    /**
     * TemporaryFolder gives each test its own directory, removed afterwards; the mapping-failure
     * test writes its own stub data there.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInServer server;
    private CsoecService service;
    private ManagedObjectContext moc;

    @Before
    public void startService() throws Exception {
        server = new StandInServer(new File("stubs/sample"));
        // This runs before the service is built, so any host the service reads when it is created
        // already names the stub server.
        server.pointAppAtServer();
        service = Robolectric.buildService(CsoecService.class).create().get();
        Application app = RuntimeEnvironment.getApplication();
        // The store the tests read back from; extras() hands this same context to both pipeline
        // stages.
        moc = new ManagedObjectContext(app, DataModelManager.getInstance().getDataModel("csoec", app));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The pipeline finds its contexts under these two keys: the parser maps JSON into objects of
     * the first, and the merger writes them through the second. Passing one context for both keeps
     * mapped and merged objects in a single store.
     */
    private Map<String, Object> extras() {
        Map<String, Object> extras = new HashMap<String, Object>();
        extras.put("com.selvara.BaseORMMapper.EXTRAS_PARSER_MOC", moc);
        extras.put("com.selvara.ORMMerger.EXTRAS_MERGER_MOC", moc);
        return extras;
    }

    @Test
    public void theRestPipelineMapsAlertsAndMergesThemIntoTheStore() throws Exception {
        // REST_DATA fetches, maps and merges in one call; its result is the merged list, three
        // items for the stub's alerts listing.
        List<?> merged = (List<?>) service.newPipeline("REST_DATA").execute(new ResourceRequest(new HttpGet(server.url() + "app/json/alertes")), extras());
        assertEquals(3, merged.size());
        CsoecAlert fiscal = CsoecAlert.getAlert("2001", moc);
        assertEquals("Échéance fiscale", fiscal.getTitle());
        // The timestamp is a double, and the delta of 0 demands exact equality.
        assertEquals(1.7E9, fiscal.getCreationTimestamp(), 0);
        // getLinksArray gives a list of maps; index 1 is the second link of alert 2001.
        assertEquals("http://www.portal.example/agenda.html", fiscal.getLinksArray().get(1).get("action_url"));
        assertEquals("", CsoecAlert.getAlert("2002", moc).getVideoUrlString());
        // An unknown pipeline name gives null rather than throwing.
        assertNull(service.newPipeline("OTHER"));

        // merged again, the rows are updated, not added
        service.newPipeline("REST_DATA").execute(new ResourceRequest(new HttpGet(server.url() + "app/json/alertes")), extras());
        // Running the same merge a second time must leave the count at 3, so merged items update
        // existing rows instead of adding new ones.
        assertEquals(3, moc.getObjects("CsoecAlert").count());
    }

    @Test
    public void contractsFindTheirProcessorWhichReadsAnItemIntoTheStore() {
        // The contract becomes an Intent aimed at the service, and getProcessorForIntent chooses
        // the processor from that intent alone.
        Intent read = new ReadNewsContract("3002").toIntent(service);
        ServiceProcessor processor = service.getProcessorForIntent(read);
        ((ResourceServiceProcessor) processor).process(moc);
        assertTrue(processor.isSuccess());
        // The last result is the list of Uris of the stored objects; the first names news 3002,
        // which is loaded back through the store.
        Uri stored = ((List<Uri>) processor.getLastResult()).get(0);
        assertEquals("Formation continue", ((CsoecNews) moc.getObject(stored)).getTitle());
        // The server's request log shows that the contract built the item path from its id.
        assertTrue(server.requests.contains("GET /app/json/actualites/3002"));

        // An intent whose action no contract claims gets no processor.
        assertNull(service.getProcessorForIntent(new Intent("UnknownContract.ACTION")));
        // Id 9999 has no stub item: a processor is still found, but after process it reports
        // failure.
        ServiceProcessor missing = service.getProcessorForIntent(new ReadNewsContract("9999").toIntent(service));
        ((ResourceServiceProcessor) missing).process(moc);
        assertFalse(missing.isSuccess());
        // A list contract built with no arguments is valid.
        assertTrue(new ListAlertContract().isValid());
    }

    /** Handles "slow" intents only once the test lets them end. */
    public static class GatedService extends ConcurrentIntentService {
        /**
         * Static because Robolectric creates the service instance itself; the test reaches the
         * latch and the counter through the class.
         */
        static final CountDownLatch slowMayEnd = new CountDownLatch(1);
        static final AtomicInteger handled = new AtomicInteger();

        public GatedService() {
            super("gated");
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            try {
                if (intent.getBooleanExtra("slow", false)) {
                    // Waits at most five seconds, so the test still ends if the latch is never
                    // counted down.
                    slowMayEnd.await(5, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the thread that runs this handler.
                Thread.currentThread().interrupt();
            }
            // Counted however the wait ended: release, timeout or interrupt.
            handled.incrementAndGet();
        }
    }

    @Test
    public void theServiceStopsOnlyOnceEveryIntentIsHandled() throws Exception {
        ServiceController<GatedService> controller = Robolectric.buildService(GatedService.class).create();
        // Start id 1 carries the slow flag and blocks on the latch; start id 2 is handled at once.
        controller.withIntent(new Intent().putExtra("slow", true)).startCommand(0, 1);
        controller.withIntent(new Intent()).startCommand(0, 2);
        // Polls for up to 250 × 20 ms = 5 s until the fast intent has been handled.
        for (int i = 0; i < 250 && GatedService.handled.get() < 1; i++) {
            Thread.sleep(20);
        }
        // Extra time, so that a stop triggered by the fast intent would already show.
        Thread.sleep(100);
        // Intent 1 is still blocked, so the service must not have stopped even though intent 2 is
        // done.
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        GatedService.slowMayEnd.countDown();
        for (int i = 0; i < 250 && !shadowOf(controller.get()).isStoppedBySelf(); i++) {
            Thread.sleep(20);
        }
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // The stop uses the highest start id, 2; with stopSelf(int), a start that came after that
        // id keeps the service running.
        assertEquals(2, shadowOf(controller.get()).getStopSelfId());
    }

    @Test
    public void anItemThatBreaksTheEntityRulesFailsTheMapping() throws Exception {
        File data = folder.newFolder("data");
        // A single alert whose summary_title is empty, which the entity's rules reject.
        Files.write(new File(data, "alertes.json").toPath(),
                "[{\"model\": \"csoec.alertes\", \"pk\": \"7\", \"fields\": {\"summary_title\": \"\", \"creation_date\": 1}}]".getBytes(StandardCharsets.UTF_8));
        // The per-test server is replaced by one serving the temporary folder; the @After method
        // stops this new one.
        server.stop();
        server = new StandInServer(data);
        server.pointAppAtServer();
        try {
            service.newPipeline("REST_DATA").execute(new ResourceRequest(new HttpGet(server.url() + "app/json/alertes")), extras());
            fail("summary_title may not be blank");
        } catch (MapperStageException expected) {
            // The message names the model property summaryTitle, not the JSON key summary_title.
            assertTrue(expected.getMessage(), expected.getMessage().contains("summaryTitle"));
        }
        // No alert reached the store, so the failure happens before anything is merged.
        assertEquals(0, moc.getObjects("CsoecAlert").count());
    }
}
