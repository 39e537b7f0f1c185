/*
 * Routes touch events to a handler chosen once by platform version. The static initializer reads
 * the Android version from ConfigSetting: below 5 it loads HandleMultitouch3 with no filter,
 * otherwise HandleMultitouch5 plus MultitouchFilter5, each created by name through reflection.
 * handleMT passes every event, the receiver, the context value and the filter to that one handler,
 * so all callers share one static filter instance and its state. A failure to load or construct
 * either class aborts class initialization with an IllegalStateException.
 */
package com.solnelio.android.compat;

import android.view.MotionEvent;

import com.solnelio.android.inputmethod.ConfigSetting;
import com.solnelio.android.widget.MultitouchEventReceiver;

/**
 * This class isolates multitouch platform-specifics and exposes a
 * simple API to use.  Multitouch platform-specific implementations
 * reside in HandleMultitouch{version}.java and MultitouchFilter{version}.java
 * and are instantiated reflectively at runtime based on the Android version.
 */
public abstract class MultitouchHandler {

    /**
     * The id argument carries the caller's context value, and filter is null when no filter class
     * was loaded.
     */
    protected static interface HandleMultitouch {
        void handleMT(MotionEvent me, MultitouchEventReceiver amte,
                      int id, MultitouchFilter filter);
    };

    /**
     * mContext carries that same context value, while id here is a pointer index into the
     * MotionEvent rather than a pointer id.
     */
    protected static interface MultitouchFilter {
        void filterCurrentMT(MotionEvent me, int id,
                    int mContext, MultitouchEventReceiver aR);
        void filterHistoricalMT(MotionEvent me, int id, int hist,
                       int mContext, MultitouchEventReceiver aR);
    }

    /**
     * The classes are named as strings, so they are loaded only through Class.forName and never
     * referenced directly.
     */
    private static final String HANDLE_MULTITOUCH_3 =
        "com.solnelio.android.compat.HandleMultitouch3";

    private static final String HANDLE_MULTITOUCH_5 =
        "com.solnelio.android.compat.HandleMultitouch5";

    private static final String FILTER_MULTITOUCH_5 =
        "com.solnelio.android.compat.MultitouchFilter5";

    private static final HandleMultitouch HANDLER;
    private static MultitouchFilter FILTER;

    static {
        // 3 if this code runs on Donut or older, 5 if it's Eclair or newer
        int handleImplVersion = ConfigSetting.getAndroidVersion() < 5 ? 3 : 5;
        // For example, version 4 selects HandleMultitouch3 and a null filter name, while version 7
        // selects the version-5 handler and filter.
        String handleImplClassName = handleImplVersion < 5
            ? HANDLE_MULTITOUCH_3 : HANDLE_MULTITOUCH_5;
        String filterClassName = handleImplVersion < 5 ? null : FILTER_MULTITOUCH_5;

        try {
            // asSubclass rejects a class that does not implement the interface; that error and any
            // loading or construction error are caught below.
            HANDLER = Class.forName(handleImplClassName)
                .asSubclass(HandleMultitouch.class).newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        if (filterClassName != null) {
            try {
                FILTER = Class.forName(filterClassName)
                    .asSubclass(MultitouchFilter.class).newInstance();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        } else {
            FILTER = null;
        }
    }


    private MultitouchHandler() {
    }

    /**
     * aContext reaches the handler as its id argument.
     */
    public static void handleMT(MotionEvent aMotion, MultitouchEventReceiver aR, int aContext) {
        HANDLER.handleMT(aMotion, aR, aContext, FILTER);
    }
}
