/*
 * hook saves CloseGuard's current reporter and its enabled flag, then installs this object as the
 * handler of a CloseGuard.Reporter proxy and turns CloseGuard on; unHook puts both saved values
 * back. Each report reaches invoke, which sends it to onLeak. onLeak keys the allocation stack,
 * drops the leak if the config's keyword list matches or the key was already published, and
 * otherwise builds an "IO" BugReportIssue.
 */
package com.yy.sword.plugin.iocanary.detect;

import android.util.Pair;

import com.yy.base.utils.MD5Utils;
import com.yy.base.utils.json.JsonParser;
import com.yy.sword.core.report.BugReportIssue;
import com.yy.sword.core.report.IssuePublisher;
import com.yy.sword.core.util.SwordLog;
import com.yy.sword.plugin.PluginHelper;
import com.yy.sword.plugin.SharePluginInfo;
import com.yy.sword.plugin.iocanary.IOConfig;
import com.yy.sword.plugin.iocanary.util.IOCanaryUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Detects Android closeables that are never closed: turns dalvik.system.CloseGuard on and installs
 * a reporter of its own (by reflection, as the class is hidden on devices) that publishes each leak
 * once per allocation stack.
 */
public class CloseGuardHooker extends IssuePublisher implements InvocationHandler {

    private static final String TAG = "CloseGuardHooker";
    private static final String CLOSE_GUARD = "dalvik.system.CloseGuard";

    private final IOConfig mIOConfig;

    /**
     * Guards against a second hook, which would save the proxy itself as the original reporter and
     * lose the real one.
     */
    private boolean mHooked;
    private Object mOriginalReporter;
    private boolean mOriginalEnabled;

    public CloseGuardHooker(IssuePublisher.OnIssueDetectListener issueListener, IOConfig ioConfig) {
        super(issueListener);
        mIOConfig = ioConfig;
    }

    public void hook() {
        if (mHooked) {
            return;
        }
        // A reflective failure is only logged; mHooked stays false, so a later hook tries again.
        try {
            Class<?> closeGuard = Class.forName(CLOSE_GUARD);
            // Read before install so that unHook can restore exactly these values.
            mOriginalReporter = closeGuard.getMethod("getReporter").invoke(null);
            mOriginalEnabled = (Boolean) closeGuard.getMethod("isEnabled").invoke(null);
            Class<?> reporter = Class.forName(CLOSE_GUARD + "$Reporter");
            install(Proxy.newProxyInstance(reporter.getClassLoader(), new Class<?>[]{reporter}, this), true);
            mHooked = true;
        } catch (ReflectiveOperationException e) {
            SwordLog.e(TAG, "hook failed: %s", e);
        }
    }

    public void unHook() {
        if (!mHooked) {
            return;
        }
        try {
            install(mOriginalReporter, mOriginalEnabled);
            mHooked = false;
        } catch (ReflectiveOperationException e) {
            SwordLog.e(TAG, "unHook failed: %s", e);
        }
    }

    /**
     * Sets the reporter first, then the enabled flag; both are static CloseGuard state, shared by
     * the whole process.
     */
    private static void install(Object reporter, boolean enabled) throws ReflectiveOperationException {
        Class<?> closeGuard = Class.forName(CLOSE_GUARD);
        closeGuard.getMethod("setReporter", Class.forName(CLOSE_GUARD + "$Reporter")).invoke(null, reporter);
        closeGuard.getMethod("setEnabled", boolean.class).invoke(null, enabled);
    }

    /**
     * CloseGuard.Reporter.report(String message, Throwable allocationSite).
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // hashCode, equals and toString called on the proxy are answered by this handler object,
        // so they are not counted as reports.
        if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args);
        }
        // Only a call with a message and a Throwable allocation site counts as a leak; any other
        // Reporter call is ignored and returns null.
        if (args != null && args.length == 2 && args[1] instanceof Throwable) {
            onLeak((String) args[0], (Throwable) args[1]);
        }
        return null;
    }

    private void onLeak(String message, Throwable allocationSite) {
        Pair<String, String> stackKeyPair = IOCanaryUtil.getThrowableStack(allocationSite);
        String stackContent = stackKeyPair.first;
        String stackKey = stackKeyPair.second;
        // A stack that matches the config's keyword list is dropped, and so is one whose call-path
        // key was already reported.
        if (PluginHelper.isInkeyWordList(mIOConfig.keyWordList, stackContent) || isPublished(stackKey)) {
            return;
        }
        BugReportIssue issue = new BugReportIssue("IO");
        // The issue key is the MD5 of the call-path key, so it has a fixed length however deep the
        // stack is.
        issue.setKey(MD5Utils.getMD5String(stackKey));
        issue.setDesc(message);
        JSONObject content = JsonParser.obtainJSONObject();
        try {
            content.put(SharePluginInfo.ISSUE_SUB_TYPE, SharePluginInfo.IssueType.ISSUE_IO_CLOSABLE_LEAK);
            content.put(SharePluginInfo.ISSUE_FILE_STACK, stackContent);
        } catch (JSONException e) {
            SwordLog.e(TAG, "json content error: %s", e);
        }
        issue.setContent(content);
        publishIssue(issue);
        // Marked after publishing, under the raw stack key rather than its hash.
        markPublished(stackKey);
    }
}
