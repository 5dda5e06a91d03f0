/*
 * Routes app logging through one switch. The methods d, e, i, v and w map to the android.util.Log
 * levels with the same letters, in overloads with or without a tag and with or without a
 * Throwable.
 */
package net.sylavel.klpga.common.utility;

import android.util.Log;

/**
 * Wrapper over android.util.Log. Every call is skipped when LOG_ENABLED is false. The overloads
 * without a tag log under "sylavel".
 */
public class MLog {
	/**
	 * Nothing in this class reassigns this flag, so logging stays on. It is the single place that
	 * gates every MLog call.
	 */
	private static boolean LOG_ENABLED = true;
	private static final String TAG = "sylavel";

	public static void d(String msg) {
		if (LOG_ENABLED)
			Log.d(TAG, msg);
	}

	public static void d(String msg, Throwable err) {
		if (LOG_ENABLED)
			Log.d(TAG, msg, err);
	}

	public static void d(String strTag, String msg) {
		if (LOG_ENABLED)
			Log.d(strTag, msg);
	}

	public static void d(String strTag, String msg, Throwable err) {
		if (LOG_ENABLED)
			Log.d(strTag, msg, err);
	}

	public static void e(String msg) {
		if (LOG_ENABLED)
			Log.e(TAG, msg);
	}

	public static void e(String msg, Throwable err) {
		if (LOG_ENABLED)
			Log.e(TAG, msg, err);
	}

	public static void e(String strTag, String msg) {
		if (LOG_ENABLED)
			Log.e(strTag, msg);
	}

	public static void e(String strTag, String msg, Throwable err) {
		if (LOG_ENABLED)
			Log.e(strTag, msg, err);
	}

	public static void i(String msg) {
		if (LOG_ENABLED)
			Log.i(TAG, msg);
	}

	public static void i(String msg, Throwable err) {
		if (LOG_ENABLED)
			Log.i(TAG, msg, err);
	}

	public static void i(String strTag, String msg) {
		if (LOG_ENABLED)
			Log.i(strTag, msg);
	}

	public static void i(String strTag, String msg, Throwable err) {
		if (LOG_ENABLED)
			Log.i(strTag, msg, err);
	}

	public static void v(String msg) {
		if (LOG_ENABLED)
			Log.v(TAG, msg);
	}

	public static void v(String msg, Throwable err) {
		if (LOG_ENABLED)
			Log.v(TAG, msg, err);
	}

	public static void v(String strTag, String msg) {
		if (LOG_ENABLED)
			Log.v(strTag, msg);
	}

	public static void v(String strTag, String msg, Throwable err) {
		if (LOG_ENABLED)
			Log.v(strTag, msg, err);
	}

	public static void w(String msg) {
		if (LOG_ENABLED)
			Log.w(TAG, msg);
	}

	/**
	 * Log.w with a Throwable and no message logs only the throwable under the default tag.
	 */
	public static void w(Throwable err) {
		if (LOG_ENABLED)
			Log.w(TAG, err);
	}

	public static void w(String strTag, String msg) {
		if (LOG_ENABLED)
			Log.w(strTag, msg);
	}

	public static void w(String strTag, Throwable err) {
		if (LOG_ENABLED)
			Log.w(strTag, err);
	}

	public static void w(String strTag, String msg, Throwable err) {
		if (LOG_ENABLED)
			Log.w(strTag, msg, err);
	}

	/**
	 * Named w2 because w(String, Throwable) already means tag plus throwable. Here the string is
	 * the message and the default tag is used.
	 */
	public static void w2(String str, Throwable throwable) {
		if (LOG_ENABLED)
			Log.w(TAG, str, throwable);
	}
}
