package com.yy.sword.core;

import android.app.Application;

import com.yy.sword.core.plugin.Plugin;
import com.yy.sword.core.plugin.PluginListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the app's plugins: inits each with the Application and the listener that gets their
 * issues. The app starts and stops each plugin itself.
 */
public class Sword {

    private static final Sword INSTANCE = new Sword();

    private final List<Plugin> plugins = new ArrayList<>();

    public static Sword with() {
        return INSTANCE;
    }

    /**
     * Inits the given plugins and keeps them in place of those kept before.
     */
    public synchronized Sword init(Application application, PluginListener listener, Plugin... plugins) {
        this.plugins.clear();
        for (Plugin plugin : plugins) {
            plugin.init(application, listener);
            this.plugins.add(plugin);
        }
        return this;
    }

    public synchronized Plugin getPluginByTag(String tag) {
        for (Plugin plugin : plugins) {
            if (plugin.getTag().equals(tag)) {
                return plugin;
            }
        }
        return null;
    }
}
