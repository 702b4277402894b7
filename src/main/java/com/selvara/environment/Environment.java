package com.selvara.environment;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Utility classes to handle different application environments.
 */
public final class Environment {
	/**
	 * Process-wide singleton holding one property map per mode and the active mode, which starts
	 * as PRODUCTION.
	 */
	public static enum EnvironmentMode { DEVELOPMENT, INTEGRATION, PRODUCTION }
	
	
	
	/**
	 * Static inner class for lazy loading
	 */
	private static class SingletonHolder {
		/**
		 * Built on the first getInstance call; class initialisation makes this creation
		 * thread-safe.
		 */
		private static final Environment instance = new Environment();
	}
	public static final Environment getInstance() {
		return SingletonHolder.instance;
	}
	
	
	
	private EnvironmentMode currentMode = EnvironmentMode.PRODUCTION;
	private final Map<EnvironmentMode, Map<String, String>> properties = new HashMap<EnvironmentMode, Map<String,String>>();
	
	private boolean loaded = false;
	
	private Environment() {}
	
	/**
	 * Retrieves the value for the specified property in current mode.
	 * @param propertyName
	 * @return The value for the property, or null if not defined
	 */
	public final String valueForProperty(final String propertyName) {
		// Properties must be registered for the current mode first; otherwise the outer lookup
		// returns null and this throws.
		return properties.get(currentMode).get(propertyName);
	}
	
	/**
	 * Load current mode from a properties file
	 * 
	 * @param context Current context, used to get an asset manager.
	 */
	public final void loadCurrentMode(final Context context) {
		// Runs only once, and setCurrentMode also sets loaded, so a mode set explicitly beforehand
		// is kept.
		if(!loaded) {
			loaded = true;
			
			EnvironmentMode currentModeToSet = EnvironmentMode.PRODUCTION;
			
			// A null context, a missing file or a read error all leave the mode at PRODUCTION.
			if(context != null) {
				final Resources rs = context.getResources();
			    final AssetManager assetManager = rs.getAssets();
			    final Properties propertiesFile = new Properties();
			    InputStream inputStream;
			    
			    
				try {
					inputStream = assetManager.open("environment.properties");
					try {
						propertiesFile.load(inputStream);
					} finally {
						inputStream.close();
					}
					
					
					final String environment = propertiesFile.getProperty("environment");
					
					// Case is ignored; any other value, or no "environment" key, keeps PRODUCTION.
					if("Integration".equalsIgnoreCase(environment)) {
						currentModeToSet = EnvironmentMode.INTEGRATION;
					} else if("Development".equalsIgnoreCase(environment)) {
						currentModeToSet = EnvironmentMode.DEVELOPMENT;
					}
					
				} catch (IOException e) {
				}
			}
			
			setCurrentMode(currentModeToSet);
		}
	}
	
	/**
	 * Register one or more set of propertie(s) for one or more environment(s).
	 * @param properties A map {@link Map<EnvironmentMode, Map<String,String>>} of properties to register
	 */
	public final void registerProperties(final Map<EnvironmentMode, Map<String,String>> properties) {
		// Merges into existing maps: keys given here overwrite, other keys and other modes are
		// kept.
		for(final EnvironmentMode modeToSet : properties.keySet()) {
			final Map<String, String> propsToSetForMode = properties.get(modeToSet);
			
			Map<String, String> registeredPropsForMode = this.properties.get(modeToSet);
			
			if(registeredPropsForMode == null) {
				registeredPropsForMode = new HashMap<String, String>();
				this.properties.put(modeToSet, registeredPropsForMode);
			}
			
			for(final String propName : propsToSetForMode.keySet()) {
				registeredPropsForMode.put(propName, propsToSetForMode.get(propName));
			}
		}
	}

	public final void setCurrentMode(final EnvironmentMode currentMode) {
		this.currentMode = currentMode;
		this.loaded = true;
	}
	
	public final EnvironmentMode getCurrentMode() {
		return currentMode;
	}
}
