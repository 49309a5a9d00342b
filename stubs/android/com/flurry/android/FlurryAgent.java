/*
 * Stand-in for Flurry Analytics' com.flurry.android.FlurryAgent. The served Flurry artifacts lack
 * the static members this app calls, so this class offers exactly those and records and sends
 * nothing.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

	private FlurryAgent() {
	}

	public static void setLogEnabled(boolean isEnabled) {
	}

	public static void setLogEvents(boolean logEvents) {
	}

	public static void setLogLevel(int logLevel) {
	}

	public static void init(Context context, String apiKey) {
	}

	public static void onStartSession(Context context) {
	}

	public static void onEndSession(Context context) {
	}

	public static void onError(String errorId, String message, String errorClass) {
	}

	public static void onError(String errorId, String message, Throwable exception) {
	}
}
