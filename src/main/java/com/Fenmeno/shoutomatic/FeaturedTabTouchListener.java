package com.Fenmeno.shoutomatic;

import android.view.MotionEvent;
import android.view.View;

import com.Fenmeno.shoutomatic.TabsActivity.ShoutStreamsFeaturedFragmentTab;

/**
 * Touch listener for the Featured list. It marks Featured as the current tab, then passes the
 * event to the shared gesture detector.
 */
class FeaturedTabTouchListener implements View.OnTouchListener  {
    //reference to the owning tab
    final ShoutStreamsFeaturedFragmentTab outerTab;

    FeaturedTabTouchListener(ShoutStreamsFeaturedFragmentTab fragmentTab){
        outerTab = fragmentTab;
    }

    //need to over ride this to catch the gesture detector
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        TabsActivity.setCurrentTab(TabsActivity.FeaturedFragmentTab);
        return TabsActivity.gDetector.onTouchEvent(event);
    }
}
