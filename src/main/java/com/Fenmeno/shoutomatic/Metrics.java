/*
 * Holds a shout's four counts, read from a JSON object or a parcel; the parcel read and write use
 * one fixed order.
 */
package com.Fenmeno.shoutomatic;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A shout's counts from its "metrics" object; missing counts are 0.
 */
public class Metrics implements Parcelable {
	int listens;
	int favorites;
	int shares;
	int replies;

	public Metrics(JSONObject dictionary) {
		// optInt gives 0 for a missing count and for a value that is not a number.
		listens = dictionary.optInt("listens");
		favorites = dictionary.optInt("favorites");
		shares = dictionary.optInt("shares");
		replies = dictionary.optInt("replies");
	}

	public Metrics(Parcel source) {
		// The fields must be read in the same order writeToParcel writes them: listens, favorites,
		// shares, replies.
		listens = source.readInt();
		favorites = source.readInt();
		shares = source.readInt();
		replies = source.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(listens);
		dest.writeInt(favorites);
		dest.writeInt(shares);
		dest.writeInt(replies);
	}

	public static final Parcelable.Creator<Metrics> CREATOR = new Parcelable.Creator<Metrics>() {
		@Override
		public Metrics createFromParcel(Parcel source) {
			return new Metrics(source);
		}

		@Override
		public Metrics[] newArray(int size) {
			return new Metrics[size];
		}
	};
}
