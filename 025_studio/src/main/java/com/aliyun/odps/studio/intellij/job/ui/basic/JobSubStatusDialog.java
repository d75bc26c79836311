/*
 * Shows a job's sub-statuses in a non-modal dialog as a table with four columns: code,
 * description, start time and duration. The static column definitions each read one field from a
 * SubStatus row. The constructor stores the list and sets up the dialog, and then calls init(),
 * which builds the content through createCenterPanel. That method wraps the list in a
 * ListTableModel and a TableView inside a scroll pane. createActions keeps only the cancel action,
 * relabelled as the close button, so the dialog has a single button.
 */
package com.aliyun.odps.studio.intellij.job.ui.basic;

import com.aliyun.odps.studio.common.StudioOdpsInfo;
import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.table.TableView;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;

import java.awt.Dimension;
import java.util.Comparator;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JTable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JobSubStatusDialog extends DialogWrapper {
    /**
     * Integer code column; getWidth gives it a narrow 50-pixel width, which updateColumnSizes
     * applies when the table is built.
     */
    private static final ColumnInfo<StudioOdpsInfo.SubStatus, Integer> CODE_COLUMN
            = new ColumnInfo<StudioOdpsInfo.SubStatus, Integer>(IntelliJStudioBundle.get("job.subStatus.table.header.code")) {
        @Nullable
        @Override
        public Integer valueOf(StudioOdpsInfo.SubStatus subStatus) {
            return subStatus.getCode();
        }

        @Override
        public int getWidth(JTable table) {
            return 50;
        }
    };
    private static final ColumnInfo<StudioOdpsInfo.SubStatus, String> DESCRIPTION_COLUMN
            = new ColumnInfo<StudioOdpsInfo.SubStatus, String>(IntelliJStudioBundle.get("job.subStatus.table.header.description")) {
        @Nullable
        @Override
        public String valueOf(StudioOdpsInfo.SubStatus subStatus) {
            return subStatus.getDescription();
        }
    };
    private static final ColumnInfo<StudioOdpsInfo.SubStatus, String> START_TIME_COLUMN
            = new ColumnInfo<StudioOdpsInfo.SubStatus, String>(IntelliJStudioBundle.get("job.subStatus.table.header.startTime")) {
        @Nullable
        @Override
        public String valueOf(StudioOdpsInfo.SubStatus subStatus) {
            return subStatus.getStartTime();
        }

        @Override
        public Comparator<StudioOdpsInfo.SubStatus> getComparator() {
            // Rows sort by comparing the start-time strings, so the order is lexical rather than
            // parsed as times.
            return Comparator.comparing(StudioOdpsInfo.SubStatus::getStartTime);
        }
    };
    private static final ColumnInfo<StudioOdpsInfo.SubStatus, Long> DURATION_COLUMN
            = new ColumnInfo<StudioOdpsInfo.SubStatus, Long>(IntelliJStudioBundle.get("job.subStatus.table.header.duration")) {
        @Nullable
        @Override
        public Long valueOf(StudioOdpsInfo.SubStatus subStatus) {
            return subStatus.getDuration();
        }

        @Override
        public Comparator<StudioOdpsInfo.SubStatus> getComparator() {
            // A missing duration sorts as 0, so a row without a duration sorts alongside
            // zero-length rows. For example, durations null, 5 and 0 sort ascending with null and
            // 0 ahead of 5.
            return Comparator.comparing(s -> s.getDuration() == null ? 0 : s.getDuration());
        }

        @Override
        public int getWidth(JTable table) {
            return 80;
        }
    };
    /**
     * The order in this array is the left-to-right column order shown in the table.
     */
    private static final ColumnInfo[] COLUMNS = new ColumnInfo[]{CODE_COLUMN, DESCRIPTION_COLUMN, START_TIME_COLUMN, DURATION_COLUMN};

    /**
     * Rows for the table, handed to the model in createCenterPanel. The field must be assigned
     * before init(), which is what builds the panel.
     */
    private List<StudioOdpsInfo.SubStatus> subStatusList;

    public JobSubStatusDialog(Project project, String jobName, List<StudioOdpsInfo.SubStatus> subStatusList) {
        // The second argument lets this dialog act as a parent for other dialogs.
        super(project, true);
        this.subStatusList = subStatusList;
        setTitle(IntelliJStudioBundle.get("job.subStatus.table.title", jobName));
        setCancelButtonText(IntelliJStudioBundle.get("job.subStatus.table.close"));
        // The OK action is disabled and later dropped by createActions; the dialog is non-modal so
        // the IDE stays usable while it is open.
        setOKActionEnabled(false);
        setModal(false);
        // init() must come last, because it calls createCenterPanel, which reads subStatusList and
        // the settings made above.
        init();
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        ListTableModel<StudioOdpsInfo.SubStatus> tableModel = new ListTableModel<>(COLUMNS, subStatusList);
        TableView<StudioOdpsInfo.SubStatus> table = new TableView<>(tableModel);
        table.setShowColumns(true);
        // Applies each column's getWidth, so the code and duration columns get their fixed widths.
        table.updateColumnSizes();
        JComponent result = ScrollPaneFactory.createScrollPane(table);
        // The preferred size of 800 by 300 sets the dialog's initial size; the scroll pane handles
        // longer lists.
        result.setPreferredSize(new Dimension(800, 300));
        return result;
    }

    @NotNull
    @Override
    protected Action[] createActions() {
        // Returning only the cancel action leaves a single close button, whose text was set in the
        // constructor.
        return new Action[] { getCancelAction() };
    }
}
