// Stand-in for the IntelliJ Platform 183 class com.intellij.notification.Notification (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.notification;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.HyperlinkEvent;

/**
 * A message to the user, with a title, content (which may hold links) and its kind.
 */
public class Notification {
    private final String groupId;
    private final String title;
    private final String content;
    private final NotificationType type;
    private final NotificationListener listener;
    private boolean expired;

    public Notification(String groupId, String title, String content, NotificationType type,
                        NotificationListener listener) {
        this.groupId = groupId;
        this.title = title;
        this.content = content;
        this.type = type;
        this.listener = listener;
    }

    public Notification(String groupId, String title, String content, NotificationType type) {
        this(groupId, title, content, type, null);
    }

    public String getGroupId() {
        return groupId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public NotificationType getType() {
        return type;
    }

    public NotificationListener getListener() {
        return listener;
    }

    /** Follows a link of the content, as a click on it does. */
    public void hyperlinkActivated(HyperlinkEvent event) {
        if (listener != null) {
            listener.hyperlinkUpdate(this, event);
        }
    }

    public void expire() {
        // Only sets the flag here; IntelliJ also hides the shown balloon and runs its expiration
        // callbacks.
        expired = true;
    }

    public boolean isExpired() {
        return expired;
    }

    public void notify(com.intellij.openapi.project.Project project) {
        Notifications.Bus.notify(this, project);
    }
}
