// Stand-in for the IntelliJ Platform 183 class com.intellij.notification.NotificationGroup (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.notification;

/**
 * Notifications of one kind, shown the same way.
 */
public class NotificationGroup {
    private final String displayId;
    private final NotificationDisplayType displayType;
    private final boolean logByDefault;

    public NotificationGroup(String displayId, NotificationDisplayType displayType, boolean logByDefault) {
        this.displayId = displayId;
        this.displayType = displayType;
        this.logByDefault = logByDefault;
    }

    public String getDisplayId() {
        return displayId;
    }

    public NotificationDisplayType getDisplayType() {
        return displayType;
    }

    public Notification createNotification(String title, String content, NotificationType type,
                                           NotificationListener listener) {
        return new Notification(displayId, title, content, type, listener);
    }

    public Notification createNotification(String content, NotificationType type) {
        return new Notification(displayId, "", content, type, null);
    }
}
