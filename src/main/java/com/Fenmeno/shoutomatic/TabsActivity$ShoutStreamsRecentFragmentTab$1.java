/*
 * Sets the Recent tab as current whenever its view is touched, then forwards the event to the
 * shared gesture detector and returns that detector's result.
 */
package com.Fenmeno.shoutomatic;

import android.view.MotionEvent;
import android.view.View;

class TabsActivity$ShoutStreamsRecentFragmentTab$1 implements View.OnTouchListener
{
  final TabsActivity.ShoutStreamsRecentFragmentTab tab;

  TabsActivity$ShoutStreamsRecentFragmentTab$1(TabsActivity.ShoutStreamsRecentFragmentTab tab)
  {
    this.tab = tab;
  }

  public boolean onTouch(View v, MotionEvent me)
  {
    TabsActivity.setCurrentTab(TabsActivity.RecentFragmentTab);
    return TabsActivity.gDetector.onTouchEvent(me);
  }
}
