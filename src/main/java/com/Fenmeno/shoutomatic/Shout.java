/*
 * Holds one shout from the shout service and carries it between Android components. The JSON
 * constructor reads each known key only when it is present, and recurses into replies and the
 * replied-to shout. The second constructor builds a shout from values the caller already has.
 * writeToParcel and the Parcel constructor must keep the same field order, because CREATOR
 * rebuilds shouts, nested replies included, by reading in that order. toggleIsFavorite flips the
 * flag locally at once and sends the new value on a background thread, while stringForShoutDate
 * turns the parsed creation time into a relative age.
 */
package com.Fenmeno.shoutomatic;

import android.os.Parcel;
import android.os.Parcelable;

import com.Fenmeno.shoutomatic.util.Utilities;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Shout implements Parcelable {
	/**
	 * Keys read by the JSON constructor; the "created" key and the image sub-keys "preview" and
	 * "shout_stream" are written inline there.
	 */
	private static final String NAME_CREATOR = "creator";
	private static final String NAME_SHOUT_TYPE = "shout_type";
	private static final String NAME_FULL_URL = "full_url";
	private static final String NAME_HAS_REPLIED = "has_replied";
	private static final String NAME_IMAGE = "image";
	private static final String NAME_IS_FAVORITE = "is_favorite";
	private static final String NAME_IS_TEXT = "text_only";
	private static final String NAME_LENGTH = "length";
	private static final String NAME_LOCATION = "location";
	private static final String NAME_METRICS = "metrics";
	private static final String NAME_MP3_URL = "mp3_url";
	private static final String NAME_POST_SHOUT_REDIRECT = "post_shout_redirect";
	private static final String NAME_REDIRECT_URL = "redirect_url";
	private static final String NAME_REPLIES = "replies";
	private static final String NAME_REPLY_TO = "reply_to";
	private static final String NAME_SHORT_URL = "short_url";
	private static final String NAME_SHOUT_ID = "shout_id";
	private static final String NAME_SHOUT_NAME = "shout_name";

	private User mCreator;
	String mShoutType;
	String mFullURL;
	boolean mHasReplied;
	String mImage;
	boolean mIsFavorite;
	boolean mIsText;
	/**
	 * Read with getInt, so a fractional length in the JSON keeps only its whole part.
	 */
	float mLength;
	Location mLocation;
	Metrics mMetrics;
	String mMP3URL;
	String mRedirectURL;
	ArrayList<Shout> mReplies;
	Shout mReplyTo;
	String mShortURL;
	String mShoutID;
	String mShoutName;
	/**
	 * Stays null when "created" is missing or fails to parse.
	 */
	Date mShoutDate;
	/**
	 * Comes from the image object's "shout_stream" key, while mImage comes from "preview".
	 */
	String mThumb;

	/**
	 * Every read sits in one try block, so a JSONException on any key (a wrong type, or a nested
	 * object without a required key) stops parsing there. Later fields keep their defaults, and
	 * the exception is only logged. If the failure comes before the replies list is created,
	 * mReplies stays null.
	 */
	public Shout(JSONObject dictionary) {
		try {
			if (dictionary.has(NAME_CREATOR)) {
				mCreator = new User(dictionary.getJSONObject(NAME_CREATOR));
			}

			if (dictionary.has(NAME_SHOUT_TYPE)) {
				mShoutType = dictionary.getString(NAME_SHOUT_TYPE);
			}

			if (dictionary.has(NAME_FULL_URL)) {
				mFullURL = dictionary.getString(NAME_FULL_URL);
			}

			if (dictionary.has(NAME_HAS_REPLIED)) {
				mHasReplied = dictionary.getBoolean(NAME_HAS_REPLIED);
			}

			// The key can be present but hold JSON null, and getJSONObject throws on null, so both
			// checks are needed.
			if (dictionary.has(NAME_IMAGE)
					&& !dictionary.isNull(NAME_IMAGE)) {
				JSONObject image = dictionary.getJSONObject(NAME_IMAGE);
				// isNull is also true for a missing key, so absent sub-keys leave mImage and
				// mThumb null.
				if (!image.isNull("preview")) {
					mImage = image.getString("preview");
				}
				if (!image.isNull("shout_stream")) {
					mThumb = image.getString("shout_stream");
				}
			}

			if (dictionary.has(NAME_IS_FAVORITE)) {
				mIsFavorite = dictionary.getBoolean(NAME_IS_FAVORITE);
			}

			if (dictionary.has(NAME_IS_TEXT)) {
				mIsText = dictionary.getBoolean(NAME_IS_TEXT);
			}

			if (dictionary.has(NAME_LENGTH)) {
				mLength = dictionary.getInt(NAME_LENGTH);
			}

			if (dictionary.has(NAME_LOCATION)
					&& !dictionary.isNull(NAME_LOCATION)) {
				mLocation = new Location(dictionary.getJSONObject(NAME_LOCATION));
			}

			if (dictionary.has(NAME_METRICS)
					&& !dictionary.isNull(NAME_METRICS)) {
				mMetrics = new Metrics(dictionary.getJSONObject(NAME_METRICS));
			}

			if (dictionary.has(NAME_MP3_URL)) {
				mMP3URL = dictionary.getString(NAME_MP3_URL);
			}

			// Must be an object with a redirect_url key, or the JSONException ends parsing.
			if (dictionary.has(NAME_POST_SHOUT_REDIRECT)) {
				mRedirectURL = dictionary.getJSONObject(
						NAME_POST_SHOUT_REDIRECT).getString(NAME_REDIRECT_URL);
			}

			// Created before the key check, so a shout without "replies" gets an empty list rather
			// than null.
			mReplies = new ArrayList<Shout>();
			if (dictionary.has(NAME_REPLIES)) {
				JSONArray replies = dictionary.getJSONArray(NAME_REPLIES);
				for (int i = 0; i < replies.length(); i++) {
					// Each reply goes through this same constructor, so replies can carry their
					// own replies.
					mReplies.add(new Shout(replies.getJSONObject(i)));
				}
			}

			if (dictionary.has(NAME_REPLY_TO)
					&& !dictionary.isNull(NAME_REPLY_TO)) {
				JSONObject replyTo = dictionary.getJSONObject(NAME_REPLY_TO);
				// An empty object {} has no keys and leaves mReplyTo null rather than producing a
				// blank Shout.
				if (replyTo.keys().hasNext()) {
					mReplyTo = new Shout(replyTo);
				}
			}

			if (dictionary.has(NAME_SHORT_URL)) {
				mShortURL = dictionary.getString(NAME_SHORT_URL);
			}

			if (dictionary.has(NAME_SHOUT_ID)) {
				mShoutID = dictionary.getString(NAME_SHOUT_ID);
			}

			if (dictionary.has(NAME_SHOUT_NAME)) {
				mShoutName = dictionary.getString(NAME_SHOUT_NAME);
			}

			if (dictionary.has("created")) {
				// The Z is quoted, so it is matched as literal text and the zone comes from
				// setTimeZone: every timestamp is read as UTC.
				SimpleDateFormat format = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
				format.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
				try {
					mShoutDate = format.parse(dictionary.getString("created"));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

		} catch (JSONException e) {
			Utilities.debug("a", "Shout Parser", e.getMessage(), e);
		}
	}

	/**
	 * A shout known so far only by its ID and what the caller has of it; the message type tells a
	 * text-only shout.
	 */
	public Shout(String shoutID, User creator, String shoutName, String mp3URL, String image,
			String thumb, String redirectURL, Location location,
			Constants.ShoutMessageType messageType, Date shoutDate) {
		mShoutID = shoutID;
		mCreator = creator;
		mShoutName = shoutName;
		mMP3URL = mp3URL;
		mImage = image;
		mThumb = thumb;
		mRedirectURL = redirectURL;
		mLocation = location;
		mIsText = messageType == Constants.ShoutMessageType.SHOUT_TEXT;
		mShoutDate = shoutDate;
		// Fields not passed here (type, full and short URLs, metrics, reply target, length, flags)
		// keep their defaults.
		mReplies = new ArrayList<Shout>();
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. mShoutType and mThumb are not
	 * in the parcel, so a shout rebuilt this way has them null.
	 */
	public Shout(Parcel source) throws JSONException {
		mCreator = source.readParcelable(User.class.getClassLoader());
		mFullURL = source.readString();
		// Booleans travel as a byte of 1 or 0.
		mHasReplied = source.readByte() == 1;
		mImage = source.readString();
		mIsFavorite = source.readByte() == 1;
		mIsText = source.readByte() == 1;
		mLength = source.readFloat();
		mLocation = source.readParcelable(Location.class.getClassLoader());
		mMetrics = source.readParcelable(Metrics.class.getClassLoader());
		mMP3URL = source.readString();
		mRedirectURL = source.readString();
		mReplies = new ArrayList<Shout>();
		// Nested replies are rebuilt through CREATOR, which calls this constructor again for each
		// one.
		source.readTypedList(mReplies, CREATOR);
		mReplyTo = source.readParcelable(Shout.class.getClassLoader());
		mShortURL = source.readString();
		mShoutID = source.readString();
		mShoutName = source.readString();
		// The date may be null.
		mShoutDate = (Date) source.readSerializable();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Turn Favorite on/off.
	 */
	public static void toggleIsFavorite(final Shout shout) {
		// The flag takes its new value now, so the next toggle sends the opposite.
		final boolean makeFavorite = !shout.mIsFavorite;
		shout.mIsFavorite = makeFavorite;
		// The request runs off the calling thread with no callback, and the catch blocks only log,
		// so the caller never learns the outcome and the local flag keeps its new value either
		// way.
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					// The format adds no slash, so the path is joined directly onto API_URL.
					URL shoutomaticURL = new URL(String.format("%sshouts/%s.json", Constants.API_URL, shout.mShoutID));
					String lineEnd = "\r\n";
					String twoHyphens = "--";
					String boundary = "-------------------a9d8vyb89089dy70";
					HttpURLConnection conn = (HttpURLConnection) shoutomaticURL.openConnection();
					conn.setRequestMethod("PUT");
					conn.setDoInput(true);
					conn.setDoOutput(true);
					conn.setUseCaches(false);
					// Each part below opens with "--" plus this boundary, with CRLF line ends, as
					// multipart/form-data requires.
					conn.setRequestProperty("Content-Type","multipart/form-data;boundary=" + boundary);
	                conn.addRequestProperty("AUTHORIZATION", UserAuthenticationManager.apiKey);
					DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
					dos.writeBytes(twoHyphens + boundary + lineEnd);
					dos.writeBytes("Content-Disposition: form-data; name=\"is_favorite\"");
					dos.writeBytes(lineEnd + lineEnd);
					// Sends the inverse of the former flag, so a current favorite sends "false".
					dos.writeBytes(makeFavorite ? "true" : "false");
					dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
					dos.writeBytes("Content-Disposition: form-data; name=\"version\"");
					dos.writeBytes(lineEnd + lineEnd);
					dos.writeBytes("1.4");
					dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
					dos.writeBytes("Content-Disposition: form-data; name=\"device\"");
					dos.writeBytes(lineEnd + lineEnd);
					dos.writeBytes(Utilities.encodeURLString(Constants.PHONE_MODEL));
					// The closing delimiter adds "--" after the boundary to end the body.
					dos.writeBytes(lineEnd + twoHyphens + boundary + twoHyphens + lineEnd);
					dos.flush();
					// Asking for the input stream sends the request and waits for the response; an
					// error status surfaces as an IOException, caught below.
					InputStream is = conn.getInputStream();
					StringBuffer b = new StringBuffer();
					// Reads one byte at a time and appends each as a char, only so the response
					// can be logged.
					for (int ch; (ch = is.read()) != -1; ) {
		                b.append((char) ch);
		            }
		            String s = b.toString();
					Utilities.debug("d", "shoutomatic", String.format("shout favorite toggle response: %s", s));
				} catch (MalformedURLException ex) {
					Utilities.debug("e", "shoutomatic", "URL error: " + ex.getMessage(), ex);
				} catch (IOException ioe) {
					Utilities.debug("e", "shoutomatic", "IO error: " + ioe.getMessage(), ioe);
				}
			}
		};
		thread.start();
	}
	
	public User getCreator() {
		return mCreator;
	}

	public String getShoutID() {
		return mShoutID;
	}

	public String getShoutName() {
		return mShoutName;
	}

	public Location getLocation() {
		return mLocation;
	}

	public String getImage() {
		return mImage;
	}

	public String getRedirectURL() {
		return mRedirectURL;
	}

	public Shout getReplyTo() {
		return mReplyTo;
	}

	/**
	 * Format time since Shout, "X time ago".
	 */
	public String stringForShoutDate() {
		// A shout without a parsed date has no age to show.
		if (mShoutDate == null) {
			return null;
		}
		// The pattern has an unquoted Z, unlike the parsing pattern, so it writes and reads a real
		// zone offset.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",
				Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
		// Formatting the current time and parsing it back drops the milliseconds, so "now" is a
		// whole second.
		String sourceDate = format.format(new Date());

		String result = null;
		try {
			Date nowDate = format.parse(sourceDate);

			long diffInMs = nowDate.getTime() - mShoutDate.getTime();
			long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMs);

			// Example: 90000 s is 1 day with 3600 s left, which gives "1 days ago". Every branch
			// here uses "days", even for one day.
			if (diffInSec >= 86400L) {

				long dayInterval = (diffInSec / 86400L);

				long dayRemainder = (diffInSec % 86400L);
				// Every remainder branch yields the same whole-day text; hours and minutes are not
				// shown.
				if (dayRemainder != 0) {
					if (dayRemainder >= 3600L) {

						result = String.format("%d days ago", dayInterval);

					} else if (dayRemainder >= 60L) {
						result = String.format("%d days ago", dayInterval);

					} else {
						result = String.format("%d days ago", dayInterval);
					}
				} else {
					result = String.format("%d days ago", dayInterval);
				}
			} else if (diffInSec >= 3600L) {

				// Example: 7200 s gives 2 and "2 hours ago"; any value from 3600 to 7199 s gives
				// "1 hour ago".
				long hourInterval = (diffInSec / 3600L);

				if (hourInterval == 1) {
					result = String.format("%d hour ago", hourInterval);
				} else {
					result = String.format("%d hours ago", hourInterval);

				}

			} else if (diffInSec >= 60L) {
				// From 60 to 119 s the text is "1 minute ago"; 150 s gives 150/60 = 2 and "2
				// minutes ago".
				if (diffInSec >= 120L) {

					long minInterval = (diffInSec / 60L);

					result = String.format("%d minutes ago", minInterval);

				} else {
					result = String.format("1 minute ago");
				}
			} else {
				// A creation time later than the device clock gives a negative difference, which
				// is shown as "0 seconds ago".
				if (diffInSec < 0) {
					diffInSec = 0;
				}
				result = String.format("%d seconds ago", diffInSec);
			}

		} catch (ParseException e) {
			// On a parse failure, result stays null and is returned as such.
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the parcel layout; any change must be mirrored in Shout(Parcel), or fields
		// after it are read from the wrong bytes.
		dest.writeParcelable(mCreator,flags);
		dest.writeString(mFullURL);
		dest.writeByte((byte) (mHasReplied ? 1 : 0));
		dest.writeString(mImage);
		dest.writeByte((byte) (mIsFavorite ? 1 : 0));
		dest.writeByte((byte) (mIsText ? 1 : 0));
		dest.writeFloat(mLength);
		dest.writeParcelable(mLocation, flags);
		dest.writeParcelable(mMetrics, flags);
		dest.writeString(mMP3URL);
		dest.writeString(mRedirectURL);
		dest.writeTypedList(mReplies);
		dest.writeParcelable(mReplyTo, flags);
		dest.writeString(mShortURL);
		dest.writeString(mShoutID);
		dest.writeString(mShoutName);
		// Serialized, so a shout without a parsed date travels with a null date.
		dest.writeSerializable(mShoutDate);
	}

	/**
	 * Used by readTypedList for replies and by Android to rebuild shouts from bundles; it returns
	 * null when the Parcel constructor throws.
	 */
	public static final Parcelable.Creator<Shout> CREATOR = new Parcelable.Creator<Shout>() {
		@Override
		public Shout createFromParcel(Parcel source) {
			try {
				return new Shout(source);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		public Shout[] newArray(int size) {
			return new Shout[size];
		}
	};
}
