package com.Fenmeno.shoutomatic;

import android.view.MotionEvent;
import android.view.View;

import com.Fenmeno.shoutomatic.TabsActivity.ShoutStreamsHomeFragmentTab;

/**
 * Touch listener for the Home list. It marks Home as the current tab, then passes the event to the
 * shared gesture detector.
 */
class HomeTabTouchListener implements View.OnTouchListener{
    //reference to the owning tab
    final ShoutStreamsHomeFragmentTab outerTab;

    HomeTabTouchListener(ShoutStreamsHomeFragmentTab fragmentTab){
        outerTab = fragmentTab;
    }

    //need to over ride this to catch the gesture detector
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        TabsActivity.setCurrentTab(TabsActivity.HomeFragmentTab);
        return TabsActivity.gDetector.onTouchEvent(event);
    }
}
