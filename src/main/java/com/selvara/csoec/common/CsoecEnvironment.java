/*
 * Builds one property map for each environment mode, each with a "csoec.hostname" entry, and
 * registers them with the Environment singleton. Code can then look up that key's value for the
 * active mode.
 */
package com.selvara.csoec.common;

import android.content.Context;

import com.selvara.environment.Environment;

import java.util.HashMap;
import java.util.Map;

public final class CsoecEnvironment {
    public final void init(Context ctx) {
        Map<String, String> propsProd = new HashMap<String, String>();
        propsProd.put("csoec.hostname", "http://www.news-host.example/app/json/");
        Map<String, String> propsInteg = new HashMap<String, String>();
        propsInteg.put("csoec.hostname", "http://www.news-host.example/app/json/");
        Map<String, String> propsDev = new HashMap<String, String>();
        propsDev.put("csoec.hostname", "http://www.news-host.example/app/json/");

        Map<Environment.EnvironmentMode, Map<String, String>> environmentProps = new HashMap<Environment.EnvironmentMode, Map<String, String>>();
        environmentProps.put(Environment.EnvironmentMode.PRODUCTION, propsProd);
        environmentProps.put(Environment.EnvironmentMode.INTEGRATION, propsInteg);
        environmentProps.put(Environment.EnvironmentMode.DEVELOPMENT, propsDev);

        // CsoecEntryPoint.init creates this object and calls init after
        // Environment.loadCurrentMode. The map it passes has entries for the production,
        // integration and development modes.
        Environment.getInstance().registerProperties(environmentProps);
    }
}
