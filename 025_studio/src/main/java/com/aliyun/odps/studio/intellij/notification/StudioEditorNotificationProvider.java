/*
 * Supplies the studio notification panel for editor tabs. The panel is shown only for studio mock
 * files or ODPS QL editors, in internal mode, when notifications are not disabled and have not
 * been dismissed. It shows the first message from the ManagedMessageLoader service and stores the
 * panel on the file so the dismiss action can find and remove it.
 */
package com.aliyun.odps.studio.intellij.notification;

import com.aliyun.odps.studio.intellij.component.model.MockVirtualFile;
import com.aliyun.odps.studio.intellij.script.OdpsQlTextEditorProvider;
import com.aliyun.odps.studio.option.StudioSettings;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.EditorNotificationPanel;
import com.intellij.ui.EditorNotifications;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StudioEditorNotificationProvider extends EditorNotifications.Provider<EditorNotificationPanel> implements
                                                                                                            DumbAware {

    /**
     * Identifies this provider's panels to EditorNotifications. STUDIO_EDITOR_NOTIFICATION is the
     * file user-data slot read by the dismiss action.
     */
    private static final Key<EditorNotificationPanel> KEY = Key.create("studio.editor.notification.panel");
    static final Key<EditorNotificationPanel> STUDIO_EDITOR_NOTIFICATION = Key.create("studio.editor.notification");

    /**
     * Static, so one dismissal applies to all files and projects in the process. Only the dismiss
     * action sets it here.
     */
    static boolean notificationDismissed = false;

    @NotNull
    public Key<EditorNotificationPanel> getKey() {
        return KEY;
    }

    @Override
    @Nullable
    public EditorNotificationPanel createNotificationPanel(@NotNull VirtualFile file, @NotNull FileEditor fileEditor) {
        if (file instanceof MockVirtualFile || fileEditor instanceof OdpsQlTextEditorProvider.OdpsQlTextEditor) {
            StudioSettings studioSettings = StudioSettingsManager.getInstance().getStudioSettings();
            if (!notificationDismissed && studioSettings.generalSettings.isInternal() && !studioSettings.generalSettings
                    .disableStudioNotification) {
                // May trigger a network probe and a fetch when the loader's interval has elapsed,
                // otherwise it returns the cached list.
                List<ManagedMessage> managedMessages = ServiceManager.getService(ManagedMessageLoader.class)
                        .loadMessages();
                // Array slot, so the lambda below can hand back the panel it creates.
                EditorNotificationPanel[] notification = new EditorNotificationPanel[1];
                // only the first loaded message is shown
                managedMessages.stream().findFirst().ifPresent(msg -> {
                    notification[0] = StudioEditorNotificationFactory.managedMessage(msg);
                    file.putUserData(STUDIO_EDITOR_NOTIFICATION, notification[0]);
                });
                // Returns null when no message was loaded, which means no panel is shown.
                return notification[0];
            }
        }
        return null;
    }
}
