// Stand-in for the IntelliJ Platform 183 class com.intellij.notification.Notifications (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.notification;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Where notifications go: the host's log (the IDE's event log) and the listeners that show them.
 */
public interface Notifications {
    void notify(Notification notification);

    class Bus {
        private static final Logger LOG = Logger.getInstance(Notifications.class);
        private static final List<Notifications> LISTENERS = new CopyOnWriteArrayList<>();

        public static void subscribe(Notifications listener) {
            LISTENERS.add(listener);
        }

        public static void notify(Notification notification) {
            notify(notification, null);
        }

        public static void notify(Notification notification, Project project) {
            // IntelliJ posts to the project's message bus; this stub ignores project.
            LOG.info(notification.getType() + " " + notification.getTitle() + ": " + notification.getContent());
            for (Notifications listener : LISTENERS) {
                listener.notify(notification);
            }
        }
    }
}
