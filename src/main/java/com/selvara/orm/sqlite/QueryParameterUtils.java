/*
 * Reads single parameters from a URI's encoded query string by scanning it by hand, and can read
 * one of them as a boolean.
 */
package com.selvara.orm.sqlite;

import android.net.Uri;

import java.util.Locale;

class QueryParameterUtils {
	public static boolean readBooleanQueryParameter(Uri uri, String parameter, boolean defaultValue){
		String parameterValue = QueryParameterUtils.getQueryParameter(uri, parameter);
		if (parameterValue != null) {
			// Example: "False" or "0" gives false; any other present value, even "yes" or an empty
			// one, gives true; an absent parameter keeps defaultValue.
			defaultValue = !("false".equals(parameterValue.toLowerCase(Locale.ENGLISH)) || "0".equals(parameterValue.toLowerCase()));
		}
		return defaultValue;
	}
	
	public static String getQueryParameter(Uri uri, String parameter) {
        String query = uri.getEncodedQuery();
        if (query == null) {
            return null;
        }

        int queryLength = query.length();
        int parameterLength = parameter.length();
        int index = 0;
        do {
            // Example: for the query "xlimit=5&limit=10" and the name "limit", the match at 1
            // follows 'x' and is rejected; the match at 9 follows '&' and is followed by '=', so
            // "10" is returned.
            index = query.indexOf(parameter, index);
            if (index == -1) {
                return null;
            }

            // Only a whole name counts, not the end of a longer one.
            boolean wholeName = (index == 0 || query.charAt(index - 1) == '&');
            index += parameterLength;

            // A name that ends the query has no '=' after it, so there is no value.
            if (queryLength == index) {
                return null;
            }

            // A name followed by anything but '=' keeps the search going from just past it; only
            // the first whole match is used.
            if (wholeName && query.charAt(index) == '=') {
                index++;
                break;
            }
        } while (true);

        int ampIndex = query.indexOf('&', index);
        String value;
        if (ampIndex == -1) {
            value = query.substring(index);
        } else {
            value = query.substring(index, ampIndex);
        }

        // The value runs up to the next '&' or to the end, and it is decoded only here, after
        // splitting.
        return Uri.decode(value);
    }
}
