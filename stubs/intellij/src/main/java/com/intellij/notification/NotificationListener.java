// Stand-in for the IntelliJ Platform 183 class com.intellij.notification.NotificationListener (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.notification;

import javax.swing.event.HyperlinkEvent;

/**
 * Told when a link in a notification is followed.
 */
public interface NotificationListener {
    void hyperlinkUpdate(Notification notification, HyperlinkEvent event);
}
