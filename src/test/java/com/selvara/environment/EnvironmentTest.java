/*
 * Checks the Environment singleton: which mode the shipped environment.properties asset selects,
 * and how per-mode property lookup behaves after extra properties are registered and
 * CsoecEnvironment.init runs. Because Environment is one process-wide instance, the @After method
 * puts it back in production mode so that later tests do not inherit a mode set here.
 */
package com.selvara.environment;

import com.selvara.csoec.common.CsoecEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class EnvironmentTest {
    /**
     * getInstance returns the shared instance, so changes made through it outlive this test
     * object.
     */
    private final Environment environment = Environment.getInstance();

    @After
    public void backToProduction() {
        environment.setCurrentMode(Environment.EnvironmentMode.PRODUCTION);
    }

    @Test
    public void theShippedPropertiesFileRunsTheAppInProductionAndEveryModeHasItsHosts() throws Exception {
        Properties shipped = new Properties();
        // The asset is read directly to check its raw value; loadCurrentMode is then checked
        // separately for turning "Production" into PRODUCTION.
        try (InputStream file = RuntimeEnvironment.getApplication().getAssets().open("environment.properties")) {
            shipped.load(file);
        }
        assertEquals("Production", shipped.getProperty("environment"));
        environment.loadCurrentMode(RuntimeEnvironment.getApplication());
        assertEquals(Environment.EnvironmentMode.PRODUCTION, environment.getCurrentMode());

        Map<Environment.EnvironmentMode, Map<String, String>> properties = new HashMap<Environment.EnvironmentMode, Map<String, String>>();
        properties.put(Environment.EnvironmentMode.DEVELOPMENT, Collections.singletonMap("extra.key", "dev"));
        // A development-only key is registered before init; the later lookup of "dev" shows that
        // init adds to these properties rather than replacing them.
        environment.registerProperties(properties);
        new CsoecEnvironment().init(RuntimeEnvironment.getApplication());

        // The news host must be the same in every mode.
        for (Environment.EnvironmentMode mode : Environment.EnvironmentMode.values()) {
            environment.setCurrentMode(mode);
            assertEquals("http://www.news-host.example/app/json/", environment.valueForProperty("csoec.hostname"));
        }
        environment.setCurrentMode(Environment.EnvironmentMode.DEVELOPMENT);
        assertEquals("dev", environment.valueForProperty("extra.key"));
        // newskit.hostname differs by mode; in development it is the local address.
        assertEquals("http://localhost:8000", environment.valueForProperty("newskit.hostname"));
        environment.setCurrentMode(Environment.EnvironmentMode.PRODUCTION);
        // extra.key exists only in development; any other mode gives null instead of falling back
        // to the development value.
        assertNull(environment.valueForProperty("extra.key"));
    }
}
