/*
 * Connects the leak watcher to the plugin lifecycle: init creates it, start installs it and stop
 * disables it, each only when the config is enabled. The watcher reads this plugin's public config
 * directly and reports issues back through the plugin.
 */
package com.yy.sword.plugin.leak;

import android.app.Application;

import com.yy.sword.core.plugin.Plugin;
import com.yy.sword.core.plugin.PluginConfig;
import com.yy.sword.core.plugin.PluginListener;

public class LeakPlugin extends Plugin {
    private static final String TAG = "LeakPlugin";

    public LeakConfig leakConfig;

    private SwordLeakCanary swordLeakCanary;

    public LeakPlugin(LeakConfig leakConfig) {
        this.leakConfig = leakConfig;
    }

    @Override
    public void init(Application app, PluginListener listener) {
        super.init(app, listener);
        if (leakConfig.isEnable()) {
            // Creating the watcher also sets the LeakCanary configs to disabled, so nothing is
            // watched until start.
            swordLeakCanary = new SwordLeakCanary(application, this);
        }
    }

    @Override
    public void start() {
        super.start();
        if (leakConfig.isEnable()) {
            swordLeakCanary.install();
        }
    }

    @Override
    public void stop() {
        super.stop();
        if (leakConfig.isEnable()) {
            swordLeakCanary.uninstall();
        }
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    /**
     * Returns a fixed tag that differs from the TAG constant used for logging.
     */
    public String getTag() {
        return "MemoryLeak";
    }

    @Override
    public PluginConfig getConfig() {
        return leakConfig;
    }


}
