/*
 * A FrameLayout that watches touches passing through it. It calls the hosting activity's
 * onUpdateMapAfterUserInteraction when more than 200 ms pass between a press and its release, and
 * quicker taps trigger nothing. Every event is still handed to normal dispatch, so children
 * receive it unchanged. The context must be a SaveShoutActivity, which the field assignment
 * requires to implement UpdateMapAfterUserInteraction.
 */
package com.Fenmeno.shoutomatic.util;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.Fenmeno.shoutomatic.SaveShoutActivity;

public class TouchableWrapper extends FrameLayout {
	private static final long SCROLL_TIME = 200L;

    public interface UpdateMapAfterUserInteraction {
        public void onUpdateMapAfterUserInteraction();
    }
    private UpdateMapAfterUserInteraction updateMapAfterUserInteraction;
    private long lastTouched = 0;

    public TouchableWrapper(Context context) {
        super(context);
        try {
        	updateMapAfterUserInteraction = (SaveShoutActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement UpdateMapAfterUserInteraction");
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouched = SystemClock.uptimeMillis();
                break;
            case MotionEvent.ACTION_UP:
                final long now = SystemClock.uptimeMillis();
                // Example: a press at 1000 ms released at 1350 ms gives 350, so the callback
                // fires; a release at 1150 ms does not.
                if (now - lastTouched > SCROLL_TIME) {
                    // Update the map
                    updateMapAfterUserInteraction.onUpdateMapAfterUserInteraction();
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
