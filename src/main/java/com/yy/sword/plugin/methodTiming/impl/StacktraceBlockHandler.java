/*
 * Reports method calls whose measured time reaches a threshold. The calling thread logs the method
 * and its time, then captures its own call stack. A single background worker turns that stack into
 * a "METHOD_CANARY" issue whose JSON content holds the trace. The issue is then posted to the
 * main-thread handler, where the plugin receives it. The stack must be taken before the work is
 * submitted, because a Throwable created inside the worker would record the worker's stack
 * instead.
 */
package com.yy.sword.plugin.methodTiming.impl;

import com.yy.base.utils.json.JsonParser;
import com.yy.sword.core.report.BugReportIssue;
import com.yy.sword.core.report.NotificationContent;
import com.yy.sword.core.util.SwordLog;
import com.yy.sword.plugin.PluginHelper;
import com.yy.sword.plugin.methodTiming.IBlockHandler;
import com.yy.sword.plugin.methodTiming.MethodTimingPlugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class StacktraceBlockHandler implements IBlockHandler {

    /**
     * A single worker, shared by the handlers of every start, builds reports one at a time, in
     * the order the calls finished.
     */
    private static final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private final int threshold;
    private final MethodTimingPlugin plugin;

    public StacktraceBlockHandler(MethodTimingPlugin plugin, int threshold) {
        this.threshold = threshold;
        this.plugin = plugin;
    }

    @Override
    public void timing(final String method, final int mills) {
        // Calls at or above the threshold are reported: with a threshold of 100, 99 ms returns
        // here and 100 ms goes on.
        if (mills < threshold()) return;

        final String desc = method + " costs: " + mills;
        SwordLog.i(MethodTimingPlugin.TAG, desc);

        // 先获取调用栈
        final StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
        
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                final BugReportIssue issue = new BugReportIssue("METHOD_CANARY");
                issue.setKey(method);
                issue.setDesc(desc);
                NotificationContent notificationContent = new NotificationContent(String.format("Method Timing: %s, %s ms",
                        method, mills), null);
                issue.setNotificationContent(notificationContent);

                try {
                    final JSONObject content = JsonParser.obtainJSONObject();
                    StringBuilder stringBuilder = new StringBuilder();
                    //过滤之前2条, new Throwable in handler
                    for (int i = 2; i < stackTraceElements.length; ++i) {
                        SwordLog.i(MethodTimingPlugin.TAG, stackTraceElements[i].toString());
                        stringBuilder.append(stackTraceElements[i].toString() + "\n");
                    }

                    // The frames are joined into one string, one frame per line ending in a
                    // newline, and stored under the key "stackTrace".
                    content.put("stackTrace", stringBuilder.toString());
                    issue.setContent(content);
                    // The issue is handed to the plugin on the main thread, so onDetectIssue never
                    // runs on the worker.
                    PluginHelper.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            plugin.onDetectIssue(issue);
                        }
                    });
                } catch (JSONException e) {
                    // If building the JSON fails, the trace is printed and this issue is dropped.
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public int threshold() {
        return threshold;
    }
}
