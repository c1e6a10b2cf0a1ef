package com.yy.sword.core.plugin;

import android.app.Application;

import com.yy.sword.core.report.Issue;

/**
 * Base of every plugin: holds the Application and hands each detected issue to the listener.
 */
public abstract class Plugin {

    protected Application application;

    private PluginListener listener;

    public void init(Application application, PluginListener listener) {
        this.application = application;
        this.listener = listener;
    }

    public void start() {
    }

    public void stop() {
    }

    public void destroy() {
    }

    public abstract PluginConfig getConfig();

    public abstract String getTag();

    public void onDetectIssue(Issue issue) {
        listener.onDetectIssue(issue);
    }
}
