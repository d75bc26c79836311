/*
 * Shows the summary of one Fuxi job above a sortable, read-only table with one row per task. Row
 * data comes from InstanceUtil.buildTaskTableData, both at construction and on every
 * updateJobPaneData call. Any row selection, whether by the user or by selectTaskRow, runs
 * taskTableSelect. That method passes the task name to the parent FuxiJobPanel, which opens that
 * task's tab. The index constants must match the positions of the names in TASK_COLUMNS.
 */
package com.aliyun.odps.studio.intellij.job.ui.detail;

import com.aliyun.odps.studio.component.ui.JTableEx;
import com.aliyun.odps.studio.component.ui.TableCellTextAreaRenderer;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.InstanceUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.component.util.UIUtil;
import com.aliyun.odps.studio.job.detail.StatusColumnCellRenderer;
import com.aliyun.odps.studio.job.info.FuxiJob;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

public class FuxiJobSectionPane extends JPanel {

    /**
     * Eleven column names; the index constants below are positions in this list, and the sorter
     * comparators and renderers depend on them.
     */
    private static Vector<String> TASK_COLUMNS = new Vector<>(CollectionsUtil.newArrayList(new String[]{
            StudioBundle.msg("jobExplorerView.table.column.task"),
            StudioBundle.msg("jobExplorerView.table.column.instCount"),
            StudioBundle.msg("jobExplorerView.table.column.input.records"),
            StudioBundle.msg("jobExplorerView.table.column.output.records"),
            StudioBundle.msg("jobExplorerView.table.column.input.byte"),
            StudioBundle.msg("jobExplorerView.table.column.output.byte"),
            StudioBundle.msg("jobExplorerView.table.column.status"),
            StudioBundle.msg("jobExplorerView.table.column.progress"),
            StudioBundle.msg("jobExplorerView.table.column.startTime"),
            StudioBundle.msg("jobExplorerView.table.column.endTime"),
            StudioBundle.msg("jobExplorerView.table.column.latency")}));

    private static int TASK_NAME_IDX = 0;

    private static int INST_COUNT_IDX = 1;
    private static int INPUT_IDX = 2;
    private static int OUTPUT_IDX = 3;
    private static int INPUT_BYTE_IDX = 4;
    private static int OUTPUT_BYTE_IDX = 5;
    private static int STATUS_IDX = 6;
    private static int PROGRESS_IDX = 7;
    private static int START_TIME_IDX = 8;
    private static int END_TIME_IDX = 9;

    private FuxiJobSummaryPanel summaryPanel;
    private JTableEx taskTable;

    private FuxiJobPanel parentPanel;

    public FuxiJobSectionPane(FuxiJob jobData, FuxiJobPanel parentPanel) {
        super();
        this.parentPanel = parentPanel;
        createUI(jobData);
        initListeners();
    }

    private void initListeners() {
        // Any selection change, including one made by code, leads to taskTableSelect and so to a
        // task tab being opened.
        taskTable.getSelectionModel().addListSelectionListener(e -> taskTableSelect());
    }

    private void createUI(FuxiJob jobData) {
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        summaryPanel = new FuxiJobSummaryPanel(jobData);
        this.add(summaryPanel);
        this.add(Box.createVerticalStrut(5));

        buildTaskTable(jobData);

        JScrollPane scrollPane = new JScrollPane(taskTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);

        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        this.add(scrollPane);
    }

    /**
     * setDataVector rebuilds the columns, so the status renderer is set again. It also clears the
     * selection, so the earlier selected row index is restored afterwards if it still lies within
     * range. The restore works by position, not by task name.
     */
    public void updateJobPaneData(FuxiJob fuxiJob) {
        this.summaryPanel.update(fuxiJob);

        int selectedRow = this.taskTable.getSelectedRow();

        ((DefaultTableModel)taskTable.getModel()).setDataVector(InstanceUtil.buildTaskTableData(fuxiJob), TASK_COLUMNS);
        taskTable.getColumnModel().getColumn(STATUS_IDX).setCellRenderer(new StatusColumnCellRenderer());

        if (selectedRow >= 0 && selectedRow < this.taskTable.getRowCount()) {
            this.taskTable.setRowSelectionInterval(selectedRow, selectedRow);
        }
    }

    public void selectTaskRow(String taskId) {
        int rowCount = this.taskTable.getModel().getRowCount();
        for (int i = 0; i < rowCount; i++) {
            String fuxiTaskName = this.taskTable.getModel().getValueAt(i, 0).toString();
            // Matches the exact name or the part before the first underscore, so taskId M1 finds a
            // row named M1_Stg1; the first match in model order wins.
            if (fuxiTaskName.equals(taskId) || fuxiTaskName.split("_")[0].equals(taskId)) {
                // The loop walks model rows, but selection uses view rows, and the two differ once
                // the table is sorted.
                int viewRow = this.taskTable.convertRowIndexToView(i);
                this.taskTable.setRowSelectionInterval(viewRow, viewRow);
                // Called directly because selecting a row that is already selected fires no
                // selection event, and the tab must still open.
                this.taskTableSelect();
                break;
            }
        }
    }

    private void buildTaskTable(FuxiJob jobData) {
        DefaultTableModel tableModel = new DefaultTableModel(InstanceUtil.buildTaskTableData(jobData), TASK_COLUMNS) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };

        this.taskTable = new JTableEx(tableModel);

        taskTable.setRowSelectionAllowed(true);
        taskTable.setColumnSelectionAllowed(false);
        taskTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // The row sorter created here is a TableRowSorter, which the cast further down relies on.
        taskTable.setAutoCreateRowSorter(true);

        Font old = this.taskTable.getTableHeader().getFont();
        this.taskTable.getTableHeader().setFont(new Font(old.getName(), old.getStyle() | Font.BOLD, old.getSize()));

        this.taskTable.setDefaultEditor(Object.class, null);
        taskTable.setDefaultRenderer(Object.class, new TableCellTextAreaRenderer());
        taskTable.getColumnModel().getColumn(STATUS_IDX).setCellRenderer(new StatusColumnCellRenderer());
        taskTable.getColumnModel().getColumn(START_TIME_IDX).setPreferredWidth(150);
        taskTable.getColumnModel().getColumn(END_TIME_IDX).setPreferredWidth(150);

        // DefaultTableModel reports Object as every column's class, so without these comparators
        // the sorter compares cell text, and 10 would sort before 9.
        TableRowSorter<DefaultTableModel> sorter = (TableRowSorter<DefaultTableModel>)this.taskTable.getRowSorter();
        sorter.setComparator(INPUT_IDX, new UIUtil.IntegerComparator());
        sorter.setComparator(OUTPUT_IDX, new UIUtil.IntegerComparator());
        sorter.setComparator(INPUT_BYTE_IDX, new UIUtil.IntegerComparator());
        sorter.setComparator(OUTPUT_BYTE_IDX, new UIUtil.IntegerComparator());
        sorter.setComparator(PROGRESS_IDX, new UIUtil.DoubleComparator());
        sorter.addRowSorterListener(UIUtil.buildTableSortListener(taskTable));

        // The visible height is four rows; further rows scroll.
        Dimension d = taskTable.getPreferredSize();
        taskTable.setPreferredScrollableViewportSize(
                new Dimension(d.width, taskTable.getRowHeight() * 4));
    }

    private void taskTableSelect() {
        int clickRow = this.taskTable.getSelectedRow();
        if (clickRow >= 0 && clickRow < this.taskTable.getRowCount()) {
            // JTable.getValueAt takes view indices, which match getSelectedRow even when the table
            // is sorted.
            String fuxiTaskName = (String)taskTable.getValueAt(clickRow, TASK_NAME_IDX);
            this.parentPanel.createTaskTab(fuxiTaskName);
        }
    }
}
