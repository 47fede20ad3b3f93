/*
 * Handles both pull gestures on the featured list. Pulling down clears mShouts and reloads the
 * first ten shouts, while pulling up asks for ten more after the last shout until the cap is
 * reached.
 */
package com.Fenmeno.shoutomatic;

import android.widget.BaseAdapter;
import android.widget.ListView;

import com.Fenmeno.shoutomatic.TabsActivity.ShoutStreamsFeaturedFragmentTab;
import com.Fenmeno.shoutomatic.util.Utilities;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

class FeaturedTabRefreshListener implements PullToRefreshBase.OnRefreshListener2<ListView> {
    //reference to the owning tab
    final ShoutStreamsFeaturedFragmentTab outerTab;

    FeaturedTabRefreshListener(TabsActivity.ShoutStreamsFeaturedFragmentTab fragmentTab){
        outerTab = fragmentTab;
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Clearing first matters because the response handler appends to the list rather than
        // replacing it.
        outerTab.mShouts.clear();
        ((BaseAdapter) outerTab.getListAdapter()).notifyDataSetChanged();
        // A null anchor shout requests the newest page.
        outerTab.fetchShoutsForStream(outerTab.selectedShoutStream, null, null,10);
    }
    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // With an empty list idx is -1 and the newest page is fetched. For example, 51 shouts
        // (idx 50) still fetch, but 52 (idx 51) stop.
        int idx = outerTab.mShouts.size() - 1;
        if(idx >= 0) {
            // The last loaded shout is the anchor, so the next page continues after it.
            Shout myShout = outerTab.mShouts.get(idx);
            if(idx <= 50){
                outerTab.fetchShoutsForStream(outerTab.selectedShoutStream, null, myShout, 10);
            }else{
                Utilities.graphicalToast(outerTab.getActivity(), "Maximum number of entries in the Featured Shout Stream reached!", null, null, null);
                // No request is sent on this path, so the spinner is stopped here instead of by
                // the response handler's onFinish.
                TabsActivity.mFeaturedPullRefreshListView.onRefreshComplete();
            }
        } else {
            outerTab.fetchShoutsForStream(outerTab.selectedShoutStream, null, null, 10);
        }
    }
}
