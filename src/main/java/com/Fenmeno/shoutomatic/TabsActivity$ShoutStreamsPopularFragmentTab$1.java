/*
 * Marks the Popular tab as current on every touch, then passes the event to the shared gesture
 * detector, whose return value says whether the touch was consumed.
 */
package com.Fenmeno.shoutomatic;

import android.view.MotionEvent;
import android.view.View;

class TabsActivity$ShoutStreamsPopularFragmentTab$1 implements View.OnTouchListener
{
  final TabsActivity.ShoutStreamsPopularFragmentTab tab;

  TabsActivity$ShoutStreamsPopularFragmentTab$1(TabsActivity.ShoutStreamsPopularFragmentTab tab)
  {
    this.tab = tab;
  }

  public boolean onTouch(View v, MotionEvent me)
  {
    TabsActivity.setCurrentTab(TabsActivity.PopularFragmentTab);
    return TabsActivity.gDetector.onTouchEvent(me);
  }
}
