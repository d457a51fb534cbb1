/*
 * Stand-in for the Flurry analytics SDK's FlurryAgent: it sends nothing, and keeps the session and
 * the events it was sent in public static fields that a run can read back.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FlurryAgent {
	public static class Event {
		public final String name;
		/** Null when the event was sent without parameters. */
		public final Map<String, String> params;
		public final boolean timed;

		Event(String name, Map<String, String> params, boolean timed) {
			this.name = name;
			this.params = params;
			this.timed = timed;
		}
	}

	public static String apiKey;
	public static boolean sessionOpen;
	public static final List<Event> events = new ArrayList<Event>();
	/** Timed events that were ended, with the parameters sent at the end. */
	public static final List<Event> endedEvents = new ArrayList<Event>();

	public static void setContinueSessionMillis(long millis) {
	}

	public static void setVersionName(String versionName) {
	}

	public static void setLogEnabled(boolean enabled) {
	}

	public static void setLogLevel(int level) {
	}

	public static void setLogEvents(boolean logEvents) {
	}

	public static void onStartSession(Context context, String key) {
		apiKey = key;
		sessionOpen = true;
	}

	public static void onEndSession(Context context) {
		sessionOpen = false;
	}

	public static void logEvent(String name) {
		events.add(new Event(name, null, false));
	}

	public static void logEvent(String name, boolean timed) {
		events.add(new Event(name, null, timed));
	}

	public static void logEvent(String name, Map<String, String> params) {
		events.add(new Event(name, params, false));
	}

	public static void logEvent(String name, Map<String, String> params, boolean timed) {
		events.add(new Event(name, params, timed));
	}

	public static void endTimedEvent(String name) {
		endedEvents.add(new Event(name, null, true));
	}

	public static void endTimedEvent(String name, Map<String, String> params) {
		endedEvents.add(new Event(name, params, true));
	}

	public static int getAgentVersion() {
		return 1;
	}
}
