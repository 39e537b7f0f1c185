package com.solnelio.android.compat;

import android.view.MotionEvent;

import com.solnelio.android.widget.MultitouchEventReceiver;
import com.solnelio.android.widget.TouchEventType;

class HandleMultitouch5 implements MultitouchHandler.HandleMultitouch {

    @Override
    public void handleMT(MotionEvent me, MultitouchEventReceiver amte, int id,
                         MultitouchHandler.MultitouchFilter filter) {
        // Get the pointer count
        int pointerCount = me.getPointerCount();
        int action = me.getAction();
        TouchEventType eventType = TouchEventType.fromMotionEvent(action & MotionEvent.ACTION_MASK);
        // Pointer index of a pointer down or up; for example, action 0x0105 gives pointer down
        // with index 1.
        int index = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;

        if (eventType == TouchEventType.MOVE) {

            // Send historical events first
            int hsize = me.getHistorySize();
            for (int hist = 0; hist < hsize; hist++) {
                for (int i = 0; i < pointerCount; i++) {
                    // only send historical events with a positive Y-position
                    if ((me.getHistoricalY(i, hist) > 0) && (me.getY() > 0)) {
                        filter.filterHistoricalMT(me, i, hist, id, amte);
                    }
                }
            }
        }

        // Current event
        for (int i = 0; i < pointerCount; i++) {
            // On DOWN only the pointer at the action index is passed on.
            if (eventType == TouchEventType.DOWN) {
                // only send events for pointer that went down
                if (i != index) {
                    continue;
                }
            }

            // Make a test for the Y-position
            if (me.getY(i) < 0) {
                // Set margin to be the offset position
                me.setLocation(me.getX(i), me.getRawY() - amte.getRawYPosition());
            }

            // The pointer index i goes in as the filter's id, and this handler's id goes in as its
            // window context.
            filter.filterCurrentMT(me, i, id, amte);
        }
    }
}
