/*
 * Stand-in for Google Analytics v3, which no registry serves: it keeps the hits it is given in
 * memory and sends nothing. See README.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
	private final Map<String, String> mMap = new HashMap<String, String>();

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		MapBuilder builder = new MapBuilder();
		builder.mMap.put("&t", "event");
		builder.mMap.put("&ec", category);
		builder.mMap.put("&ea", action);
		builder.mMap.put("&el", label);
		if (value != null)
			builder.mMap.put("&ev", value.toString());
		return builder;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(mMap);
	}
}
