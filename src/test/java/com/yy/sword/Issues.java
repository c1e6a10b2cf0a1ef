package com.yy.sword;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.yy.sword.core.Sword;
import com.yy.sword.core.plugin.Plugin;
import com.yy.sword.core.plugin.PluginListener;
import com.yy.sword.core.report.Issue;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's listener in the tests: keeps each issue with the thread it arrived on.
 */
public class Issues implements PluginListener {

    public final List<Issue> received = new CopyOnWriteArrayList<>();
    public final List<Thread> threads = new CopyOnWriteArrayList<>();

    /**
     * Hands the plugin to Sword with this listener, as an app does, and starts it.
     */
    public <P extends Plugin> P start(P plugin) {
        Sword.with().init(RuntimeEnvironment.getApplication(), this, plugin);
        plugin.start();
        return plugin;
    }

    @Override
    public void onDetectIssue(Issue issue) {
        received.add(issue);
        threads.add(Thread.currentThread());
    }

    /**
     * Collects garbage and runs the main looper until count issues arrived or 5 s passed; then
     * expects exactly count.
     */
    public List<Issue> await(int count) throws InterruptedException {
        for (int i = 0; i < 100 && received.size() < count; i++) {
            System.gc();
            System.runFinalization();
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, received.size());
        return received;
    }

    /**
     * Live threads of executors built with the default factory.
     */
    public static long workerThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().startsWith("pool-")).count();
    }
}
