/*
 * Holds one place's details as nine strings, built either from a JSON object using the key
 * constants below or from a Parcel. writeToParcel and the Parcel constructor must keep the same
 * field order, because Parcel strings are read back by position. CREATOR lets Android rebuild a
 * Location passed through intents or bundles.
 */
package com.Fenmeno.shoutomatic;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Location implements Parcelable {
	public Location(Parcel source) {
		// Reads the fields in exactly the order writeToParcel wrote them.
		mAddress    = source.readString();
		mCity       = source.readString();
		mCountryCode= source.readString();
		mCountryName= source.readString();
		mID         = source.readString();
		mLatitude   = source.readString();
		mLongitude  = source.readString();
		mPostalCode = source.readString();
		mRegionName = source.readString();
	}
	
	public Location(JSONObject dictionary) {
		// All keys are read inside one try block, so the first missing key stops the reads. For
		// example, a missing "city_name" leaves mCity through mRegionName null, while mAddress
		// keeps its value.
		try {
			mAddress    = dictionary.getString(NAME_ADDRESS);
			mCity       = dictionary.getString(NAME_CITY_NAME);
			mCountryCode= dictionary.getString(NAME_COUNTRY_CODE);
			mCountryName= dictionary.getString(NAME_COUNTRY_NAME);
			mID         = dictionary.getString(NAME_ID);
			// getString turns numeric JSON values into text, so coordinates are kept as strings.
			mLatitude   = dictionary.getString(NAME_LATITUDE);
			mLongitude  = dictionary.getString(NAME_LONGITUDE);
			mPostalCode = dictionary.getString(NAME_POSTAL_CODE);
			mRegionName = dictionary.getString(NAME_REGION_NAME);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	public int describeContents() {
		// Returns 0 because the parcel contents include no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the Parcel constructor.
		dest.writeString(mAddress);
		dest.writeString(mCity);
		dest.writeString(mCountryCode);
		dest.writeString(mCountryName);
		dest.writeString(mID);
		dest.writeString(mLatitude);
		dest.writeString(mLongitude);
		dest.writeString(mPostalCode);
		dest.writeString(mRegionName);
		
	}
	
	public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {

		@Override
		public Location[] newArray(int size) {
			return new Location[size];
		}

		@Override
		public Location createFromParcel(Parcel source) {
			return new Location(source);
		}
		
	};
	
	/**
	 * These fields are package-private, so other classes in this package read them directly.
	 */
	String mAddress, mCity, mCountryCode, mCountryName, mID, mLatitude, mLongitude, mPostalCode, mRegionName;
	
    private static final String NAME_ADDRESS      = "address";
    private static final String NAME_CITY_NAME    = "city_name";
    private static final String NAME_COUNTRY_CODE = "country_code";
    private static final String NAME_COUNTRY_NAME = "country_name";
    private static final String NAME_ID           = "id";
    /**
     * Only the latitude and longitude key names are public.
     */
    public  static final String NAME_LATITUDE     = "latitude";
    public  static final String NAME_LONGITUDE    = "longitude";
    private static final String NAME_POSTAL_CODE  = "postal_code";
    private static final String NAME_REGION_NAME  = "region_name";
}
