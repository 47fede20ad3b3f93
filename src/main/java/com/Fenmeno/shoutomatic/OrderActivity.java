/*
 * Lists the signed-in user's orders from one of four streams, chosen by whether the user is
 * approved to sell and by the pending/completed radio buttons. onCreate picks the completed stream
 * and installs an adapter that reads the orders field. onResume and the two button handlers clear
 * that list and call fetchOrdersForStream, which takes a list from appUser.commerce and refreshes
 * the adapter. Tapping a row opens the player or the fulfil screen, depending on the checked radio
 * button and the seller flag. The options menu opens other screens, and most of them need the
 * authed flag.
 */
package com.Fenmeno.shoutomatic;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.Fenmeno.shoutomatic.util.Utilities;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

public class OrderActivity extends SherlockListActivity {
    /**
     * Static, so it is shared by every instance; onCreate sets it from UserAuthenticationManager
     * and later calls read it from here.
     */
    public static User appUser;
    private ArrayList<Order> orders;
    OrderStreamType selectedOrders;
    ListView commerceList;
    /**
     * True when the user is approved to sell; it picks the seller or buyer streams and which party
     * each row shows.
     */
    private boolean celebrity;
    private RadioGroup ordersRadioGroup;
    String shouter;
    /**
     * authed becomes true only when a user is signed in; userIsSelf becomes true only when the
     * shouter_id extra equals that user's identifier.
     */
    Boolean authed,userIsSelf;

    ActionBar ab;

    /**
     * Buyer or seller, each with pending and completed; fetchOrdersForStream maps each value to a
     * commerce list, and any value other than the first three gives buyer completed.
     */
    public enum OrderStreamType {
        kBuyerPendingStream,
        kBuyerCompletedStream,
        kSellerPendingStream,
        kSellerCompletedStream;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.orders_layout);
        ab = this.getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        /// Authentication
        UserAuthenticationManager.sharedManager();
        // May be null when no one is signed in; authed then stays false and the shouter check is
        // skipped.
        appUser = UserAuthenticationManager.authenticatedUser;

       // shouter is set only when Utilities.notNullString accepts the extra; otherwise it stays
       // null.
       if( Utilities.notNullString(getIntent().getStringExtra("shouter_id")))
        {
            shouter = getIntent().getStringExtra("shouter_id");
        }
       userIsSelf = false;
       authed = false;
        if(appUser != null){
            authed= true;
            String curUser = appUser.identifier;
            if(shouter != null){

                if(shouter.equals(curUser)) {
                    userIsSelf = true;
                }
            }
            else
            {
                // Reached only for a signed-in user whose intent carried no usable shouter_id.
                Utilities.graphicalToast(this, "There was an Error - Profile ID is blank!", null, null, null);
            }
        }
        celebrity = UserAuthenticationManager.authenticatedUser.approvedToSell;
        ordersRadioGroup = (RadioGroup)findViewById(R.id.ordersRadioGroup);
        // The completed button starts checked to match the completed stream chosen below, because
        // onListItemClick decides what a tap does from the checked button.
        ordersRadioGroup.check(R.id.completedRadio);

        if(celebrity)
            selectedOrders = OrderStreamType.kSellerCompletedStream;
        else
            selectedOrders = OrderStreamType.kBuyerCompletedStream;


        orders = new ArrayList<Order>();
        final Context curContext = getBaseContext();

        // The adapter reads the outer orders field on every call, so it sees the new list once
        // fetchOrdersForStream assigns it and calls notifyDataSetChanged.
        super.setListAdapter(new BaseAdapter() {

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public Object getItem(int position) {
                return orders.get(position);
            }

            @Override
            public int getCount() {
                return orders.size();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageLoader imageLoader = ImageLoader.getInstance();
                imageLoader.init(ImageLoaderConfiguration.createDefault(curContext));
                View v = getLayoutInflater().inflate(R.layout.orders_cell, null);
                Order order = orders.get(position);
                TextView orderNameTitle = (TextView)v.findViewById(R.id.orderNameTitleView);
                orderNameTitle.setText(order.title);
                ImageView userThumbnailImageView = (ImageView) v.findViewById(R.id.userThumbnailImageView);
                // The row shows the other party: the buyer for a seller, the seller for a buyer.
                // An order without that party shows neither picture nor name.
                User otherParty = celebrity ? order.buyer : order.seller;
                if (otherParty != null) {
                    imageLoader.displayImage(otherParty.avatarURL, userThumbnailImageView);
                    TextView shouterNameView = (TextView)v.findViewById(R.id.orderShouterNameView);
                    shouterNameView.setText(otherParty.fullName);
                }
                TextView messageView = (TextView)v.findViewById(R.id.orderNameTextView);
                messageView.setText(order.message);
                TextView dateView = (TextView)v.findViewById(R.id.orderDateView);
                if (order.purchaseDate != null) {
                    // The pattern gives the abbreviated month, the day, a comma, the four-digit
                    // year and a 12-hour time with AM or PM; without a purchase date the view
                    // keeps its layout text.
                    dateView.setText(String.format("Purchased %s",Utilities.getFormattedDateString(order.purchaseDate, "MMM' 'd', 'yyyy' 'h:mm' 'a")));
                }
                TextView statusView = (TextView)v.findViewById(R.id.orderStatusView);
                if (order.status != null){
                    String orderExpired = "";
                    // An expired order adds a suffix and turns the text red, giving "Status:
                    // <detail>, Time Expired - Order Cancelled".
                    if (order.expired) {
                        orderExpired = ", Time Expired - Order Cancelled";
                        statusView.setTextColor(Color.parseColor("#FF0000"));
                    }
                    statusView.setText(String.format("Status: %s%s",order.getStatusDetail(), orderExpired));
                }
                return v;

            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();

        orders.clear();
        // Refetching the selected stream on every resume shows changes made on screens opened from
        // here, such as a fulfilled order.
        fetchOrdersForStream(selectedOrders,null,null,10);

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        Order order;

        // Only rows in the completed stream open the player; a seller's pending row opens the
        // recording that fulfils it.
        if (ordersRadioGroup.getCheckedRadioButtonId() == R.id.completedRadio) {
            // Playable Orders
            order = (Order) getListView().getItemAtPosition(position);
            Intent playShout = new Intent(this, PlayShoutActivity.class);
            playShout.putExtra("shout_identifier", order.identifier);
            // A buyer passes the seller's id when the order has one; a seller passes their own id
            // because they made the shout.
            if(!celebrity) {
                if (order.seller!=null && order.seller.identifier!=null)
                    playShout.putExtra("shouter_id", order.seller.identifier);
            }
            else
                playShout.putExtra("shouter_id", appUser.identifier);
            startActivity(playShout);
        } else if (celebrity) {
            // A seller fulfils a pending order by recording it.
            Intent fulfill = new Intent(this, FulfillOrderActivity.class);
            fulfill.putExtra("order", (Order) getListView().getItemAtPosition(position));
            startActivity(fulfill);
        } else {
            // Pending Commerce Shouts
            Utilities.debug("e", "Shoutomatic", "pending Commerce Shouts!");

        }

        // The superclass is called after any activity has been started, whatever branch ran.
        super.onListItemClick(l,v,position,id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getSupportMenuInflater().inflate(R.menu.menu, menu);
        // Direct shouts stay in the menu but are disabled for a user who is not signed in.
        if (!authed)
            menu.findItem(R.id.direct_shouts).setEnabled(false);
        return true;

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Stays true for each item handled here; only unknown ids return false.
        boolean result = true;
        int optionID = item.getItemId();

        // A signed-in user goes to the tabbed screen and anyone else goes to MainActivity.
        if (optionID == R.id.stream){

            if (authed){
                Intent shoutStream = new Intent(this,TabsActivity.class);
                startActivity(shoutStream);}
            else {
                Intent shoutStream = new Intent(this, MainActivity.class);
                startActivity(shoutStream);
            }
        }

        else if (optionID == R.id.direct_shouts) {

            Intent directShouts = new Intent(this,DirectShoutsActivity.class);
            startActivity(directShouts);
        }

        else if (optionID == R.id.record_shout) {

            if (authed) {
                Intent recordShout = new Intent(this, RecordShoutActivity.class);
                startActivity(recordShout);
            } else {
                Utilities.graphicalToast(this, "Please sign in to Shout.",null,null,null);
            }
        }

        else if (optionID == R.id.search_shouts) {

            if (authed) {
                Intent searchShouts = new Intent(this, SearchShoutsActivity.class);
                startActivity(searchShouts);
            } else {
                Utilities.graphicalToast(this, "Please sign in to Search Shouters and Shouts.",null,null,null);
            }
        }

        else if (optionID == Constants.ANDROID_HOME){
            this.finish();
        }
        else {
            result = false;
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // Back only closes this activity.
        finish();
    }

    /**
     * Replaces the orders field with the list for the given stream, so appUser and its commerce
     * must be set before this is called.
     */
    public void fetchOrdersForStream(OrderStreamType stream, Order before, Order after, int limit) {
        if (stream == OrderStreamType.kSellerPendingStream) {
            orders = appUser.commerce.sellerPendingOrders();
        } else if (stream == OrderStreamType.kSellerCompletedStream) {
            orders = appUser.commerce.sellerCompletedOrders();
        } else if (stream == OrderStreamType.kBuyerPendingStream) {
            orders = appUser.commerce.buyerPendingOrders();
        } else {
            orders = appUser.commerce.buyerCompletedOrders();
        }
        ((BaseAdapter)super.getListAdapter()).notifyDataSetChanged();
        // The empty-list toast runs after each fetch, so switching to an empty stream shows it
        // again.
        checkNoOrders();
    }

    public void checkNoOrders() {
        if(orders.isEmpty())
            Utilities.graphicalToast(this, "As soon as you have Orders, they will appear here", null, null, null);
    }

    /**
     * The completed and pending buttons both clear the current rows and then fetch the seller or
     * buyer stream of their kind.
     */
    public void onCompletedButtonClicked(View v) {
        orders.clear();
        if(celebrity)
            selectedOrders = OrderStreamType.kSellerCompletedStream;
        else
            selectedOrders = OrderStreamType.kBuyerCompletedStream;

        fetchOrdersForStream(selectedOrders, null, null, 10);
    }
    public void onPendingButtonClicked(View v) {
        orders.clear();
        if(celebrity)
            selectedOrders = OrderStreamType.kSellerPendingStream;
        else
            selectedOrders = OrderStreamType.kBuyerPendingStream;

        fetchOrdersForStream(selectedOrders, null, null, 10);
    }
}
