package com.solnelio.android.compat;

import android.view.Display;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Helper class for devices capable of returning the actual height instead of
 * the surface height of the view.
 */
public class GetRealSizeHandler {

	protected static final Method Display_getRealWidth;
	protected static final Method Display_getRealHeight;

	static {
		Method methodW = null;
		Method methodH = null;
		try {
			methodW = Display.class.getMethod("getRealWidth");
			methodH = Display.class.getMethod("getRealHeight");
		} catch (NoSuchMethodException e) {
			// A missing method leaves at least one field null, so getRealSize takes the fallback
			// path.
			methodW = null;
		}

		Display_getRealWidth = methodW;
		Display_getRealHeight = methodH;
	}

	private GetRealSizeHandler() {
		// stop subclassing.
	}

	private static int invokeGetRealWidth(Display display) {
		int result = 0;
		try {
			result = (Integer) Display_getRealWidth.invoke(display);
		} catch (InvocationTargetException ite) {
			/* unwrap the exception to garner as much information as possible */
			Throwable te = ite.getCause();
			// Unchecked causes are rethrown unchanged; any other cause is wrapped in a
			// RuntimeException.
			if (te instanceof RuntimeException) {
				throw (RuntimeException) te;
			}
			if (te instanceof Error) {
				throw (Error) te;
			}
			throw new RuntimeException(ite);
		} catch (IllegalAccessException ie) {
			// If access is refused, the message is printed and 0 is returned as the width.
			System.err.println("unexpected " + ie);
		}

		return result;

	}

	private static int invokeGetRealHeight(Display display) {
		int result = 0;
		try {
			result = (Integer) Display_getRealHeight.invoke(display);
		} catch (InvocationTargetException ite) {
			/* unwrap the exception to garner as much information as possible */
			Throwable te = ite.getCause();
			if (te instanceof RuntimeException) {
				throw (RuntimeException) te;
			}
			if (te instanceof Error) {
				throw (Error) te;
			}
			throw new RuntimeException(ite);
		} catch (IllegalAccessException ie) {
			System.err.println("unexpected " + ie);
		}

		return result;

	}

	/**
	 * Provides access to Display.getRealHeight(), which is not in the
	 * documented Android API correctly.
	 *
	 * @return An array [realWidth, realHeight]
	 */
	public static int[] getRealSize(Display display) {
		// Index 0 holds the width, index 1 the height.
		int[] result = new int[2];

		// Both methods must have been found; otherwise the size falls back to the display's
		// regular width and height.
		if (  Display_getRealHeight != null && Display_getRealWidth != null) {
			result[0] = invokeGetRealWidth(display);
			result[1] = invokeGetRealHeight(display);
		} else {
			result[0] = display.getWidth();
			result[1] = display.getHeight();
		}
		return result;
	}
}
