package com.selvara.newskit.remote;

import android.content.Context;

import com.selvara.environment.Environment;

import java.util.HashMap;
import java.util.Map;

/**
 * Class intented to define the number of environments (with their mode and properties)
 * You have to init this one the application level, such as :
 * 
 * NewsKitEnvironment newskitEnv = new NewsKitEnvironment();
 * newskitEnv.init(getApplicationContext());
 *
 */
public final class NewsKitEnvironment {
	
	/**
	 * Must run before any NewsClient request, because the client reads "newskit.hostname" from
	 * Environment when it builds each URL.
	 */
	public final void init(Context context) {
		
		// Production environment
		Map<String,String> productionProperties = new HashMap<String, String>();
		productionProperties.put("newskit.hostname", "https://api.example");
		
		// Staging and validation environment
		Map<String,String> integrationProperties = new HashMap<String, String>();
		integrationProperties.put("newskit.hostname", "https://sandbox.api.example");
		
		// Development environment
		Map<String,String> developmentProperties = new HashMap<String, String>();
		// No trailing slash is needed here; the client appends one when building paths.
		developmentProperties.put("newskit.hostname", "http://localhost:8000");
		
		Map<Environment.EnvironmentMode,Map<String,String>> environments = new HashMap<Environment.EnvironmentMode, Map<String,String>>();
		environments.put(Environment.EnvironmentMode.PRODUCTION, productionProperties);
		environments.put(Environment.EnvironmentMode.INTEGRATION, integrationProperties);
		environments.put(Environment.EnvironmentMode.DEVELOPMENT, developmentProperties);
		
		// Registers the properties for all three modes; which mode is active is left to
		// Environment.
		Environment.getInstance().registerProperties(environments);

	}
}
