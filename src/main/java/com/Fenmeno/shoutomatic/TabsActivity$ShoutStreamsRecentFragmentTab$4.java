/*
 * Handles replies for a Recent stream fetch and logs when the request starts and finishes.
 * onSuccess parses each JSON array element into a Shout, appends it to mShouts and notifies the
 * adapter, and onFailure logs the reply and shows a toast. onFinish runs after either, ending the
 * pull-to-refresh animation and closing the progress dialog.
 */
package com.Fenmeno.shoutomatic;

import android.app.ProgressDialog;
import android.widget.BaseAdapter;

import com.Fenmeno.shoutomatic.util.Utilities;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TabsActivity$ShoutStreamsRecentFragmentTab$4 extends JsonHttpResponseHandler
{
  final TabsActivity.ShoutStreamsRecentFragmentTab tab;
  private final ProgressDialog dialog;

  TabsActivity$ShoutStreamsRecentFragmentTab$4(TabsActivity.ShoutStreamsRecentFragmentTab tab, ProgressDialog dialog) {
    this.tab = tab;
    this.dialog = dialog;
  }

  @Override
  public void onStart() {
    Utilities.debug("e", "shoutomatic", "Started to retrieve Stream!");
    super.onStart();
  }

  @Override
  public void onSuccess(JSONArray response)
  {
    // Results are appended, so pull-up pages land below the loaded shouts, while a pull-down
    // relies on its earlier clear to start a fresh list.
    for(int i=0;i<response.length();i++){
      try {
        Shout shout = new Shout((JSONObject)response.get(i));
        tab.mShouts.add(shout);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    ((BaseAdapter)this.tab.getListAdapter()).notifyDataSetChanged();
  }

  @Override
  public void onFailure(Throwable error, JSONObject response)
  {
    Utilities.debug("d", "shoutomatic", String.format("response %s", response.toString()));
    Utilities.debug("e", "shoutomatic", "Failed to retrieve Stream!");
    Utilities.graphicalToast(this.tab.getActivity(), "Sorry, we were unable to retrieve the Shouts!", null, null, null);
  }

  @Override
  public void onFinish()
  {
    Utilities.debug("e", "shoutomatic", "Finished Recent stream!");
    super.onFinish();
    TabsActivity.mRecentPullRefreshListView.onRefreshComplete();
    // An exception from dismiss is swallowed so that onFinish completes.
    try {
      this.dialog.dismiss();
    }catch(Exception e) {
    }
  }
}
