/*
 * Shows shouts saved on the device as pending, read as a JSON array from the "Pending Shouts"
 * preferences on every resume. Each array entry becomes a TempShout in mPendingShouts, and the
 * adapter draws one row per shout. Each row shows the signed-in user's name and avatar and hides
 * the icon for a missing location, picture or link.
 */
package com.Fenmeno.shoutomatic;

import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Fenmeno.shoutomatic.util.Utilities;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PendingShoutActivity extends ListActivity {

    private Context curContext;

    /**
     * Reassigned for each row that getView draws, so afterwards they hold only the views of the
     * last row drawn.
     */
    ImageView locationIsActive,pictureIsActive,shoutURLIsActive;
    private ArrayList<TempShout> mPendingShouts;
    /**
     * Set once in onCreate; every row shows this user's username and avatar.
     */
    private User user;
    private TempShout tempShout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pending_shouts);
        /// Authentication
        UserAuthenticationManager.sharedManager();
        user = UserAuthenticationManager.authenticatedUser;
        mPendingShouts = new ArrayList<TempShout>();
        this.curContext = getBaseContext();




        super.setListAdapter(new BaseAdapter() {

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public Object getItem(int position) {
                return mPendingShouts.get(position);
            }

            @Override
            public int getCount() {
                return mPendingShouts.size();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = getLayoutInflater().inflate(R.layout.direct_shouts_cell, null);
                TempShout shout = mPendingShouts.get(position);
                ((TextView) v.findViewById(R.id.name)).setText(user.username);
                ((TextView) v.findViewById(R.id.title)).setText(shout.name);
                locationIsActive = (ImageView) v.findViewById(R.id.locationIsActive);
                pictureIsActive = (ImageView) v.findViewById(R.id.pictureIsActive);
                shoutURLIsActive = (ImageView) v.findViewById(R.id.shoutURLIsActive);
                ImageLoader imageLoader = ImageLoader.getInstance();
                imageLoader.init(ImageLoaderConfiguration.createDefault(curContext));
                imageLoader.displayImage(user.avatarURL, (ImageView) v.findViewById(R.id.userThumbnail));
                // Each indicator is hidden only when its field is missing, so a row with a
                // location, image and link shows all three.
                if (shout.location == null) {
                    locationIsActive.setVisibility(View.INVISIBLE);
                }
                if (shout.image == null) {
                    pictureIsActive.setVisibility(View.INVISIBLE);
                }
                if (!Utilities.notNullString(shout.redirectURL)){
                    shoutURLIsActive.setVisibility(View.INVISIBLE);
                }
                return v;
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The preferences file and the key are both named "Pending Shouts"; with nothing
            // stored the default "[]" gives an empty array.
            SharedPreferences sp = curContext.getSharedPreferences("Pending Shouts", Context.MODE_PRIVATE);
            JSONArray pendingShouts = new JSONArray(sp.getString("Pending Shouts", "[]"));
            // isNull(0) is true for an empty array and when the first entry is JSON null; then the
            // list is emptied and the toast appears.
            if (!pendingShouts.isNull(0)) {
                mPendingShouts.clear();
                for (int i = 0; i < pendingShouts.length(); i++) {
                    try {
                        // An entry that is not a JSONObject, or that TempShout rejects, is caught
                        // here and skipped, and the remaining entries still load.
                        tempShout = new TempShout((JSONObject) pendingShouts.get(i));
                        mPendingShouts.add(tempShout);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                ((BaseAdapter) super.getListAdapter()).notifyDataSetChanged();
            } else {
                mPendingShouts.clear();
                ((BaseAdapter) super.getListAdapter()).notifyDataSetChanged();
                // The toast shows only in this branch, after the list has been emptied.
                checkNoShouts();
            }
        } catch (Exception e) {
            // Stored text that is not a valid JSON array makes the constructor throw, so the list
            // keeps the rows from the previous resume.
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Runs from onResume only when the stored array is empty or starts with JSON null.
     */
    public void checkNoShouts() {
        if (mPendingShouts.isEmpty())
            Utilities.graphicalToast(this, "You have no Pending Shouts at the moment.", null, null, null);
    }
}
