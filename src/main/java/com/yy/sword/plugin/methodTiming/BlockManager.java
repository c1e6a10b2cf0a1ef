/*
 * Keeps one process-wide handler for method timings and forwards main-thread timings to it;
 * installing replaces any previous handler and resetting clears it, after which timings are
 * dropped.
 */
package com.yy.sword.plugin.methodTiming;

import android.os.Looper;

public class BlockManager {

    private static IBlockHandler iBlockHandler = null;

    public static void installBlockManager(IBlockHandler customBlockHandler) {
        iBlockHandler = customBlockHandler;
    }

    public static void resetBlockHandler() {
        iBlockHandler = null;
    }

    // Only main-thread calls are passed to the installed handler.
    public static void timingMethod( String method, long time) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (null != iBlockHandler) {
                // The long duration is cast to int, so values beyond the int range wrap around.
                iBlockHandler.timing(method, (int)time);
            }
        }
    }
}
