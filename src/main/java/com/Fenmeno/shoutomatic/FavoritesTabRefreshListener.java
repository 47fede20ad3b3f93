package com.Fenmeno.shoutomatic;

import android.widget.BaseAdapter;
import android.widget.ListView;

import com.Fenmeno.shoutomatic.TabsActivity.ShoutStreamsFavoritesFragmentTab;
import com.Fenmeno.shoutomatic.util.Utilities;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * Pull-to-refresh handler for the Favorites list. Pulling down reloads the list from scratch;
 * pulling up asks for more after the last shout held.
 */
class FavoritesTabRefreshListener implements PullToRefreshBase.OnRefreshListener2<ListView> {
    //reference to the owning tab
    final ShoutStreamsFavoritesFragmentTab outerTab;

    FavoritesTabRefreshListener(TabsActivity.ShoutStreamsFavoritesFragmentTab fragmentTab){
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
        // idx is the last index. On an empty list it is -1 and the newest page is fetched. For
        // example, 51 shouts give idx 50 and still fetch, while 52 give idx 51 and stop.
        int idx = outerTab.mShouts.size() - 1;
        if(idx >= 0) {
            Shout myShout = outerTab.mShouts.get(idx);
            //check to see if we have reached the maximum entries in the list
            if(idx <= 50){
                outerTab.fetchShoutsForStream(outerTab.selectedShoutStream, null, myShout, 10);
            }else{
                Utilities.graphicalToast(outerTab.getActivity(), "Maximum number of entries in the Favorite Shout Stream reached!", null, null, null);
                // No request runs on this branch, so the refresh indicator is closed here instead
                // of by the response handler.
                TabsActivity.mFavoritesPullRefreshListView.onRefreshComplete();
            }
        } else {
            outerTab.fetchShoutsForStream(outerTab.selectedShoutStream, null, null, 10);
        }
    }
}
