/*
 * Opens a table's detail editor in the IDE from a table project, a table name and an optional list
 * of partition specs. showTableDetail first picks the studio project. In token mode it uses the
 * registered project with the same service project, and if there is none it shows a notification
 * whose link lets the user add a connection and then continue. showTableDetailByStudioProject
 * picks the partition, asking through a dialog when more than one is given. openPartition then
 * loads the table in a background task and opens a virtual file for it on the UI thread, reusing
 * an open detail editor to preview the partition.
 */
package com.aliyun.odps.studio.intellij.job.manager;

import com.aliyun.odps.Odps;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.Table;
import com.aliyun.odps.studio.component.control.AsyncFinishListener;
import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.component.ui.StudioUI;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.component.util.ConfigUtil;
import com.aliyun.odps.studio.intellij.project.OdpsTableDetailEditorProvider;
import com.aliyun.odps.studio.intellij.project.OdpsTableVirtualFile;
import com.aliyun.odps.studio.project.explorer.ProjectExplorer;
import com.aliyun.odps.studio.project.explorer.TableDetailRunner;
import com.aliyun.odps.studio.project.explorer.TableExDetailView;
import com.aliyun.odps.studio.project.explorer.localrun.LocalTable;
import com.aliyun.odps.studio.project.explorer.localrun.SdkTable;
import com.aliyun.odps.studio.project.odps.ServiceProject;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.utils.StringUtils;
import com.google.common.collect.Maps;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class OpenTableDetail {

    /**
     * Key that links the notification's add-connection link to its listener. It is also passed as
     * a message argument so the text can refer to the link.
     */
    private static final String ADD_CONNECTION = "add_connection";

    private Project project;

    /**
     * May be null at construction. The first studio project passed to
     * showTableDetailByStudioProject fills it, and later calls keep that value.
     */
    private String tableProject;

    private String tableName;

    /**
     * A null or empty list opens the table without a partition, one entry is opened directly, and
     * more entries prompt the user. PartitionChoosePanel sorts this same list in place.
     */
    private List<String> partitionSpecList;

    public OpenTableDetail(Project project, String projectName, String tableName, List<String> partitionSpecList) {
        this.project = project;
        this.tableProject = projectName;
        this.tableName = tableName;
        this.partitionSpecList = partitionSpecList;
    }

    public void showTableDetail(StudioOdpsProject odpsProject) {
        // In token mode the given project is not used to open the table. Its service project is
        // the key into the map of registered studio projects, and the matching entry is used
        // instead.
        if (odpsProject.getProjectAccess().isTokenMode()) {
            ServiceProject serviceProject  = odpsProject.getServiceProject();
            StudioOdpsProject submitOdpsProject = StudioManager.getInstance().getStudioOdpsProjects().get(serviceProject);
            if (submitOdpsProject == null) {
                createAddProjectNotification(serviceProject);
            } else {
                showTableDetailByStudioProject(submitOdpsProject);
            }
        } else {
            showTableDetailByStudioProject(odpsProject);
        }
    }

    private void createAddProjectNotification(ServiceProject serviceProject) {
        Map<String, StudioUI.StudioNotificationsListener> notificationsListenerMap = Maps.newHashMap();
        // The link handler does nothing when the project has no explorer. Otherwise it starts
        // adding a new project, and the table opens later only if the added project has the same
        // service project.
        notificationsListenerMap.put(ADD_CONNECTION,
            (StudioUI.StudioNotificationsListener) () -> {
                ProjectExplorer projectExplorer = ConfigUtil.getProjectExplorer(this.project);
                if (projectExplorer == null) {
                    return;
                }
                projectExplorer.addNewProject(new AsyncFinishListener<StudioOdpsProject>() {
                    @Override
                    public void taskFinished(StudioOdpsProject result) {
                        if (result.getServiceProject().equals(serviceProject)) {
                            // Opening may build and show a dialog, so the work is moved onto the
                            // event dispatch thread.
                            EventQueue.invokeLater(() -> OpenTableDetail.this.showTableDetailByStudioProject(result));
                        }
                    }

                    // A failed add is only logged, so the table detail is not opened.
                    public void taskError(Exception e) {
                        StudioManager.getInstance().getStudioLogger().warn(OpenTableDetail.class, "add project fail", e);
                    }
                });
            });

        StudioUIManager.getInstance().getUI().showInfoNotification(
            StudioBundle.msg("jobExplorerView.potGraph.inputOutputTable.warn.title"),
            StudioBundle.msg("jobExplorerView.potGraph.inputOutputTable.warn.message",
                this.tableProject, this.tableName, serviceProject, ADD_CONNECTION),
            notificationsListenerMap);
    }

    /**
     * Called directly, or after a project is added from the notification. It returns without
     * opening anything when the table name is blank, and the usage statistic is counted only after
     * that check.
     */
    public void showTableDetailByStudioProject(StudioOdpsProject studioOdpsProject) {
        if (this.tableProject == null) {
            this.tableProject = studioOdpsProject.getProjectName();
        }
        if (StringUtils.isBlank(this.tableName)) {
            return;
        }
        ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.PROJECT_EXPLORER_OPEN_TABLE_DETAIL);
        // Example: a null list opens with partition null, ["ds=1"] opens "ds=1" directly, and
        // ["ds=2","ds=1"] shows the chooser.
        if (CollectionsUtil.isEmpty(partitionSpecList) || partitionSpecList.size() == 1) {
            String partition = CollectionsUtil.isNotEmpty(partitionSpecList) ? partitionSpecList.get(0) : null;
            openPartition(studioOdpsProject, partition);
            return;
        }
        PartitionChoosePanel partitionChoosePanel = new PartitionChoosePanel(tableName, partitionSpecList);
        DialogBuilder dialogBuilder = new DialogBuilder()
                .centerPanel(partitionChoosePanel)
                .title(StudioBundle.msg("jobExplorerView.potGraph.showTableDetail.dialog.title"));

        // The OK action opens the chosen partition and closes the dialog itself with the OK code.
        // Cancelling opens nothing.
        dialogBuilder.setOkOperation(() -> {
            String partitionStr = partitionChoosePanel.getSelectedPartition();
            openPartition(studioOdpsProject, partitionStr);
            dialogBuilder.getDialogWrapper().close(DialogWrapper.OK_EXIT_CODE);
        });
        dialogBuilder.show();
    }

    /**
     * Called from the background task, so the editor work is posted to the UI thread. If the
     * editor manager reports the file as open and a partition is given, the file's detail editor
     * previews that partition and is brought up without focus. If no detail editor is found there,
     * nothing is opened. In every other case the file is opened without taking focus.
     */
    private void openTableDetailView(VirtualFile virtualFile, String partition) {
        FileEditorManager fileEditorManager = FileEditorManager.getInstance(this.project);
        ApplicationManager.getApplication().invokeLater(() -> {
            if (fileEditorManager.isFileOpen(virtualFile) && partition != null) {
                TableExDetailView tableDetailView = null;
                for (FileEditor fileEditor : fileEditorManager.getEditors(virtualFile)) {
                    if (fileEditor instanceof OdpsTableDetailEditorProvider.OdpsTableDetailEditor) {
                        // Relies on the detail editor's component being a TableExDetailView; any
                        // other component type throws ClassCastException.
                        tableDetailView = (TableExDetailView) fileEditor.getComponent();
                        break;
                    }
                }
                if (tableDetailView != null) {
                    tableDetailView.previewData(new PartitionSpec(partition));
                    fileEditorManager.openFile(virtualFile, false);
                }
                return;
            }
            fileEditorManager.openFile(virtualFile, false);
        });
    }

    /**
     * Runs in a Backgroundable task so that fetching table metadata does not block the UI thread.
     */
    private void openPartition(StudioOdpsProject odpsProject, String partition) {
        // The partition is appended directly after the table name. For example, project "p", table
        // "t" and partition "ds=1" give "p.tds=1".
        String title = tableProject + "." + tableName + (partition == null ? "" : partition);

        ProgressManager.getInstance().run(new Task.Backgroundable(this.project,
                StudioBundle.msg("jobExplorerView.potGraph.menu.showTableDetail", title)) {
            @Override
            public void run(@NotNull ProgressIndicator progressIndicator) {
                // Local-run projects build the table from the local project without a server call.
                // Other projects fetch the table through an Odps client built from the project
                // access.
                if (odpsProject.isLocalRun()) {
                    LocalTable t = new LocalTable(odpsProject.getProject(), tableName);
                    VirtualFile virtualFile = new OdpsTableVirtualFile(odpsProject, t, partition, true);
                    openTableDetailView(virtualFile, partition);
                } else {
                    Odps odps = OdpsUtil.getOdps(odpsProject.getProjectAccess(), false);
                    // call() runs TableDetailRunner synchronously on this background thread. A
                    // non-null Table is wrapped as an SdkTable and opened; a null result shows the
                    // no-table warning on the event dispatch thread.
                    new TableDetailRunner(odps, tableProject, tableName, (result) -> {
                        Table t = result;
                        if (t != null) {
                            OdpsTableVirtualFile odpsTableVirtualFile = new OdpsTableVirtualFile(odpsProject, new SdkTable(t), partition, true);
                            openTableDetailView(odpsTableVirtualFile, partition);
                        } else {
                            EventQueue.invokeLater(() -> {
                                StudioUIManager.getInstance().getUI().showWarnNotifications(
                                        StudioBundle.msg("jobExplorerView.potGraph.showTableDetail.failed.title"),
                                        StudioBundle.msg("jobExplorerView.potGraph.showTableDetail.notification.noTable",
                                                title),
                                        null, null);
                            });
                        }
                    }).call();
                }
            }
        });
    }

    /**
     * Dialog body that shows the table name and a combo box of partitions in a two-column grid.
     */
    class PartitionChoosePanel extends JPanel {

        private String tableName;

        private List<String> partitionSpec;

        private JComboBox<String> partitionComboBox;

        public PartitionChoosePanel(String tableName, List<String> partitionSpec) {
            super(new BorderLayout());
            this.tableName = tableName;
            this.partitionSpec = partitionSpec;
            initPanel();
        }

        private void initPanel() {
            JPanel component = new JPanel(new GridBagLayout());
            final JLabel tableNameLabel = new JLabel(StudioBundle.msg("jobExplorerView.potGraph.showTableDetail.dialog.tableName"));
            final JLabel partitionLabel = new JLabel(StudioBundle.msg("jobExplorerView.potGraph.showTableDetail.dialog.partition"));
            final JLabel table = new JLabel(this.tableName);
            // Sorts the caller's list in place, so the outer partitionSpecList is reordered too.
            // The order is plain string order, so "ds=10" comes before "ds=9".
            Collections.sort(partitionSpec);
            // A combo box built from a non-empty array starts with its first item selected, so OK
            // without a change opens the first sorted partition.
            this.partitionComboBox = new JComboBox<String>(partitionSpec.toArray(new String[0]));

            addItem(component, tableNameLabel, 0, 0, 1, 1, 0.1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
            addItem(component, table, 1, 0, 1, 1, 0.9, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
            addItem(component, partitionLabel, 0, 1, 1, 1, 0.1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
            addItem(component, partitionComboBox, 1, 1, 1, 1, 0.9, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

            add(component, BorderLayout.NORTH);
            // Keeps the panel at least 400 pixels wide, at its preferred height.
            setMinimumSize(new Dimension(400, getPreferredSize().height));
        }

        public String getSelectedPartition() {
            return (String) partitionComboBox.getSelectedItem();
        }

        /**
         * Puts c at grid cell (x, y) with 5-pixel insets on every side. Weights of 0.1 and 0.9
         * give the value column most of the extra width.
         */
        private void addItem(JPanel p, JComponent c,
                             int x, int y, int width, int height, double weightx, double weighty,
                             int align, int fill) {
            GridBagConstraints gc = new GridBagConstraints();
            gc.gridx = x;
            gc.gridy = y;
            gc.gridwidth = width;
            gc.gridheight = height;
            gc.weightx = weightx;
            gc.weighty = weighty;
            gc.insets = new Insets(5, 5, 5, 5);
            gc.anchor = align;
            gc.fill = fill;
            p.add(c, gc);
        }
    }


}
