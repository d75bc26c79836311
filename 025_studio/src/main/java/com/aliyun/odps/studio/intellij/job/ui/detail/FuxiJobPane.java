/*
 * Shows a job summary (name, run mode, CPU, time, memory) in a grid of labels above a read-only,
 * sortable task table. A single left click on a table row passes that row's task name to the
 * parent panel's createTaskTab. updateJobPaneData refreshes the labels and swaps in new table rows
 * while keeping the selected row position, and selectTaskRow selects the row of a given task. The
 * constructor must call createUI before initListeners, because the listener is attached to the
 * table that createUI builds.
 */
package com.aliyun.odps.studio.intellij.job.ui.detail;

import com.aliyun.odps.studio.component.ui.JTableEx;
import com.aliyun.odps.studio.component.ui.TableCellTextAreaRenderer;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.job.info.FuxiJobTabData;
import com.aliyun.odps.studio.job.info.StatusColumnCellRenderer;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

public class FuxiJobPane extends JPanel {
    private JTableEx taskTable;
    /**
     * Header order here must match the column order of the rows returned by getTableData and the
     * index constants below.
     */
    private static Vector<String> TASK_COLUMNS = new Vector<>(CollectionsUtil.newArrayList(
            StudioBundle.msg("jobExplorerView.table.column.task"),
            StudioBundle.msg("jobExplorerView.table.column.input.records"),
            StudioBundle.msg("jobExplorerView.table.column.output.records"),
            StudioBundle.msg("jobExplorerView.table.column.input.byte"),
            StudioBundle.msg("jobExplorerView.table.column.output.byte"),
            StudioBundle.msg("jobExplorerView.table.column.status"),
            StudioBundle.msg("jobExplorerView.table.column.progress"),
            StudioBundle.msg("jobExplorerView.table.column.startTime"),
            StudioBundle.msg("jobExplorerView.table.column.endTime"),
            StudioBundle.msg("jobExplorerView.table.column.latency")
    ));

    /**
     * Positions in TASK_COLUMNS; for example STATUS_IDX 5 is the status column that gets its own
     * renderer.
     */
    private static int INPUT_IDX = 1;
    private static int OUTPUT_IDX = 2;
    private static int INPUT_BYTE_IDX = 3;
    private static int OUTPUT_BYTE_IDX = 4;
    private static int STATUS_IDX = 5;
    private static int PROGRESS_IDX = 6;
    private static int START_TIME_IDX = 7;
    private static int END_TIME_IDX = 8;
    private static int TASK_NAME_IDX = 0;

    // 区域
    JLabel nameValueLb;
    JLabel cpuValueLb;
    JLabel memValueLb;
    JLabel timeValueLb;
    JLabel runModeValueLb;

    private FuxiJobTabData jobData;
    private FuxiJobPanel parentPanel;

    public FuxiJobPane(FuxiJobTabData jobData, FuxiJobPanel parentPanel) {
        this.parentPanel = parentPanel;
        createUI(jobData);
        initListeners();
    }

    private void initListeners() {
        taskTable.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // getSelectedRow and getValueAt both work in view coordinates, so after sorting
                // the name read is still the one on the clicked row; the cast expects task-name
                // cells to be Strings.
                if (e.getClickCount() == 1 && SwingUtilities.isLeftMouseButton(e)) {
                    int clickRow = taskTable.getSelectedRow();
                    if (clickRow >= 0 && clickRow < taskTable.getRowCount()) {
                        String fuxiTaskName = (String) taskTable.getValueAt(clickRow, TASK_NAME_IDX);
                        parentPanel.createTaskTab(fuxiTaskName);
                    }
                }
            }
        });
    }

    private void createUI(FuxiJobTabData jobData) {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // summary info
        JPanel summaryInfo = new JPanel();
        summaryInfo.setLayout(new GridBagLayout());
        summaryInfo.setAlignmentX(JComponent.LEFT_ALIGNMENT);

        JLabel nameLb = new JLabel(StudioBundle.msg("jobExplorerView.fuxijob.name"));
        JLabel cpuLb = new JLabel(StudioBundle.msg("jobExplorerView.fuxijob.cost.cpu"));
        JLabel memLb = new JLabel(StudioBundle.msg("jobExplorerView.fuxijob.cost.mem"));
        JLabel timeLb = new JLabel(StudioBundle.msg("jobExplorerView.fuxijob.cost.time"));
        JLabel runModeLb = new JLabel(StudioBundle.msg("jobExplorerView.fuxijob.run.mode"));
        // Bold copy of the label's default font, keeping its other style bits and size; it is
        // applied only to the caption labels.
        Font font = new Font(nameLb.getFont().getName(), nameLb.getFont().getStyle() | Font.BOLD, nameLb.getFont().getSize());
        nameValueLb = new JLabel(jobData.getJobName());
        cpuValueLb = new JLabel(jobData.getCostCpu());
        memValueLb = new JLabel(jobData.getCostMem());
        timeValueLb = new JLabel(jobData.getCostTime());
        runModeValueLb = new JLabel(jobData.getRunMode());

        // 第一行
        GridBagConstraints c = new GridBagConstraints();
        // One constraints object is reused for every cell, so each field set here carries over
        // until it is changed, and every cell gets 5px top and 10px left padding.
        Insets insets = new Insets(5, 10, 0, 0);
        c.gridy = 0;
        c.gridx = 0;
        c.insets = insets;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 0.2;
        nameLb.setFont(font);
        summaryInfo.add(nameLb, c);
        c.gridx = 1;
        c.weightx = 0.8;
        // The name value spans columns 1 to 3, so it takes the full width of the two-column pairs
        // below.
        c.gridwidth = 3;
        summaryInfo.add(nameValueLb, c);

        // 第二行
        c.gridy = 1;
        c.gridx = 0;
        c.weightx = 0.1;
        // gridwidth is reset to 1 here; otherwise the row-two cells would inherit the span of 3
        // from the name value.
        c.gridwidth = 1;
        runModeLb.setFont(font);
        summaryInfo.add(runModeLb, c);
        c.gridx = 1;
        c.weightx = 0.4;
        summaryInfo.add(runModeValueLb, c);
        c.gridx = 2;
        c.gridwidth = 1;
        c.weightx = 0.1;
        cpuLb.setFont(font);
        summaryInfo.add(cpuLb, c);
        c.gridx = 3;
        c.gridwidth = 1;
        c.weightx = 0.4;
        summaryInfo.add(cpuValueLb, c);

        // 第三行
        c.gridy = 2;
        c.gridx = 0;
        c.weightx = 0.0;
        timeLb.setFont(font);
        summaryInfo.add(timeLb, c);
        c.gridx = 1;
        c.weightx = 0.5;
        summaryInfo.add(timeValueLb, c);

        c.gridx = 2;
        c.weightx = 0.0;
        memLb.setFont(font);
        summaryInfo.add(memLb, c);
        c.gridx = 3;
        c.weightx = 0.5;
        summaryInfo.add(memValueLb, c);

        // Caps the summary's height at its preferred height so the vertical BoxLayout gives spare
        // space to the table's scroll pane instead of stretching the label grid.
        summaryInfo.setMaximumSize(new Dimension(Integer.MAX_VALUE, summaryInfo.getPreferredSize().height));

        //create table
        DefaultTableModel tableModel = new DefaultTableModel(jobData.getTableData(), TASK_COLUMNS) {
            @Override
            public boolean isCellEditable(int row, int column) {
                // Every cell is read-only; the null default editor set below also keeps editing
                // off.
                return false;
            }
        };

        taskTable = new JTableEx(tableModel);
        taskTable.setRowSelectionAllowed(true);
        taskTable.setColumnSelectionAllowed(false);

        // With auto-resize off, columns keep their preferred widths and the scroll pane shows a
        // horizontal bar when they are wider than the view.
        taskTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        taskTable.setAutoCreateRowSorter(true);
        Font old = taskTable.getTableHeader().getFont();
        taskTable.getTableHeader().setFont(new Font(
                old.getName(),
                old.getStyle() | Font.BOLD,
                old.getSize()));
        taskTable.setDefaultEditor(Object.class, null);
        taskTable.setDefaultRenderer(Object.class, new TableCellTextAreaRenderer());
        // This renderer sits on the TableColumn, so updateJobPaneData sets it again after
        // setDataVector rebuilds the columns.
        taskTable.getColumnModel().getColumn(STATUS_IDX).setCellRenderer(new StatusColumnCellRenderer());
        taskTable.setAutoCreateRowSorter(true);
        taskTable.getColumnModel().getColumn(START_TIME_IDX).setPreferredWidth(150);
        taskTable.getColumnModel().getColumn(END_TIME_IDX).setPreferredWidth(150);

        // 设置表格数据排序比较器
        TableRowSorter<DefaultTableModel> sorter = (TableRowSorter<DefaultTableModel>) taskTable.getRowSorter();
        // Comparators are keyed by model column; columns 1 to 4 and progress (6) replace the
        // default, which compares cell toString values.
        sorter.setComparator(INPUT_IDX, new FuxiTaskPane.IntegerComparator());
        sorter.setComparator(OUTPUT_IDX, new FuxiTaskPane.IntegerComparator());
        sorter.setComparator(INPUT_BYTE_IDX, new FuxiTaskPane.IntegerComparator());
        sorter.setComparator(OUTPUT_BYTE_IDX, new FuxiTaskPane.IntegerComparator());
        sorter.setComparator(PROGRESS_IDX, new FuxiTaskPane.DoubleComparator());

        // 排序后滚动表格到当前选择的行
        sorter.addRowSorterListener(new RowSorterListener() {
            @Override
            public void sorterChanged(RowSorterEvent e) {
                // Deferred so the selected index is read after the sort has remapped view rows;
                // row 0 and no selection (-1) are skipped. For example, row 12 with a row height
                // of 20 gives a rectangle starting at y 240, which scrolls that row into view.
                SwingUtilities.invokeLater(() -> {
                    int selected = taskTable.getSelectedRow();
                    if (selected > 0 && e.getType() == RowSorterEvent.Type.SORTED) {
                        Rectangle rc = new Rectangle(
                                taskTable.getVisibleRect().x,
                                selected * taskTable.getRowHeight(),
                                taskTable.getVisibleRect().width,
                                taskTable.getVisibleRect().height);
                        taskTable.scrollRectToVisible(rc);
                    }
                });
            }
        });

        //set some configuration
        Dimension d = taskTable.getPreferredSize();
        // The preferred viewport is the table's full preferred width but only four rows high, so
        // the pane starts small and scrolls.
        taskTable.setPreferredScrollableViewportSize(new Dimension(d.width,
                taskTable.getRowHeight() * 4));

        //create scroll pane
        JScrollPane scrollPane = new JScrollPane(taskTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());

        add(summaryInfo);
        add(Box.createVerticalStrut(5));

        add(scrollPane);

    }

    /**
     * update summary labels and task table with the given job data
     */
    public void updateJobPaneData(FuxiJobTabData jobData) {
        // Labels are updated in place; the table model below is reused rather than replaced.
        nameValueLb.setText(jobData.getJobName());
        cpuValueLb.setText(jobData.getCostCpu());
        memValueLb.setText(jobData.getCostMem());
        timeValueLb.setText(jobData.getCostTime());
        runModeValueLb.setText(jobData.getRunMode());

        // 如果更新Model，则当前选中row会丢失，所以此处先记录到当前选中的Row，后续重新选择回去
        int i = taskTable.getSelectedRow();

        ((DefaultTableModel) taskTable.getModel()).setDataVector(jobData.getTableData(), TASK_COLUMNS);
        taskTable.getColumnModel().getColumn(STATUS_IDX).setCellRenderer(new StatusColumnCellRenderer());
        if (i >= 0 && i < taskTable.getRowCount()) {
            taskTable.setRowSelectionInterval(i, i);
        }
    }

    /**
     * select the row of the given task in table
     *
     * @param taskId
     */
    public void selectTaskRow(String taskId) {
        // Scans model rows and reads model column 0, then converts the first match to a view row
        // so selection works while sorted.
        int rowCount = taskTable.getModel().getRowCount();
        for (int i = 0; i < rowCount; i++) {
            String fuxiTaskName = taskTable.getModel().getValueAt(i, 0).toString();
            // A name matches either whole or by its part before the first underscore; for example,
            // "M1_Stg1" matches taskId "M1". The loop stops at the first match.
            if (fuxiTaskName.equals(taskId) || fuxiTaskName.split("_")[0].equals(taskId)) {
                int viewRow = taskTable.convertRowIndexToView(i);
                taskTable.setRowSelectionInterval(viewRow, viewRow);
                break;
            }
        }
    }
}
