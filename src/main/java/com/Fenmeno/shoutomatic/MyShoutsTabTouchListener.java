package com.Fenmeno.shoutomatic;

import android.view.MotionEvent;
import android.view.View;

import com.Fenmeno.shoutomatic.TabsActivity.ShoutStreamsMyShoutsFragmentTab;

/**
 * Touch listener for the My Shouts list. It marks My Shouts as the current tab, then passes the
 * event to the shared gesture detector.
 */
class MyShoutsTabTouchListener implements View.OnTouchListener  {
    //reference to the owning tab
    final ShoutStreamsMyShoutsFragmentTab outerTab;

    MyShoutsTabTouchListener(ShoutStreamsMyShoutsFragmentTab fragmentTab){
        outerTab = fragmentTab;
    }

    //need to over ride this to catch the gesture detector
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        TabsActivity.setCurrentTab(TabsActivity.MyShoutsFragmentTab);
        return TabsActivity.gDetector.onTouchEvent(event);
    }
}
