/*
 * Holds process-wide HTTP settings and applies them to each new HttpFetcher. Callers register
 * credentials, auth schemes, headers, a user agent, a cookie store and the log and gzip switches
 * on the single instance, then call getHttpFetcher. That call builds a fresh default fetcher and
 * copies the current settings into it. Settings changed afterwards reach only fetchers built
 * later. The cookie store and the auth-scheme order array are passed on by reference, so they stay
 * shared.
 */
package com.selvara.httpfetcher;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CookieStore;

/**
 * Singleton factory
 *
 */
public final class HttpFetcherFactory {

    /**
     * Holder of the lazily created singleton instance
     */
    private static class SingletonHolder {
        /**
         * Created when SingletonHolder is first loaded, which only getInstance triggers, so JVM
         * class initialisation builds the factory lazily and exactly once.
         */
        private static final HttpFetcherFactory instance = new HttpFetcherFactory();
    }

    public static final HttpFetcherFactory getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Keyed by scope; registering the same scope again replaces the earlier credentials.
     */
    private final Map<AuthScope, Credentials> registeredCredentials = new HashMap<AuthScope, Credentials>();
    private final Map<String, AuthSchemeFactory> registeredAuthSchemes = new HashMap<String, AuthSchemeFactory>();
    private final Map<String, String> registeredHeaders = new HashMap<String, String>();

    /**
     * Null means no order is pushed to new fetchers.
     */
    private String[] authSchemesOrder = null;
    private String userAgent = null;
    private CookieStore cookieStore = null;
    private boolean enableLogger = false;
    private boolean enableGzip = true;

    private HttpFetcherFactory() {
    }

    /**
     * Get a new configured instance of HttpFetcher
     *
     * @return HttpFetcher instance
     */
    public final HttpFetcher getHttpFetcher() {
        // Always the no-argument constructor, so every fetcher gets the default client with the
        // interceptors that addHeader and enableGzip rely on. The enableLog call that follows is
        // static, so a false setting also removes logging from every fetcher built earlier.
        HttpFetcher instance = new HttpFetcher();

        // Enable/Disable log
        HttpFetcher.enableLog(this.enableLogger);

        // Inject credentials
        for (Map.Entry<AuthScope, Credentials> credential: this.registeredCredentials.entrySet()) {
            instance.registerCredentials(credential.getKey(), credential.getValue());
        }

        // Inject AuthenticationSchemes
        for (Map.Entry<String, AuthSchemeFactory> authScheme: this.registeredAuthSchemes.entrySet()) {
            instance.registerAuthScheme(authScheme.getKey(), authScheme.getValue());
        }

        // Inject AuthenticationSchemes Order
        if (this.authSchemesOrder != null) {
            // The array itself is handed over, so later writes to its elements show through in
            // fetchers already built.
            instance.registerAuthSchemesOrder(this.authSchemesOrder);
        }

        // Inject HTTP Headers
        for (Map.Entry<String, String> header: this.registeredHeaders.entrySet()) {
            // Headers are copied into the fetcher's own map, so unregisterHeader affects only
            // fetchers built afterwards.
            instance.addHeader(header.getKey(), header.getValue());
        }

        // UA
        if (this.userAgent != null) {
            instance.setUserAgent(this.userAgent);
        }

        // CookieStore
        if (this.cookieStore != null) {
            // The same store object goes to every fetcher built while it is set, so cookies
            // gathered by one fetcher are seen by the others.
            instance.setCookieStore(this.cookieStore);
        }

        // Applied unconditionally, so the factory's gzip choice, true by default, always replaces
        // the fetcher's own setting.
        instance.enableGzip(this.enableGzip);

        return instance;
    }

    /**
     * Instance that will be created by the factory will have the associated credentials
     * Credentials must be associated with a valid AuthScheme
     *
     * @param authscope scope of authentication required to use the associated credentials
     * @param credentials Credential associated to the given authscope
     */
    public final void registerCredentials(AuthScope authscope, Credentials credentials) {
        // A null scope or null credentials are stored as given and passed to each new fetcher's
        // credentials provider.
        this.registeredCredentials.put(authscope, credentials);
    }

    /**
     * Unregister credentials for the given auth scope
     *
     * @param authscope scope of authentication to unregister
     */
    public final void unregisterCredentials(AuthScope authscope) {
        // Affects only fetchers built after this call; a fetcher already built keeps the
        // credentials.
        this.registeredCredentials.remove(authscope);
    }

    /**
     * Register a new AuthScheme for all instances created by the factory
     *
     * @param authSchemeName Name of the AuthScheme
     * @param authSchemeFactory Factory to use to re-create a new AuthScheme if needed
     */
    public final void registerAuthScheme(String authSchemeName, AuthSchemeFactory authSchemeFactory) {
        this.registeredAuthSchemes.put(authSchemeName, authSchemeFactory);
    }

    /**
     * Forget the AuthScheme for the given authSchemeName
     *
     * @param authSchemeName: Name of the schemeFactory to forget
     */
    public final void unregisterAuthScheme(String authSchemeName) {
        // Affects only fetchers built after this call; a fetcher already built keeps the scheme.
        this.registeredAuthSchemes.remove(authSchemeName);
    }

    /**
     * Set the order to use to get an AuthScheme
     *
     * @param order AuthScheme order
     */
    public final void registerAuthSchemesOrder(String[] order) {
        // The array is kept by reference, not copied.
        this.authSchemesOrder = order;
    }

    /**
     * Add an header that will be added to every future getHttpFetcher() generation
     *
     * @param  headerKey name of the header to set
     * @param  headerValue value of the header to set
     */
    public final void registerHeader(String headerKey, String headerValue) {
        this.registeredHeaders.put(headerKey, headerValue);
    }

    /**
     * Forget an header to be placed by next getHttpFetcher()
     *
     * @param  headerKey name of the header to remove
     */
    public final void unregisterHeader(String headerKey) {
        this.registeredHeaders.remove(headerKey);
    }

    /**
     * Set user agent to be used in next getHttpFetcher()
     *
     * @param  userAgent HTTP user agent
     */
    public final void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Unset the user agent
     */
    public final void unsetUserAgent() {
        this.userAgent = null;
    }

    /**
     * Set cookie to be used in next getHttpFetcher()
     *
     * @param  cookieStore HTTP CookieStore
     */
    public void setCookieStore(CookieStore cookieStore) {
        this.cookieStore = cookieStore;
    }

    /**
     * Unset the CookieStore
     */
    public void unsetCookieStore() {
        this.cookieStore = null;
    }

    /**
     * Set if next HttpFetcher instances should enable log
     * Enable Logger will also disable Gzip
     *
     * @param enableLog enable log
     */
    public final void setEnableLogger(boolean enableLog) {
        this.enableLogger = enableLog;
        // Turning the logger on turns gzip off, and turning it off turns gzip on; a later
        // setEnableGzip call overrides this, so the order of the two calls decides the final pair.
        this.setEnableGzip(!enableLog);
    }

    /**
     * Set if next HttpFetcher instances should enable gzip.
     * You should not enable Gzip and Logger at the same time
     *
     * @param enableGzip enable gzip
     */
    public final void setEnableGzip(boolean enableGzip) {
        this.enableGzip = enableGzip;
    }
}
