/*
 * Builds the user's sold and purchased order lists, either from the server's JSON or from a
 * parcel, and keeps them as raw lists. The four public getters never return those lists: each call
 * filters a fresh copy by status. orderFulfilled changes the status of a sold order in place, so
 * the order moves from the pending copy to the completed copy on the next call. Both the parcel
 * writer and the parcel constructor rely on the sold-then-purchased order.
 */
package com.Fenmeno.shoutomatic;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's personal-shout orders from the "commerce" object: "personal_shouts" holds "sold" (the
 * orders placed with this user as seller) and "purchased" (the ones this user placed), each keyed
 * by order id. An order is pending while its status is "purchased" and completed once delivered.
 */
public class Commerce implements Parcelable {
	/**
	 * The single status that counts as pending; every other status, including a missing one,
	 * counts as completed.
	 */
	private static final String STATUS_PURCHASED = "purchased";

	ArrayList<Order> sold = new ArrayList<Order>();
	ArrayList<Order> purchased = new ArrayList<Order>();

	public Commerce(JSONObject dictionary) throws JSONException {
		JSONObject personalShouts = dictionary.optJSONObject("personal_shouts");
		if (personalShouts != null) {
			// A missing "sold" or "purchased" object leaves that list empty rather than failing.
			readOrders(personalShouts.optJSONObject("sold"), sold);
			readOrders(personalShouts.optJSONObject("purchased"), purchased);
		}
	}

	private static void readOrders(JSONObject ordersByID, ArrayList<Order> orders) throws JSONException {
		if (ordersByID == null)
			return;
		Iterator<String> ids = ordersByID.keys();
		while (ids.hasNext()) {
			String id = ids.next();
			// The key becomes the order's identifier. getJSONObject throws if an entry is not an
			// object, which aborts the whole constructor.
			orders.add(new Order(ordersByID.getJSONObject(id), id));
		}
	}

	public Commerce(Parcel in) {
		// The lists already exist from their field initializers, so they can be filled here. The
		// read order must match writeToParcel: sold first, then purchased.
		in.readTypedList(sold, Order.CREATOR);
		in.readTypedList(purchased, Order.CREATOR);
	}

	public ArrayList<Order> sellerPendingOrders() {
		return filter(sold, true);
	}

	public ArrayList<Order> sellerCompletedOrders() {
		return filter(sold, false);
	}

	public ArrayList<Order> buyerPendingOrders() {
		return filter(purchased, true);
	}

	public ArrayList<Order> buyerCompletedOrders() {
		return filter(purchased, false);
	}

	/** Takes the server's new status for a sold order, which moves it out of the pending list. */
	public void orderFulfilled(Order order) {
		for (Order soldOrder : sold) {
			// Matching is by identifier, not by object, so a copy of the order returned by the
			// server works too. An order that is not in sold is ignored.
			if (soldOrder.identifier.equals(order.identifier))
				soldOrder.status = order.status;
		}
	}

	private static ArrayList<Order> filter(ArrayList<Order> orders, boolean pending) {
		ArrayList<Order> result = new ArrayList<Order>();
		for (Order order : orders) {
			// For example, status "purchased" with pending true gives true == true, so the order
			// is kept. Status "delivered" or a null status gives false, so the order goes to the
			// completed list.
			if (STATUS_PURCHASED.equals(order.status) == pending)
				result.add(order);
		}
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeTypedList(sold);
		out.writeTypedList(purchased);
	}

	public static final Parcelable.Creator<Commerce> CREATOR = new Parcelable.Creator<Commerce>() {
		@Override
		public Commerce createFromParcel(Parcel in) {
			return new Commerce(in);
		}

		@Override
		public Commerce[] newArray(int size) {
			return new Commerce[size];
		}
	};
}
