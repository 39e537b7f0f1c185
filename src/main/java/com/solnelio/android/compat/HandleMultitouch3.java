/*
 * Turns a single-pointer MotionEvent into calls on a MultitouchEventReceiver, always passing 0 as
 * the pointer id and ignoring the given id and filter. For a move, the batched historical samples
 * are replayed first, oldest first, each at its own position and time. The current sample comes
 * last, so the receiver sees points in time order.
 */
package com.solnelio.android.compat;

import android.view.MotionEvent;

import com.solnelio.android.widget.MultitouchEventReceiver;
import com.solnelio.android.widget.TouchEventType;

class HandleMultitouch3 implements MultitouchHandler.HandleMultitouch {

    @Override
    public void handleMT(MotionEvent me, MultitouchEventReceiver amte, int id,
                         MultitouchHandler.MultitouchFilter filter) {
        TouchEventType eventType = TouchEventType.fromMotionEvent(me.getAction());
        // Actions that the conversion does not map give null and are dropped with no call.
        if (eventType == null) {
            return;
        }

        // if this is a move event, handle historical events first
        if (eventType == TouchEventType.MOVE) {
            TouchEventType histEventType = TouchEventType.fromMotionEvent(MotionEvent.ACTION_MOVE);
            int hsize = me.getHistorySize();
            for (int i = 0; i < hsize; i++) {
                // send each historical event
                amte.onMultitouchEvent(histEventType,
                                       (int) me.getHistoricalX(i),
                                       (int) me.getHistoricalY(i),
                                       0,
                                       me.getHistoricalEventTime(i));
            }
        }

        // handle the current event
        amte.onMultitouchEvent(eventType, (int) me.getX(), (int) me.getY(), 0, me.getEventTime());
    }
}
