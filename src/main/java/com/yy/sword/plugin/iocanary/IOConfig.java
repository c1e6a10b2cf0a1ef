/*
 * Configuration for the IO canary plugin, built through the nested Builder. It holds three on/off
 * switches, a cost threshold for main-thread and background-thread file operations, and a keyword
 * list. IODetector reads these fields on every file operation to decide whether to report it.
 * IOCanaryCore reads detectIOClosableLeak once, at start, to decide whether to hook close-guard
 * leaks.
 */
package com.yy.sword.plugin.iocanary;

import com.yy.sword.core.plugin.PluginConfig;

import java.util.ArrayList;
import java.util.List;

public final class IOConfig extends PluginConfig {

    private static final String TAG = "IOConfig";

    // IO operation in main thread
    private static final int DEFAULT_FILE_MAIN_THREAD_TRIGGER_THRESHOLD = 100;

    // IO operation in background thread
    private static final int DEFAULT_FILE_BG_THREAD_TRIGGER_THRESHOLD = 1000;

    /**
     * IODetector checks this flag together with the main-thread threshold; false means main-thread
     * file operations are never reported.
     */
    public boolean detectFileIOInMainThread = true;
    public boolean detectFileIOInBGThread = true;
    /**
     * Read only in IOCanaryCore.initDetectorsAndHookers, so changing it after start has no effect
     * until the core is started again.
     */
    public boolean detectIOClosableLeak = true;

    /**
     * IODetector reports only when cost is strictly greater than this value: with the default 100,
     * a main-thread cost of 100 is ignored and 101 is reported.
     */
    public int fileMainThreadTriggerThreshold = DEFAULT_FILE_MAIN_THREAD_TRIGGER_THRESHOLD;

    /**
     * Same strict comparison for non-main threads: with the default 1000, a background cost of
     * 1500 is reported and 1000 is not.
     */
    public int fileBGThreadTriggerThreshold = DEFAULT_FILE_BG_THREAD_TRIGGER_THRESHOLD;

    /**
     * 包含这些关键字的堆栈不报警
     */
    public List<String> keyWordList = new ArrayList<>();


    @Override
    public String toString() {
        // Only the three switches are printed; thresholds and keyword list are left out.
        return String.format("[IOCanary.IOConfig], main_thread:%b, bg_thread:%b, closeable_leak:%b",
                detectFileIOInMainThread, detectFileIOInBGThread, detectIOClosableLeak);
    }

    /**
     * Each setter writes into the config instance held by PluginConfig.Builder, which getConfig
     * below creates, and returns this so calls can be chained.
     */
    public static final class Builder extends PluginConfig.Builder<IOConfig, Builder> {

        public Builder detectFileIOInMainThread(boolean isDetect) {
            config.detectFileIOInMainThread = isDetect;
            return this;
        }

        public Builder detectFileIOInBGThread(boolean isDetect) {
            config.detectFileIOInBGThread = isDetect;
            return this;
        }

        public Builder detectIOClosableLeak(boolean isDetect) {
            config.detectIOClosableLeak = isDetect;
            return this;
        }

        public Builder fileMainThreadTriggerThreshold(int threshold) {
            config.fileMainThreadTriggerThreshold = threshold;
            return this;
        }

        public Builder fileBGThreadTriggerThreshold(int threshold) {
            config.fileBGThreadTriggerThreshold = threshold;
            return this;
        }

        public Builder keyWordList(List<String> keyWordList) {
            // The given list is stored as-is rather than copied, so later changes to it change
            // filtering; a null or empty list disables keyword suppression, since isInkeyWordList
            // returns false for both.
            config.keyWordList = keyWordList;
            return this;
        }

        @Override
        protected IOConfig getConfig() {
            return new IOConfig();
        }
    }
}
