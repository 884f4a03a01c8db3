/*
 * Static logging gate with three message categories (general, command, output), each carrying its
 * own bit flag. A message passes only when logging is enabled and its flag is in the level mask,
 * then goes to a registered callback or else to logcat.
 */
package eu.chainfire.libsuperuser;

import android.os.Looper;
import android.util.Log;

public class Logger {
	public static interface LogCallback {
		public void onLog(int priority, String tag, String message);
	}
	
	/**
	 * Starts false, so log drops every message while it stays false.
	 */
	private static boolean enabled = false;
	private static int level = 65535;
	private static LogCallback callback = null;
	private static boolean logcatEnabled = true;
	
	private static void log(int level, String tag, String message) {
		if (!enabled) return;
		// Every bit of the message flag must be set in the mask; with the default mask 65535, flag
		// 4 gives 65535 & 4 == 4, so output lines pass.
		if ((Logger.level & level) == level) {
			if (callback != null) {
				callback.onLog(level, tag, message);
			} else {
				// Builds "[libsuperuser][G] text", adding a space only when the message does not
				// already start with "[" or a space.
				Log.d("libsuperuser", 
					"[libsuperuser]" +
					"[" + tag + "]" +
					(message.startsWith("[") || message.startsWith(" ") ? "" : " ") +
					message
				);
			}
		}
	}
	
	public static void logGeneral(String message) {
		log(1, "G", message);
	}
	
	public static void logCommand(String message) {
		log(2, "C", message);
	}
	
	public static void logOutput(String message) {
		log(4, "O", message);
	}
	
	public static boolean isEnabled() {
		return enabled;
	}
	
	public static boolean isLogcatEnabled() {
		return logcatEnabled;
	}
	
	public static boolean isLoggingActive() {
		return isEnabled() && isLogcatEnabled();
	}
	
	public static boolean isMainThread() {
		// myLooper is null on threads without a looper, so those threads count as not main.
		return Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper();
	}
}
