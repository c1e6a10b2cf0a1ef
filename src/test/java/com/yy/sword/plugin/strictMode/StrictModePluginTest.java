/*
 * Robolectric tests of StrictModePlugin that trigger violations through StrictMode's own note and
 * on methods, then check what the shared Issues collector receives. start() idles the main looper
 * after starting the plugin, so any work it posted there has run before a violation is raised. The
 * tests check the fields of thread and VM violation issues, filtering by the default config, a
 * whitelist and a keyword list, and that stop() restores LAX policies and delivers nothing
 * afterwards. They also check that restart cycles keep Issues.workerThreads() steady. Issues
 * accumulate across restarts within a test, so later indexes count earlier reports.
 */
package com.yy.sword.plugin.strictMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.os.StrictMode;

import com.yy.sword.Issues;
import com.yy.sword.core.report.BugReportIssue;
import com.yy.sword.core.report.Issue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StrictModePluginTest {

    private final Issues issues = new Issues();
    private StrictModePlugin plugin;

    private void start(StrictModeConfig config) {
        plugin = issues.start(new StrictModePlugin(config));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        plugin.stop();
    }

    @Test
    public void threadAndVmViolationsGiveIssues() throws Exception {
        start(new StrictModeConfig.Builder().build());
        StrictMode.noteSlowCall("slow call");
        // This list is read again after the second await, and its element at index 1 is checked,
        // so it is expected to hold the VM violation as well.
        List<Issue> received = issues.await(1);
        StrictMode.onFileUriExposed(Uri.parse("file:///sdcard/a.txt"), "Intent.getData()");
        issues.await(2);

        BugReportIssue slowCall = (BugReportIssue) received.get(0);
        assertEquals("STRICT_MODE", slowCall.getType());
        assertEquals("slow call", slowCall.getDesc());
        assertEquals("StrictMode slow call", slowCall.getNotificationContent().getText());
        // The slow call's trace only has to contain this test method, since noteSlowCall was
        // called here.
        assertTrue(slowCall.getContent().getString("violationTrace").contains(
                getClass().getName() + ".threadAndVmViolationsGiveIssues("));
        // For the VM violation, the trace must begin with the violation's class name.
        assertTrue(received.get(1).getContent().getString("violationTrace").startsWith(
                "android.os.strictmode.FileUriExposedViolation"));
    }

    @Test
    public void listsAndKeywordsFilterViolations() throws Exception {
        start(new StrictModeConfig.Builder().build());
        // Under the default config the untagged-socket violation gives no issue, because the first
        // issue awaited is the file-URI one.
        StrictMode.onUntaggedSocket();
        // The VM listener lifts the VM policy while it runs, so the next violation waits for it.
        Thread.sleep(100);
        StrictMode.onFileUriExposed(Uri.parse("file:///sdcard/a.txt"), "Intent.getData()");
        assertTrue(issues.await(1).get(0).getDesc().contains("file:///sdcard/a.txt"));
        plugin.stop();

        // With a whitelist of only CustomViolation, the disk read gives no issue while the slow
        // call does. It lands at index 1 because index 0 came from the first config.
        start(new StrictModeConfig.Builder().whitelist(Arrays.asList("CustomViolation")).build());
        StrictMode.noteDiskRead();
        StrictMode.noteSlowCall("admitted");
        assertEquals("admitted", issues.await(2).get(1).getDesc());
        plugin.stop();

        // Violations whose text contains "dropped" are filtered out, so "kept call" is the third
        // issue overall.
        start(new StrictModeConfig.Builder().keyWordList(Collections.singletonList("dropped")).build());
        StrictMode.noteSlowCall("dropped call");
        StrictMode.noteSlowCall("kept call");
        assertEquals("kept call", issues.await(3).get(2).getDesc());
    }

    @Test
    public void stopPutsPermissivePoliciesBack() throws Exception {
        start(new StrictModeConfig.Builder().build());
        plugin.stop();
        // Sleeping and idling after stop gives a stray report time to surface before the count of
        // 0 is checked.
        StrictMode.noteSlowCall("after stop");
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, issues.received.size());
        // Both policies are compared through toString against LAX to show that stop() put
        // permissive policies back.
        assertEquals(StrictMode.ThreadPolicy.LAX.toString(), StrictMode.getThreadPolicy().toString());
        assertEquals(StrictMode.VmPolicy.LAX.toString(), StrictMode.getVmPolicy().toString());
    }

    @Test
    public void restartsKeepTheListenerWorkers() throws Exception {
        long workers = 0;
        for (int i = 1; i <= 3; i++) {
            start(new StrictModeConfig.Builder().build());
            StrictMode.noteSlowCall("slow call");
            // Idling lets the violation be handled on the main thread before the plugin is
            // stopped.
            shadowOf(Looper.getMainLooper()).idle();
            plugin.stop();
            // The worker count after the first cycle is the baseline that later cycles must match.
            if (i == 1) workers = Issues.workerThreads();
        }
        assertEquals(workers, Issues.workerThreads());
        // Each of the three cycles is expected to have reported its slow call.
        issues.await(3);
    }
}
