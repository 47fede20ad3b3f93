/*
 * Holds the app-wide values, filled once when the class loads. The device name, home item id and
 * camera orientation are computed by Utilities in static initializers, and the error-report
 * directory is resolved against external storage.
 */
package com.Fenmeno.shoutomatic;

import android.os.Environment;

import com.Fenmeno.shoutomatic.util.Utilities;

/**
 * Values shared by the whole app. API_URL is the server's .../api/private/ base; the
 * "shoutomatic.api_url" setting (a system property) points it at another server.
 */
public final class Constants {
	public static final boolean LOCAL_DEV = false;

	/**
	 * This field is not final, so code can point it at another server at run time.
	 */
	public static String API_URL = System.getProperty("shoutomatic.api_url", "https://voiceapp.example/api/private/");

	public static final String PHONE_MODEL = Utilities.getDeviceName();
	public static final int ANDROID_HOME = Utilities.getHomeIfAvailable();
	public static final int CAMERA_ORIENTATION = Utilities.getBackCameraOrientation();
	/**
	 * The leading dot makes the report directory hidden. Crash reports are written here and listed
	 * by the profile screen.
	 */
	public static final String ERROR_LOG_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.shoutomatic_errors";

	public static final double DEFAULT_LAT = 40.7128;
	public static final double DEFAULT_LNG = -74.0060;

	public enum ShoutStreamType { kHomeShoutStream, kprofileListShoutStream }

	public enum ShoutMessageType { SHOUT_TEXT }
}
