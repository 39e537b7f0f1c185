/*
 * Turns an Android touch event into per-pointer calls to SwypeView.sendMouseData: mapped actions
 * send every pointer with their type, while unmapped two-pointer events send only the pointer the
 * action names, as DOWN or UP.
 */
package com.solnelio.android.widget;

import android.view.MotionEvent;

import com.solnelio.android.inputmethod.TouchEventType;

class MultitouchHandler {
	static final void handleMT(MotionEvent event, SwypeView view)
	{
		final int ptrCnt = event.getPointerCount();
		final int action = event.getAction();
		
		// Null means the action has no direct mapping, which routes it to the two-pointer branch.
		TouchEventType evtType = TouchEventType.fromMotionEvent(action);
		
		if (evtType != null) {
			for (int i = 0; i < ptrCnt; ++i) {
				// Coordinates are truncated to whole pixels before sending.
				final int x = (int)event.getX(i);
				final int y = (int)event.getY(i);
				final int ptrId = event.getPointerId(i);
				view.sendMouseData(evtType, x, y, ptrId);
			}
		}
		else if (ptrCnt == 2) {
			// Otherwise only two-pointer events are handled, taking the pointer from the action's
			// index bits.
			final int idx = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			final int ptrId = event.getPointerId(idx);
			// Only a non-negative pointer index is used; otherwise nothing is sent.
			if (idx >= 0) {
				final int x = (int)event.getX(idx);
				final int y = (int)event.getY(idx);
				// Masking drops the pointer-index bits so the action can be compared with the
				// pointer down and up constants; any other action sends nothing.
				final int actMa = action & MotionEvent.ACTION_MASK;
				if (actMa == MotionEvent.ACTION_POINTER_DOWN) {
					view.sendMouseData(TouchEventType.DOWN, x, y, ptrId);
				}
				else if (actMa == MotionEvent.ACTION_POINTER_UP) {
					view.sendMouseData(TouchEventType.UP, x, y, ptrId);
				}
			}
		}
	}
}
