package com.yy.sword.core.report;

import android.content.Intent;

/**
 * The text of a notification for an issue, and the intent that opening it starts, if any.
 */
public class NotificationContent {

    private final String text;
    private final Intent intent;

    public NotificationContent(String text, Intent intent) {
        this.text = text;
        this.intent = intent;
    }

    public String getText() {
        return text;
    }
}
