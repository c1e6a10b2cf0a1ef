/*
 * Runs one scenario through four plugins that share a single listener, which records and prints
 * every issue. The stages add three IO issues, then one leak, then one method-timing and one
 * StrictMode issue. Each stage waits for a running total of 3, 4 and then 6, so each stage must
 * add at least its own issues before the next one starts.
 */
package com.yy.sword.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;

import com.yy.sword.core.Sword;
import com.yy.sword.core.report.Issue;
import com.yy.sword.plugin.PluginHelper;
import com.yy.sword.plugin.SharePluginInfo;
import com.yy.sword.plugin.iocanary.IOCanaryPlugin;
import com.yy.sword.plugin.iocanary.IOConfig;
import com.yy.sword.plugin.leak.LeakConfig;
import com.yy.sword.plugin.leak.LeakPlugin;
import com.yy.sword.plugin.methodTiming.BlockManager;
import com.yy.sword.plugin.methodTiming.MethodTimingConfig;
import com.yy.sword.plugin.methodTiming.MethodTimingPlugin;
import com.yy.sword.plugin.strictMode.StrictModeConfig;
import com.yy.sword.plugin.strictMode.StrictModePlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import leakcanary.LeakCanary;
import shark.ApplicationLeak;
import shark.HeapAnalysisSuccess;
import shark.LeakTrace;
import shark.LeakTraceObject;
import shark.LeakTraceReference;

/**
 * The app's part: builds and starts the plugins through Sword, then does what each detects.
 * Run with: mvn -B test -Dtest=SwordExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class SwordExample {

    /** Kept reachable after it is watched: the leak LeakCanary finds. */
    static Object leakedObject;

    /**
     * Written from whichever thread a plugin reports on, while the test thread polls its size.
     */
    private final List<Issue> issues = new CopyOnWriteArrayList<>();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "example.txt");
        // The file must exist, because openAndForget opens it read-only.
        file.createNewFile();
        File heapDump = new File(app.getCacheDir(), "example.hprof");
        IOCanaryPlugin io = new IOCanaryPlugin(new IOConfig.Builder().build());
        LeakPlugin leak = new LeakPlugin(new LeakConfig.Builder().build());
        // threshold(100) is the limit that the 300 passed to timingMethod below goes over.
        MethodTimingPlugin timing = new MethodTimingPlugin(new MethodTimingConfig.Builder().threshold(100).build());
        StrictModePlugin strictMode = new StrictModePlugin(new StrictModeConfig.Builder().build());
        Sword.with().init(app, issue -> {
            issues.add(issue);
            System.out.printf("issue %s key=%s desc=%s%n  content=%s%n", issue.getType(), issue.getKey(),
                    issue.getDesc(), issue.getContent());
        }, io, leak, timing, strictMode);
        // StrictMode's VM policy takes over CloseGuard once the main looper runs; IO hooks it after that.
        strictMode.start();
        // Drains the main looper so that the work posted by strictMode.start has run before
        // io.start.
        shadowOf(Looper.getMainLooper()).idle();
        io.start();
        leak.start();
        timing.start();

        // IO: a slow read on the main thread, a slow write on a background thread, an unclosed descriptor.
        PluginHelper.onFileOperate(SharePluginInfo.FileOptFlag.FILE_READ, file.getPath(), 4096, 300);
        // With default IOConfig, main-thread operations are reported above 100 and other threads
        // above 1000 (see IOCanaryPluginTest), so the read's 300 and this write's 1500 each give
        // one issue.
        Thread writer = new Thread(() -> PluginHelper.onFileOperate(
                SharePluginInfo.FileOptFlag.FILE_WRITE, file.getPath(), 8192, 1500), "writer");
        writer.start();
        writer.join();
        // The descriptor is unreachable once this returns; CloseGuard reports it after the garbage
        // collection and finalization that awaitIssues(3, true) forces.
        openAndForget(file);
        awaitIssues(3, true);

        // Memory leak: the object stays reachable past the watch time; the analysis is handed over.
        leakedObject = new Object();
        // Six seconds of looper time is past LeakCanary's watch delay, and the static field keeps
        // the object reachable, so it counts as retained.
        PluginHelper.watch(leakedObject, "example object");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // The analysis is built by hand instead of from a heap dump: a trace from this class's
        // static field leakedObject to the Object, with 16 bytes retained.
        LeakTraceObject leaking = new LeakTraceObject(LeakTraceObject.ObjectType.INSTANCE, "java.lang.Object",
                Collections.emptySet(), LeakTraceObject.LeakingStatus.LEAKING, "watched as example object");
        LeakTraceObject holder = new LeakTraceObject(LeakTraceObject.ObjectType.CLASS, SwordExample.class.getName(),
                Collections.emptySet(), LeakTraceObject.LeakingStatus.NOT_LEAKING, "a class is never leaking");
        LeakTrace trace = new LeakTrace(LeakTrace.GcRootType.STICKY_CLASS, Collections.singletonList(
                new LeakTraceReference(holder, LeakTraceReference.ReferenceType.STATIC_FIELD, "leakedObject")),
                leaking, 16);
        // Calls LeakCanary's configured listener directly, the way a finished analysis would; 120
        // is the analysis duration in ms, after the created time.
        LeakCanary.getConfig().getOnHeapAnalyzedListener().onHeapAnalyzed(new HeapAnalysisSuccess(
                heapDump, System.currentTimeMillis(), 120,
                Collections.emptyMap(), Collections.singletonList(new ApplicationLeak(Collections.singletonList(trace))),
                Collections.emptyList()));
        // No garbage collection here, because the leak is held on purpose and only looper time is
        // needed.
        awaitIssues(4, false);

        // Method timing: a slow method on the main thread. StrictMode: a slow call noted on the main thread.
        BlockManager.timingMethod("com.yy.sword.example.SwordExample.loadPage", 300);
        StrictMode.noteSlowCall("example slow call");
        awaitIssues(6, false);

        // Stopping IO puts CloseGuard's former reporter and flag back, so later tests in the same
        // process start from their own state.
        io.stop();
        leak.stop();
        timing.stop();
        strictMode.stop();
    }

    /**
     * Kept in its own method so that the open shows up as a frame of its own in the leak's
     * allocation stack.
     */
    private static void openAndForget(File file) throws Exception {
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Polls up to 100 times with 50 ms sleeps, about 5 s, running the main looper each time;
     * collectGarbage adds GC and finalization for CloseGuard leaks. Fails only if fewer than count
     * issues arrived, so extra issues are allowed.
     */
    private void awaitIssues(int count, boolean collectGarbage) throws InterruptedException {
        for (int i = 0; i < 100 && issues.size() < count; i++) {
            if (collectGarbage) {
                System.gc();
                System.runFinalization();
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (issues.size() < count) {
            throw new AssertionError("expected " + count + " issues, got " + issues.size());
        }
    }
}
