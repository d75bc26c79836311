// Stand-in for the IntelliJ Platform 183 class com.intellij.notification.NotificationDisplayType (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.notification;

/**
 * How the notifications of a group are shown.
 */
public enum NotificationDisplayType {
    NONE, BALLOON, STICKY_BALLOON, TOOL_WINDOW
}
