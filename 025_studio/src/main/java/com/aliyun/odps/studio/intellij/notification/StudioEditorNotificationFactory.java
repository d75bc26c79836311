/*
 * Builds the editor notification panels: a plain text panel, or a managed-message panel with one
 * label per action followed by an OK label bound to the dismiss action id.
 */
package com.aliyun.odps.studio.intellij.notification;

import com.intellij.ide.BrowserUtil;
import com.intellij.ui.EditorNotificationPanel;

import org.jetbrains.annotations.NotNull;

class StudioEditorNotificationFactory {

    static EditorNotificationPanel simpleTextWithOkAction(String text) {
        EditorNotificationPanel panel = new EditorNotificationPanel().text(text);
        panel.createActionLabel("OK", "studio.action.dismissEditorNotification");
        return panel;
    }

    static EditorNotificationPanel managedMessage(@NotNull ManagedMessage message) {
        EditorNotificationPanel panel = new EditorNotificationPanel().text(message.getMessage());
        // LINK actions open their first argument, the URL, in the browser. Every other action
        // becomes a label that runs the IDE action with the given id.
        message.getActions().forEach(it -> {
            if (it.getType() == ManagedMessage.ActionType.LINK) {
                panel.createActionLabel(it.getDisplayText(), () -> {
                    BrowserUtil.open(it.getArguments().get(0));
                });
            } else {
                panel.createActionLabel(it.getDisplayText(), it.getActionId());
            }
        });
        // The OK label is always added last, after any message actions.
        panel.createActionLabel("OK", "studio.action.dismissEditorNotification");
        return panel;
    }
}
