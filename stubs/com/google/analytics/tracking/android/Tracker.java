// Replacement for the Google Analytics SDK's tracker: each hit is one line in the
// device log (tag "GAv3"), the Measurement Protocol payload that would be sent.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class Tracker {
	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void send(Map<String, String> params) {
		StringBuilder hit = new StringBuilder("v=1&tid=").append(encode(trackingId));
		for (Map.Entry<String, String> field : params.entrySet())
			if (field.getValue() != null)
				hit.append('&').append(field.getKey().replaceFirst("^&", "")).append('=').append(encode(field.getValue()));
		Log.i("GAv3", hit.toString());
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
