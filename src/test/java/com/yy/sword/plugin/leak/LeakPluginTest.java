/*
 * Tests LeakPlugin with real LeakCanary watching on Robolectric. Heap analyses are not made from
 * real dumps but handed by hand to LeakCanary's configured OnHeapAnalyzedListener. Automatic mode
 * turns each leak of a successful analysis into a LEAK_CANARY issue, filtered by library-leak
 * reporting and by the whitelist and blacklist. Manual mode dumps only for objects that pass the
 * lists, at most once a minute, counted from LeakCanary's log. restore resets the shared state
 * after each test.
 */
package com.yy.sword.plugin.leak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.yy.sword.Issues;
import com.yy.sword.core.report.Issue;
import com.yy.sword.plugin.PluginHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import leakcanary.AppWatcher;
import leakcanary.LeakCanary;
import shark.ApplicationLeak;
import shark.HeapAnalysisException;
import shark.HeapAnalysisFailure;
import shark.HeapAnalysisSuccess;
import shark.LeakTrace;
import shark.LeakTraceObject;
import shark.LeakTraceReference;
import shark.LibraryLeak;
import shark.ReferencePattern;
import shark.SharkLog;

@RunWith(RobolectricTestRunner.class)
public class LeakPluginTest {

    /** A class of the app's whose instances stay reachable. */
    static class Kept {
    }

    /**
     * Static, so watched objects stay strongly reachable and LeakCanary sees them as retained;
     * restore empties it.
     */
    static final List<Object> KEPT = new ArrayList<>();

    private final Issues issues = new Issues();
    private final List<String> leakCanaryLog = new CopyOnWriteArrayList<>();
    /**
     * Captured at construction so that restore can put back the logger that the manual-mode test
     * replaces.
     */
    private final SharkLog.Logger formerLogger = SharkLog.INSTANCE.getLogger();
    private LeakPlugin plugin;

    private void start(LeakConfig config) {
        plugin = issues.start(new LeakPlugin(config));
    }

    @After
    public void restore() {
        plugin.stop();
        // The watcher is process-wide; objects still watched here would count as retained in the
        // next test.
        AppWatcher.INSTANCE.getObjectWatcher().clearWatchedObjects();
        KEPT.clear();
        SharkLog.INSTANCE.setLogger(formerLogger);
    }

    @Test
    public void automaticModeReportsEachLeakOfTheAnalysis() throws Exception {
        start(new LeakConfig.Builder().build());
        Kept kept = new Kept();
        KEPT.add(kept);
        PluginHelper.watch(kept, "kept");
        // Six seconds of looper time passes LeakCanary's watch delay, so the object moves to
        // retained.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, AppWatcher.INSTANCE.getObjectWatcher().getRetainedObjectCount());

        analyze(new ApplicationLeak(Collections.singletonList(trace("KEPT"))));
        Issue issue = issues.await(1).get(0);
        assertEquals("LEAK_CANARY", issue.getType());
        // The description is the leaking reference in short form, the simple class name plus the
        // field, as in trace("KEPT").
        assertEquals("LeakPluginTest.KEPT", issue.getDesc());
        JSONObject content = issue.getContent();
        assertEquals(new File("heap.hprof").getAbsolutePath(), content.get("heapDumpPath"));
        // analyze builds the analysis with created time 42 and duration 7, and the trace's 24
        // becomes the retained size.
        assertEquals(7L, content.get("analysisDurationMs"));
        assertEquals(42L, content.get("createdAtTimeMillis"));
        assertEquals(trace("KEPT").getSignature(), content.get("signature"));
        assertTrue(content.getString("leakTrace").contains("LeakPluginTest.KEPT"));
        assertEquals(24, content.get("retainedHeapByteSize"));
        // An application leak carries no isLibraryLeak entry.
        assertFalse(content.has("isLibraryLeak"));
    }

    @Test
    public void automaticModeFiltersLibraryLeaksAndByShortDescription() throws Exception {
        LibraryLeak libraryLeak = new LibraryLeak(Collections.singletonList(trace("sCache")),
                new ReferencePattern.StaticFieldPattern(LeakPluginTest.class.getName(), "sCache"), "known");
        start(new LeakConfig.Builder().build());
        analyze(libraryLeak);
        // A failed analysis gives no issue either.
        LeakCanary.getConfig().getOnHeapAnalyzedListener().onHeapAnalyzed(new HeapAnalysisFailure(
                new File("heap.hprof"), 42, 7, new HeapAnalysisException(new IllegalStateException())));
        assertEquals(0, issues.received.size());
        // Stopped before every restart with a new config; restore stops the last one.
        plugin.stop();

        start(new LeakConfig.Builder().reportLibraryLeak(true).build());
        analyze(libraryLeak);
        // With reportLibraryLeak on, the same library leak is reported, with its flag stored as
        // the string "true".
        assertEquals("true", issues.received.get(0).getContent().get("isLibraryLeak"));
        plugin.stop();

        start(new LeakConfig.Builder().whitelist(Collections.singletonList("LeakPluginTest.KEPT")).build());
        analyze(new ApplicationLeak(Collections.singletonList(trace("KEPT"))),
                new ApplicationLeak(Collections.singletonList(trace("OTHER"))));
        // The listener is shared, so counts carry over across restarts: one issue from before plus
        // the whitelisted KEPT makes 2, and OTHER is dropped.
        assertEquals(2, issues.received.size());
        assertEquals("LeakPluginTest.KEPT", issues.received.get(1).getDesc());
        plugin.stop();

        start(new LeakConfig.Builder().blacklist(Collections.singletonList("LeakPluginTest.KEPT")).build());
        analyze(new ApplicationLeak(Collections.singletonList(trace("KEPT"))),
                new ApplicationLeak(Collections.singletonList(trace("OTHER"))));
        // Blacklisting KEPT lets only OTHER through, the third issue in all.
        assertEquals(3, issues.received.size());
        assertEquals("LeakPluginTest.OTHER", issues.received.get(2).getDesc());
    }

    @Test
    public void manualModeDumpsForObjectsPassingTheListsAtMostOncePerMinute() throws Exception {
        // Mutable lists, because the test changes them between retains and expects the plugin to
        // see the changes.
        List<String> whitelist = new ArrayList<>(Collections.singletonList(Kept.class.getName()));
        List<String> blacklist = new ArrayList<>();
        start(new LeakConfig.Builder().isManualDumpHeap(true).whitelist(whitelist).blacklist(blacklist).build());
        // Captures LeakCanary's log; heapDumps counts the message logged for each requested dump.
        SharkLog.INSTANCE.setLogger(new SharkLog.Logger() {
            @Override
            public void d(String message) {
                leakCanaryLog.add(message);
            }

            @Override
            public void d(Throwable throwable, String message) {
                leakCanaryLog.add(message);
            }
        });
        // Moves the looper clock more than a minute ahead before the first candidate dump.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));

        // A plain Object is not on the whitelist, so there is no dump.
        retain(new Object());
        whitelist.clear();
        blacklist.add(Kept.class.getName());
        // With the whitelist empty and Kept blacklisted, this object is refused as well.
        retain(new Kept());
        blacklist.clear();
        assertEquals(0, heapDumps());

        // Both lists are empty now, so Kept passes; the dump shows up in the log asynchronously,
        // hence the poll of up to 100 × 50 ms.
        retain(new Kept());
        for (int i = 0; i < 100 && heapDumps() == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, heapDumps());

        // A second object that passes, within the same minute of looper time, gives no new dump;
        // the 500 ms of real waiting gives such a dump time to appear.
        retain(new Kept());
        Thread.sleep(500);
        assertEquals(1, heapDumps());
    }

    private int heapDumps() {
        // Counts only exact matches of LeakCanary's message for a dump the user asked for.
        return Collections.frequency(leakCanaryLog, "Dumping the heap because user requested it");
    }

    /** Watches the object and lets the watch time and the plugin's GC passes run. */
    private static void retain(Object object) throws InterruptedException {
        KEPT.add(object);
        PluginHelper.watch(object, "kept");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        drainBackground();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        drainBackground();
    }

    private static void drainBackground() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // A handler runs its posts in order, so once this latch counts down, all work posted
        // before it has run; the wait gives up after 10 s.
        PluginHelper.backgroundHandler.post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** The static field KEPT (or another) of this class holds the leaking object. */
    private static LeakTrace trace(String field) {
        // The class object is NOT_LEAKING and the Kept instance LEAKING, held through the named
        // static field; 24 is the retained size in bytes.
        LeakTraceObject holder = new LeakTraceObject(LeakTraceObject.ObjectType.CLASS, LeakPluginTest.class.getName(),
                Collections.emptySet(), LeakTraceObject.LeakingStatus.NOT_LEAKING, "a class");
        LeakTraceObject leaking = new LeakTraceObject(LeakTraceObject.ObjectType.INSTANCE, Kept.class.getName(),
                Collections.emptySet(), LeakTraceObject.LeakingStatus.LEAKING, "watched");
        return new LeakTrace(LeakTrace.GcRootType.STICKY_CLASS, Collections.singletonList(
                new LeakTraceReference(holder, LeakTraceReference.ReferenceType.STATIC_FIELD, field)), leaking, 24);
    }

    /**
     * Sorts the leaks into application and library lists and delivers them as one successful
     * analysis of heap.hprof, created at 42 with a duration of 7.
     */
    private static void analyze(shark.Leak... leaks) {
        List<ApplicationLeak> applicationLeaks = new ArrayList<>();
        List<LibraryLeak> libraryLeaks = new ArrayList<>();
        for (shark.Leak leak : leaks) {
            if (leak instanceof LibraryLeak) {
                libraryLeaks.add((LibraryLeak) leak);
            } else {
                // Any leak that is not a LibraryLeak is taken as an ApplicationLeak.
                applicationLeaks.add((ApplicationLeak) leak);
            }
        }
        LeakCanary.getConfig().getOnHeapAnalyzedListener().onHeapAnalyzed(new HeapAnalysisSuccess(
                new File("heap.hprof"), 42, 7, Collections.emptyMap(), applicationLeaks, libraryLeaks));
    }
}
