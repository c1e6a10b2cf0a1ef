/*
 * Carries the timing threshold passed to the stack trace handler when method timing starts, built
 * through the shared plugin config builder.
 */
package com.yy.sword.plugin.methodTiming;

import com.yy.sword.core.plugin.PluginConfig;

public class MethodTimingConfig extends PluginConfig {
   public int threshold;

   public static class Builder extends PluginConfig.Builder<MethodTimingConfig, Builder> {

      public Builder threshold(int threshold) {
         this.config.threshold = threshold;
         return this;
      }

      @Override
      protected MethodTimingConfig getConfig() {
         return new MethodTimingConfig();
      }

      @Override
      public MethodTimingConfig build() {
         // Returns the builder's own instance, so later setter calls on the same builder change a
         // config already handed out.
         return this.config;
      }
   }
}
