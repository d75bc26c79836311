/*
 * Opens a detail editor tab for a job instance, either from the job list selection or through the
 * static openJobDetail entry point. When called on the event dispatch thread, the work moves into
 * a background task, while the editor itself is always opened later through invokeLater. If a tab
 * for the same instance id is already open, it is brought to the front. Otherwise the instance
 * status is read as a permission check, and only if that succeeds is a new
 * InstanceDetailVirtualFile opened.
 */
package com.aliyun.odps.studio.intellij.job.action;

import com.aliyun.odps.studio.component.control.BackgroundTaskAdapter;
import com.aliyun.odps.studio.component.control.ProgressIndicator;
import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.manager.StudioTaskManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.aliyun.odps.studio.intellij.ide.StudioDataKeys;
import com.aliyun.odps.studio.intellij.integration.terminal.JdkBundleUtil;
import com.aliyun.odps.studio.intellij.job.InstanceDetailVirtualFile;
import com.aliyun.odps.studio.intellij.job.ui.list.JobListTableView;
import com.aliyun.odps.studio.job.info.InstanceDetailClickSource;
import com.aliyun.odps.studio.job.info.InstanceInfo;
import com.aliyun.odps.studio.job.odps.InstanceEx;
import com.aliyun.odps.studio.job.odps.server.SdkInstance;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Arrays;
import java.util.Optional;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

public class JobDetailsOpenAction extends AnAction {
    private static final Logger LOG = Logger.getInstance(JobDetailsOpenAction.class);

    public JobDetailsOpenAction() {
        super(IntelliJStudioBundle.get("action.jobList.showDetail.text"),
                null, AllIcons.Actions.Preview);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
        ModuleStatisticsManager.getInstance()
                .triggerModuleUsed(ModuleType.JOB_EXPLORER_SHOW_JOB_DETAIL);
        InstanceInfo instanceInfo = e.getData(StudioDataKeys.INSTANCE_INFO);
        JobListTableView jobListTableView = e.getData(StudioDataKeys.JOB_LIST_TABLE_VIEW);
        final Project project = e.getProject();
        // All three values must be present: the IDE project, the instance info selected in the
        // table, and the table itself, which supplies the ODPS project. If any is missing, the
        // action does nothing beyond counting the usage.
        if (project != null && instanceInfo != null && jobListTableView != null) {
            // The instance is rebuilt as an SdkInstance from the selected info's reference, and
            // the job list is recorded as the click source.
            openJobDetail(project, jobListTableView.getOdpsProject(),
                    new SdkInstance(instanceInfo.getInstanceRef()),
                    InstanceDetailClickSource.JOB_LIST);
        }
    }

    public static void openJobDetail(@NotNull Project project, @NotNull StudioOdpsProject odpsProject, @NotNull InstanceEx instance, InstanceDetailClickSource source) {
        LOG.debug("Opening Job detail", project, instance.getProject() + instance.getId(), odpsProject);
        JdkBundleUtil.checkWebviewSupportable();
        // On the event dispatch thread, the lookup and status read are pushed into a background
        // task so that the UI thread is not held by them. Callers already off that thread run them
        // directly.
        if (SwingUtilities.isEventDispatchThread()) {
            StudioTaskManager.getInstance().runBackgroundTask(new BackgroundTaskAdapter("Open instance detail for: " + instance.getId()) {
                @Override
                public void run(ProgressIndicator progressIndicator) {
                    innerOpenEditorView(project, instance, odpsProject, source);
                }
            });
        } else {
            innerOpenEditorView(project, instance, odpsProject, source);
        }
    }

    private static void innerOpenEditorView(Project project, InstanceEx instanceEx, StudioOdpsProject odpsProject, InstanceDetailClickSource source) {
        FileEditorManager editorManager = FileEditorManager.getInstance(project);
        VirtualFile[] openFiles = editorManager.getOpenFiles();
        // Only detail files whose instance id equals this instance's id match, so opening the same
        // job a second time focuses the existing tab instead of creating another one.
        Optional<VirtualFile> optional = Arrays.stream(openFiles)
                .filter(f -> f instanceof InstanceDetailVirtualFile)
                .filter(f -> instanceEx.getId().equals(((InstanceDetailVirtualFile) f).getInstanceEx().getId()))
                .findFirst();
        if (optional.isPresent()) {
            // openFile is a UI operation and this method may run on a background thread, so the
            // call is queued with invokeLater in both branches.
            ApplicationManager.getApplication().invokeLater(() -> editorManager.openFile(optional.get(), true));
        } else {
            // The status check runs only for a new tab. A tab that is already open is focused
            // without reading the status again.
            if (!checkReadPermission(instanceEx)) {
                return;
            }
            InstanceDetailVirtualFile instVFile = new InstanceDetailVirtualFile(instanceEx, odpsProject, source);
            ApplicationManager.getApplication().invokeLater(() -> editorManager.openFile(instVFile, true));
        }
    }

    /**
     * Reading the instance status fails when the instance cannot be read.
     */
    private static boolean checkReadPermission(InstanceEx instanceEx) {
        // Any exception from getStatus, not only a permission failure, is shown as an error
        // notification with its message and makes the method return false, which stops the tab
        // from opening.
        try {
            instanceEx.getStatus();
            return true;
        } catch (Exception e) {
            StudioUIManager.getInstance().getUI()
                    .showErrorNotification("Error",
                            "Sorry, open job detail falied, " + e.getMessage(), null);
        }
        return false;
    }
}
