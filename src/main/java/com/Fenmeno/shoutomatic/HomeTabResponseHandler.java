/*
 * Handles the HTTP reply for the home stream: each JSON array element becomes a Shout appended to
 * the tab's mShouts, then the adapter is notified to redraw. onStart and onFinish log the
 * request's progress. onFinish runs after success or failure, dismisses the progress dialog, stops
 * the pull-to-refresh spinner and asks the tab to check for a welcome shout. On failure the
 * handler logs the error response and shows a toast.
 */
package com.Fenmeno.shoutomatic;

import android.app.ProgressDialog;
import android.widget.BaseAdapter;

import com.Fenmeno.shoutomatic.TabsActivity.ShoutStreamsHomeFragmentTab;
import com.Fenmeno.shoutomatic.util.Utilities;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class HomeTabResponseHandler extends JsonHttpResponseHandler {
    //reference to the owning tab
    final ShoutStreamsHomeFragmentTab outerTab;
    private final ProgressDialog pd;

    HomeTabResponseHandler(ShoutStreamsHomeFragmentTab fragmentTab, ProgressDialog progressDialog){
        outerTab = fragmentTab;
        pd = progressDialog;
    }

    @Override
    public void onStart() {
        Utilities.debug("e", "shoutomatic", "Starting to retrieve Stream!");
    }
    @Override
    public void onSuccess(JSONArray response) {
        // An entry that fails to parse is logged and dropped, so fewer than response.length()
        // shouts may be added.
        for(int i=0;i<response.length();i++)
        {
            try {
                Shout curShout = new Shout((JSONObject) response.get(i));
                // Appending keeps earlier pages, which is how pull-up paging grows the list;
                // pull-down clears it first.
                outerTab.mShouts.add(curShout);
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
        // On failure nothing is added to mShouts, so the list keeps what it had.
        Utilities.debug("d", "shoutomatic", String.format("response %s",response.toString()));
        Utilities.debug("e", "shoutomatic", "Failed to retrieve Stream!");
        Utilities.graphicalToast(outerTab.getActivity(), "Sorry, we were unable to retrieve the Shouts!", null, null, null);
    }
    @Override
    public void onFinish() {
        Utilities.debug("e", "shoutomatic", "Finished retrieving Stream!");
        super.onFinish();
        //let the progressdialog go
        try {
            // Exceptions are swallowed so the spinner still stops and checkWelcomeShout still
            // runs.
            pd.dismiss();
        }catch(Exception e){
            ;
        }
        TabsActivity.mHomePullRefreshListView.onRefreshComplete();
        //check to see if Shouts are available?
        outerTab.checkWelcomeShout();
    }
}
