// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.updateSettings.impl.UpdateChecker (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.updateSettings.impl;

import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;

/**
 * The notifications of plug-in updates.
 */
public class UpdateChecker {
    public static final NotificationGroup NOTIFICATIONS =
            new NotificationGroup("Plugin Update", NotificationDisplayType.STICKY_BALLOON, true);
}
