package com.selvara.rest.service.requestbuilders;

import com.selvara.logutils.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/*
 * A basic request builder helps to generate a correctly encoded Uri path
 */
public abstract class BasicRequestBuilder implements RequestBuilder {

	/*
	 * Add optional dictionnary path, such as ?k=v&k2=v2, compatible with the Appendable interface (StringBuilder, StringBuffer).
	 */
	protected final void addOptionsInPath(Appendable path, Map<String, String> options) {
		try {
			// Null or empty options leave path unchanged, so no lone "?" is appended.
			if (options==null || options.size()<=0) return;
			// Avoids a doubled "?" when the path already ends with one. For example, "/items" with
			// ordered options a=1, b="x y" gives "/items?a=1&b=x+y".
			if (!path.toString().endsWith("?")) path.append("?");
			
			boolean firstWasPassed = false;
			for (String key : options.keySet()) {
				String value = options.get(key);
				// Entries with a null key or value are skipped and get no "&". If every entry is
				// skipped, the path ends with "?".
				if (key==null || value==null) continue;
				
				if (firstWasPassed) {
					path.append("&");
				} else {
					firstWasPassed = true;
				}
				
				this.addOptionInPath(path, key, value);
			}
		} catch (IOException e) {
			Log.e(this.getClass().getName(), "Cannot encode param : " + e.getLocalizedMessage());
		}
	}
	
	protected final void addOptionInPath(Appendable path, String key, String value) throws IOException {
		try {
			path.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// should never happen with UTF-8 format!! So, we don't raise any exception...
			Log.e(this.getClass().getName(), "Cannot encode param : " + e.getLocalizedMessage());
		} 
	}

}
