package com.solnelio.android.widget;

/**
 * Events arrive per touch point, and touchPointId tells concurrent pointers apart.
 */
public interface MultitouchEventReceiver
{
	public int getRawYPosition();
	
	/**
	 * Receives a multi-touch event for the given touch point.
	 */
	public void onMultitouchEvent(TouchEventType touchEvent, int touchPointId, int x, int y, long timeStamp);
}
