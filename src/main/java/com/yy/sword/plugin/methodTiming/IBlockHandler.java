/*
 * Declares how method timings are consumed and supplies a default that logs any call whose time
 * reaches its threshold of 200.
 */
package com.yy.sword.plugin.methodTiming;

import com.yy.sword.core.util.SwordLog;

public interface IBlockHandler {
    void timing(String method, final int time);

    int threshold();

    IBlockHandler DEFAULT = new IBlockHandler() {

        private static final int BLOCK_THRESHOLD = 200;

        @Override
        public void timing(String method, final int time) {
            // The comparison is inclusive: a time of exactly 200 is logged, 199 is not.
            if (time >= threshold()) {
                SwordLog.i(MethodTimingPlugin.TAG, method + " costed " + time);
            }
        }

        @Override
        public int threshold() {
            return BLOCK_THRESHOLD;
        }
    };
}
