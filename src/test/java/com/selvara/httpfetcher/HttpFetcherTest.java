/*
 * Runs HttpFetcher and HttpFetcherFactory against a hand-written HTTP/1.1 server on the loopback
 * address, so each test can check the raw request text and decide each answer. startServer binds a
 * free port and accepts connections on a daemon thread, handing each connection to serve on its
 * own thread, which records every request's head and body in the shared requests list, in order of
 * arrival. Tests send synchronous requests, or asynchronous ones whose answer Outcome collects,
 * then assert on the response and on the recorded requests. Asynchronous answers arrive through
 * the main looper, so those tests wait with AndroidHost.settle.
 */
package com.selvara.httpfetcher;

import com.selvara.stubs.AndroidHost;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * HttpFetcher against a server on 127.0.0.1 whose every answer the test decides: /ok, /gzip,
 * /missing (404), /slow (answers after a second), /drop-once (closes the first connection unanswered).
 */
@RunWith(RobolectricTestRunner.class)
public class HttpFetcherTest {
    private ServerSocket serverSocket;
    /**
     * Synchronized because server threads add to it while the test thread reads it; each index
     * follows the order in which requests were fully read.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Volatile because server threads read and set it; /drop-once drops only the first request
     * made to each test instance.
     */
    private volatile boolean dropped = false;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port; the backlog is 50 and the socket listens on
        // loopback only.
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            // Ends when the socket is closed: accept then throws and the thread returns.
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException closed) {
                    return;
                }
            }
        });
        // Daemon, so a thread blocked in accept cannot keep the JVM alive.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    @After
    public void stopServer() throws IOException {
        serverSocket.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + serverSocket.getLocalPort() + path;
    }

    /** Serves the requests of one connection; each request is kept as its head and body. */
    private void serve(Socket socket) {
        try {
            // ISO-8859-1 maps each byte to one char, so the Content-Length in bytes equals the
            // number of chars to read for the body.
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = socket.getOutputStream();
            String line;
            // One pass per request, so a kept-alive connection can carry several requests.
            while ((line = in.readLine()) != null) {
                StringBuilder head = new StringBuilder(line);
                int length = 0;
                while ((line = in.readLine()) != null && !line.isEmpty()) {
                    head.append('\n').append(line);
                    if (line.toLowerCase().startsWith("content-length:")) {
                        // 15 is the length of "content-length:", so the rest of the line is the
                        // number.
                        length = Integer.parseInt(line.substring(15).trim());
                    }
                }
                char[] body = new char[length];
                // read can return fewer chars than asked for, so the loop continues until the body
                // is full.
                for (int read = 0; read < length; ) {
                    read += in.read(body, read, length - read);
                }
                requests.add(head + "\n\n" + new String(body));
                // The request line is "METHOD path HTTP/1.1", so the second token is the path.
                String path = head.toString().split(" ")[1];
                if (path.equals("/drop-once") && !dropped) {
                    dropped = true;
                    // Closing without any answer makes the client send the request again on a new
                    // connection, so this path is recorded twice.
                    socket.close();
                    return;
                }
                if (path.equals("/slow")) {
                    // The one-second delay gives the cancel test time to cancel before an answer
                    // is sent.
                    Thread.sleep(1000);
                }
                // Every path answers with the same body; only the status and headers differ.
                byte[] content = "bonjour".getBytes(StandardCharsets.UTF_8);
                String extra = "";
                if (path.equals("/gzip")) {
                    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                    GZIPOutputStream gzip = new GZIPOutputStream(zipped);
                    gzip.write(content);
                    gzip.close();
                    content = zipped.toByteArray();
                    extra = "Content-Encoding: gzip\r\n";
                }
                if (path.equals("/ok")) {
                    // /ok sets a cookie, which later requests from the same fetcher are expected
                    // to send back.
                    extra = "Set-Cookie: session=abc; Path=/\r\n";
                }
                String status = path.equals("/missing") ? "404 Not Found" : "200 OK";
                // Content-Length counts the bytes actually sent, which for /gzip is the compressed
                // length.
                out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/plain\r\n" + extra + "Content-Length: " + content.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(content);
                out.flush();
            }
        } catch (Exception closed) {
            // the client went away
        }
    }

    private static String body(HttpResponse response) throws IOException {
        // BufferedHttpEntity reads the whole entity before it is decoded as UTF-8.
        return EntityUtils.toString(new BufferedHttpEntity(response.getEntity()), "UTF-8");
    }

    /** Collects what an async request hands back. */
    private static final class Outcome implements AsyncHttpResponseHandler {
        /**
         * Volatile so that a value set by a callback on another thread is seen by the test as it
         * polls.
         */
        volatile HttpResponse success;
        volatile Throwable failure;

        @Override
        public void onSuccess(HttpResponse httpResponse) {
            success = httpResponse;
        }

        @Override
        public void onFailure(Throwable e, HttpResponse resp) {
            failure = e;
        }

        /**
         * Either callback ends the request.
         */
        boolean done() {
            return success != null || failure != null;
        }
    }

    @Test
    public void syncAndAsyncRequestsWithFactoryHeadersBasicAuthCookiesAndGzip() throws Exception {
        // The header is registered before the fetcher is made and removed afterwards; the first
        // request still carries it, so a fetcher keeps the headers it was created with.
        HttpFetcherFactory.getInstance().registerHeader("X-Client", "csoec");
        HttpFetcher fetcher = HttpFetcherFactory.getInstance().getHttpFetcher();
        HttpFetcherFactory.getInstance().unregisterHeader("X-Client");
        fetcher.setBasicAuth("user", "secret");

        assertEquals("bonjour", body(fetcher.sendRequest(new HttpGet(url("/ok")))));
        String first = requests.get(0);
        // The Basic header built from setBasicAuth is sent.
        assertTrue(first, first.contains("Authorization: Basic dXNlcjpzZWNyZXQ="));
        assertTrue(first, first.contains("X-Client: csoec"));
        // gzip is accepted by default, and the /gzip answer below is decoded without any extra
        // step.
        assertTrue(first, first.contains("Accept-Encoding: gzip"));
        assertEquals("bonjour", body(fetcher.sendRequest(new HttpGet(url("/gzip")))));
        // The second request returns the cookie that /ok set.
        assertTrue(requests.get(1), requests.get(1).contains("Cookie: session=abc"));

        RequestParams params = new RequestParams();
        params.put("token", "a b");
        // RequestParams form-encodes the pairs: the space becomes '+', and the pairs are joined
        // with & in the order they were put.
        params.put("enabled", "True");
        HttpPost post = new HttpPost(url("/ok"));
        post.setEntity(params.getEntity());
        Outcome outcome = new Outcome();
        fetcher.sendRequest(post, outcome);
        // the answer waits in the main looper's queue after the request that made it is gone
        for (int i = 0; i < 250 && requests.size() < 3; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(300);
        // The sleep and the gc let the request objects be collected before the answer is
        // delivered; the handler must still receive it.
        System.gc();
        // Runs the main looper until the outcome is done or 5000 ms pass.
        AndroidHost.settle(outcome::done, 5000);
        assertEquals(200, outcome.success.getStatusLine().getStatusCode());
        assertTrue(requests.get(2), requests.get(2).startsWith("POST /ok"));
        // The body must arrive exactly as encoded, after the blank line that ends the head.
        assertTrue(requests.get(2), requests.get(2).endsWith("\n\ntoken=a+b&enabled=True"));
    }

    @Test
    public void aGivenClientTakesACookieStoreAndSyncRequestsSendTheirContentType() throws Exception {
        // The fetcher is given its client explicitly instead of making its own.
        HttpFetcher fetcher = new HttpFetcher(new DefaultHttpClient());
        BasicCookieStore cookies = new BasicCookieStore();
        fetcher.setCookieStore(cookies);
        // The three-argument form takes a null context and sends the content type given.
        assertEquals("bonjour", body(fetcher.sendRequest(null, new HttpGet(url("/ok")), "application/json")));
        assertTrue(requests.get(0), requests.get(0).contains("Content-Type: application/json"));
        // The cookie from /ok lands in the supplied store.
        assertEquals("session", cookies.getCookies().get(0).getName());

        // the wire log stays in the app's own folder, and is closed when logging stops
        File log = new File(System.getProperty("java.io.tmpdir"), "httpfetcher.log.0");
        HttpFetcher.enableLog(true);
        // Turning logging on and then off creates the file and closes it.
        HttpFetcher.enableLog(false);
        assertTrue(log.exists());
        // Nothing is written to external storage.
        assertFalse(new File(android.os.Environment.getExternalStorageDirectory(), "httpfetcher.log.0").exists());
        // Deleting also checks that the file is no longer held open.
        assertTrue(log.delete());
    }

    @Test
    public void errorStatusesFailAndGiveTheirConnectionBack() throws Exception {
        HttpFetcher fetcher = new HttpFetcher();
        // A three-second timeout bounds every wait, so the final /ok fails rather than hangs if
        // the failed requests kept their connections.
        fetcher.setTimeout(3000);
        try {
            fetcher.sendRequest(new HttpGet(url("/missing")));
            fail("404");
        } catch (HttpFetcherException expected) {
            // The synchronous failure carries the status as an Integer.
            assertEquals(Integer.valueOf(404), expected.getHttpStatusCode());
        }
        // Three asynchronous 404s in a row, each of which must end as a failure carrying the
        // status.
        for (int i = 0; i < 3; i++) {
            Outcome outcome = new Outcome();
            fetcher.sendRequest(new HttpGet(url("/missing")), outcome);
            AndroidHost.settle(outcome::done, 5000);
            // The asynchronous failure is an HttpResponseException carrying the status code.
            assertEquals(404, ((org.apache.http.client.HttpResponseException) outcome.failure).getStatusCode());
        }
        // After four error answers, the fetcher still gets a normal answer.
        assertEquals("bonjour", body(fetcher.sendRequest(new HttpGet(url("/ok")))));
    }

    @Test
    public void aDroppedConnectionIsRetriedButACancelledRequestAnswersNothing() throws Exception {
        HttpFetcher fetcher = new HttpFetcher();
        // /drop-once succeeds through the retry, and the server recorded it twice.
        assertEquals("bonjour", body(fetcher.sendRequest(new HttpGet(url("/drop-once")))));
        assertEquals(2, requests.size());

        Outcome outcome = new Outcome();
        // Requests tagged with the application context can be cancelled by that context; both
        // share one Outcome.
        fetcher.sendRequest(RuntimeEnvironment.getApplication(), new HttpGet(url("/slow")), null, outcome);
        fetcher.sendRequest(RuntimeEnvironment.getApplication(), new HttpGet(url("/slow")), null, outcome);
        // Both /slow requests reached the server: 2 earlier plus 2 makes 4.
        AndroidHost.settle(() -> requests.size() == 4, 5000);
        fetcher.cancelRequests(RuntimeEnvironment.getApplication(), true);
        // Runs the looper for 1500 ms, longer than the one-second server delay, so any answer
        // would have been delivered by now.
        AndroidHost.settle(1500);
        assertFalse(outcome.done());
        // Cancellation reports no failure either.
        assertNull(outcome.failure);
        // the cancelled requests gave both connections of the route back
        fetcher.setTimeout(2000);
        assertEquals("bonjour", body(fetcher.sendRequest(new HttpGet(url("/ok")))));
    }
}
