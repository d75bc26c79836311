/*
 * Re-syncs ODPS metadata for either one script file or the whole project explorer, depending on
 * where the action is invoked. update always shows the action on the project explorer toolbar;
 * elsewhere it shows it only for ODPS script source files. actionPerformed takes the script path
 * when the event carries a virtual file and the explorer path otherwise. Each path records a usage
 * statistic before it syncs.
 */
package com.aliyun.odps.studio.intellij.script.action;

import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.component.ui.IntelliJStudioUI;
import com.aliyun.odps.studio.intellij.component.util.ConfigUtil;
import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.aliyun.odps.studio.intellij.component.util.ResourceEditorUtil;
import com.aliyun.odps.studio.intellij.ide.Icons;
import com.aliyun.odps.studio.project.explorer.ProjectExplorer;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class SyncMetaAction extends AnAction {
    public SyncMetaAction() {
        super(IntelliJStudioBundle.get("action.SyncMeta.text"),
                IntelliJStudioBundle.get("action.SyncMeta.description"),
                Icons.ODPS13);
    }

    @Override
    public void update(AnActionEvent e) {
        boolean visible;
        // On the explorer toolbar the action is shown whatever is selected.
        if ("ProjectExplorerToolbar".equals(e.getPlace())) {
            visible = true;
        } else {
            VirtualFile file = e.getData(PlatformDataKeys.VIRTUAL_FILE);
            visible = ConfigUtil.isSourceOdpsScriptFile(e.getProject(), file);
        }
        e.getPresentation().setVisible(visible);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
        Project project = e.getProject();
        if (project == null) {
            return;
        }
        // A virtual file in the event context selects the script path; without one, the event is
        // taken to come from the explorer.
        VirtualFile file = e.getData(PlatformDataKeys.VIRTUAL_FILE);
        if (file != null) { //脚本
            syncMetaInScript(project, file);
        } else { //浏览器
            syncMetaInProjectExplorer(project);
        }
    }

    private void syncMetaInProjectExplorer(Project project) {
        ProjectExplorer projectExplorer = ConfigUtil.getProjectExplorer(project);
        if (projectExplorer != null) {
            ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.STUDIO_PROJECT_RESYNC_META);
            // Reuses the explorer's own refresh-metadata action, passing null both as its argument
            // and as the event.
            projectExplorer.getRefreshMetaAction(null).actionPerformed(null);
        }
    }

    private void syncMetaInScript(Project project, VirtualFile file) {
        // The statistic is recorded before the file check, so it counts even when the file is not
        // a script source.
        ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.STUDIO_PROJECT_RESYNC_META);
        if (ConfigUtil.isSourceOdpsScriptFile(project, file)) {
            StudioOdpsProject odpsProject = ConfigUtil.getFileOdpsProject(project, file);
            // With no ODPS project bound to the file, there is nothing to sync against, so an
            // error box is shown and no task starts.
            if (odpsProject == null) {
                IntelliJStudioUI.showErrorBox(StudioBundle.msg("odps.sql.run.error.projectNotSet"));
                return;
            }
            // The editor text is captured before the background task starts and is passed into it.
            // If the text is null, no sync is started. This task's third argument is true, so the
            // user can cancel it, unlike the task in SetOdpsProjectAction.
            String text = ResourceEditorUtil.getEditorText(project, file);
            if (text != null) {
                ProgressManager.getInstance().run(
                        new Task.Backgroundable(project, StudioBundle.msg("odps.script.meta.sync"), true) {
                            @Override
                            public void run(ProgressIndicator progressIndicator) {
                                ResourceEditorUtil.syncMetaInScriptFile(progressIndicator, project, file, text);
                            }
                        });
            }
        }
    }
}
