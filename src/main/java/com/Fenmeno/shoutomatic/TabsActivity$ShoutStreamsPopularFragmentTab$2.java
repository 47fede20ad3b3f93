package com.Fenmeno.shoutomatic;

import android.widget.BaseAdapter;
import android.widget.ListView;

import com.Fenmeno.shoutomatic.util.Utilities;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

class TabsActivity$ShoutStreamsPopularFragmentTab$2 implements PullToRefreshBase.OnRefreshListener2<ListView>
{
  final TabsActivity.ShoutStreamsPopularFragmentTab tab;

  TabsActivity$ShoutStreamsPopularFragmentTab$2(TabsActivity.ShoutStreamsPopularFragmentTab tab)
  {
    this.tab = tab;
  }

  public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
  {
    //Clear the list and download the newest
    tab.mShouts.clear();
    ((BaseAdapter) tab.getListAdapter()).notifyDataSetChanged();
    // Pull-down starts again from the first 10 shouts of the selected stream.
    tab.fetchShoutsForStream(this.tab.selectedShoutStream, null, null, 10);
  }

  public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
  {
    // Pull-up asks for the whole list again with 10 more. For example, 20 loaded requests 30. An
    // empty list asks for the first 10. Past 51 entries a toast ends the refresh instead.
    int lastOne = this.tab.mShouts.size() - 1;
    if (lastOne >= 0) {
      if (lastOne <= 50)
      {
        this.tab.fetchShoutsForStream(this.tab.selectedShoutStream, null, null, this.tab.mShouts.size() + 10);
        this.tab.mShouts.clear();
        ((BaseAdapter) this.tab.getListAdapter()).notifyDataSetChanged();
      }
      else {
        Utilities.graphicalToast(this.tab.getActivity(), "Maximum number of entries in the Popular Shout Stream reached!", null, null, null);
        TabsActivity.mPopularPullRefreshListView.onRefreshComplete();
      }
    } else {
      this.tab.fetchShoutsForStream(this.tab.selectedShoutStream, null, null, 10);
    }
  }
}
