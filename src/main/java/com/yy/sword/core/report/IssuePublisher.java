/*
 * Base for detectors: it forwards each issue to one listener and keeps a set of keys. A subclass
 * checks isPublished before reporting and calls markPublished after, so each key is reported once.
 */
package com.yy.sword.core.report;

import java.util.HashSet;
import java.util.Set;

/**
 * Publishes issues to its listener and remembers the keys already published.
 */
public class IssuePublisher {

    private final OnIssueDetectListener mIssueListener;
    private final Set<String> mPublishedKeys = new HashSet<>();

    public IssuePublisher(OnIssueDetectListener issueListener) {
        mIssueListener = issueListener;
    }

    protected void publishIssue(Issue issue) {
        mIssueListener.onDetectIssue(issue);
    }

    protected synchronized boolean isPublished(String key) {
        return mPublishedKeys.contains(key);
    }

    protected synchronized void markPublished(String key) {
        mPublishedKeys.add(key);
    }

    public interface OnIssueDetectListener {
        void onDetectIssue(Issue issue);
    }
}
