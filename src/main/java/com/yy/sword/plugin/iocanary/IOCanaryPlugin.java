/*
 * Owns one IOCanaryCore, which is built in init and started or stopped only while the config is
 * enabled. File operations that come in through onFileOperate are passed on to the core's
 * detector.
 */
package com.yy.sword.plugin.iocanary;

import android.app.Application;

import com.yy.sword.core.plugin.Plugin;
import com.yy.sword.core.plugin.PluginListener;
import com.yy.sword.plugin.SharePluginInfo;
import com.yy.sword.plugin.iocanary.core.IOCanaryCore;
import com.yy.sword.plugin.iocanary.detect.IODetector;

/**
 * Detects slow file operations and unclosed Android closeables through its IOCanaryCore.
 */
public class IOCanaryPlugin extends Plugin {

    private final IOConfig mIOConfig;

    private IOCanaryCore mCore;

    public IOCanaryPlugin(IOConfig ioConfig) {
        mIOConfig = ioConfig;
    }

    @Override
    public void init(Application application, PluginListener listener) {
        super.init(application, listener);
        // Created here and not in the constructor, so the core gets a plugin that already holds
        // the Application and the listener; init must run before start or stop, as both call the
        // core directly.
        mCore = new IOCanaryCore(this);
    }

    @Override
    public void start() {
        super.start();
        if (mIOConfig.isEnable()) {
            mCore.start();
        }
    }

    @Override
    public void stop() {
        super.stop();
        if (mIOConfig.isEnable()) {
            mCore.stop();
        }
    }

    @Override
    public IOConfig getConfig() {
        return mIOConfig;
    }

    @Override
    public String getTag() {
        // Sword.getPluginByTag finds this plugin under this tag.
        return SharePluginInfo.TAG_PLUGIN;
    }

    /**
     * Hands the operation to the core's detector; does nothing while there is none.
     */
    public void onFileOperate(int opFlag, String path, long size, long cost) {
        // The null check on mCore lets operations arrive before init without failing.
        IODetector detector = mCore == null ? null : mCore.getIODetector();
        if (detector != null) {
            detector.onOperate(opFlag, path, size, cost);
        }
    }
}
