/*
 * Wires the IO canary together. The constructor captures the plugin and its config. start creates
 * an IODetector and, when closable-leak detection is enabled, a CloseGuardHooker, both with this
 * object as their issue listener. onDetectIssue forwards every detected issue back to the plugin.
 * stop unhooks and drops the detector.
 */
package com.yy.sword.plugin.iocanary.core;

import com.yy.sword.core.report.Issue;
import com.yy.sword.core.report.IssuePublisher;
import com.yy.sword.plugin.iocanary.IOCanaryPlugin;
import com.yy.sword.plugin.iocanary.IOConfig;
import com.yy.sword.plugin.iocanary.detect.CloseGuardHooker;
import com.yy.sword.plugin.iocanary.detect.IODetector;

/**
 * io安全检测
 */
public class IOCanaryCore implements IssuePublisher.OnIssueDetectListener {

    private static final String TAG = "IOCanaryCore";

    private final IOConfig mIOConfig;

    private final IOCanaryPlugin mIoCanaryPlugin;

    //lazy implement
    private IODetector mIODetector;
    /**
     * Stays null when detectIOClosableLeak was false at start, which is why stop checks it before
     * unhooking.
     */
    private CloseGuardHooker mCloseGuardHooker;

    public IOCanaryCore(IOCanaryPlugin ioCanaryPlugin) {
        mIOConfig = ioCanaryPlugin.getConfig();
        mIoCanaryPlugin = ioCanaryPlugin;
    }

    public void start() {
        initDetectorsAndHookers(mIOConfig);
    }

    public void stop() {
        if (null != mCloseGuardHooker) {
            mCloseGuardHooker.unHook();
        }
        // After stop, getIODetector returns null, so callers must handle a missing detector.
        mIODetector = null;
    }

    /**
     * Returns null before start and after stop.
     */
    public IODetector getIODetector() {
        return mIODetector;
    }

    /**
     * Both the detector and the hooker receive this object as their listener, so each of their
     * issues reaches the plugin through here.
     */
    @Override
    public void onDetectIssue(Issue issue) {
        mIoCanaryPlugin.onDetectIssue(issue);
    }

    private void initDetectorsAndHookers(IOConfig ioConfig) {
        //根据配置初始化需要的插件以及hook
        mIODetector = new IODetector(this, ioConfig);
        if (ioConfig.detectIOClosableLeak) {
            mCloseGuardHooker = new CloseGuardHooker(this, ioConfig);
            mCloseGuardHooker.hook();
        }
    }
}
