/*
 * Opens a diff editor that compares two job instances. It is triggered either from a data context
 * supplying exactly two ProjectInstance entries or through the static jobDiff method. The action
 * is shown only when such a pair is available. Work started on the event dispatch thread moves
 * into a background task, an open diff tab for the same ordered pair is reused, and the tab is
 * always opened later through invokeLater.
 */
package com.aliyun.odps.studio.intellij.job.action;

import com.aliyun.odps.studio.component.control.BackgroundTaskAdapter;
import com.aliyun.odps.studio.component.control.ProgressIndicator;
import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.manager.StudioTaskManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.aliyun.odps.studio.intellij.ide.StudioDataKeys;
import com.aliyun.odps.studio.intellij.job.InstanceDiffVirtualFile;
import com.aliyun.odps.studio.job.info.ProjectInstance;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Arrays;
import java.util.Optional;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

public class JobDiffAction extends AnAction {
    /**
     * This is read from the message bundle once, when the class loads, and is used as the action's
     * text.
     */
    public static final String JOB_DIFF = IntelliJStudioBundle.get("action.job.diff.start");

    public JobDiffAction() {
        super(JOB_DIFF);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
        ProjectInstance[] instances = e.getData(StudioDataKeys.JOB_DIFF);
        // The first entry becomes the left side of the diff and the second entry the right side.
        if (e.getProject() != null && instances != null && instances.length == 2) {
            jobDiff(e.getProject(), instances[0], instances[1]);
        }
    }

    public static void jobDiff(@NotNull Project project, @NotNull ProjectInstance leftInstance, @NotNull ProjectInstance rightInstance) {
        // Usage is counted here rather than in actionPerformed, so direct calls to jobDiff are
        // counted as well.
        ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.JOB_EXPLORER_JOB_DIFF);
        // On the event dispatch thread, the lookup and open run as a background task titled with
        // both instance ids. On any other thread they run on the caller's thread.
        if (SwingUtilities.isEventDispatchThread()) {
            StudioTaskManager.getInstance().runBackgroundTask(new BackgroundTaskAdapter("job diff : " + leftInstance.getInstanceEx().getId() + " vs " + rightInstance.getInstanceEx().getId()) {
                @Override
                public void run(ProgressIndicator progressIndicator) {
                    innerOpenEditorView(project, leftInstance, rightInstance);
                }
            });
        } else {
            innerOpenEditorView(project, leftInstance, rightInstance);
        }
    }

    private static void innerOpenEditorView(Project project, ProjectInstance leftInstance, ProjectInstance rightInstance) {
        FileEditorManager editorManager = FileEditorManager.getInstance(project);
        VirtualFile[] openFiles = editorManager.getOpenFiles();
        // A tab matches only when its left id equals the new left id and its right id equals the
        // new right id. Comparing A with B and then B with A therefore opens two separate tabs.
        Optional<VirtualFile> optional = Arrays.stream(openFiles)
                .filter(f -> {
                    if (f instanceof InstanceDiffVirtualFile) {
                        InstanceDiffVirtualFile diffFile = (InstanceDiffVirtualFile) f;
                        return diffFile.getLeftInstance().getInstanceEx().getId().equals(leftInstance.getInstanceEx().getId())
                                && diffFile.getRightInstance().getInstanceEx().getId().equals(rightInstance.getInstanceEx().getId());
                    }
                    return false;
                })
                .findFirst();
        if (optional.isPresent()) {
            ApplicationManager.getApplication().invokeLater(() -> editorManager.openFile(optional.get(), true));
        } else {
            InstanceDiffVirtualFile diffFile = new InstanceDiffVirtualFile(leftInstance, rightInstance);
            // The new file is opened through invokeLater because this method may be running on a
            // background thread. InstanceDiffEditorProvider then accepts the file and builds its
            // editor.
            ApplicationManager.getApplication().invokeLater(() -> editorManager.openFile(diffFile, true));
        }
    }

    @Override
    public void update(AnActionEvent e) {
        ProjectInstance[] instances = e.getData(StudioDataKeys.JOB_DIFF);
        // This uses the same two-entry test as actionPerformed, so the action is visible exactly
        // when running it would start a diff.
        e.getPresentation().setVisible(e.getProject() != null && instances != null && instances.length == 2);
    }
}
