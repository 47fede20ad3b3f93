/*
 * Drives pull-to-refresh on the Recent tab: pulling down clears mShouts and fetches the newest 10,
 * and pulling up requests 10 more, passing the last loaded shout.
 */
package com.Fenmeno.shoutomatic;

import android.widget.ListView;

import com.Fenmeno.shoutomatic.util.Utilities;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

class TabsActivity$ShoutStreamsRecentFragmentTab$2 implements PullToRefreshBase.OnRefreshListener2<ListView>
{
  final TabsActivity.ShoutStreamsRecentFragmentTab tab;

  TabsActivity$ShoutStreamsRecentFragmentTab$2(TabsActivity.ShoutStreamsRecentFragmentTab tab)
  {
    this.tab = tab;
  }

  public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
  {
    //Clear the list and download the newest
    tab.mShouts.clear();
    tab.fetchShoutsForStream(this.tab.selectedShoutStream, null, null, 10);
  }

  public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
  {
    // lastOne is the index of the last shout, and an empty list does nothing. With 20 loaded,
    // lastOne is 19, so the fetch gets the shout at index 19 and a count of 10. With 52 loaded,
    // lastOne is 51, so a toast shows and the refresh ends without fetching.
    int lastOne = this.tab.mShouts.size() - 1;
    if (lastOne >= 0)
    {
      Shout lastShout = this.tab.mShouts.get(lastOne);
      if (lastOne <= 50)
      {
        this.tab.fetchShoutsForStream(this.tab.selectedShoutStream, null, lastShout, 10);
      }
      else {
        Utilities.graphicalToast(this.tab.getActivity(), "Maximum number of entries in the Recent Shout Stream reached!", null, null, null);
        TabsActivity.mRecentPullRefreshListView.onRefreshComplete();
      }
    }
  }
}
