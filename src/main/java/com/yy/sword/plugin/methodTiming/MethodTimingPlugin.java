/*
 * Ties method timing to the plugin lifecycle. When the config is enabled, start installs a stack
 * trace handler, built with this plugin and the configured threshold, into the static block
 * manager, and stop removes it. When disabled, start and stop skip even the base lifecycle calls.
 */
package com.yy.sword.plugin.methodTiming;

import android.app.Application;

import com.yy.sword.core.plugin.Plugin;
import com.yy.sword.core.plugin.PluginConfig;
import com.yy.sword.core.plugin.PluginListener;
import com.yy.sword.plugin.methodTiming.impl.StacktraceBlockHandler;

public class MethodTimingPlugin extends Plugin {
    public static final String TAG = "MethodTimingPlugin";

    private MethodTimingConfig methodTimingConfig;

    public MethodTimingPlugin(MethodTimingConfig methodTimingConfig) {
        this.methodTimingConfig = methodTimingConfig;
    }

    @Override
    public void init(Application application, PluginListener pluginListener) {
        super.init(application, pluginListener);
    }

    public MethodTimingConfig getMethodTimingConfig() {
        return methodTimingConfig;
    }

    private static IBlockHandler defaultBlockHandler = IBlockHandler.DEFAULT;

    @Override
    public void start() {
        if (methodTimingConfig.isEnable()) {
            super.start();
            // A new handler is created on each start and replaces whatever handler the manager
            // held, including one installed elsewhere.
            BlockManager.installBlockManager(new StacktraceBlockHandler(this,
                methodTimingConfig.threshold));
        }
    }

    @Override
    public void stop() {
        if (methodTimingConfig.isEnable()) {
            super.stop();
            // Clearing the handler makes the manager ignore every later timing until the next
            // start.
            BlockManager.resetBlockHandler();
        }
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    public String getTag() {
        return "MethodTiming";
    }

    @Override
    public PluginConfig getConfig() {
        return methodTimingConfig;
    }

}
