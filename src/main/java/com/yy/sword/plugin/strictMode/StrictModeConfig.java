/*
 * Holds the settings for the StrictMode plugin: a whitelist, a blacklist and a keyword list, each
 * starting as an empty mutable list. The builder replaces those lists on a fresh config made by
 * getConfig.
 */
package com.yy.sword.plugin.strictMode;

import com.yy.sword.core.plugin.PluginConfig;

import java.util.ArrayList;
import java.util.List;

public class StrictModeConfig extends PluginConfig {
    public List<String> whitelist = new ArrayList<>();
    public List<String> blacklist = new ArrayList<>();

    //关键字list
    public List<String> keyWordList = new ArrayList<>();

    public static class Builder extends PluginConfig.Builder<StrictModeConfig, StrictModeConfig.Builder> {
        public StrictModeConfig.Builder whitelist(List<String> whitelist) {
            // The caller's list itself is stored, not a copy. The plugin constructor later adds to
            // the blacklist, so the list given to blacklist must accept add.
            config.whitelist = whitelist;
            return this;
        }

        public StrictModeConfig.Builder blacklist(List<String> blacklist) {
            config.blacklist = blacklist;
            return this;
        }

        public StrictModeConfig.Builder keyWordList(List<String> keyWordList) {
            config.keyWordList = keyWordList;
            return this;
        }

        @Override
        protected StrictModeConfig getConfig() {
            return new StrictModeConfig();
        }
    }
}
