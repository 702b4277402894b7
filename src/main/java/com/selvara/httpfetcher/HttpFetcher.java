/*
 * Wraps an Apache HttpClient for Android apps and sends requests either synchronously or as tasks
 * on a thread pool, where async tasks can be grouped by an Android Context and cancelled together.
 * The constructor builds a default client. Its request interceptor adds gzip and the per-fetcher
 * headers, and its response interceptor swaps gzip bodies for a decompressing entity. Both
 * interceptors read instance fields at request time, so later setters act on later requests.
 * Setters for timeouts, user agent, credentials, auth schemes and cookies write straight into the
 * shared client or context. Static methods toggle process-wide wire logging and build an app-based
 * user agent.
 */
package com.selvara.httpfetcher;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.selvara.httpfetcher.internal.AsyncHttpRequest;
import com.selvara.httpfetcher.internal.AuthenticationPreemptiveInterceptor;
import com.selvara.httpfetcher.internal.RetryHandler;
import com.selvara.httpfetcher.internal.SyncHttpRequest;
import com.selvara.logutils.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;

public final class HttpFetcher {
    /**
     * Goes into the default User-Agent, which reads HTTPFetcher/1.0 (com.selvara).
     */
    private static final String VERSION = "1.0";

    /**
     * Passed to RetryHandler for the default client only.
     */
    private static final int DEFAULT_MAX_RETRIES = 5;
    private static final int DEFAULT_SOCKET_BUFFER_SIZE = 8192;
    /**
     * 60000 ms, one minute, used as both the connect and the read timeout of the default client.
     */
    private static final int DEFAULT_SOCKET_TIMEOUT = 1 * 60 * 1000;

    private DefaultHttpClient httpClient = null;
    /**
     * One context shared by every request sent through the short sendRequest overloads, so its
     * cookie store and auth preferences apply to all of them; SyncBasicHttpContext synchronizes
     * attribute access, since pool threads share it.
     */
    private HttpContext httpContext = null;
    /**
     * Fixed at five threads unless setThreadPool replaces it.
     */
    private ThreadPoolExecutor threadPool = null;
    /**
     * Maps each Context to the futures of async requests sent with it. Because it is a
     * WeakHashMap, an entry goes away once its Context is no longer reachable, and the futures are
     * held weakly as well.
     */
    private Map<Context, List<WeakReference<Future<?>>>> requestMap = null;
    /**
     * Assigned at the end of the constructor, after the interceptors that read it are registered;
     * they only dereference it per request, so it is in place before any request can run.
     */
    private Map<String, String> clientHeaderMap = null;
    /**
     * Read by both interceptors on every request and response, so enableGzip changes later traffic
     * without rebuilding the client.
     */
    private boolean enableGzip = true;

    /**
     * @param  httpClientToCopy a HttpClient to start with. If null the default Apache HttpClient implementation will be created
     */
    public HttpFetcher(DefaultHttpClient httpClientToCopy) {

        // The given client object itself is kept, not copied, and the whole setup block below is
        // then skipped: no interceptors, retry handler or preemptive authentication, so addHeader
        // and enableGzip do not reach its requests.
        this.httpClient = httpClientToCopy;

        // Create a context
        this.httpContext = new SyncBasicHttpContext(new BasicHttpContext());

        // If no http client is given, create the default one
        if (this.httpClient == null) {
            HttpParams params = new BasicHttpParams();

            // Turn off stale checking.
            HttpConnectionParams.setStaleCheckingEnabled(params, false);

            // Set the timeout in milliseconds until a connection is established.
            HttpConnectionParams.setConnectionTimeout(params, DEFAULT_SOCKET_TIMEOUT);
            
            // Set the default socket timeout (SO_TIMEOUT) 
            // in milliseconds which is the timeout for waiting for data.
            HttpConnectionParams.setSoTimeout(params, DEFAULT_SOCKET_TIMEOUT);

            HttpConnectionParams.setSocketBufferSize(params, DEFAULT_SOCKET_BUFFER_SIZE);
            
            // Common HTTP settings
            params.setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
            // Redirects are followed automatically, including ones that revisit an earlier URL.
            params.setParameter(ClientPNames.HANDLE_REDIRECTS, true);
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            StringBuilder userAgentBuilder = new StringBuilder()
                .append("HTTPFetcher")
                .append("/")
                .append(VERSION)
                .append(" (com.selvara)");
            HttpProtocolParams.setUserAgent(params, userAgentBuilder.toString());

            // Declare schemes for HTTP/HTTPS
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            // Plain sockets serve port 80 and the platform's default SSL factory serves 443;
            // setSSLSocketFactory can later replace the https entry.
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            // Create a client manager with the previous settings to handle connections
            ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

            // A thread-safe connection manager is used because the pool threads share this one
            // client.
            this.httpClient = new DefaultHttpClient(cm, params);
            // Intercept HTTP requests
            this.httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
                @Override
                public void process(HttpRequest request, HttpContext context) {
                    // gzip is requested only when the request carries no Accept-Encoding of its
                    // own, so a caller's own choice wins.
                    if (HttpFetcher.this.enableGzip && !request.containsHeader("Accept-Encoding")) {
                        request.addHeader("Accept-Encoding", "gzip");
                    }
                    
                    // Each registered header is appended with addHeader, so a same-named header
                    // already on the request is kept alongside it rather than replaced.
                    for (String header : HttpFetcher.this.clientHeaderMap.keySet()) {
                        request.addHeader(header, HttpFetcher.this.clientHeaderMap.get(header));
                    }
                }
            });

            // Intercept HTTP responses.  Unzip if needed.
            this.httpClient.addResponseInterceptor(new HttpResponseInterceptor() {
                @Override
                public void process(HttpResponse response, HttpContext context) {
                    // Only bodies whose Content-Encoding lists gzip, in any letter case, are
                    // wrapped. The return after the first match makes sure the entity is wrapped
                    // only once. With enableGzip false, the body is passed on as received.
                    if (HttpFetcher.this.enableGzip) {
                        HttpEntity entity = response.getEntity();
                        if (entity != null) {
                            Header contentEncoding = entity.getContentEncoding();
                            if (contentEncoding != null) {
                                for (HeaderElement element : contentEncoding.getElements()) {
                                    if (element.getName().equalsIgnoreCase("gzip")) {
                                        response.setEntity(new InflatingEntity(response.getEntity()));
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            });

            this.httpClient.setHttpRequestRetryHandler(new RetryHandler(DEFAULT_MAX_RETRIES));
            // Adds the preemptive-authentication interceptor, which
            // setAuthenticationPreemptive(false) can remove later.
            this.setAuthenticationPreemptive(true);

        }

        // We require a threadPool to manage Asynchronous connections
        this.threadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(5);
        this.requestMap = new WeakHashMap<Context, List<WeakReference<Future<?>>>>();

        // Requests on the pool threads read the headers while addHeader may write them.
        this.clientHeaderMap = new ConcurrentHashMap<String, String>();
    }

    /**
     * Builds the default client with all the interceptors and settings above.
     */
    public HttpFetcher() {
        this(null);
    }

    /**
     * @return Get an HttpClient instance to perform custom config on HTTPFetcher
     */
    public final HttpClient getHttpClient() {
        // The live client, not a copy; changes made through it affect every later request from
        // this fetcher.
        return this.httpClient;
    }

    /**
     * @return Get an HttpContext instance to perform custom config on HTTPFetcher
     */
    public final HttpContext getHttpContext() {
        // The live context used by the short sendRequest overloads.
        return this.httpContext;
    }

    /**
     * Enable or disable preemptive authentication
     * @param preemptive true to add the preemptive authentication interceptor, false to remove it
     */
    public final void setAuthenticationPreemptive(boolean preemptive) {
        // Each true call registers another interceptor instance, while false removes every
        // instance of that class, so repeated true calls stack up until one false call clears them
        // all.
        if (preemptive) {
            this.httpClient.addRequestInterceptor(new AuthenticationPreemptiveInterceptor());
        } else {
            this.httpClient.removeRequestInterceptorByClass(AuthenticationPreemptiveInterceptor.class);
        }
    }

    /**
     * Set specific CookieStore.  Useful for hydrated Cookie persistency
     *
     * @param cookieStore CookieStore to set in HttpContext
     */
    public final void setCookieStore(CookieStore cookieStore) {
        // Stored in the shared context, so every request using that context reads and writes this
        // one store.
        this.httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
    }

    public final CookieStore getCookieStore() {
        // Returns null if no store has been put into the context.
        return (CookieStore)this.httpContext.getAttribute(ClientContext.COOKIE_STORE);
    }

    /**
     * Sets a custom Thread Pool Executor for the HTTP Requests
     *
     * @param executor Executor pool to replace the default one
     */
    public final void setThreadPool(ThreadPoolExecutor executor) {
        // Only later submissions use the new executor; tasks already submitted stay on the old
        // pool, which is not shut down here.
        this.threadPool = executor;
    }

    /**
     * Set userAgent of the attached HttpClient
     *
     * @param userAgent custom user agent
     */
    public final void setUserAgent(String userAgent) {
        // Replaces the default User-Agent for all later requests on this client.
        HttpProtocolParams.setUserAgent(this.httpClient.getParams(), userAgent);
    }

    /**
     * Set ConnectTimeout and SocketTimeout for the attached HttpClient
     *
     * @param timeout connectTimeout and socketTimeout in milliseconds
     */
    public final void setTimeout(int timeout) {

        // One value in milliseconds is applied to three limits: waiting for a pooled connection,
        // establishing a connection, and waiting for data; e.g. 30000 allows each step up to 30 s.
        final HttpParams p = this.httpClient.getParams();

        ConnManagerParams.setTimeout(p, timeout);
        HttpConnectionParams.setSoTimeout(p, timeout);
        HttpConnectionParams.setConnectionTimeout(p, timeout);

    }

    /**
     * Set an SSLSocketFactory for https URLs
     *
     * @param sslSocketFactory will be used as the protocol factory to create the underlying SSLSocket objects
     */
    public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
        // Registering under the same scheme name replaces the earlier https entry in this client's
        // connection manager, so the new factory applies to connections opened afterwards.
        this.httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", sslSocketFactory, 443));
    }

    /**
     * Add a header that will be added to every request
     *
     * @param name  header name
     * @param value header value
     */
    public final void addHeader(String name, String value) {
        // Stored per fetcher and applied by the request interceptor to every later request; a
        // second put with the same name replaces the value.
        clientHeaderMap.put(name, value);
    }

    /**
     * Set basic authentication
     *
     * @param username username
     * @param password password
     */
    public final void setBasicAuth(String username, String password) {
        // AuthScope.ANY makes the credentials apply to every host, port and realm.
        setBasicAuth(username, password, AuthScope.ANY);
    }

    public final void setBasicAuth(String username, String password, AuthScope scope) {
        UsernamePasswordCredentials creds = new UsernamePasswordCredentials(username, password);
        // Setting credentials for a scope that already has them replaces the earlier ones.
        this.httpClient.getCredentialsProvider().setCredentials(scope, creds);
    }

    /**
     * Cancel all requests lauched by a context.
     *
     * @param context The context used to cancel requests
     * @param mayInterruptIfRunning the thread executing this task should be interrupted; otherwise, in-progress tasks are allowed to complete
     */
    public final void cancelRequests(Context context, boolean mayInterruptIfRunning) {

        // Futures whose referent was collected come back null and are skipped. The context's list
        // is removed afterwards whether or not it existed, so later requests for the same context
        // start a fresh list.
        List<WeakReference<Future<?>>> requestList = requestMap.get(context);

        if (requestList != null) {
            for (WeakReference<Future<?>> requestRef : requestList) {
                Future<?> request = requestRef.get();
                if (request != null) {
                    // With mayInterruptIfRunning false, a task that is already running is left to
                    // finish and only tasks not yet started are stopped.
                    request.cancel(mayInterruptIfRunning);
                }
            }
        }
        requestMap.remove(context);

    }

    public final HttpResponse sendRequest(HttpUriRequest request) throws HttpFetcherException {
        // Uses the shared client and context and sets no Content-Type.
        return sendRequest(null, httpClient, httpContext, request, null);
    }

    public final HttpResponse sendRequest(Context context, HttpUriRequest request, String contentType) throws HttpFetcherException {
        return sendRequest(context, httpClient, httpContext, request, contentType);
    }

    public final HttpResponse sendRequest(Context context,
                                          DefaultHttpClient client,
                                          HttpContext httpContext,
                                          HttpUriRequest request,
                                          String contentType) throws HttpFetcherException {
        // Set the content type
        if (contentType != null) {
            // The header is added to the caller's request object itself and stays there after the
            // call.
            request.addHeader("Content-Type", contentType);
        }

        SyncHttpRequest syncHttpRequest= new SyncHttpRequest(client, httpContext, request);
        // Nothing is submitted to the pool or recorded in requestMap here, so cancelRequests
        // cannot reach this request.
        return syncHttpRequest.executeSync();
    }
    
    /**
     *
     * @param request HTTP request, can be generated by the various <b><i>XXXHttpRequest</i></b>
     * @param responseHandler a callback
     */
    public final void sendRequest(HttpUriRequest request, AsyncHttpResponseHandler responseHandler) {
        // No context is given, so the request is not tracked and cannot be cancelled through
        // cancelRequests.
        sendRequest(null, httpClient, httpContext, request, null, responseHandler);
    }

    /**
     * Same as {@link #sendRequest(HttpUriRequest, AsyncHttpResponseHandler)}. But resulting HTTP requests are linked with the given context
     *
     * @param context Context linked with the HTTP requests. Linked requests can be cancelled with cancelRequests.
     * @param request HTTP request, can be generated by the various <b><i>XXXHttpRequest</i></b>
     * @param contentType Content-Type header manual setting. Most of the time, let it to null and HttpClient will automatically set the Content-Type header
     * @param responseHandler a callback
     */
    public final void sendRequest(Context context, HttpUriRequest request, String contentType, AsyncHttpResponseHandler responseHandler) {
        sendRequest(context, httpClient, httpContext, request, contentType, responseHandler);
    }

    /**
     * Same as {@link #sendRequest(HttpUriRequest, AsyncHttpResponseHandler)}. But resulting HTTP requests are linked with the given context
     *
     * @param context Context linked with the HTTP requests. Linked requests can be cancelled with cancelRequests.
     * @param httpClient The HTTP client to use
     * @param contentType Content-Type header manual setting. Most of the time, let it to null and HttpClient will automatically set the Content-Type header
     * @param responseHandler a callback
     */
    public final void sendRequest(Context context, DefaultHttpClient httpClient, HttpContext httpContext, HttpUriRequest request, String contentType, AsyncHttpResponseHandler responseHandler) {

        // Set the content type
        if (contentType != null) {
            // Added before submission, so the header is in place before any pool thread can send
            // the request.
            request.addHeader("Content-Type", contentType);
        }

        // The task runs on whichever executor threadPool holds now, with the client and context
        // passed in, which may differ from this fetcher's own; the response handler goes to the
        // task.
        Future<?> f = this.threadPool.submit(new AsyncHttpRequest(
                httpClient,
                httpContext,
                request,
                responseHandler));

        if (context != null) {
            // Add request to request map
            List<WeakReference<Future<?>>> requestList = requestMap.get(context);
            // The first request for this context creates its list.
            if (requestList == null) {
                requestList = new LinkedList<WeakReference<Future<?>>>();
                requestMap.put(context, requestList);
            }

            // Only a weak reference is kept, so tracking does not keep a finished task's future
            // alive; the list grows by one per request until cancelRequests, or the collection of
            // the context, drops it.
            requestList.add(new WeakReference<Future<?>>(f));
        }

    }

    public final void registerCredentials(AuthScope scope, Credentials credentials) {
        this.httpClient.getCredentialsProvider().setCredentials(scope, credentials);
    }

    public final void unregisterCredentials(AuthScope scope) {
        // Stores null credentials for the scope.
        registerCredentials(scope, null);
    }

    public final void registerAuthScheme(String name, AuthSchemeFactory factory) {
        // Registers the factory on the client's auth-scheme registry under this name.
        this.httpClient.getAuthSchemes().register(name, factory);
    }

    public final void unregisterAuthScheme(String name) {
        this.httpClient.getAuthSchemes().unregister(name);
    }

    public final void registerAuthSchemesOrder(String[] schemes) {
        // Arrays.asList wraps the caller's array without copying, so later writes to its elements
        // change the preference list.
        this.httpContext.setAttribute(ClientContext.AUTH_SCHEME_PREF, Arrays.asList(schemes));
    }

    public final void enableGzip(boolean enable) {
        // Only the two interceptors of the default client read this flag.
        this.enableGzip = enable;
    }

    /**
     * Shared by all fetchers in the process; a non-null value marks logging as on, and enableLog
     * checks it to skip a second setup.
     */
    static HttpFetcherLogHandler activeLogHandler = null;
    /**
     * The rotating file handler is kept here so that disabling can remove it and close it.
     */
    static FileHandler activeFileHandler = null;
 
    private static final String LOG_FILENAME = "httpfetcher.log";

    /**
     * Forwards only records from loggers whose name starts with org.apache, at info level under
     * the HttpFetcher tag; it holds no resources, so close and flush do nothing.
     */
    static class HttpFetcherLogHandler extends Handler {
        private static final String LOG_TAG = "HttpFetcher";

        @Override
        public void close() {
        }

        @Override
        public void flush() {
        }

        @Override
        public void publish(LogRecord record) {
            if (record.getLoggerName().startsWith("org.apache")) {
                Log.i(LOG_TAG, record.getMessage());
            }
        }
    }

    public static void enableLog(boolean enable) {
        // The root logger is used, so the handlers see records from every logger, including
        // org.apache.http and its wire logger.
        Logger logger = LogManager.getLogManager().getLogger("");
        if (enable) {
            if (activeLogHandler == null) { // activate logs only once
                try {
                    // Raises the org.apache.http and wire loggers to FINEST so that traffic is
                    // logged; readConfiguration resets the whole LogManager configuration, not
                    // just these two entries.
                    InputStream reader = new ByteArrayInputStream(
                        "org.apache.http.level = FINEST\norg.apache.http.wire.level = FINEST\n".getBytes());
                    LogManager.getLogManager().readConfiguration(reader);
                } catch (IOException e) {
                    Log.w(HttpFetcher.class.getSimpleName(), "Can't read configuration file for logging");
                }

                activeLogHandler = new HttpFetcherLogHandler();
                activeLogHandler.setLevel(Level.ALL);
                logger.addHandler(activeLogHandler);

                // The wire log holds credentials, so it goes to the app's own cache folder, which
                // Android gives as java.io.tmpdir, and not to shared storage.
                String path = System.getProperty("java.io.tmpdir") + "/" + LOG_FILENAME;

                try {
                    // Allows up to 1024000 bytes per file across 10 rotating files, appending
                    // across runs; with no %g in the pattern, java.util.logging adds the
                    // generation number after a dot, e.g. httpfetcher.log.0.
                    activeFileHandler = new FileHandler(path, 1024000, 10, true);
                    activeFileHandler.setFormatter(createCustomFormatter());
                    logger.addHandler(activeFileHandler);
                    Log.i(HttpFetcher.class.getSimpleName(), "Logging to " + path);
                } catch (IOException e) {
                    // If the file cannot be created, the Android log handler stays attached and
                    // logging still counts as enabled.
                    Log.e(HttpFetcher.class.getSimpleName(), "Can't create file \"" + path +
                        "\" for logging, check your app's permission. " + e.getLocalizedMessage());
                }
            }
        } else {
            // Disabling removes both handlers and clears the statics, so the next enableLog(true)
            // builds them again; the FINEST levels set earlier stay in place.
            logger.removeHandler(activeLogHandler);
            activeLogHandler = null;
            if (activeFileHandler != null) {
                logger.removeHandler(activeFileHandler);
                activeFileHandler.close();
                activeFileHandler = null;
            }
        }
    }

    private static Formatter createCustomFormatter() {
        return new Formatter() {
            public String format(LogRecord record) {
                StringBuilder sb = new StringBuilder();
                // Stamps the time of formatting, not the record's own time, followed by level,
                // source class, source method and message, separated by semicolons, one record per
                // line.
                sb.append(new Date()).append(";");
                sb.append(record.getLevel()).append(";");
                sb.append(record.getSourceClassName()).append(";");
                sb.append(record.getSourceMethodName()).append(";");
                sb.append(record.getMessage()).append("\n");
                return sb.toString();
            }
        };
    }

    public static final String buildUserAgent(Context applicationContext) {
        // A null context is rejected here, before getPackageName is called on it.
        if (applicationContext == null) {
            throw new InvalidParameterException("applicationContext cannot be null");
        }
        String userAgent = null;
        try {
            String packageName = applicationContext.getPackageName();
            String appVersion = applicationContext.getPackageManager().getPackageInfo(packageName, 0).versionName;
            String androidVersion = Build.VERSION.RELEASE;
            // Each run of whitespace in the model name becomes one underscore, e.g. Some Model X
            // becomes Some_Model_X, so the device stays a single token in the header.
            String androidDevice = Build.MODEL.replaceAll("\\s+", "_");
            String androidSdk = Integer.valueOf(Build.VERSION.SDK_INT).toString();
            // Gives e.g. com.example.app/2.1 android/13 Some_Model_X/33.
            userAgent = String.format("%s/%s android/%s %s/%s", packageName, appVersion, androidVersion,
                androidDevice, androidSdk);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(HttpFetcher.class.getName(), "cannot compute user agent : " + e.getLocalizedMessage());
        }
        // Null when the package lookup fails.
        return userAgent;
    }

    /**
     * Decompresses a gzip body as it is read, while the wrapped entity keeps supplying headers and
     * other metadata.
     */
    private static final class InflatingEntity extends HttpEntityWrapper {
        public InflatingEntity(HttpEntity wrapped) {
            super(wrapped);
        }

        private InputStream content = null;

        /**
         * One inflating stream per entity, so that consuming the entity after it was read does not
         * open a second one over the spent body.
         */
        @Override
        public InputStream getContent() throws IOException {
            if (content == null) {
                content = new GZIPInputStream(wrappedEntity.getContent());
            }
            return content;
        }

        @Override
        public void writeTo(OutputStream outstream) throws IOException {
            // Reads through getContent, so the cached inflating stream is used, and closes it in
            // finally even if a write fails.
            InputStream instream = getContent();
            try {
                byte[] buffer = new byte[4096];
                int count;
                // Copies 4096-byte chunks until read returns -1 at the end of the decompressed
                // data.
                while ((count = instream.read(buffer)) != -1) {
                    outstream.write(buffer, 0, count);
                }
            } finally {
                instream.close();
            }
        }

        @Override
        public long getContentLength() {
            // -1 marks the length as unknown, since the decompressed size is not known before
            // reading.
            return -1;
        }
    }
}
