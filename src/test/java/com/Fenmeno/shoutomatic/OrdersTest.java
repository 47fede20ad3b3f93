/*
 * Drives OrderActivity and FulfillOrderActivity against the test server. The tests check how
 * orders split into pending and completed for the seller and the buyer. They also check that
 * recording and publishing a pending order marks it delivered both on the server and in the
 * signed-in user's Commerce, and that an Order parcel round trip copes with an empty purchase
 * date.
 */
package com.Fenmeno.shoutomatic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.Fenmeno.shoutomatic.server.ShoutServer;
import com.Fenmeno.shoutomatic.server.StartApp;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest extends ServerTestCase {

	/**
	 * The list opens on completed orders; clicking the pending radio switches it to pending ones.
	 */
	private OrderActivity ordersOf(String userID, boolean pending) throws Exception {
		signInAs(userID);
		OrderActivity orders = Robolectric.buildActivity(OrderActivity.class, new Intent().putExtra("shouter_id", userID)).setup().get();
		if (pending)
			orders.findViewById(R.id.pendingRadio).performClick();
		return orders;
	}

	private static View row(OrderActivity orders, int index) {
		// Calling the adapter directly builds a row without needing the ListView to lay anything
		// out.
		return orders.getListAdapter().getView(index, null, orders.getListView());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void sellerAndBuyerSeeTheirOrdersSplitByStatus() throws Exception {
		ShoutServer.OrderRec late = server.addOrder("bob", "alice", "Anniversary", "Too late now");
		// Marking the order expired makes its row show the cancelled text in red.
		late.expired = true;
		OrderActivity seller = ordersOf("bob", false);
		// Both of the seller's orders are still "purchased", so the completed list is empty and
		// shows the hint toast.
		assertEquals(0, seller.getListAdapter().getCount());
		assertEquals("As soon as you have Orders, they will appear here", ShadowToast.getTextOfLatestToast());
		seller.findViewById(R.id.pendingRadio).performClick();
		assertEquals(2, seller.getListAdapter().getCount());
		// The row order is not fixed, so the row is picked by its title.
		View birthday = row(seller, text(row(seller, 0), R.id.orderNameTitleView).equals("Birthday shout") ? 0 : 1);
		assertEquals("Alice Archer", text(birthday, R.id.orderShouterNameView));
		assertEquals("Please wish Carol a happy birthday!", text(birthday, R.id.orderNameTextView));
		// The date pattern allows any single-digit day and any hour.
		assertTrue(text(birthday, R.id.orderDateView).matches("Purchased Mar \\d, 2026 \\d+:\\d\\d [AP]M"));
		assertEquals("Status: Purchased", text(birthday, R.id.orderStatusView));
		View expired = row(seller, text(row(seller, 0), R.id.orderNameTitleView).equals("Anniversary") ? 0 : 1);
		assertEquals("Status: Purchased, Time Expired - Order Cancelled", text(expired, R.id.orderStatusView));
		assertEquals(Color.RED, ((TextView) expired.findViewById(R.id.orderStatusView)).getCurrentTextColor());

		OrderActivity buyer = ordersOf("alice", true);
		assertEquals(2, buyer.getListAdapter().getCount());
		assertEquals("Bob Baker", text(row(buyer, 0), R.id.orderShouterNameView));

		// a buyer who has left still leaves the order listed, without a name
		server.addOrder("bob", "gone", "Farewell", "Bye");
		OrderActivity leftBehind = ordersOf("bob", true);
		// A buyer who is unknown to the server still counts as an order, so the list grows from 2
		// to 3.
		assertEquals(3, leftBehind.getListAdapter().getCount());
		for (int i = 0; i < 3; i++)
			assertEquals(text(row(leftBehind, i), R.id.orderNameTitleView).equals("Farewell"), text(row(leftBehind, i), R.id.orderShouterNameView).isEmpty());
	}

	@Test
	public void fulfillingAPendingOrderDeliversItToTheBuyer() throws Exception {
		final ShoutServer.OrderRec order = server.orders.values().iterator().next();
		// The non-ASCII title checks that the name survives the upload and comes back unchanged.
		order.title = "Glückwunsch, Dora!";
		OrderActivity seller = ordersOf("bob", true);
		ListView list = seller.getListView();
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent fulfil = Shadows.shadowOf(seller).getNextStartedActivity();
		assertEquals(FulfillOrderActivity.class.getName(), fulfil.getComponent().getClassName());

		FulfillOrderActivity recording = Robolectric.buildActivity(FulfillOrderActivity.class, fulfil).setup().get();
		assertTrue(StartApp.shownText(recording).contains("Please wish Carol a happy birthday!"));
		record(recording);
		selectMenuItem(recording, R.id.publish);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The wait ends once the local Commerce shows the order as completed, which
				// happens when the app applies the server's new status.
				return UserAuthenticationManager.authenticatedUser.commerce.sellerCompletedOrders().size() == 1;
			}
		});
		assertEquals("delivered", order.status);
		assertEquals(0, UserAuthenticationManager.authenticatedUser.commerce.sellerPendingOrders().size());
		// The delivered shout uses the order's id as its own.
		ShoutServer.ShoutRec delivered = server.shout(order.id);
		assertEquals("Glückwunsch, Dora!", delivered.name);
		assertTrue(server.files.get(delivered.audio).length > 0);

		OrderActivity buyer = ordersOf("alice", false);
		// The buyer's completed list now holds exactly this order.
		assertEquals(1, buyer.getListAdapter().getCount());
		assertEquals("Status: Delivered", text(row(buyer, 0), R.id.orderStatusView));
		buyer.getListView().performItemClick(null, 0, 0);
		Intent play = Shadows.shadowOf(buyer).getNextStartedActivity();
		assertEquals(order.id, play.getStringExtra("shout_identifier"));
		// The player is opened with the seller as the shouter.
		assertEquals("bob", play.getStringExtra("shouter_id"));
		final PlayShoutActivity player = Robolectric.buildActivity(PlayShoutActivity.class, play).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return StartApp.shownText(player).contains("Glückwunsch, Dora!");
			}
		});
	}

	@Test
	public void publishingWithoutARecordingLeavesTheOrderPending() throws Exception {
		ShoutServer.OrderRec order = server.orders.values().iterator().next();
		OrderActivity seller = ordersOf("bob", true);
		seller.getListView().performItemClick(null, 0, 0);
		FulfillOrderActivity recording = Robolectric.buildActivity(FulfillOrderActivity.class,
				Shadows.shadowOf(seller).getNextStartedActivity()).setup().get();
		selectMenuItem(recording, R.id.publish);
		// There is no response to wait for, so a fixed pause gives any request time to arrive
		// before the status is checked.
		Thread.sleep(500);
		assertEquals("purchased", order.status);
		assertEquals(1, UserAuthenticationManager.authenticatedUser.commerce.sellerPendingOrders().size());
	}

	@Test
	public void anOrderWithoutAPurchaseDateSurvivesAParcel() throws Exception {
		// An empty "purchased" value yields no purchase date.
		JSONObject json = new JSONObject("{\"title\":\"Undated\",\"message\":\"m\",\"status\":\"purchased\",\"purchased\":\"\"}");
		Order undated = new Order(json, "o-1");
		Parcel parcel = Parcel.obtain();
		undated.writeToParcel(parcel, 0);
		// The parcel must be rewound before it is read back.
		parcel.setDataPosition(0);
		Order copy = Order.CREATOR.createFromParcel(parcel);
		assertEquals("Undated", copy.title);
		// The missing date stays null after the round trip.
		assertNull(copy.purchaseDate);
	}
}
