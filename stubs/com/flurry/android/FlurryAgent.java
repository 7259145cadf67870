/*
 * Stand-in for the Flurry analytics client (stubs/): there is no analytics server here. It keeps
 * the session and writes each event, with its parameters, to the Android log under "FlurryAgent".
 * Only the members that the app calls.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";
	private static boolean reportLocation = true;
	private static String apiKey = null;

	private FlurryAgent() {
	}

	public static synchronized void setReportLocation(boolean report) {
		reportLocation = report;
	}

	public static synchronized void onStartSession(Context context, String key) {
		apiKey = key;
		Log.i(TAG, "session started: " + key + ", report location " + reportLocation);
	}

	public static synchronized void onEndSession(Context context) {
		Log.i(TAG, "session ended: " + apiKey);
		apiKey = null;
	}

	public static synchronized void logEvent(String eventId, Map<String, String> parameters) {
		Log.i(TAG, "event " + eventId + " " + parameters + (apiKey == null ? " (no session)" : ""));
	}
}
