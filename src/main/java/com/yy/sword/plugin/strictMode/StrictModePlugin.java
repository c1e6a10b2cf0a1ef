/*
 * Runs StrictMode detection as a plugin. The constructor puts UntaggedSocketViolation on the
 * config's blacklist. start installs SwordStrictMode with this plugin when the config is enabled,
 * and stop uninstalls it under the same check.
 */
package com.yy.sword.plugin.strictMode;

import android.app.Application;

import com.yy.sword.core.plugin.Plugin;
import com.yy.sword.core.plugin.PluginListener;

/**
 * 基于 StrictMode 的检测插件，默认忽略 UntaggedSocketViolation
 */
public class StrictModePlugin extends Plugin {
    public static final String TAG = "StrictModePlugin";

    @Override
    public StrictModeConfig getConfig() {
        return config;
    }

    private StrictModeConfig config;

    public StrictModePlugin(StrictModeConfig config) {
        this.config = config;
        // The entry is added on every construction, even if it is already present, so reusing one
        // config for two plugins leaves it listed twice.
        config.blacklist.add("UntaggedSocketViolation");
    }

    public String getTag() {
        return "StrictMode";
    }

    @Override
    public void init(Application app, PluginListener listener) {
        super.init(app, listener);
    }

    @Override
    public void start() {
        super.start();
        if (config.isEnable()) {
            SwordStrictMode.INSTANCE.install(this);
        }
    }

    @Override
    public void stop() {
        super.stop();
        if (config.isEnable()) {
            SwordStrictMode.INSTANCE.unInstall();
        }
    }

    @Override
    public void destroy() {
        super.destroy();
    }

}
