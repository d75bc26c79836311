/*
 * Lets the user choose an ODPS project for a selected script file or directory, then binds that
 * project to each entry beneath it that has no children and refreshes that entry's script metadata
 * in a background task. update shows the action only when getSelectedFile accepts the selection
 * and the IDE project has a project explorer. actionPerformed opens a dialog whose OK handler
 * validates the form, closes the dialog and passes the chosen project and file to
 * setScriptOdpsProject. That static method can optionally sync the whole project's metadata before
 * syncScriptMeta walks the file tree recursively.
 */
package com.aliyun.odps.studio.intellij.script.action;

import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.component.util.CompilerSettingUtil;
import com.aliyun.odps.studio.intellij.component.util.ConfigUtil;
import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.aliyun.odps.studio.intellij.component.util.ResourceEditorUtil;
import com.aliyun.odps.studio.intellij.ide.Icons;
import com.aliyun.odps.studio.intellij.ide.StudioHelpManagerImpl;
import com.aliyun.odps.studio.project.explorer.ProjectExplorer;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.studio.script.SetOdpsProjectPanel;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWithId;

public class SetOdpsProjectAction extends AnAction {
    public SetOdpsProjectAction() {
        super(IntelliJStudioBundle.get("action.SetOdpsProject.text"),
                IntelliJStudioBundle.get("action.SetOdpsProject.description"),
                Icons.SQL_FILE);
    }

    @Override
    public void update(AnActionEvent e) {
        // Hidden by default: the action appears only when an IDE project exists, getSelectedFile
        // accepts the selection and a project explorer is available.
        boolean visible = false;
        Project project = e.getProject();
        if (project != null) {
            VirtualFile file = getSelectedFile(e);
            visible = (file != null) && (ConfigUtil.getProjectExplorer(project) != null);
        }
        e.getPresentation().setVisible(visible);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
        final Project project = e.getProject();
        // getSelectedFile may return null here, in which case the panel receives a null path; the
        // file actually used is read back from form.getFile() when OK is pressed.
        final VirtualFile file = getSelectedFile(e);
        ProjectExplorer projectExplorer = ConfigUtil.getProjectExplorer(project);
        String filePath = file != null ? file.getPath() : null;
        SetOdpsProjectPanel form = new SetOdpsProjectPanel(projectExplorer, filePath);
        final DialogBuilder dialog = new DialogBuilder().title(StudioBundle.msg("odps.sql.setProject.title"))
                .centerPanel(form);

        dialog.setOkOperation(() -> {
            // Returning without closing keeps the dialog open so the user can correct the input.
            if (!form.validateInput()) {
                return;
            }
            // Exit code 0 is the dialog's OK code; the dialog is closed before the background work
            // below is queued.
            dialog.getDialogWrapper().close(0);
            StudioOdpsProject odpsProject = form.getStudioOdpsProject();
            // The local file system is refreshed while looking up the chosen path, so a file
            // created outside the IDE can still be found. syncProject is false here, so only the
            // script metadata is synced, not the whole project.
            VirtualFile vf = LocalFileSystem.getInstance().refreshAndFindFileByPath(form.getFile());
            setScriptOdpsProject(project, odpsProject, vf, false);
        });

        dialog.setHelpId(StudioHelpManagerImpl.HelpID.CREATE_SCRIPT_FILE.getHelpId());
        dialog.show();
    }

    /**
     * The task's third argument is false, so the user cannot cancel it, and this method returns
     * before the work finishes. When syncProject is true, the project's metadata is synced first
     * through an adapter whose isCanceled reads the IDE indicator; the script walk always follows.
     */
    public static void setScriptOdpsProject(
            Project project, StudioOdpsProject odpsProject, VirtualFile virtualFile, boolean syncProject) {
        ProgressManager.getInstance().run(new Task.Backgroundable(project, StudioBundle.msg("odps.script.meta.sync"), false) {
            @Override
            public void run(ProgressIndicator pi) {
                if (syncProject) {
                    odpsProject.getMeta().sync(new com.aliyun.odps.studio.component.control.ProgressIndicator() {
                        @Override
                        public boolean isCanceled() {
                            return pi.isCanceled();
                        }
                    }, odpsProject.getProjectName());
                }
                syncScriptMeta(pi, project, virtualFile, odpsProject);
            }
        });
    }

    /**
     * Depth-first walk: an entry with children is treated as a directory and each child is
     * visited. Anything without children, a file or an empty directory alike, gets the project
     * bound and its metadata synced, with null as the text argument where SyncMetaAction passes
     * the editor's text.
     */
    private static void syncScriptMeta(ProgressIndicator pi, Project project,
                                       VirtualFile virtualFile, StudioOdpsProject odpsProject) {
        VirtualFile[] children = virtualFile.getChildren();
        if (children != null && children.length > 0) {
            for (VirtualFile vf : children) {
                syncScriptMeta(pi, project, vf, odpsProject);
            }
        } else {
            CompilerSettingUtil.bindOdpsProjectToVirtualFile(virtualFile, odpsProject);
            ResourceEditorUtil.syncMetaInScriptFile(pi, project, virtualFile, null);
        }
    }

    /**
     * Only a file with an id and a non-null path qualifies. A directory with children is returned
     * as is; any other file must be an ODPS script source according to ConfigUtil. Every other
     * selection yields null, which hides the action in update.
     */
    private VirtualFile getSelectedFile(AnActionEvent e) {
        VirtualFile virtualFile = e.getData(PlatformDataKeys.VIRTUAL_FILE);
        if (virtualFile != null && virtualFile instanceof VirtualFileWithId && virtualFile.getPath() != null) {
            VirtualFile[] children = virtualFile.getChildren();
            if (children != null && children.length > 0) {
                return virtualFile;
            }
            Project project = e.getProject();
            if (ConfigUtil.isSourceOdpsScriptFile(project, virtualFile)) {
                return virtualFile;
            }
        }
        return null;
    }
}
