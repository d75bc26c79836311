/*
 * Opens a table's detail editor for a table that a job reads or writes, given either an
 * InputOutputTable or an explicit project, table name and partition list.
 * showTableDetailByVirtualFile picks the Studio project to use. For a click from the log view it
 * looks up the configured project for the file's service project, and if there is none it shows a
 * notification offering to add one. showTableDetailByStudioProject lets the user choose a
 * partition when several are known. openPartition then builds an OdpsTableVirtualFile in a
 * background task, from a LocalTable in local-run mode or from the server's Table.
 * openTableDetailView opens that file later on the application thread, or reuses an already open
 * editor to preview the partition. The table fields are shared by all these steps, and
 * tableProject can be filled in from the chosen project.
 */
package com.aliyun.odps.studio.intellij.job;

import com.aliyun.odps.Odps;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.Table;
import com.aliyun.odps.studio.component.control.AsyncFinishListener;
import com.aliyun.odps.studio.component.control.BackgroundTaskAdapter;
import com.aliyun.odps.studio.component.control.ProgressIndicator;
import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioTaskManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.component.ui.StudioUI;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.component.util.ConfigUtil;
import com.aliyun.odps.studio.intellij.project.OdpsTableDetailEditorProvider;
import com.aliyun.odps.studio.intellij.project.OdpsTableVirtualFile;
import com.aliyun.odps.studio.intellij.project.ProjectHolderVirtualFile;
import com.aliyun.odps.studio.job.graph.model.InputOutputTable;
import com.aliyun.odps.studio.job.info.InstanceDetailClickSource;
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
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogBuilder;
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

public class OpenTableDetail {
    /**
     * The same key is used for the notification's listener map entry and is passed as an argument
     * to the notification message.
     */
    private static final String ADD_CONNECTION = "add_connection";
    private Project project;
    /**
     * Null until a project is known; showTableDetailByStudioProject fills it from the chosen
     * project and later calls keep that value.
     */
    private String tableProject;
    private String tableName;
    /**
     * Null or empty means no partition, one entry is opened directly, and more than one brings up
     * a choice dialog. The list is the caller's reference and is sorted in place when the dialog
     * is built, so it must be modifiable.
     */
    private List<String> partitionSpecList;

    /**
     * Fields are read from the table node; the partition list is stored by reference.
     */
    public OpenTableDetail(Project project, InputOutputTable inputOutputTable) {
        this.project = project;
        this.tableProject = inputOutputTable.projectName;
        this.tableName = inputOutputTable.tableName;
        this.partitionSpecList = inputOutputTable.partitionList;
    }

    public OpenTableDetail(Project project, String odpsProject, String tableName, List<String> partitionSpecList) {
        this.project = project;
        this.tableProject = odpsProject;
        this.tableName = tableName;
        this.partitionSpecList = partitionSpecList;
    }

    /**
     * Only a LOG_VIEW click resolves the project through StudioManager's map by service project.
     * Every other source uses the virtual file's own project directly.
     */
    public void showTableDetailByVirtualFile(ProjectHolderVirtualFile virtualFile) {
        if (virtualFile instanceof InstanceDetailVirtualFile &&
                ((InstanceDetailVirtualFile) virtualFile).getClickSource() == InstanceDetailClickSource.LOG_VIEW) {
            // 点击日志里的链接
            ServiceProject serviceProject = virtualFile.getOdpsProject().getServiceProject();
            // A null entry means no connection is configured for that service project, so the
            // table cannot be read yet.
            StudioOdpsProject submitOdpsProject = StudioManager.getInstance().getStudioOdpsProjects().get(serviceProject);
            if (submitOdpsProject == null) {
                createAddProjectNotification(serviceProject);
            } else {
                showTableDetailByStudioProject(submitOdpsProject);
            }
        } else {
            showTableDetailByStudioProject(virtualFile.getOdpsProject());
        }
    }

    /**
     * Clicking the notification action starts adding a project. Once it is added, the detail is
     * opened only if the new project belongs to the required service project; a failed add is only
     * logged as a warning.
     */
    private void createAddProjectNotification(ServiceProject serviceProject) {
        ProjectExplorer projectExplorer = ConfigUtil.getProjectExplorer(project);
        Map<String, StudioUI.StudioNotificationsListener> notificationsListenerMap = Maps.newHashMap();
        notificationsListenerMap.put(ADD_CONNECTION, () -> projectExplorer.addNewProject(new AsyncFinishListener<StudioOdpsProject>() {
            @Override
            public void taskFinished(StudioOdpsProject result) {
                // A project added for a different service project is ignored, and the user must
                // click the table again.
                if (result.getServiceProject().equals(serviceProject)) {
                    // Posted to the AWT event queue because showTableDetailByStudioProject may
                    // build and show a Swing dialog.
                    EventQueue.invokeLater(() -> showTableDetailByStudioProject(result));
                }
            }

            @Override
            public void taskError(Exception e) {
                StudioManager.getInstance().getStudioLogger().warn(OpenTableDetail.class, e.getMessage(), e);
            }
        }));
        StudioUIManager.getInstance().getUI().showInfoNotification(
                StudioBundle.msg("jobExplorerView.potGraph.inputOutputTable.warn.title"),
                StudioBundle.msg("jobExplorerView.potGraph.inputOutputTable.warn.message",
                        tableProject, tableName, serviceProject, ADD_CONNECTION),
                notificationsListenerMap);
    }

    public void showTableDetailByStudioProject(StudioOdpsProject studioOdpsProject) {
        // Only null is replaced; an empty string is kept as the table's project.
        if (tableProject == null) {
            tableProject = studioOdpsProject.getProjectName();
        }

        // With no table name nothing opens and no usage is recorded.
        if (StringUtils.isBlank(tableName)) {
            return;
        }
        ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.PROJECT_EXPLORER_OPEN_TABLE_DETAIL);
        // For ["ds=2","ds=1"] a dialog is shown. For ["ds=1"] the detail opens with "ds=1", and
        // for null or [] it opens with a null partition.
        if (!CollectionsUtil.isEmpty(partitionSpecList) && partitionSpecList.size() != 1) {
            PartitionChoosePanel partitionChoosePanel = new PartitionChoosePanel(tableName, partitionSpecList);
            DialogBuilder dialogBuilder = new DialogBuilder()
                    .centerPanel(partitionChoosePanel)
                    .title(StudioBundle.msg("jobExplorerView.potGraph.showTableDetail.dialog.title"));
            // OK opens the selected partition and closes the dialog with exit code 0; cancelling
            // opens nothing.
            dialogBuilder.setOkOperation(() -> {
                String partitionStr = partitionChoosePanel.getSelectedPartition();
                openPartition(studioOdpsProject, partitionStr);
                dialogBuilder.getDialogWrapper().close(0);
            });
            dialogBuilder.show();
        } else {
            String partition = CollectionsUtil.isNotEmpty(partitionSpecList) ? partitionSpecList.get(0) : null;
            openPartition(studioOdpsProject, partition);
        }
    }

    /**
     * Runs on the application's invokeLater queue. A new file is opened without taking focus. When
     * the file is already open and a partition is given, the open table detail editor previews
     * that partition instead. If no such editor is found among the file's editors, nothing is
     * opened.
     */
    private void openTableDetailView(VirtualFile virtualFile, String partition) {
        FileEditorManager fileEditorManager = FileEditorManager.getInstance(project);
        ApplicationManager.getApplication().invokeLater(() -> {
            if (fileEditorManager.isFileOpen(virtualFile) && partition != null) {
                TableExDetailView tableDetailView = null;
                for (FileEditor fileEditor : fileEditorManager.getEditors(virtualFile)) {
                    if (fileEditor instanceof OdpsTableDetailEditorProvider.OdpsTableDetailEditor) {
                        // The cast relies on this editor's component being a TableExDetailView.
                        tableDetailView = (TableExDetailView) fileEditor.getComponent();
                        break;
                    }
                }
                if (tableDetailView != null) {
                    tableDetailView.previewData(new PartitionSpec(partition));
                    // Passing false brings the existing editor forward without moving keyboard
                    // focus into it.
                    fileEditorManager.openFile(virtualFile, false);
                }
            } else {
                fileEditorManager.openFile(virtualFile, false);
            }
        });
    }

    /**
     * Work runs as a background task so the server lookup stays off the UI thread. Local-run
     * projects build a LocalTable from the table name alone and ignore tableProject. Otherwise
     * TableDetailRunner looks up tableProject.tableName on the server and hands the Table, or
     * null, to the callback.
     */
    private void openPartition(StudioOdpsProject odpsProject, String partition) {
        StudioTaskManager.getInstance().runBackgroundTask(new BackgroundTaskAdapter(
                StudioBundle.msg("jobExplorerView.potGraph.menu.showTableDetail")) {
            @Override
            public void run(ProgressIndicator pi) {
                if (odpsProject.isLocalRun()) {
                    LocalTable t = new LocalTable(odpsProject.getProject(), tableName);
                    VirtualFile virtualFile = new OdpsTableVirtualFile(odpsProject, t, partition, true);
                    openTableDetailView(virtualFile, partition);
                } else {
                    Odps odps = OdpsUtil.getOdps(odpsProject.getProjectAccess(), false);
                    new TableDetailRunner(odps, tableProject, tableName, result -> {
                        Table t = result;
                        // A null result means the table was not found or could not be read; the
                        // user gets a warning naming "project.table".
                        if (t != null) {
                            VirtualFile virtualFile = new OdpsTableVirtualFile(odpsProject, new SdkTable(t), partition, true);
                            openTableDetailView(virtualFile, partition);
                        } else {
                            // The notification is posted to the AWT event queue because this
                            // callback runs inside the background task.
                            EventQueue.invokeLater(() -> StudioUIManager.getInstance().getUI()
                                    .showWarnNotifications(StudioBundle.msg("jobExplorerView.potGraph.showTableDetail.failed.title"),
                                            StudioBundle.msg("jobExplorerView.potGraph.showTableDetail.notification.noTable",
                                                    tableProject + "." + tableName), null, null
                                    ));
                        }
                    }).call();
                }
            }
        });
    }

    /**
     * Two-row form: the table name in the first row, and a combo box of the known partitions in
     * the second.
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

            JLabel tableNameLabel = new JLabel(StudioBundle.msg("jobExplorerView.potGraph.showTableDetail.dialog.tableName"));
            JLabel partitionLabel = new JLabel(StudioBundle.msg("jobExplorerView.potGraph.showTableDetail.dialog.partition"));
            JLabel table = new JLabel(tableName);
            // Sorts the shared list in place in string order, so "ds=10" comes before "ds=2".
            Collections.sort(partitionSpec);
            // The combo box selects its first sorted entry by default. Because the dialog needs at
            // least two partitions, getSelectedPartition normally returns a value.
            partitionComboBox = new JComboBox<>(partitionSpec.toArray(new String[0]));

            // Column 0 holds labels with weight 0.1 and column 1 holds values with weight 0.9, so
            // extra width goes mostly to the values. Only the combo box stretches horizontally.
            addItem(component, tableNameLabel, 0, 0, 1, 1, 0.1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
            addItem(component, table, 1, 0, 1, 1, 0.9, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
            addItem(component, partitionLabel, 0, 1, 1, 1, 0.1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
            addItem(component, partitionComboBox, 1, 1, 1, 1, 0.9, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

            add(component, BorderLayout.NORTH);

            // Keeps the dialog at least 400 pixels wide while using the preferred height.
            setMinimumSize(new Dimension(400, getPreferredSize().height));
        }

        public String getSelectedPartition() {
            return (String) partitionComboBox.getSelectedItem();
        }

        /**
         * Adds one cell to the grid with a 5-pixel margin on every side; x and y are the column
         * and row.
         */
        private void addItem(JPanel p, JComponent c, int x, int y, int width, int height,
                             double weightx, double weighty, int align, int fill) {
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
