package com.Fenmeno.shoutomatic.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.Fenmeno.shoutomatic.Constants;
import com.Fenmeno.shoutomatic.R;
import com.Fenmeno.shoutomatic.Shout;
import com.Fenmeno.shoutomatic.User;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/*
 * ShoutOmatic Utilities - Common functions and utilities for ShoutOmatic project
 * 
 */
public final class Utilities {
	
	/** ID of the welcome shout that a new user's Home stream starts with */
	public static final String WELCOME_SHOUT_ID = "4dTNyqAtEeGxsgAwSH5HYAeqeq";
	/** The welcome shout's shouter, as the server sends a user */
	public static final String WELCOME_SHOUTER = "{\"id\": \"shoutteam\", \"full_name\": \"Shout Team\"}";
	
	/**
	 * Debugs a message to the Android Log Tool
	 * @param debugLevel d(ebug), e(rror), i(nformational), w(arning), v(erbose)
	 * @param caller name of the calling class (used by the Log Tool)
	 * @param debugText String of the Message being Logged
	 */
	public static void debug(String debugLevel, String caller, String debugText) {
		if (debugLevel == null || debugLevel == "")
			debugLevel = "d";
		if (caller == null || caller == "")
			caller = "SoM Debug";
		if (debugText == null || debugText == "")
			debugText = "No Debug Message Provided.";
		// Nothing is logged unless Constants.LOCAL_DEV is set. Level "a" maps to Log.wtf, and
		// levels match case-insensitively.
		if (Constants.LOCAL_DEV) {
			if (debugLevel.compareToIgnoreCase("a") == 0) {
				Log.wtf(caller, debugText);
			} else if (debugLevel.compareToIgnoreCase("e") == 0) {
				Log.e(caller, debugText);
			} else if (debugLevel.compareToIgnoreCase("w") == 0) {
				Log.w(caller, debugText);
			}  else if (debugLevel.compareToIgnoreCase("i") == 0) {
				Log.i(caller, debugText);
			} else if (debugLevel.compareToIgnoreCase("d") == 0) {
				Log.d(caller, debugText);
			} else if (debugLevel.compareToIgnoreCase("v") == 0) {
				Log.v(caller, debugText);
			} else {
				// An unknown level is still logged, at error level.
				Log.e(caller, String.format("Unknown Debug Level: %s", debugText));
			}
		}
	}
	
	/**
	 * Debugs a message to the Android Log Tool
	 * @param debugLevel d(ebug), e(rror), i(nformational), w(arning), v(erbose)
	 * @param caller name of the calling class (used by the Log Tool)
	 * @param debugText String of the Message being Logged
	 * @param err Throwable to log to the debugging console
	 */
	public static void debug(String debugLevel, String caller, String debugText, Throwable err) {
		if (debugLevel == null || debugLevel == "")
			debugLevel = "d";
		if (caller == null || caller == "")
			caller = "SoM Debug";
		if (debugText == null || debugText == "")
			debugText = "No Debug Message Provided.";
		// Without a Throwable, this defers to the three-argument overload.
		if (err == null) {
			debug(debugLevel, caller, debugText);
			return;
		}
		if (Constants.LOCAL_DEV) {
			if (debugLevel.compareToIgnoreCase("a") == 0) {
				Log.wtf(caller, debugText, err);
			} else if (debugLevel.compareToIgnoreCase("e") == 0) {
				Log.e(caller, debugText, err);
			} else if (debugLevel.compareToIgnoreCase("w") == 0) {
				Log.w(caller, debugText, err);
			}  else if (debugLevel.compareToIgnoreCase("i") == 0) {
				Log.i(caller, debugText, err);
			} else if (debugLevel.compareToIgnoreCase("d") == 0) {
				Log.d(caller, debugText, err);
			} else if (debugLevel.compareToIgnoreCase("v") == 0) {
				Log.v(caller, debugText, err);
			} else {
				Log.e(caller, String.format("Unknown Debug Level: %s", debugText, err));
			}
		}
	}
	
	/**
	 * Creates a graphical PopUp Message on the screen
	 * @param context Context of the message (Activity or Application)
	 * @param message String of Message being presented
	 * @param backgroundResource Resource ID of drawable to use as background (default = R.drawable.btn_orange_matte)
	 * @param stringTextSize Text Size of the message 
	 * @param fontColor Color of font for the text
	 */
	public static void graphicalToast(Context context, String message, Integer backgroundResource, String stringTextSize, Integer fontColor) {
		int background = (backgroundResource != null ? backgroundResource : R.drawable.btn_orange_matte);
		String sTextSize = (stringTextSize != null ? stringTextSize : "16");
		int fColor = (fontColor != null ? fontColor : Color.WHITE);
		float textSize = 16;
		// A text size that cannot be parsed keeps the default of 16.
		try {
			textSize = Float.valueOf(sTextSize);
		} catch (Exception e) {
			// Ignoring because it just means stringTextSize was not a valid number, so keep the size at 16
		}
	    
		if (context != null && message != null) {
			Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
		    // Centers the toast and halves its default offsets.
		    toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
		    TextView myTextView = new TextView(context);
			myTextView.setBackgroundResource(background);
			myTextView.setTextColor(fColor);
			myTextView.setTextSize(textSize);
			// Padding is in pixels: 5 left and right, 15 top and bottom.
			myTextView.setPadding(5, 15, 5, 15);
			myTextView.setText(message);
			
			toast.setView(myTextView);
			toast.show();
		} else {
			debug("e", "ShoutOmatic Toast", "Context or Message received is null!");
		}
	}
	
	/**
	 * Shows a string resource as a graphical toast
	 * @param context Context of the message, nothing is shown when it is null
	 * @param messageID Resource ID of the string to show
	 */
	public static void graphicalError(Context context, int messageID) {
		graphicalToast(context, context != null ? context.getString(messageID) : null, null, null, null);
	}
	
	/**
	 * Puts the welcome shout at the top of a new user's first shouts, unless it is there already
	 * @param shouts Shouts fetched so far
	 * @return the same list, holding the welcome shout
	 */
	public static ArrayList<Shout> createWelcomeShout(ArrayList<Shout> shouts) throws JSONException {
		for (Shout shout : shouts) {
			if (WELCOME_SHOUT_ID.equals(shout.getShoutID()))
				return shouts;
		}
		shouts.add(0, new Shout(WELCOME_SHOUT_ID, new User(new JSONObject(WELCOME_SHOUTER)), "Welcome!", null, null, null, null, null, null, null));
		return shouts;
	}
	
	/**
	 * Fills a stream row (fragment_stream_item) with a shout: creator, title, avatar and the
	 * location, picture, link and reply indicators
	 * @param row Row view to fill, new or recycled
	 * @param shout Shout to show
	 * @param activity Activity showing the row
	 * @param isReplyList true in a list of replies, where the reply indicator is not shown
	 * @return the filled row
	 */
	public static View createSimpleListWithShout(View row, Shout shout, Activity activity, boolean isReplyList) {
		User creator = shout.getCreator();
		((TextView) row.findViewById(R.id.name)).setText(creator != null ? creator.getUsername() : null);
		((TextView) row.findViewById(R.id.title)).setText(shout.getShoutName());
		ImageLoader imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited())
			imageLoader.init(ImageLoaderConfiguration.createDefault(activity.getApplicationContext()));
		imageLoader.displayImage(creator != null ? creator.getAvatarURL() : null, (ImageView) row.findViewById(R.id.userThumbnail));
		showIf(row, R.id.locationIsActive, shout.getLocation() != null);
		showIf(row, R.id.pictureIsActive, shout.getImage() != null);
		showIf(row, R.id.shoutURLIsActive, notNullString(shout.getRedirectURL()));
		showIf(row, R.id.shoutReplyIsActive, !isReplyList && shout.getReplyTo() != null);
		return row;
	}
	
	private static void showIf(View row, int viewID, boolean visible) {
		row.findViewById(viewID).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * Loads (creates) a ProgressDialog object and shows it
	 * @param curContext		Current Context of the activity calling this
	 * @return                  ProgressDialog object processing in the background
	 */
	public static ProgressDialog createProgressDialog(Context curContext) {
		// Returns null if the dialog cannot be built or shown. closeProgressDialog accepts null, so
		// the result can be passed to it directly.
		ProgressDialog loadingDialog = null;
		try {
			loadingDialog = new ProgressDialog(curContext);
			loadingDialog.setIndeterminate(true);
			loadingDialog.setMessage("Loading, please wait.");
			loadingDialog.show();
		} catch(Exception e) {
			Utilities.debug("e", "ShoutOmatic Progress Dialog", e.getMessage());
		}
		return loadingDialog;
	}
	
	/*
	 * Simple method to safely close a launched ProgressDialog
	 */
	public static void closeProgressDialog(ProgressDialog loadingDialog) {
		// Dismissing a dialog that is not showing is skipped. Any exception from dismiss is
		// swallowed.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			try {
				loadingDialog.dismiss(); 
			} catch (Exception e) {
				// Fail silently
			}
		}
	}
	
	/**
	 * Converts a Duration of Seconds into a Time String (XX:XX:XX) format
	 * @param myDuration Integer of number of Seconds to convert to String Time
	 * @return String value of Time Duration in XX:XX:XX format
	 */
	public static String convertDurationToTime(int myDuration) {
		String myTime = null;
		int hrs = 0;
		int min = 0;
		int sec = 0;
		int mathDuration = myDuration;
		// Whole hours are peeled off first, then whole minutes, and the remainder is seconds. For
		// example, 3725 gives 1 h, 2 min, 5 s and "01:02:05", 125 gives "02:05", and 45 gives
		// "00:45".
		if (mathDuration >= 3600) {
			do {
				mathDuration -= 3600;
				hrs++;
			} while (mathDuration >= 3600);
		}
		if (mathDuration >= 60) {
			do {
				mathDuration -= 60;
				min++;
			} while (mathDuration >= 60);
		}

		sec = mathDuration;
		if (hrs > 0) 
			myTime = String.format("%02d", hrs);
		// The minutes field is written whenever hours are present, so 3605 becomes "01:00:05"
		// rather than "01:05".
		if (min > 0 || hrs > 0) {
			if (myTime == null)
				myTime = String.format("%02d", min);
			else
				myTime = myTime + String.format(":%02d", min);
		}
		if (myTime == null)
			myTime = String.format("00:%02d", sec);
		else 
			myTime = myTime + String.format(":%02d", sec);
		
		return myTime;
	}
	
	/**
	 * Returns the android id of the action bar home button
	 */
	public static int getHomeIfAvailable() {
		return android.R.id.home;
	}
	
	/**
	 * Repairs ShoutOmatic domain names based on development mode
	 * @param mURL Android base URL (relative or absolute) to Fix for Production or Development
	 * @return Fixed URL (HTTPS and Development Domains, etc.
	 */
	public static String fixShoutomaticURLs(String mURL) {
		String iReturnURL = mURL;
		if (Constants.API_URL.toLowerCase().indexOf("://USERNAME:PASSWORD@test.service.example") > 0) {
			String tURL = "://test.service.example";
			int iCheck = mURL.toLowerCase().indexOf(tURL);
			// Any other position, including a relative path, returns mURL unchanged.
			if (iCheck > 3 && iCheck < 6) // accounts for HTTP, HTTPS as positions 4 and 5, relative paths excluded
				iReturnURL = mURL.replace(tURL, "://USERNAME:PASSWORD@test.service.example");
		} 
		return iReturnURL;
	}

	/**
	 * format a URL string for use with ShoutOmatic server
	 * @param mBaseURL - Base ShoutOmatic Web Service API URL to call
	 * @param mLimit - Limit of items to return from server
	 * @param mBefore - Date Time to receive items before (items before a given time)
	 * @param mAfter - Date Time to receive items after (items after a given time)
	 * @return Full URL including version, device and paging parameters
	 */
	public static String formatURLString(String mBaseURL, Integer mLimit, String mBefore, String mAfter) {
		String iBeforeDate = "";
		String iAfterDate = "";
		if (mBefore != null)
			iBeforeDate = String.format("&before=%s", mBefore);
		if (mAfter != null)
			iAfterDate = String.format("&after=%s", mAfter);
		String shoutOmaticURL;
		if (mLimit != null) // Sending limit if defined
			shoutOmaticURL = String.format("%s%s?limit=%d&version=%s&device=%s%s%s", Constants.API_URL, mBaseURL, (mLimit > 0 ? mLimit : 10), "1.4", encodeURLString(Constants.PHONE_MODEL), iBeforeDate, iAfterDate);
		else // No limit
			shoutOmaticURL = String.format("%s%s?version=%s&device=%s%s%s", Constants.API_URL, mBaseURL, "1.4", encodeURLString(Constants.PHONE_MODEL), iBeforeDate, iAfterDate);
		return shoutOmaticURL;
	}
	
	/** 
	 * Convenience function to check a string object to make sure it isn't set to null
	 * @param myString string to test
	 * @return true if string doesn't contain null or empty string false otherwise
	 */
	public static Boolean notNullString(String myString) {
		// The literal text "null", as serialized by some servers, is treated the same as a missing
		// value.
		if (myString != null && !myString.equals("") && !myString.equals("null"))
			return true;
		else 
			return false;
	}

	/** 
	 * Convenience function to check for Internet connectivity (using a passed Context, use Either Curent Activity or app context)
	 * @param curContext Android Application Context to use (either current Activity or Application Context)
	 * @return true if connected to the Internet, false otherwise
	 */
    public static final boolean isNetworkConnected(Context curContext) {
    	  ConnectivityManager connectivityManager = (ConnectivityManager) curContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    	  NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    	  // No active network means no connectivity, so the full network list is not checked.
    	  if (activeNetworkInfo == null) {
    		  Utilities.graphicalToast(curContext, "No network connections are available at this time, please try again later.", null, null, null);
  	    } else {
    	    NetworkInfo[] NetInfoArr = connectivityManager.getAllNetworkInfo();
    	    if (NetInfoArr != null) {
    	    	for (int i = 0; i < NetInfoArr.length; i++) {
    	    		// Returns true at the first network in the CONNECTED state. Both failure paths
    	    		// show a toast, so curContext must be able to display one.
    	    		if (NetInfoArr[i].getState() == NetworkInfo.State.CONNECTED) {
    	    			Utilities.debug("e", "shoutomatic", "Connected to Internet!");
    	    			return true;
    	    		}
    	    	}
    	    }
    	    Utilities.graphicalToast(curContext, "No network connections are available at this time, please try again later or check your internet connection.", null, null, null);
    	  }
    	  return false;
    }
    
    /**
     * Encodes a string so that it can be used in a URL
     * @param str String to encode
     * @return Encoded String
     */
    public static final String encodeURLString(String str) {
    	String iString = "";
    	
		try {
			// Returns an empty string if UTF-8 is reported unsupported.
			iString = URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	return iString;
    }
    
	/**
	 * Simple method for determine if certain Intents are supported
	 * @param context Context from which to perform this operation
	 * @param action Action to check for support on this device
	 * @return true if supported, false otherwise
	 */
    public static boolean isIntentAvailable(Context context, String action) {
	    final PackageManager packageManager = context.getPackageManager();
	    final Intent intent = new Intent(action);
	    // MATCH_DEFAULT_ONLY limits matches to activities that accept CATEGORY_DEFAULT, which is
	    // what startActivity with an implicit intent resolves to.
	    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    return list.size() > 0;
	}

    /**
     * Truncates a String object to its first maxChars - 4 characters followed by "..." when it is too long
     * @param myString An Android String Object to work with
     * @param maxChars maximum number of characters to keep
     * @return Newly truncated String object
     */
    public static String truncateString(String myString, int maxChars) {
    	String finalString = "";
    	// A limit of 3 or below would leave no room for the ellipsis, so it falls back to 50.
    	if (maxChars <= 3)
    		maxChars = 50;
    	
    	if (myString != null && myString.length() > 0) {
    		if (myString.length() < maxChars) {
    			finalString = myString;
    		} else {
    			// A string of exactly maxChars characters is also cut. For example, maxChars 10
    			// with a 12-character input keeps 6 characters plus "...", 9 in total.
    			finalString = String.format("%s...", myString.substring(0, (maxChars - 4)));
    		}
    	}
    	return finalString;
    }
    
    /**
     * Capitalizes a String
     * @param s String to capitalize
     * @return Capitalize One word String
     */
    private static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			// Only the first character changes, and the rest of the string is kept as is.
			return Character.toUpperCase(first) + s.substring(1);
		}
    }

    /**
     * Convenience function to check if External Storage is Writeable
     * @param context Current Activity Context
     * @return true if writeable, false otherwise
     */
    public static boolean canWriteExternalStorage(Context context) {
	    boolean mExternalStorageAvailable = false;
	    boolean mExternalStorageWriteable = false;
	    String state = Environment.getExternalStorageState();

	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        // We can read and write the media
	        mExternalStorageAvailable = mExternalStorageWriteable = true;
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        // We can only read the media
	        mExternalStorageAvailable = true;
	        mExternalStorageWriteable = false;
	        // A read-only card shows this toast and also the general one below.
	        Utilities.graphicalToast(context, "Write permission not granted for SD card", null, null, null);
	    } 
	    if (!mExternalStorageAvailable || !mExternalStorageWriteable) {
	    	Utilities.graphicalToast(context, "SD card not present or not available", null, null, null);
	    }
	    return (mExternalStorageAvailable && mExternalStorageWriteable);
    }

    /**
     * Reads a file and returns it as a String
     * @param fileName file name (with full file path, present working directory is not assumed)
     * @return file contents returned as String
     */
    public static String readFile(String fileName) throws IOException {
    	  Reader reader = new FileReader(fileName);

    	  StringBuilder sb = new StringBuilder();
    	  char[] buffer = new char[16384];
    	  int len = 0;
    	  // read returns -1 at end of stream, which ends the loop. The whole file is held in
    	  // memory.
    	  while ((len = reader.read(buffer)) > 0) {
    	    sb.append(buffer,0,len);
    	  }
    	  reader.close();
    	  return(sb.toString());
    }
    
    /**
     * Waits 3.5 seconds on a background thread, then sends the user to the home screen and finishes the activity
     * @param currentActivity Activity to finish
     * @param timer unused
     */
	public static void exitApp(final Activity currentActivity, final int timer) {
	      Thread timerThread = new Thread() {
	         public void run() {
	            try {
	               int timeToGo = 0;
	               // Sleeps in 100 ms steps up to 3500 ms. The finally block runs even after an
	               // interrupt, so the home screen is launched and the activity finished either
	               // way.
	               while (timeToGo < 3500) {
	                  sleep(100);
	                  timeToGo += 100;
	               }
	            } catch (InterruptedException e) {
	               // Interrupted, exit right away
	            } finally {
                   Intent homeIntent = new Intent(Intent.ACTION_MAIN);
           	       homeIntent.addCategory( Intent.CATEGORY_HOME );
           	       homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                   currentActivity.startActivity(homeIntent);
                   currentActivity.finish();
	            }
	         }
	      };
	      timerThread.start();
	}
    
	/**
	 * Creates a device name for reporting in ShoutOmatic API
	 * @return String value of device brand/model/os
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		String osVersion = android.os.Build.VERSION.RELEASE;
		// When the model already starts with the manufacturer name, the name is not repeated and
		// the OS version is left out.
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model + " " + osVersion;
		}
	}
	
	/**
	 * Safely clears the error listener of a MediaPlayer Object, stops it and releases its resources
	 * @param thisPlayer A MediaPlayer object reference to stop and release
	 */
	public static void shutdownMediaPlayer(MediaPlayer thisPlayer) {
	  	if (thisPlayer != null) {
	  		// Each step has its own try so that a failure in stop still lets release run.
	  		try { thisPlayer.setOnErrorListener(null); } catch (Exception e) { }
	  		try { thisPlayer.stop(); } catch (Exception e) { }
	  		try { thisPlayer.release(); } catch (Exception e) { }
    	}
	}
	
	/**
	 * Recycles a bitmap and requests garbage collection
	 * @param bm Bitmap object reference to clear
	 */
	public static void clearBitmap(Bitmap bm) {
		// bm must not be null, and the bitmap cannot be drawn after recycle.
		bm.recycle();
		System.gc();
	}
	
	public static float getDisplayScaleFactor(Context ctx) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		return metrics.density;
	}
	
	public static int getAdjustedScreenSize(Context ctx) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		int dScreenWidth = metrics.widthPixels;
		int dScreenHeight = metrics.heightPixels;
		float densityMultiplier = metrics.density;
		// Converts to density-independent pixels and returns the shorter side. For example,
		// 720x1280 at density 2.0 gives min(360, 640) = 360.
		float dpW = dScreenWidth / densityMultiplier;
		float dpH = dScreenHeight / densityMultiplier;
		return Math.round(Math.min(dpW, dpH));
	}
	
	public static double getFreeMemory() {
		double myMaxMemory = Runtime.getRuntime().maxMemory();
		double myHeapSize = Runtime.getRuntime().totalMemory();
		double myHeapRemaining = Runtime.getRuntime().freeMemory();
		double myNativeMemory = Debug.getNativeHeapAllocatedSize();
		// Free memory is the max heap less the heap in use (total minus free) and the native
		// allocation. For example, 64 MB max with 20 MB total, 5 MB free and 10 MB native gives 64
		// - (15 + 10) = 39 MB.
		double iFree = myMaxMemory - ((myHeapSize - myHeapRemaining) + myNativeMemory);
		return iFree;
	}
	
	/** Check if this device has a camera */
	public static boolean checkCameraHardware(Context context) {
	    if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
	        // this device has a camera
	        return true;
	    } else {
	        // no camera on this device
	        return false;
	    }
	}
	
	/**
	 * Translates a UTC String Date (in ISO-8601 format) into a Date Object
	 * @param sDateTimeUTC String containing UTC Date
	 * @return Date object to be used by Java, otherwise null if unable to parse UTC String
	 */
	public static Date getDateFromUTCString(String sDateTimeUTC) {
   		Date newDate = null;
   		DateFormat df;
   		// The 'Z' is matched as literal text, and the zone is fixed to UTC, so the string is read
   		// as UTC whatever the device zone is. A new formatter per call avoids sharing
   		// SimpleDateFormat, which is not thread-safe, between threads.
   		df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
   		df.setTimeZone(TimeZone.getTimeZone("Zulu"));
   		try {
   			newDate = df.parse(sDateTimeUTC);
   		} catch (ParseException e) {
   			// unparseable date, null is returned
   		}
   		return newDate;
	}
	
	/**
	 * Converts a normal Date Object in Java to a UTC/GMT String to be sent to server
	 * @param myDate Date Object to convert
	 * @return UTC String in ISO-8601 format, otherwise null if myDate is null
	 */
	public static String getUTCStringFromDate(Date myDate) {
		String myDateString = null;
   		if (myDate != null) {
   			DateFormat df;
   			// The output is always in UTC, for example "2020-01-02T03:04:05Z", regardless of the
   			// device time zone.
   			df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
   			df.setTimeZone(TimeZone.getTimeZone("Zulu"));
   			myDateString = df.format(myDate);
   		}
   		return myDateString;
	}
	
	/**
	 * Converts a Java Date Object into a String for any particular format
	 * @param myDate Date Object to convert
	 * @param dateFormat SimpleDateFormat compliant String that tells Java how to format the date
	 * @return String form of the date passed in the format provided
	 */
	public static String getFormattedDateString(Date myDate, String dateFormat) {
		String myDateString = null;
   		if (myDate != null) {
   			DateFormat df;
   			// Formats in the device's default time zone, unlike the UTC helpers above.
   			df = new SimpleDateFormat(dateFormat);
   			myDateString = df.format(myDate);
   		}
   		return myDateString;
	}
	
	/**
	 * Fetches Image Orientation as returned by ImageMedia
	 * @param context Context used to get the ContentResolver
	 * @param photoUri Uri of the image to query
	 * @return orientation of the single matching row, -1 if there isn't exactly one row
	 */
	public static int getImageOrientation(Context context, Uri photoUri) {
	    Cursor cursor = context.getContentResolver().query(photoUri,
	            new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);

	    // Any result other than exactly one row gives -1. Otherwise the orientation of that row
	    // is returned.
	    if (cursor.getCount() != 1) {
	        cursor.close();
	        return -1;
	    }

	    cursor.moveToFirst();
	    int orientation = cursor.getInt(0);
	    cursor.close();
	    return orientation;
	}
	
	/**
	 * Gets the Orientation of the Back Facing Camera
	 * @return orientation of the back facing camera in degrees, 0 if none is found
	 */
	public static int getBackCameraOrientation() {
		int myCams = 0;
		try {
			myCams = android.hardware.Camera.getNumberOfCameras();
		} catch (NoSuchMethodError e) {
			Camera supportCamera = Camera.open();
			if ( supportCamera != null ) {
				supportCamera.release();
			}
		}
		Integer iReturn = 0;
		// Camera.CameraInfo and getCameraInfo only exist from API level 9, so levels 8 and below
		// report 0 without querying. When several back-facing cameras exist, the last one in the
		// loop wins.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
			return iReturn;
		} else {
			for (int i = 0; i < myCams; i++) {
				android.hardware.Camera.CameraInfo cam =  new android.hardware.Camera.CameraInfo();
				android.hardware.Camera.getCameraInfo(i, cam);
				if (cam != null) {
					if (cam.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
						iReturn = cam.orientation;
					} 
				}
			}
		}
		return iReturn;
	}
	
	/**
	 * Creates a new, uniquely named image file in the public Pictures/ShoutOmatic directory
	 * @param forceCreate unused
	 * @return A File Handle to the new image file
	 */
	public static File createNewImageFileHandle(Boolean forceCreate) throws IOException {
	    File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ShoutOmatic");
	    storageDir.mkdirs();
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    // createTempFile adds its own unique digits to the prefix, so two calls in the same second
	    // still get distinct files.
	    File imageFileHandle = File.createTempFile( "image_" + timeStamp, ".jpg", storageDir );
		return imageFileHandle;
	}
	
	/**
	 * Adds a file to the media library
	 * @param contentResolver ContentResolver of the calling activity
	 * @param base MediaStore table to add to
	 * @param values Columns of the new row, with the file path as DATA
	 * @return Uri of the new row, null when the library refuses it (Android 10 and later refuse a
	 * file path)
	 */
	public static Uri insertIntoMediaLibrary(ContentResolver contentResolver, Uri base, ContentValues values) {
		try {
			return contentResolver.insert(base, values);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
	
	/**
	 * Saves an Image to a File and adds it to the MediaStore
	 * @param contentResolver ContentResolver used to insert the image into the MediaStore
	 * @param bmp Bitmap to save
	 * @param imageFileName File to write to, a new one is created if null
	 * @return the File the image was written to
	 */
    public static File saveImage(ContentResolver contentResolver, Bitmap bmp, File imageFileName) {
		OutputStream fOut = null;
		try {
			if (imageFileName == null)
				imageFileName = createNewImageFileHandle(false);
			fOut = new FileOutputStream(imageFileName);
			// PNG is lossless, so the quality value 85 is ignored by Bitmap.compress.
			bmp.compress(Bitmap.CompressFormat.PNG, 85, fOut);
			fOut.close();
			// The stream is closed before the MediaStore insert so the file is complete when it is
			// read.
			MediaStore.Images.Media.insertImage(contentResolver, imageFileName.getAbsolutePath(), imageFileName.getName(), imageFileName.getName());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// Every failure is only printed. The returned File may then be incomplete, or null if
			// no handle could be created.
			e.printStackTrace();
		}		
		return imageFileName;
    }
	
}
