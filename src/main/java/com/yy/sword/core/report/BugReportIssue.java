package com.yy.sword.core.report;

/**
 * An issue to report, optionally with the app's log and a notification.
 */
public class BugReportIssue extends Issue {

    private boolean uploadLog;
    private NotificationContent notificationContent;

    public BugReportIssue(String type) {
        super(type);
    }

    public void setUploadLog(boolean uploadLog) {
        this.uploadLog = uploadLog;
    }

    public NotificationContent getNotificationContent() {
        return notificationContent;
    }

    public void setNotificationContent(NotificationContent notificationContent) {
        this.notificationContent = notificationContent;
    }
}
