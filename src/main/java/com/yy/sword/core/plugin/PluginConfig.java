/*
 * Holds the enable switch that plugin configs share, on by default. The self-typed Builder creates
 * its config up front, lets setters chain in the subclass's own builder type, and build returns
 * that same instance.
 */
package com.yy.sword.core.plugin;

public abstract class PluginConfig {

    private boolean enable = true;

    public boolean isEnable() {
        return enable;
    }

    public abstract static class Builder<C extends PluginConfig, B extends Builder<C, B>> {

        protected C config = getConfig();

        @SuppressWarnings("unchecked")
        public B enable(boolean enable) {
            ((PluginConfig) config).enable = enable;
            return (B) this;
        }

        protected abstract C getConfig();

        public C build() {
            return config;
        }
    }
}
