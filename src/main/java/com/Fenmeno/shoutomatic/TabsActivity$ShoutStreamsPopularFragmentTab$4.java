/*
 * Receives the Popular stream reply. onSuccess parses each JSON array element into a Shout,
 * appends it to mShouts and notifies the adapter, and onFailure logs the reply and shows a toast.
 * onFinish follows either outcome, ending the pull-to-refresh animation and closing the progress
 * dialog.
 */
package com.Fenmeno.shoutomatic;

import android.app.ProgressDialog;
import android.widget.BaseAdapter;

import com.Fenmeno.shoutomatic.util.Utilities;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TabsActivity$ShoutStreamsPopularFragmentTab$4 extends JsonHttpResponseHandler
{
  final TabsActivity.ShoutStreamsPopularFragmentTab tab;
  private final ProgressDialog dialog;

  TabsActivity$ShoutStreamsPopularFragmentTab$4(TabsActivity.ShoutStreamsPopularFragmentTab tab, ProgressDialog dialog) {
    this.tab = tab;
    this.dialog = dialog;
  }

  public void onSuccess(JSONArray response)
  {
    // Elements are appended after whatever mShouts already holds, so a caller that wants a fresh
    // list has to clear it first.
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
    super.onFinish();
    TabsActivity.mPopularPullRefreshListView.onRefreshComplete();
    // Any exception from dismissing the dialog is caught, so onFinish still completes.
    try {
      this.dialog.dismiss();
    }catch(Exception e) {
    }

  }
}
