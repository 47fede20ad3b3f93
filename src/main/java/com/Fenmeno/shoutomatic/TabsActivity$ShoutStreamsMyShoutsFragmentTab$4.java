/*
 * Handles the HTTP reply for a My Shouts fetch. onSuccess turns each JSON array element into a
 * Shout, appends it to the tab's mShouts and tells the list adapter to redraw, while onFailure
 * logs the reply and shows a toast. onFinish runs after either path to stop the pull-to-refresh
 * spinner, close the progress dialog and let the tab check for an empty list.
 */
package com.Fenmeno.shoutomatic;

import android.app.ProgressDialog;
import android.widget.BaseAdapter;

import com.Fenmeno.shoutomatic.util.Utilities;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TabsActivity$ShoutStreamsMyShoutsFragmentTab$4 extends JsonHttpResponseHandler
{
  final TabsActivity.ShoutStreamsMyShoutsFragmentTab tab;
  private final ProgressDialog dialog;

  TabsActivity$ShoutStreamsMyShoutsFragmentTab$4(TabsActivity.ShoutStreamsMyShoutsFragmentTab tab, ProgressDialog dialog) {
    this.tab = tab;
    this.dialog = dialog;
  }

  @Override
  public void onSuccess(JSONArray response)
  {
    for(int i=0;i<response.length();i++){
      // An element that fails to parse is skipped, and the rest still load.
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

  public void onFinish()
  {
    super.onFinish();
    TabsActivity.mMyShoutsPullRefreshListView.onRefreshComplete();
    try {
      this.dialog.dismiss();
    }catch(Exception e) {
    }
    this.tab.checkNoShouts();
  }
}
