/*
 * Robolectric tests that call BlockManager.timingMethod directly with chosen durations and check
 * what reaches the shared Issues collector while a MethodTimingPlugin with a 100 ms threshold
 * runs. Each test calls start() itself, and the @After method stops the last plugin, so every test
 * must start one. The tests cover the fields and delivery thread of a reported issue, the
 * threshold boundary, the main-thread-only rule, the default handler's logging path, and that
 * repeated start/stop cycles leave Issues.workerThreads() unchanged.
 */
package com.yy.sword.plugin.methodTiming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.yy.sword.Issues;
import com.yy.sword.core.report.BugReportIssue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MethodTimingPluginTest {

    private final Issues issues = new Issues();
    private MethodTimingPlugin plugin;

    private void start() {
        // With a threshold of 100, a 99 ms call in the second test gives no issue and a 100 ms
        // call does.
        plugin = issues.start(new MethodTimingPlugin(new MethodTimingConfig.Builder().threshold(100).build()));
    }

    @After
    public void stop() {
        plugin.stop();
    }

    @Test
    public void slowMainThreadMethodGivesIssueOnMainThread() throws Exception {
        start();
        BlockManager.timingMethod("com.app.Page.load", 150);

        BugReportIssue issue = (BugReportIssue) issues.await(1).get(0);
        assertEquals("METHOD_CANARY", issue.getType());
        assertEquals("com.app.Page.load", issue.getKey());
        assertEquals("com.app.Page.load costs: 150", issue.getDesc());
        assertEquals("Method Timing: com.app.Page.load, 150 ms", issue.getNotificationContent().getText());
        // The trace must begin at this test method, where timingMethod was called, rather than at
        // a frame inside the plugin.
        assertTrue(issue.getContent().getString("stackTrace").startsWith(
                getClass().getName() + ".slowMainThreadMethodGivesIssueOnMainThread("));
        // Index 0 pairs with the first issue, which is expected to have been delivered on the main
        // looper's thread.
        assertSame(Looper.getMainLooper().getThread(), issues.threads.get(0));
    }

    @Test
    public void onlyMainThreadCallsAtOrOverThresholdWhileStarted() throws Exception {
        start();
        BlockManager.timingMethod("below", 99);
        // The call takes 500 ms, far over the threshold, yet it must give no issue because it is
        // off the main thread. The join ensures it has run before "equal" is timed.
        Thread background = new Thread(() -> BlockManager.timingMethod("background", 500));
        background.start();
        background.join();
        BlockManager.timingMethod("equal", 100);
        // The first issue received being "equal" proves that neither "below" nor "background"
        // produced one.
        assertEquals("equal", issues.await(1).get(0).getKey());

        plugin.stop();
        BlockManager.timingMethod("stopped", 500);
        // Sleeping and then idling the main looper gives a late report time to arrive, so the
        // count of 1 shows that stop() really ended reporting.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, issues.received.size());
    }

    @Test
    public void defaultHandlerOnlyLogsFrom200Ms() {
        start();
        // This swaps in the default handler, which, per the assertions below, only logs under
        // MethodTimingPlugin.TAG from 200 ms and sends no issue.
        BlockManager.installBlockManager(IBlockHandler.DEFAULT);
        BlockManager.timingMethod("fast", 199);
        BlockManager.timingMethod("slow", 200);

        assertEquals(1, ShadowLog.getLogsForTag(MethodTimingPlugin.TAG).size());
        assertEquals("slow costed 200", ShadowLog.getLogsForTag(MethodTimingPlugin.TAG).get(0).msg);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, issues.received.size());
    }

    @Test
    public void restartsKeepOneReportWorker() throws Exception {
        long workers = 0;
        for (int i = 1; i <= 3; i++) {
            start();
            BlockManager.timingMethod("slow", 150);
            plugin.stop();
            // The worker count after the first cycle is the baseline, and later cycles must not
            // raise it.
            if (i == 1) workers = Issues.workerThreads();
        }
        assertEquals(workers, Issues.workerThreads());
        // Each of the three cycles reported one 150 ms call.
        issues.await(3);
    }
}
