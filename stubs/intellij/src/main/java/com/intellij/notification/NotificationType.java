// Stand-in for the IntelliJ Platform 183 class com.intellij.notification.NotificationType (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.notification;

/**
 * The kind of a notification.
 */
public enum NotificationType {
    INFORMATION, WARNING, ERROR
}
