/*
 * Runs resource pipelines end to end under Robolectric: an Atom feed read from a temporary file, a
 * Django-style JSON list fetched from the local StandInServer, and inputs the pipeline must
 * reject. DefaultPipeline turns a ResourceRequest into a list of ContentValues, one per top-level
 * resource. A BasicPipeline of the fetcher, parser, decoder and mapper stages yields
 * MappedResource objects instead, so the first test can look at the entries before they are
 * flattened. Every call gets its own empty context map.
 */
package com.selvara.resourceprocessor;

import android.content.ContentValues;

import com.selvara.resourceprocessor.decoder.DefaultDecoderStage;
import com.selvara.resourceprocessor.fetcher.DefaultFetcherStage;
import com.selvara.resourceprocessor.fetcher.FetcherStageException;
import com.selvara.resourceprocessor.fetcher.ResourceRequest;
import com.selvara.resourceprocessor.mapper.DefaultMapperStage;
import com.selvara.resourceprocessor.mapper.MappedResource;
import com.selvara.resourceprocessor.parser.DefaultParserStage;
import com.selvara.resourceprocessor.pipeline.BasicPipeline;
import com.selvara.resourceprocessor.pipeline.DefaultPipeline;
import com.selvara.resourceprocessor.pipeline.PipelineException;
import com.selvara.resourceprocessor.pipeline.stage.BasicStage;
import com.selvara.stubs.StandInServer;

import org.apache.http.client.methods.HttpGet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Robolectric supplies a working ContentValues; the plain android.jar classes throw when called on
 * the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultPipelineTest {
    /**
     * Files made here are deleted after each test, and newFile fails if a name is used twice in
     * one test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The two entries differ on purpose: the first writes its offset as +0100 and the second as
     * +01:00, and the second breaks its summary tag over a newline before type. Both stamps name
     * the same instant, so the mapper must give one value for either spelling.
     */
    private static final String FEED = "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Feed</title><id>urn:feed</id>"
            + "<entry><title>One</title><id>urn:1</id><content>First text</content><rights>CC</rights>"
            + "<summary type=\"html\">s</summary><updated>2024-03-01T09:00:00+0100</updated></entry>"
            + "<entry><title>Two</title><id>urn:2</id><content>Second text</content><summary\ntype=\"text\">t</summary>"
            + "<updated>2024-03-01T09:00:00+01:00</updated></entry></feed>";

    /**
     * Writes the text as UTF-8 into a new file of the temporary folder, so a pipeline can be fed
     * its file: URI.
     */
    private File file(String name, String content) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void anAtomFileIsFetchedParsedDecodedMappedAndMerged() throws Exception {
        File feed = file("feed.rss", FEED);
        // A file: URI is read from disk, and the result holds one ContentValues per top-level
        // resource, here only the feed.
        List<?> merged = (List<?>) new DefaultPipeline().execute(new ResourceRequest(feed.toURI()), new HashMap<String, Object>());
        ContentValues values = (ContentValues) merged.get(0);
        assertEquals("atom.feed", values.getAsString("resourceName"));
        // The feed's id is stored under identifier+identifier, and its entries relation is
        // flattened to the entry ids joined by commas.
        assertEquals("urn:feed", values.getAsString("identifier+identifier"));
        assertEquals("Feed", values.getAsString("title"));
        assertEquals("urn:1,urn:2", values.getAsString("entries"));

        // The same four stages without the last step stop at MappedResource, so the entries can
        // still be read as objects through getRelations.
        BasicPipeline mapping = new BasicPipeline();
        mapping.add(new DefaultFetcherStage(), new DefaultParserStage(), new DefaultDecoderStage(), new DefaultMapperStage());
        MappedResource mappedFeed = (MappedResource) ((List<?>) mapping.execute(new ResourceRequest(feed.toURI()), new HashMap<String, Object>())).get(0);
        MappedResource first = (MappedResource) ((List<?>) mappedFeed.getRelations().get("entries")).get(0);
        assertEquals("atom.entry", first.getName());
        assertEquals("First text", first.getFields().get("content"));
        assertEquals("CC", first.getFields().get("rights"));
        // contentType comes from the type attribute of summary: html here, and text for the second
        // entry despite its line break.
        assertEquals("html", first.getFields().get("contentType"));
        // 09:00 at +0100 is 08:00 UTC, which gives 1709280000000 ms, and the second entry must
        // match it with its +01:00 offset.
        assertEquals(1709280000000L, first.getFields().get("updatedDate"));
        MappedResource second = (MappedResource) ((List<?>) mappedFeed.getRelations().get("entries")).get(1);
        assertEquals("text", second.getFields().get("contentType"));
        assertEquals(1709280000000L, second.getFields().get("updatedDate"));
    }

    @Test
    public void aDjangoJsonDocumentServedOverHttpIsMergedIntoContentValues() throws Exception {
        // Serves the files of stubs/sample, found relative to the working directory, on a free
        // loopback port.
        StandInServer server = new StandInServer(new File("stubs/sample"));
        try {
            // The path ends in actualites, so the server answers with actualites.json, and each of
            // its two items becomes one ContentValues.
            List<?> merged = (List<?>) new DefaultPipeline().execute(new ResourceRequest(new HttpGet(server.url() + "app/json/actualites")), new HashMap<String, Object>());
            assertEquals(2, merged.size());
            ContentValues congress = (ContentValues) merged.get(0);
            assertEquals("csoec.actualites", congress.getAsString("resourceName"));
            // The identifier key carries a different suffix per resource: uuid here, identifier
            // for the Atom feed.
            assertEquals("3001", congress.getAsString("identifier+uuid"));
            assertEquals("Congrès annuel", congress.getAsString("title"));
            assertEquals("1705000000", congress.getAsString("creation_date"));
            assertEquals("3002", ((ContentValues) merged.get(1)).getAsString("identifier+uuid"));

            try {
                // No file is named inconnu, so the server answers 404 with the body not found, and
                // the fetch must throw FetcherStageException.
                new DefaultPipeline().execute(new ResourceRequest(new HttpGet(server.url() + "app/json/inconnu")), new HashMap<String, Object>());
                fail("404");
            } catch (FetcherStageException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains("not found"));
            }
        } finally {
            // Stopped in finally so the server ends even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void anUnknownContentTypeOrABrokenDocumentStopsThePipeline() throws Exception {
        // a stage that keeps the default expected class takes any input
        assertNull(new BasicStage() { }.process("plain", new HashMap<String, Object>()));
        try {
            // The message must name text/plain, the type this .txt file is reported as, for which
            // no parser stage matches.
            new DefaultPipeline().execute(new ResourceRequest(file("notes.txt", "plain").toURI()), new HashMap<String, Object>());
            fail("no parser for text/plain");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("text/plain"));
        }
        try {
            // Valid JSON, but its one item has a pk and no model field; the empty catch checks
            // only that PipelineException is thrown.
            new DefaultPipeline().execute(new ResourceRequest(file("broken.json", "[{\"pk\": 1}]").toURI()), new HashMap<String, Object>());
            fail("no model");
        } catch (PipelineException expected) {
        }
    }
}
