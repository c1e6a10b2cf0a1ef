/*
 * Checks that Sword finds plugins by their tags and that an issue raised by a plugin reaches the
 * listener given to init. It uses an IOCanaryPlugin and a MethodTimingPlugin, both with default
 * configs.
 */
package com.yy.sword.core;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.yy.sword.Issues;
import com.yy.sword.core.report.BugReportIssue;
import com.yy.sword.plugin.iocanary.IOCanaryPlugin;
import com.yy.sword.plugin.iocanary.IOConfig;
import com.yy.sword.plugin.methodTiming.MethodTimingConfig;
import com.yy.sword.plugin.methodTiming.MethodTimingPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SwordTest {

    @Test
    public void pluginsAreFoundByTagAndTheirIssuesReachTheListener() {
        Issues issues = new Issues();
        IOCanaryPlugin io = new IOCanaryPlugin(new IOConfig.Builder().build());
        MethodTimingPlugin timing = new MethodTimingPlugin(new MethodTimingConfig.Builder().build());
        // The plugins are inited but never started, so no detector runs; only the tag lookup and
        // the listener path are tested.
        Sword.with().init(RuntimeEnvironment.getApplication(), issues, io, timing);

        assertSame(io, Sword.with().getPluginByTag("io"));
        assertSame(timing, Sword.with().getPluginByTag("MethodTiming"));
        // An unknown tag gives null, not an exception.
        assertNull(Sword.with().getPluginByTag("none"));

        BugReportIssue issue = new BugReportIssue("METHOD_CANARY");
        timing.onDetectIssue(issue);
        assertSame(issue, issues.received.get(0));
    }
}
