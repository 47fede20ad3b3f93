package com.Fenmeno.shoutomatic;

import android.view.MotionEvent;
import android.view.View;

import com.Fenmeno.shoutomatic.TabsActivity.ShoutStreamsFavoritesFragmentTab;

/**
 * Touch listener for the Favorites list. It marks Favorites as the current tab, then passes the
 * event to the shared gesture detector.
 */
class FavoritesTabTouchListener implements View.OnTouchListener  {
    //reference to the owning tab
    final ShoutStreamsFavoritesFragmentTab outerTab;

    FavoritesTabTouchListener(ShoutStreamsFavoritesFragmentTab fragmentTab){
        outerTab = fragmentTab;
    }

    //need to over ride this to catch the gesture detector
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        TabsActivity.setCurrentTab(TabsActivity.FavoritesFragmentTab);
        return TabsActivity.gDetector.onTouchEvent(event);
    }
}
