/*
 * Refreshes the metadata the studio keeps for one SQL editor file. updateMetaIfNecessary queues
 * the work on the application's UI thread and reads the file's current document text. It then asks
 * the project's SQL editor controller which MaxCompute project the file targets. Finally it hands
 * the file name, the text and the target project to the metadata manager.
 */
package com.aliyun.odps.studio.intellij.ide;

import com.aliyun.odps.studio.component.manager.StudioMetaManager;
import com.aliyun.odps.studio.intellij.component.ui.OdpsStudioController;
import com.aliyun.odps.studio.intellij.script.OdpsqlEditorController;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class MetaWatcher {
    private Project project;
    private VirtualFile file;
    private FileEditor fileEditor;

    public MetaWatcher(Project project, VirtualFile file, FileEditor fe) {
        this.project = project;
        this.file = file;
        this.fileEditor = fe;
    }

    public void updateMetaIfNecessary() {
        // invokeLater defers the work, so it runs after the calling code returns and sees the
        // document as it is at that later time.
        ApplicationManager.getApplication().invokeLater(new Runnable() {
            @Override
            public void run() {
                Document doc = FileDocumentManager.getInstance().getDocument(file);
                String sqlFileName = file.getPresentableName();
                // A file with no loaded document skips the metadata refresh.
                if (doc != null) {
                    String content = doc.getText();

                    OdpsqlEditorController controller = (OdpsqlEditorController) project.getUserData(
                            OdpsStudioController.OSQLEDITOR_CONTROLLER_KEY);
                    StudioOdpsProject targetOdpsProject = controller.getSqlFileTargetProject(file);

                    StudioMetaManager.getInstance().refreshMeta(sqlFileName, content, targetOdpsProject);
                }

                refreshDocument();
            }
        });
    }

    private void refreshDocument() {
    }
}
