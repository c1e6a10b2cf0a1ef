package com.yy.sword.core.plugin;

import com.yy.sword.core.report.Issue;

/**
 * The app's callback: receives every issue that a plugin detects.
 */
public interface PluginListener {
    void onDetectIssue(Issue issue);
}
