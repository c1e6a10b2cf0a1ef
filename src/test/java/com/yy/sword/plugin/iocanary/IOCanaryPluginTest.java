/*
 * Tests IOCanaryPlugin end to end, through PluginHelper.onFileOperate and through a real unclosed
 * ParcelFileDescriptor. It covers the fields of the IO issue, the closeable-leak issue, the strict
 * per-thread limits, one report per call path, keyword suppression, and the restore of CloseGuard
 * on stop. Each test starts a new plugin through the shared Issues listener, and the plugin is
 * stopped after every test.
 */
package com.yy.sword.plugin.iocanary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.ParcelFileDescriptor;

import com.yy.sword.Issues;
import com.yy.sword.core.report.Issue;
import com.yy.sword.plugin.PluginHelper;
import com.yy.sword.plugin.SharePluginInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;

import dalvik.system.CloseGuard;

@RunWith(RobolectricTestRunner.class)
public class IOCanaryPluginTest {

    private final Issues issues = new Issues();
    private IOCanaryPlugin plugin;

    private void start(IOConfig config) {
        plugin = issues.start(new IOCanaryPlugin(config));
    }

    @After
    public void stop() {
        // Unhooks CloseGuard after every test, so the next test's plugin saves the real reporter
        // and not an earlier proxy.
        plugin.stop();
    }

    @Test
    public void slowMainThreadOperationGivesOneIoIssue() throws Exception {
        start(new IOConfig.Builder().build());
        // 101 on the test thread, which Robolectric treats as the main thread, is just over the
        // main-thread limit of 100.
        PluginHelper.onFileOperate(SharePluginInfo.FileOptFlag.FILE_READ, "/data/a.txt", 4096, 101);

        Issue issue = issues.await(1).get(0);
        assertEquals("IO", issue.getType());
        JSONObject content = issue.getContent();
        assertEquals(SharePluginInfo.IssueType.ISSUE_IO_TRACE, content.get("subType"));
        assertEquals("/data/a.txt", content.get("path"));
        assertEquals("read", content.get("opType"));
        assertEquals(4096L, content.get("size"));
        assertEquals(101L, content.get("cost"));
        assertEquals(Thread.currentThread().getName(), content.get("thread"));
        // The stack starts at this test method because IOCanaryUtil.getThrowableStack skips the
        // frames of the detector, the plugin and PluginHelper.
        assertTrue(content.getString("stack").startsWith(
                getClass().getName() + ".slowMainThreadOperationGivesOneIoIssue("));
    }

    @Test
    public void unclosedParcelFileDescriptorGivesCloseableLeakIssue() throws Exception {
        start(new IOConfig.Builder().build());
        File file = File.createTempFile("leak", ".txt");
        // The descriptor is dropped without being closed; the garbage collection in await lets
        // CloseGuard report it.
        openAndForget(file);

        Issue issue = issues.await(1).get(0);
        assertEquals(SharePluginInfo.IssueType.ISSUE_IO_CLOSABLE_LEAK, issue.getContent().get("subType"));
        assertTrue(issue.getContent().getString("stack").contains(getClass().getName() + ".openAndForget("));
    }

    private static void openAndForget(File file) throws Exception {
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Test
    public void thresholdsAreStrictAndPerThread() throws Exception {
        start(new IOConfig.Builder().build());
        // 100 on the main thread and 1000 on another thread equal the limits and give nothing,
        // because a limit must be exceeded.
        PluginHelper.onFileOperate(SharePluginInfo.FileOptFlag.FILE_READ, "main", 1, 100);
        onBackgroundThread(1000);
        assertEquals(0, issues.received.size());

        onBackgroundThread(1001);
        // 1001 in the background gives the first issue, which is recorded by the time join
        // returns.
        assertEquals("bg", issues.received.get(0).getContent().get("thread"));
        PluginHelper.onFileOperate(SharePluginInfo.FileOptFlag.FILE_READ, "main", 1, 101);
        // The 100 call above was never published, so its call-path key was never marked, and 101
        // from the same method now reports.
        assertEquals(2, issues.received.size());
    }

    private static void onBackgroundThread(long cost) throws InterruptedException {
        Thread thread = new Thread(() -> PluginHelper.onFileOperate(
                SharePluginInfo.FileOptFlag.FILE_WRITE, "bg", 1, cost), "bg");
        thread.start();
        thread.join();
    }

    @Test
    public void sameCallPathIsReportedOnce() {
        start(new IOConfig.Builder().build());
        for (int i = 0; i < 2; i++) {
            // Both calls share one key, which is built only from class and method names, so the
            // second one is dropped.
            PluginHelper.onFileOperate(SharePluginInfo.FileOptFlag.FILE_READ, "a", 1, 500);
        }
        assertEquals(1, issues.received.size());
        // The extra method adds a frame, so the key differs and the call reports.
        onOtherCallPath();
        assertEquals(2, issues.received.size());
    }

    private static void onOtherCallPath() {
        PluginHelper.onFileOperate(SharePluginInfo.FileOptFlag.FILE_READ, "a", 1, 500);
    }

    @Test
    public void keywordInStackSuppresses() {
        // The keyword is part of this test's own method name, which appears in the reported stack.
        start(new IOConfig.Builder().keyWordList(Collections.singletonList("keywordInStack")).build());
        PluginHelper.onFileOperate(SharePluginInfo.FileOptFlag.FILE_READ, "a", 1, 500);
        assertEquals(0, issues.received.size());
    }

    @Test
    public void nothingAfterStopAndFormerCloseGuardBack() throws Exception {
        // Read before start so that the assertions can check that stop restores exactly these
        // values.
        CloseGuard.Reporter former = CloseGuard.getReporter();
        boolean formerEnabled = CloseGuard.isEnabled();
        start(new IOConfig.Builder().build());
        plugin.stop();

        assertSame(former, CloseGuard.getReporter());
        assertEquals(formerEnabled, CloseGuard.isEnabled());
        // After stop no issue arrives, even for an operation far over the limit.
        PluginHelper.onFileOperate(SharePluginInfo.FileOptFlag.FILE_READ, "a", 1, 500);
        assertEquals(0, issues.received.size());
    }
}
