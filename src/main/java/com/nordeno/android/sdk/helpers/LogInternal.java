/*
 * Forwards messages to the Android log under one fixed tag, with shortcut methods for the info,
 * error, warning and debug levels.
 */
package com.nordeno.android.sdk.helpers;

import android.util.Log;

/**
 * Logging helper
 */
public class LogInternal {

	public final static String TAG = "NordenoSDK";
	public static void log(String sMessage) {
		log(sMessage, Log.INFO);
	}

	public static void error(String sMessage) {
		log(sMessage, Log.ERROR);
	}

	public static void warn(String sMessage) {
		log(sMessage, Log.WARN);
	}

	public static void debug(String sMessage) {
		log(sMessage, Log.DEBUG);
	}

	public static void log(String sMessage, int iType) {
		// Concatenating with an empty string turns a null message into the text null; any level
		// other than these five, such as Log.ASSERT, drops the message.
		switch (iType) {
		case Log.VERBOSE:
			Log.v(TAG, "" + sMessage);
			break;
		case Log.DEBUG:
			Log.d(TAG, "" + sMessage);
			break;
		case Log.INFO:
			Log.i(TAG, "" + sMessage);
			break;
		case Log.WARN:
			Log.w(TAG, "" + sMessage);
			break;
		case Log.ERROR:
			Log.e(TAG, "" + sMessage);
			break;
		default:
			break;
		}

	}

}
