/*
 * Maps raw motion-event action codes onto three stroke phases, each carrying a small integer
 * value.
 */
package com.solnelio.android.inputmethod;

import android.view.MotionEvent;

public enum TouchEventType
{
	DOWN(0), MOVE(1), UP(2);

	private int value;

	private TouchEventType(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return this.value;
	}

	public String toString()
	{
		String result = "";
		switch (this.value)
		{
		case 0:
			result = "DOWN";
			break;
		case 1:
			result = "MOVE";
			break;
		case 2:
			result = "UP";
			break;
		}

		return result;
	}

	public static TouchEventType fromMotionEvent(int evtType)
	{
		TouchEventType result = null;
		switch (evtType)
		{
		case MotionEvent.ACTION_DOWN:
			result = TouchEventType.DOWN;
			break;
		case MotionEvent.ACTION_MOVE:
			result = TouchEventType.MOVE;
			break;
		case MotionEvent.ACTION_UP:
			result = TouchEventType.UP;
			break;

		// A cancelled gesture is reported as UP so the receiver still ends the stroke.
		case MotionEvent.ACTION_CANCEL:
			result = TouchEventType.UP;
			break;

		// Any other action code returns null, so callers must test for it.
		default:
			// Ok, just leave the result null
		}

		return result;
	}
}
