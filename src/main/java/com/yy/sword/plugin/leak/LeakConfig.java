/*
 * Holds the settings the leak plugin reads at runtime: whether heap dumps are started by the
 * plugin's own retained-object handling instead of automatically, whether library leaks are
 * reported, and name filters for which leaks count. The nested builder fills one instance through
 * chained setters.
 */
package com.yy.sword.plugin.leak;

import com.yy.sword.core.plugin.PluginConfig;

import java.util.ArrayList;
import java.util.List;

public class LeakConfig extends PluginConfig {

    /**
     * When true, automatic dumps are switched off and dumps are requested from the retained-object
     * callback instead.
     */
    public boolean manualDumpHeap = false;

    public boolean reportLibraryLeak;

    public List<String> whitelist = new ArrayList<>();

    public List<String> blacklist = new ArrayList<>();

    public static class Builder extends PluginConfig.Builder<LeakConfig, Builder> {

        @Override
        protected LeakConfig getConfig() {
            return new LeakConfig();
        }

        public Builder isManualDumpHeap(boolean manualDumpHeap) {
            this.config.manualDumpHeap = manualDumpHeap;
            return this;
        }

        public Builder reportLibraryLeak(boolean reportLibraryLeak) {
            this.config.reportLibraryLeak = reportLibraryLeak;
            return this;
        }

        public Builder whitelist(List<String> whitelist) {
            // Stores the caller's list itself in place of the empty default, not a copy.
            this.config.whitelist = whitelist;
            return this;
        }

        public Builder blacklist(List<String> blacklist) {
            this.config.blacklist = blacklist;
            return this;
        }

    }
}
