package com.Fenmeno.shoutomatic;

import android.widget.BaseAdapter;
import android.widget.ListView;

import com.Fenmeno.shoutomatic.TabsActivity.ShoutStreamsMyShoutsFragmentTab;
import com.Fenmeno.shoutomatic.util.Utilities;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * Pull-to-refresh handler for the My Shouts list. Pulling down reloads from scratch; pulling up
 * requests more after the last shout held.
 */
class MyShoutsTabRefreshListener implements PullToRefreshBase.OnRefreshListener2<ListView> {
    //reference to the owning tab
    final ShoutStreamsMyShoutsFragmentTab outerTab;

    MyShoutsTabRefreshListener(ShoutStreamsMyShoutsFragmentTab fragmentTab){
        outerTab = fragmentTab;
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        Utilities.debug("e", "shoutomatic", "Fired Pull to refresh!");
        // The list is emptied first because the response handler only appends.
        outerTab.mShouts.clear();
        ((BaseAdapter) outerTab.getListAdapter()).notifyDataSetChanged();
        outerTab.fetchShoutsForStream(outerTab.selectedShoutStream, null, null, 10);
    }
    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // idx is the last index, and an empty list gives -1, which fetches the newest page. For
        // example, 51 shouts (idx 50) still fetch, but 52 (idx 51) stop.
        int idx = outerTab.mShouts.size() - 1;
        if(idx >= 0) {
            Shout myShout = outerTab.mShouts.get(idx);
            //check to see if we have reached the maximum entries in the list
            if(idx <= 50){
                outerTab.fetchShoutsForStream(outerTab.selectedShoutStream, null, myShout, 10);
            }else{
                Utilities.graphicalToast(outerTab.getActivity(), "Maximum number of entries in the My Shout Stream reached!", null, null, null);
                // No request runs on this branch, so the refresh indicator has to be closed here.
                TabsActivity.mMyShoutsPullRefreshListView.onRefreshComplete();
            }
        } else {
            outerTab.fetchShoutsForStream(outerTab.selectedShoutStream, null, null, 10);
        }
    }
}
