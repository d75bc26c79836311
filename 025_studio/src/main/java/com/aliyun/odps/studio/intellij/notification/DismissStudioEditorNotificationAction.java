/*
 * An IDE action that removes the studio notification panel from the selected editor of the current
 * file. It also sets the provider's static dismissed flag, so the provider creates no further
 * studio panels. The panel is found through the user data that StudioEditorNotificationProvider
 * stores on the file under STUDIO_EDITOR_NOTIFICATION.
 */
package com.aliyun.odps.studio.intellij.notification;

import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataConstants;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.EditorNotificationPanel;

public class DismissStudioEditorNotificationAction extends AnAction {

    public DismissStudioEditorNotificationAction() {
        super(IntelliJStudioBundle.get("action.studio.action.dismissEditorNotification.text"),
              IntelliJStudioBundle.get("action.studio.action.dismissEditorNotification.description"), null);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
        // The project and the file both come from the event's data context. If either is missing,
        // nothing happens, and the dismissed flag stays unset.
        Project project = (Project) e.getDataContext().getData(DataConstants.PROJECT);
        VirtualFile file = (VirtualFile) e.getDataContext().getData(DataConstants.VIRTUAL_FILE);
        if (project != null && file != null) {
            FileEditorManager fileEditorManager = FileEditorManager.getInstance(project);
            FileEditor editor = fileEditorManager.getSelectedEditor(file);
            EditorNotificationPanel notification = file.getUserData(StudioEditorNotificationProvider
                                                                            .STUDIO_EDITOR_NOTIFICATION);
            // A file with no open editor, or one that never got a panel, skips the removal.
            if (editor != null && notification != null) {
                fileEditorManager.removeTopComponent(editor, notification);
            }
            // Set even when no panel was removed. After this, createNotificationPanel returns null
            // for every file until the static flag is reset.
            StudioEditorNotificationProvider.notificationDismissed = true;
        }
    }
}
