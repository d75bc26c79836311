/*
 * Moves data between a local file and a MaxCompute table for the project explorer. exportTable and
 * importTable record module usage and then both call doDataTransfer. doDataTransfer builds an
 * optional partition picker, opens a DataTransferPanel dialog on the event thread, and on OK gives
 * the form to DataTransferHelper inside a background task. The task saves the chosen directory and
 * header choice in IDE properties for the next dialog, then posts a success or failure
 * notification back on the event thread. After a success, the table views passed to the
 * constructor, if any, are refreshed.
 */
package com.aliyun.odps.studio.intellij.project;

import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.PartitionSpec;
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
import com.aliyun.odps.studio.intellij.component.util.ResourceEditorUtil;
import com.aliyun.odps.studio.intellij.ide.StudioHelpManagerImpl;
import com.aliyun.odps.studio.job.odps.exception.StudioOdpsException;
import com.aliyun.odps.studio.project.explorer.TableExDetailView;
import com.aliyun.odps.studio.project.explorer.TableExPartitionView;
import com.aliyun.odps.studio.project.explorer.localrun.TableEx;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.studio.project.transfer.DataTransferHelper;
import com.aliyun.odps.studio.project.transfer.DataTransferPanel;
import com.aliyun.odps.studio.project.transfer.DataTransferResult;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.DialogBuilder;

import java.awt.EventQueue;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;

import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;
import org.jdesktop.swingx.combobox.ListComboBoxModel;

public class OdpsDataTransfer {

    /**
     * PropertiesComponent keys used to prefill the next dialog with the last directory and the
     * state of the header checkbox.
     */
    public static final String LAST_DIRECTORY = "MaxComputeStudio_dataTransferDirectory";
    public static final String LAST_INCLUDE_HEADER = "MaxComputeStudio_dataTransferIncludeHeader";
    /**
     * Key of the action in the success notification that opens the transferred local file.
     */
    private static final String LOCAL_FILE = "localFile";

    private Project project;
    /**
     * Both stay null for local-run projects, because the constructor connects only for remote
     * ones; they are passed unchanged to DataTransferHelper.
     */
    private Odps odps;
    /**
     * Optional views that are refreshed after a successful transfer; they are null when the
     * two-argument constructor is used.
     */
    private TableExDetailView tableDetailView;
    private TableExPartitionView tableExPartitionView;
    private String customTunnelEndPoint;

    public OdpsDataTransfer(Project project, StudioOdpsProject odpsProject) {
        this.project = project;
        if (!odpsProject.isLocalRun()) {
            this.odps = OdpsUtil.getOdps(odpsProject.getProjectAccess());
            this.customTunnelEndPoint = odpsProject.getProjectAccess().getTunnelEndPoint();
        }
    }

    public OdpsDataTransfer(Project project, StudioOdpsProject odpsProject,
                            TableExDetailView tableDetailView,
                            TableExPartitionView partitionView) {
        this(project, odpsProject);
        this.tableDetailView = tableDetailView;
        this.tableExPartitionView = partitionView;
    }

    public void exportTable(TableEx table, PartitionSpec partitionSpec) {
        ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.PROJECT_EXPLORER_EXPORT_TABLE);
        doDataTransfer(table, true, partitionSpec);
    }

    public void importTable(TableEx table, PartitionSpec partitionSpec) {
        ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.PROJECT_EXPLORER_IMPORT_TABLE);
        doDataTransfer(table, false, partitionSpec);
    }

    /**
     * isExport selects the direction; partitionSpec preselects a partition in the combo and, after
     * a success, is passed to the detail view's previewData.
     */
    private void doDataTransfer(TableEx table, boolean isExport, PartitionSpec partitionSpec) {
        JComboBox partitionCombo;
        try {
            partitionCombo = createPartitionComBox(table, isExport, partitionSpec);
        } catch (StudioOdpsException e) {
            StudioUIManager.getInstance().getUI().showWarnNotifications("Warning", e.getMessage(), null, null);
            return;
        }

        String directory = PropertiesComponent.getInstance().getValue(LAST_DIRECTORY);
        // Defaults to false when no value has been stored yet.
        boolean includeHeader = PropertiesComponent.getInstance().getBoolean(LAST_INCLUDE_HEADER, false);
        // A DATETIME column in the table turns on the panel's date-time option.
        boolean showDateTime = hasDateColumn(table);

        DataTransferPanel form = new DataTransferPanel(isExport, directory, partitionCombo, includeHeader, true, showDateTime);
        form.setFileNamePrefix(table.getName());
        String title = isExport ?
            StudioBundle.msg("projectExplorerView.table.export", table.getName()) :
            StudioBundle.msg("projectExplorerView.table.import", table.getName());
        // The dialog is built and shown later on the AWT event thread.
        EventQueue.invokeLater(() -> {
            DialogBuilder dialog = new DialogBuilder().title(title).centerPanel(form);
            dialog.setOkOperation(() -> {
                if (!form.validateUserInput()) {
                    // Returning without closing keeps the dialog open so the user can correct the
                    // input.
                    return;
                }
                DataTransferHelper helper = new DataTransferHelper(odps, table, customTunnelEndPoint, form);
                // The file path is read before the dialog closes; it is used in the result message
                // and in the open-file action.
                String filePath = helper.getFilePath();
                // The dialog is closed with exit code 0 before the transfer starts, so the long
                // task runs in the background instead of behind the modal dialog.
                dialog.getDialogWrapper().close(0);

                StudioTaskManager.getInstance().runBackgroundTask(new BackgroundTaskAdapter(title) {
                    @Override
                    public void run(ProgressIndicator progressIndicator) {
                        // Stores the parent directory with a trailing separator; for example,
                        // "/tmp/out.csv" is stored as "/tmp/".
                        PropertiesComponent.getInstance().setValue(LAST_DIRECTORY, new File(form.getFilePath()).getParent() + File.separator);
                        PropertiesComponent.getInstance().setValue(LAST_INCLUDE_HEADER, Boolean.toString(form.isIncludeColumnHeader()));

                        // done becomes true only if the helper returns without throwing; the
                        // result can still report failed rows in its failed count.
                        boolean done = false;
                        StringBuilder message = new StringBuilder();
                        try {
                            if (isExport) {
                                DataTransferResult result = helper.exportTable(progressIndicator);
                                message.append(StudioBundle.msg("odps.table.export.finish", table.getName(), filePath, result.getSuccessNumber(), result.getFailedNumber()));
                            } else {
                                DataTransferResult result = helper.importTable(progressIndicator);
                                message.append(StudioBundle.msg("odps.table.import.finish", table.getName(), filePath, result.getSuccessNumber(), result.getFailedNumber()));
                            }
                            done = true;
                        } catch (Exception e) {
                            message.append(StudioBundle.msg("odps.table.io.exception.runtime", table.getName(), e.getMessage()));
                            StudioManager.getInstance().getStudioLogger().warn(OdpsDataTransfer.class, "transfer data Exception", e);
                        }
                        // Copies done into an effectively final variable because the lambda below
                        // cannot capture done, which is reassigned.
                        boolean succeeded = done;
                        EventQueue.invokeLater(() -> {
                            if (succeeded) {
                                Map<String, StudioUI.StudioNotificationsListener> map = new HashMap<>();
                                map.put(LOCAL_FILE, () -> ResourceEditorUtil.openFile(project, filePath));
                                StudioUIManager.getInstance().getUI().showInfoNotification("Success", message.toString(), map);
                                // Reloads the preview for the same partition so the imported data
                                // is shown.
                                if (null != tableDetailView) {
                                    tableDetailView.previewData(partitionSpec);
                                }
                                if (null != tableExPartitionView) {
                                    tableExPartitionView.createPartitionGrid();
                                }
                            } else {
                                StudioUIManager.getInstance().getUI().showErrorNotification("Failed", message.toString(), null);
                            }
                        });
                    }
                });
            });
            dialog.setHelpId(StudioHelpManagerImpl.HelpID.DATA_TRANSFER.getHelpId());
            dialog.show();
        });
    }

    /**
     * Returns null for a non-partitioned table, and the panel then receives no combo. An export
     * needs at least one existing partition. An import accepts an empty list, because the combo is
     * editable and the user can type a new spec.
     */
    private JComboBox createPartitionComBox(TableEx table, boolean isExport, PartitionSpec selected) throws StudioOdpsException {
        if (!table.isPartitioned()) {
            return null;
        }
        List<String> partitionStringList = new ArrayList<>();
        if (CollectionsUtil.isNotEmpty(table.getPartitionColumns())) {
            partitionStringList = table.getPartitionStrList();
            if (isExport && CollectionsUtil.isEmpty(partitionStringList)) {
                String errMsg = StudioBundle.msg("odps.table.export.exception.partitionError", table.getName());
                throw new StudioOdpsException(errMsg);
            }
        }
        JComboBox<String> partitionCombo = new ComboBox<>(new ListComboBoxModel<String>(partitionStringList));
        // Editable only for import, where the target partition may not exist yet.
        partitionCombo.setEditable(!isExport);
        if (null != selected) {
            // Items are matched by their string form, and the loop does not stop at a match, so
            // the last match wins; with no match, the model's default selection stays.
            for (int i = 0; i < partitionCombo.getItemCount(); i++) {
                if (partitionCombo.getItemAt(i).toString().equals(selected.toString())) {
                    partitionCombo.setSelectedIndex(i);
                }
            }
        }
        // Adds type-ahead completion over the partition strings.
        AutoCompleteDecorator.decorate(partitionCombo);
        return partitionCombo;
    }

    /**
     * Returns true at the first DATETIME column among the table's columns, and false for a table
     * with no columns.
     */
    private boolean hasDateColumn(TableEx tableEx) {
        for (Column column : tableEx.getColumns()) {
            if (column.getTypeInfo().getOdpsType() == OdpsType.DATETIME) {
                return true;
            }
        }
        return false;
    }
}
