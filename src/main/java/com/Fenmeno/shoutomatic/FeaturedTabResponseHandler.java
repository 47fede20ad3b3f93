/*
 * Receives the featured stream's JSON array, turns each element into a Shout appended to the tab's
 * mShouts, and notifies the list adapter so the new rows appear. On failure it logs the response
 * and shows a toast. In every case onFinish ends the pull-to-refresh animation and dismisses the
 * progress dialog.
 */
package com.Fenmeno.shoutomatic;

import android.app.ProgressDialog;
import android.widget.BaseAdapter;

import com.Fenmeno.shoutomatic.TabsActivity.ShoutStreamsFeaturedFragmentTab;
import com.Fenmeno.shoutomatic.util.Utilities;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FeaturedTabResponseHandler extends JsonHttpResponseHandler {
    //reference to the owning tab
    final ShoutStreamsFeaturedFragmentTab outerTab;
    private final ProgressDialog pd;

    FeaturedTabResponseHandler(ShoutStreamsFeaturedFragmentTab fragmentTab, ProgressDialog progressDialog){
        outerTab = fragmentTab;
        pd = progressDialog;
    }

    @Override
    public void onSuccess(JSONArray response) {
        for(int i=0;i<response.length();i++)
        {
            try {
                Shout myShout = new Shout((JSONObject) response.get(i));
                // Elements are appended in array order; one that fails to parse is logged and
                // dropped while the rest are still added.
                outerTab.mShouts.add(myShout);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        //refresh the adapter view
        ((BaseAdapter)outerTab.getListAdapter()).notifyDataSetChanged();
    }
    //failure
    @Override
    public void onFailure(Throwable e, JSONObject response) {
        Utilities.debug("d", "shoutomatic", String.format("response %s",response.toString()));
        Utilities.debug("e", "shoutomatic", "Failed to retrieve Stream!");
        Utilities.graphicalToast(outerTab.getActivity(), "Sorry, we were unable to retrieve the Shouts!", null, null, null);
    }
    @Override
    public void onFinish() {
        super.onFinish();
        TabsActivity.mFeaturedPullRefreshListView.onRefreshComplete();
        //let the progressdialog go
        try {
            // Any exception from dismissing, such as one from a null dialog, is swallowed.
            pd.dismiss();
        }catch(Exception e){
            ;
        }
    }
}
