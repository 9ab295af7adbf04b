/*
 * Provides per-topic logging helpers. Each public wrapper picks a tag such as OPA, OPA_B5 or
 * OPA_LOCK, optionally prefixes the text, and forwards to the package-private logMsg(tag, message,
 * details). That method's body is empty here, so the calls produce no output. logRAMStatusMsg also
 * builds and returns a memory report, and getConsoleMsg formats WebView console messages.
 */
package com.landeria.onepassword.support;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.webkit.ConsoleMessage;

public class LogUtils {
	/**
	 * All switches are compile-time false, and none is read inside this class.
	 */
	public static final boolean SHOW_LOG = false;
	public static final boolean SHOW_SQL_QUERY = false;
	public static final boolean SHOW_B5_LOG = false;

	static final boolean SHOW_ACCESSIBILITY_LOG = false;
	static final boolean SHOW_ATTACH_LOG = false;
	static final boolean SHOW_AUTOFILL_LOG = false;
	
	static final boolean SHOW_PUBLIC_SUFFIX_LOG = false;
	static final boolean SHOW_MEMORY_INFO = false;

	private static final String MSG_TAG = "OPA";
	private static final String MSG_TAG_B5 = "OPA_B5";
	private static final String MSG_TAG_ACCESSIBILITY = "OPA_ACCESSIBILITY";
	private static final String MSG_TAG_AUTOFILL = "OPA_AUTOFILL";
	private static final String MSG_TAG_ATTACH = "OPA_ATTACH";
	private static final String MSG_TAG_B5_DOC = "OPA_DOC";
	private static final String MSG_TAG_LOCK = "OPA_LOCK";
	private static final String MSG_TAG_FWORK = "OPA_FWORK";
	private static final String MSG_TAG_WATCHTOWER = "OPA_WATCHTOWER";


	public static void logMsg(String message) {
		logMsg(MSG_TAG, message, false);
	}

	public static void logLockMsg(String message) {
		logMsg(MSG_TAG_LOCK, message, false);

	}
	public static void logSqlMsg(String message) {
		logMsg(MSG_TAG,  "QUERY=>" + message, false);
	}

	public static void logB5Msg(String message) {
		logMsg(MSG_TAG_B5, message, false);
	}

	public static void logDuoMsg(String message) {
		// Duo and notifier messages share the B5 tag with a prefix, e.g. "[DUO]=>x" under OPA_B5.
		logB5Msg("[DUO]=>" + message);
	}

	public static void logB5DocMsg(String message) {
		logMsg(MSG_TAG_B5_DOC, message, false);
	}

	public static void logNotifierMsg(String message) {
		logB5Msg("[NTFR]=>" + message);
	}


	public static void logAttachMsg(String message) {
		logMsg(MSG_TAG_ATTACH, message, false);
	}

	public static void logFrameworkMsg(String message) {
		logMsg(MSG_TAG_FWORK, message, false);
	}


	public static void logPublicSuffixMsg(String message) {
		logMsg(MSG_TAG, "SUFFIX=>" + message, false);
	}

	public static void logAccessibilityMsg(String message) {
		logMsg(MSG_TAG_ACCESSIBILITY, message, false);
	}

	public static void logAutofillMsg(String message) {
		logMsg(MSG_TAG_AUTOFILL, message, false);
	}

	public static void logWtMsg(String message) {
			logMsg(MSG_TAG_WATCHTOWER, message, false);
	}

	public static String getConsoleMsg(ConsoleMessage msg, String msgPrefix) {
		return "[CONSOLE:" + msg.messageLevel().name() + "(" + msg.lineNumber()+")]: " + msgPrefix + "=>" + msg.message();
	}
	
	/**
	 * Returns null without querying the system when logDetails is false; otherwise it returns the
	 * same report it passes to logMsg.
	 */
	public static String logRAMStatusMsg(Context ctx, String msg, boolean logDetails) {
		String fullMsg = null;
		if (logDetails) {
				ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
				ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
				activityManager.getMemoryInfo(mi);
				// 0x100000 is 1,048,576 bytes, one MiB; the division truncates, so 1,572,864 bytes
				// reports as 1mb.
				long availableMegs = mi.availMem / 0x100000L;
				long thresholdMegs = mi.threshold / 0x100000L;
				boolean lowMem = mi.lowMemory;
				long totalMegs = mi.totalMem / 0x100000L;

				// First the native heap
				fullMsg = "==MemoryInfo==\n";

				fullMsg += " avail/tresh=" + availableMegs + "mb" + "/" + thresholdMegs + "mb" + " low:" + lowMem + " total:" + totalMegs + "mb" ;
				// This figure divides by 1000, so its kb is decimal, unlike the MiB figures around
				// it.
				fullMsg += " Global alloc size:" + Debug.getGlobalAllocSize()/1000 + "kb";
				// Now the java heap
				Runtime rt = Runtime.getRuntime();
				// Used heap is what the runtime has reserved minus what is free in it; max is the
				// ceiling the heap may grow to.
				long usedMb = (rt.totalMemory() - rt.freeMemory()) / 0x100000L;
				long maxMb = rt.maxMemory() / 0x100000L;
				fullMsg += "\n==Runtime ==\n";

				fullMsg += " used:" + usedMb + "mb max:" + maxMb + "mb free:" + rt.freeMemory()/0x100000L + "mb total:" + rt.totalMemory()/0x100000L + "mb"; 

				logMsg(MSG_TAG, "$$$RAM$$$: " + fullMsg, false);
		}
		return fullMsg;
	}

	 /**
	  * Every wrapper ends here, so output for all tags can be enabled in this one place.
	  */
	 static void logMsg(String tag, String message, boolean logDetails) {
	}

}
