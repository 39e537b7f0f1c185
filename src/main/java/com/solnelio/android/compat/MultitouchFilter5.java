package com.solnelio.android.compat;

import android.view.MotionEvent;

import com.solnelio.android.widget.MultitouchEventReceiver;
import com.solnelio.android.widget.TouchEventType;

/**
 * Buffers the moves of a touch whose size jumps to at least double its touch-down size, and
 * replays them later as separate down/up events or moves.
 */
public class MultitouchFilter5 implements MultitouchHandler.MultitouchFilter {

    private static final long MAX_BUFFER_TIME = 250;
    private static final int MAX_MOVE_COUNT = 40;

    /**
     * Read both in the constructor and in filter(). Turning it on after an instance exists would
     * reach a null buffer.
     */
    private static boolean FILTER_ENABLED = false;
    
    private final TouchData[] touchBuffer;

    private int currentId;
    private int moveCount;
    private int badMultitouchIndex;

    private long badMultitouchTime;
    private float downTouchSize;

    public MultitouchFilter5() {
        if (FILTER_ENABLED) {
            touchBuffer = new TouchData[MAX_MOVE_COUNT];
            for (int i = 0; i < MAX_MOVE_COUNT; i++) {
                touchBuffer[i] = new TouchData();
            }
        } else {
            touchBuffer = null;
        }
    }

    private void filter(TouchEventType event, int x, int y, int id, long time, float size,
                       int mContext, MultitouchEventReceiver aR) {
        if (event == null) {
            return;
        }

        // Only filter window type 0, and only when filtering is enabled
        if (mContext != 0 || !FILTER_ENABLED) {
            aR.onMultitouchEvent(event, x, y, id, time);
            return;
        }

        switch (event) {
        case DOWN:
            // A suspect gesture is still pending. The buffered moves are dropped, and only the
            // first down position and the last buffered position are replayed.
            if (badMultitouchIndex != 0) {
                // Filter multitouch gesture. Send UP (previous touch-down),
                // then DOWN and UP at the last buffered position.

                TouchData prevTD = touchBuffer[0];
                aR.onMultitouchEvent(TouchEventType.UP, prevTD.x, prevTD.y, prevTD.id,
                        prevTD.timestamp);

                // touchBuffer[moveCount] holds the last buffered move. The bound keeps the index
                // inside the 40-slot buffer.
                if (moveCount < MAX_MOVE_COUNT) {
                    TouchData t = touchBuffer[moveCount];
                    aR.onMultitouchEvent(TouchEventType.DOWN,t.x, t.y, t.id, t.timestamp);
                    aR.onMultitouchEvent(TouchEventType.UP,t.x, t.y, t.id, t.timestamp);
                }
            }

            currentId = id;
            moveCount = 0;
            badMultitouchIndex = 0;
            // The 250 ms window starts at touch-down.
            badMultitouchTime = time;

            touchBuffer[0].setData(x, y, id, time);
            // The floor keeps a zero size from making every later sample count as doubled.
            downTouchSize = Math.max(size, 0.1f);
            break;

        case MOVE:
            // Other pointers are not buffered, but the break still forwards them unchanged at the
            // end.
            if (currentId != id) {
                // Skip other pointers (multitouch going on)
                break;
            }

            moveCount++;

            // Each oversized sample restarts the 250 ms window. For example, with a down size of
            // 0.2, a sample of 0.4 at move 3 starts buffering from index 3. Buffering lasts until
            // 250 ms pass with no oversized sample, or until 40 moves.
            if (moveCount < MAX_MOVE_COUNT
                    && time - badMultitouchTime < MAX_BUFFER_TIME) {
                if (size >= downTouchSize * 2) {
                    badMultitouchTime = time;
                    if (badMultitouchIndex == 0) {
                        badMultitouchIndex = moveCount;
                    }
                }

                if (badMultitouchIndex != 0) {
                    touchBuffer[moveCount].setData(x, y, id, time);
                    return;
                }

            } else if (badMultitouchIndex > 0) {
                // Flushes indices from badMultitouchIndex to moveCount-1. The current sample is
                // not buffered and is forwarded after the break.
                int n = Math.min(MAX_MOVE_COUNT, moveCount);
                for (int i = badMultitouchIndex; i < n; i++) {
                    TouchData t = touchBuffer[i];
                    aR.onMultitouchEvent(TouchEventType.MOVE, t.x, t.y, t.id, t.timestamp);
                }
                badMultitouchIndex = 0;
            }
            break;

        case UP:
            if (currentId != id) {
                // Skip other pointers (multitouch going on)
                break;
            }

            if (badMultitouchIndex > 0) {
                // Filter multitouch gesture. Send UP (first touch-down),
                // DOWN (current), then UP (current) events.

                TouchData prevTD = touchBuffer[0];
                aR.onMultitouchEvent(TouchEventType.UP,prevTD.x, prevTD.y, prevTD.id,
                        prevTD.timestamp);

                // The UP for this position follows at the end of the method.
                aR.onMultitouchEvent(TouchEventType.DOWN,x, y, id, time);
                badMultitouchIndex = 0;
            }
            break;
        }
        aR.onMultitouchEvent(event, x, y, id, time);
    }

    @Override
    public void filterCurrentMT(MotionEvent me, int id,
                       int mContext, MultitouchEventReceiver aR) {
        // get the event type of the current motion event
        TouchEventType event = TouchEventType.fromMotionEvent(me.getAction());
        // get the position of the event
        int x = (int) me.getX(id);
        int y = (int) me.getY(id);
        // get the timestamp of the event
        long time = me.getEventTime();
        // get the event size
        float size = me.getSize(id);
        // get the id of the event
        int sid = me.getPointerId(id);

        filter(event, x, y, sid, time, size, mContext, aR);
    }

    @Override
    public void filterHistoricalMT(MotionEvent me, int id, int hist,
                          int mContext, MultitouchEventReceiver aR) {
        // get the event type of the current motion event
        TouchEventType event = TouchEventType.fromMotionEvent(me.getAction());
        // get the position of the historical event
        int x = (int) me.getHistoricalX(id, hist);
        int y = (int) me.getHistoricalY(id, hist);
        // get the timestamp of the historical event
        long time = me.getHistoricalEventTime(hist);
        // get the historical event size
        float size = me.getHistoricalSize(id, hist);
        // get the id of the event
        int sid = me.getPointerId(id);

        filter(event, x, y, sid, time, size, mContext, aR);
    }

    private static class TouchData {

        public int x;
        public int y;
        public int id;
        public long timestamp;

        public void setData(int x, int y, int id, long timestamp) {
            this.x = x;
            this.y = y;
            this.id = id;
            this.timestamp = timestamp;
        }
    }
}
