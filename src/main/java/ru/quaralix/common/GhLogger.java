package ru.quaralix.common;

import android.util.Log;

/**
 * The app's log, written to android.util.Log.
 */
public class GhLogger {
	public static void log(String tag, String message) {
		// Info level, with tag and message passed through unchanged.
		Log.i(tag, message);
	}
}
