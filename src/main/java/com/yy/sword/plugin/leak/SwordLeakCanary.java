/*
 * Drives LeakCanary for the leak plugin: watching and heap dumps are off after construction,
 * switched on with a custom analysis listener in install, and off again in uninstall. Each leak
 * from a successful analysis is filtered by the library-leak flag and the whitelist and blacklist,
 * then turned into a bug report issue with heap-dump and trace details and passed to the plugin.
 * When manual dumping is configured, automatic dumps stay off; the retained-object callback
 * instead runs GC on a background handler, rechecks the retained objects and requests a dump
 * itself, at most once per wait period.
 */
package com.yy.sword.plugin.leak;

import android.app.Application;
import android.os.SystemClock;

import androidx.core.util.Consumer;

import com.yy.base.utils.json.JsonParser;
import com.yy.sword.core.report.BugReportIssue;
import com.yy.sword.core.report.NotificationContent;
import com.yy.sword.core.util.SwordLog;
import com.yy.sword.plugin.PluginHelper;

import java.util.List;

import leakcanary.AppWatcher;
import leakcanary.GcTrigger;
import leakcanary.LeakCanary;
import leakcanary.OnHeapAnalyzedListener;
import leakcanary.OnObjectRetainedListener;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import shark.HeapAnalysis;
import shark.HeapAnalysisFailure;
import shark.HeapAnalysisSuccess;
import shark.Leak;
import shark.LeakTrace;
import shark.LibraryLeak;

class SwordLeakCanary implements OnObjectRetainedListener {

    private static final String TAG = "leak.SwordLeakCanary";
    /**
     * One minute; a manual dump is skipped if the previous one was requested within this span,
     * boundary included.
     */
    private static long WAIT_BETWEEN_HEAP_DUMPS_MILLIS =
        60 * 1000L;
    private Application mApplication;
    private LeakPlugin mPlugin;

    public SwordLeakCanary(Application application, LeakPlugin leakPlugin) {
        this.mApplication = application;
        this.mPlugin = leakPlugin;
        // keep AppWatcher and heap dumps disabled until install()
        AppWatcher.setConfig(
            new AppWatcher.Config().newBuilder().enabled(false).build());
        LeakCanary.setConfig(
            new LeakCanary.Config().newBuilder().dumpHeap(false).build());
    }

    public void install() {
        // manualInstall sets up the object watcher for the application; the launcher icon for the
        // leak display activity is hidden.
        AppWatcher.INSTANCE.manualInstall(mApplication);
        LeakCanary.INSTANCE.showLeakDisplayActivityLauncherIcon(false);

        // Registers this class so onObjectRetained runs when the watcher reports a retained
        // object.
        AppWatcher.INSTANCE.getObjectWatcher().addOnObjectRetainedListener(this);
        AppWatcher.setConfig(
            new AppWatcher.Config().newBuilder().enabled(true).build());
        // Each setConfig starts from a new default Config, so options from earlier calls are not
        // carried over; dumpHeap is the inverse of manualDumpHeap, so only one of the two dump
        // paths is active.
        LeakCanary.setConfig(
            new LeakCanary.Config().newBuilder().dumpHeap(!mPlugin.leakConfig.manualDumpHeap)
                .retainedVisibleThreshold(3)
                .onHeapAnalyzedListener(new OnHeapAnalyzedListener() {
                    @Override
                    public void onHeapAnalyzed(@NotNull HeapAnalysis heapAnalysis) {
                        // Failures are only logged; nothing is reported to the plugin.
                        if (heapAnalysis instanceof HeapAnalysisFailure) {
                            SwordLog.w(TAG, "leak analysis failure:" + heapAnalysis.toString());
                        } else if (heapAnalysis instanceof HeapAnalysisSuccess) {
                            HeapAnalysisSuccess analysisSuccess = (HeapAnalysisSuccess) heapAnalysis;
                            // Each leak, application or library, becomes its own issue unless one
                            // of the two filters below drops it.
                            IteratorUtil.forEach(analysisSuccess.getAllLeaks().iterator(), new Consumer<Leak>() {
                                @Override
                                public void accept(Leak leak) {
                                    // Library leaks are dropped only when reportLibraryLeak is
                                    // false; otherwise they pass and are marked in the
                                    // attachments.
                                    if (!mPlugin.leakConfig.reportLibraryLeak) {
                                        if (leak instanceof LibraryLeak) {
                                            SwordLog.i(TAG, "not report because LibraryLeak ");
                                            return;
                                        }
                                    }
                                    String leakName = leak.getShortDescription();
                                    // The short description is matched against the whitelist and
                                    // blacklist; a false result drops the leak without logging.
                                    boolean isNeed = PluginHelper.isNeedTrace(mPlugin.leakConfig.whitelist,
                                        mPlugin.leakConfig.blacklist, leakName);
                                    if (!isNeed) {
                                        return;
                                    }
                                    BugReportIssue issueInfo = new BugReportIssue("LEAK_CANARY");
                                    JSONObject attachesJSONObject = JsonParser.obtainJSONObject();
                                    // The description is set before the try, so if a put throws,
                                    // the issue still carries it, plus whatever attachments were
                                    // added before the failure, but no notification.
                                    issueInfo.setDesc(leak.getShortDescription());
                                    try {
                                        attachesJSONObject.put("heapDumpPath", analysisSuccess.getHeapDumpFile().getAbsolutePath());
                                        attachesJSONObject.put("analysisDurationMs", analysisSuccess.getAnalysisDurationMillis());
                                        attachesJSONObject.put("createdAtTimeMillis", analysisSuccess.getCreatedAtTimeMillis());

                                        if (leak instanceof LibraryLeak) {
                                            attachesJSONObject.put("isLibraryLeak", "true");
                                        }
                                        // Only the first leak trace is attached; any others for
                                        // the same leak are not included.
                                        LeakTrace leakTrace = leak.getLeakTraces().get(0);
                                        attachesJSONObject.put("signature", leakTrace.getSignature());
                                        attachesJSONObject.put("leakTrace", leakTrace.toString());
                                        attachesJSONObject.put("retainedHeapByteSize", leak.getTotalRetainedHeapByteSize());
                                        // For example, a leaking object of simple class name
                                        // MainActivity retaining 1024 bytes gives the title
                                        // "Memory leak MainActivity, 1024 bytes".
                                        NotificationContent notificationContent = new NotificationContent(
                                            String.format("Memory leak %s, %s bytes",
                                                leakTrace.getLeakingObject().getClassSimpleName(), leak.getTotalRetainedHeapByteSize()), null);
                                        issueInfo.setNotificationContent(notificationContent);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // The issue is sent even when a put above threw, so a JSON
                                    // failure yields a partly filled report rather than none.
                                    issueInfo.setContent(attachesJSONObject);
                                    mPlugin.onDetectIssue(issueInfo);
                                }
                            });
                        } else {
                            SwordLog.w(TAG, "leak analysis type error: " + heapAnalysis.getClass().getName());
                        }
                    }
                })
                .build());
        AppWatcher.setConfig(
            new AppWatcher.Config().newBuilder().enabled(true).build());
    }

    public void uninstall() {
        // disable LeakCanary watching and heap dumps
        AppWatcher.setConfig(
            new AppWatcher.Config().newBuilder().enabled(false).build());
        LeakCanary.setConfig(
            new LeakCanary.Config().newBuilder().dumpHeap(false).build());
    }

    private volatile boolean dumping;
    /**
     * Uptime of the last manual dump request; it starts at zero, so the first request is refused
     * only while device uptime itself is within the wait period.
     */
    private long lastHeapDumpUptimeMillis;

    @Override
    public void onObjectRetained() {
        // Acts only when manual dumping is on; in automatic mode LeakCanary dumps by itself and
        // this callback does nothing.
        if (mPlugin.leakConfig.manualDumpHeap) {
            SwordLog.i(TAG, "onObjectRetained ");
            PluginHelper.backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Forces a GC first, then waits five seconds before inspecting, giving
                    // collected objects time to leave the retained set.
                    GcTrigger.Default.INSTANCE.runGc();
                    PluginHelper.backgroundHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            List<Object> scopeRetainedObjects = AppWatcher.INSTANCE.getObjectWatcher().getRetainedObjects();
                            // A second GC runs only if something is still retained; the list is
                            // then read again so objects freed by it are not counted.
                            if (scopeRetainedObjects.size() > 0) {
                                GcTrigger.Default.INSTANCE.runGc();
                            }
                            scopeRetainedObjects = AppWatcher.INSTANCE.getObjectWatcher().getRetainedObjects();
                            if (scopeRetainedObjects.size() > 0) {
                                // Each retained object is matched by its class name against the
                                // filters; the first match that passes the time check triggers the
                                // dump.
                                for(Object object: scopeRetainedObjects) {
                                    boolean isNeed = PluginHelper.isNeedTrace(mPlugin.leakConfig.whitelist,
                                        mPlugin.leakConfig.blacklist, object.getClass().getName());
                                    if (isNeed) {
                                        long uptimeMillis = SystemClock.uptimeMillis();
                                        // at most one heap dump per waiting period
                                        if (uptimeMillis - lastHeapDumpUptimeMillis <= WAIT_BETWEEN_HEAP_DUMPS_MILLIS) {
                                            // Leaves the whole run, not just this object, so the
                                            // remaining objects are not checked.
                                            return;
                                        }
                                        // The time is recorded before dumping, so later matches in
                                        // the same loop fall inside the window and return; one
                                        // pass dumps at most once. Example: a dump at uptime
                                        // 100000 blocks others until uptime 160001.
                                        lastHeapDumpUptimeMillis = uptimeMillis;
                                        SwordLog.i(TAG, "dumpHeap... ");
                                        LeakCanary.INSTANCE.dumpHeap();
                                    }
                                }
                            }
                        }
                    }, 5 * 1000);
                }
            });
        }
    }

}
