/*
 * Lists a table's partitions with storage and lifecycle details. It offers a text filter, a
 * refresh button and a context menu that hands a chosen partition to the worker for preview,
 * export or import. Loading has two steps: a background task fetches the partition rows and posts
 * them into the model on the event thread, then asks the worker to load extended info.
 * updateExtendInfo overwrites columns 1 to 6 of existing rows in place. The progress indicator of
 * the latest load is kept so viewClosed can cancel it, and rows are sorted and filtered through
 * the table's auto-created TableRowSorter.
 */
package com.aliyun.odps.studio.project.explorer;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.studio.component.control.BackgroundTaskAdapter;
import com.aliyun.odps.studio.component.control.ProgressIndicator;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioTaskManager;
import com.aliyun.odps.studio.component.ui.ByteNumRenderer;
import com.aliyun.odps.studio.component.ui.JTableEx;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.component.util.UIUtil;
import com.aliyun.odps.studio.job.odps.exception.StudioOdpsException;
import com.google.common.collect.Lists;

import java.awt.Dimension;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

@SuppressWarnings("serial")
public class TableExPartitionView extends JPanel {
    private JTableEx partitionTable;
    private DefaultTableModel tableModel;
    private JTextField searchText;
    private JLabel partitionCount;
    private JButton refreshBtn;

    private TableDetailWorker worker;
    private ProgressIndicator progressIndicator;

    /**
     * Nine headers in a fixed order: index 0 is the spec, 1, 2 and 4 hold byte sizes, and 7 and 8
     * hold the two times. updateExtendInfo, BYTE_NUM_COLUMN_IDX and the search filter all rely on
     * these positions.
     */
    private Vector<String> _tableColumns = new Vector<>(Lists.newArrayList(
            StudioBundle.msg("projectExplorer.partition.spec"),
            StudioBundle.msg("projectExplorer.partition.physical.size"),
            StudioBundle.msg("projectExplorer.partition.logic.size"),
            StudioBundle.msg("projectExplorer.partition.file.numbers"),
            StudioBundle.msg("projectExplorer.partition.average.file.size"),
            StudioBundle.msg("projectExplorer.partition.life.cycle"),
            StudioBundle.msg("projectExplorer.partition.is.archived"),
            StudioBundle.msg("projectExplorer.partition.create.time"),
            StudioBundle.msg("projectExplorer.partition.last.modify.time")));

    /**
     * Columns shown as byte amounts and sorted as integers once extended info arrives: physical
     * size, logical size and average file size.
     */
    private static int[] BYTE_NUM_COLUMN_IDX = new int[] { 1, 2, 4 };

    public TableExPartitionView(TableDetailWorker worker) {
        this.worker = worker;
        createUI();
        createPartitionGrid();
    }

    private void createUI() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        JLabel countTitle = new JLabel(StudioBundle.msg("projectExplorer.partition.total.count"));
        partitionCount = new JLabel("");
        // Fixed 40-pixel width for the count, which also shows "Loading..." or an error message.
        partitionCount.setPreferredSize(new Dimension(40, countTitle.getPreferredSize().height));
        partitionCount.setMaximumSize(partitionCount.getPreferredSize());

        JLabel searchIcon = new JLabel(StudioManager.icons().SEARCH());
        searchText = new JTextField();
        searchText.setPreferredSize(new Dimension(200, searchText.getPreferredSize().height));
        searchText.setMaximumSize(searchText.getPreferredSize());
        // All three document events run the same filter update, so every edit re-filters
        // immediately.
        searchText.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                searchTextChangeAction();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                searchTextChangeAction();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                searchTextChangeAction();
            }

        });

        refreshBtn = new JButton(StudioManager.icons().ACTION_REFRESH());
        // A refresh reloads the whole partition list and its extended info.
        refreshBtn.addActionListener(e -> {
            createPartitionGrid();
        });

        JPanel searchPanel = new JPanel();
        searchPanel.setLayout(new BoxLayout(searchPanel, BoxLayout.X_AXIS));
        searchPanel.add(Box.createHorizontalStrut(5));
        searchPanel.add(countTitle);
        searchPanel.add(Box.createHorizontalStrut(5));
        searchPanel.add(partitionCount);
        searchPanel.add(searchIcon);
        searchPanel.add(searchText);
        searchPanel.add(Box.createHorizontalGlue());
        searchPanel.add(refreshBtn);

        searchPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, searchPanel.getPreferredSize().height));

        tableModel = new DefaultTableModel(null, _tableColumns);
        partitionTable = new JTableEx(tableModel);
        // The auto-created sorter is a TableRowSorter, which is why later code can cast
        // getRowSorter() to that type.
        partitionTable.setAutoCreateRowSorter(true);
        initMenu();

        add(Box.createVerticalStrut(5));
        add(searchPanel);
        add(Box.createVerticalStrut(5));
        add(UIUtil.scrollTable(partitionTable));
    }

    /**
     * Extends the popup menu that JTableEx already provides, so it must run after partitionTable
     * exists. Each item reads column 0 of the selected view row, which works on sorted or filtered
     * rows, and rebuilds a PartitionSpec from that cell's text. With no selection an item does
     * nothing.
     */
    private void initMenu() {
        JPopupMenu menu = partitionTable.getComponentPopupMenu();

        menu.addSeparator();

        JMenuItem item = new JMenuItem(StudioBundle.msg("projectExplorer.partition.preview.partition.data"));

        item.addActionListener(e -> {
            if (partitionTable.getSelectedRow() < 0) {
                return;
            }
            Object partition = partitionTable.getValueAt(partitionTable.getSelectedRow(), 0);
            if (null != partition) {
                worker.previewDataFromPartitionView(new PartitionSpec(partition.toString()));
            }
        });

        menu.add(item);

        JMenuItem item2 = new JMenuItem(StudioBundle.msg("projectExplorer.partition.export.partition.data"));

        item2.addActionListener(e -> {
            if (partitionTable.getSelectedRow() < 0) {
                return;
            }
            Object partition = partitionTable.getValueAt(partitionTable.getSelectedRow(), 0);
            if (null != partition) {
                worker.exportData(new PartitionSpec(partition.toString()));
            }
        });
        menu.add(item2);

        JMenuItem item3 = new JMenuItem(StudioBundle.msg("projectExplorer.partition.import.data.to.partition"));

        item3.addActionListener(e -> {
            if (partitionTable.getSelectedRow() < 0) {
                return;
            }
            Object partition = partitionTable.getValueAt(partitionTable.getSelectedRow(), 0);
            if (null != partition) {
                worker.importData(new PartitionSpec(partition.toString()));
            }
        });

        menu.add(item3);
    }

    /**
     * Shows "Loading..." and disables refresh until rows or an error arrive. For a partitioned
     * table the rows are posted to the event thread before extended info is requested, so later
     * extended updates find rows to change.
     */
    public void createPartitionGrid() {
        partitionCount.setText("Loading...");
        refreshBtn.setEnabled(false);
        StudioTaskManager.getInstance().runBackgroundTask(
                new BackgroundTaskAdapter(StudioBundle.msg("projectExplorer.partition.preview.partition.data")
                        + ": " + worker.getTableName()) {
                    @Override
                    public void run(ProgressIndicator pi) {
                        // Kept so viewClosed can cancel this run.
                        progressIndicator = pi;
                        try {
                            if (worker.isPartitioned()) {
                                Vector<Vector<Object>> _tableData = worker.loadPartitions();
                                SwingUtilities
                                        .invokeLater(() -> appendPartitionDataToTable(_tableData));
                                worker.asyncLoadPartitionExtendInfo(pi);
                            }
                        } catch (StudioOdpsException e) {
                            // When the table is not partitioned, the refresh button is never
                            // enabled again.
                            String message = e.getMessage();
                            SwingUtilities.invokeLater(() -> {
                                partitionCount.setText(message);
                                refreshBtn.setEnabled(true);
                            });
                        }
                    }
                });
    }

    /**
     * Replaces every row with data, and the count shows the total loaded rather than the number
     * left by the filter. Null data changes nothing, leaving the loading text and the disabled
     * button.
     */
    public void appendPartitionDataToTable(Vector<Vector<Object>> data) {
        if (null != data) {
            tableModel.setDataVector(data, _tableColumns);
            partitionCount.setText(data.size() + "");
            refreshBtn.setEnabled(true);
        }
    }

    /**
     * Each entry names a model row by index, so sorting or filtering in the view does not change
     * which row is updated. The entries must match the rows last loaded. Renderers and comparators
     * are reapplied on each call.
     */
    public void updateExtendInfo(Vector<PartitionExtendData> dataVector) {
        SwingUtilities.invokeLater(() -> {
            for (PartitionExtendData row : dataVector) {
                tableModel.setValueAt(row.getPhysicalSize(), row.getRow(), 1);
                tableModel.setValueAt(row.getLogicSize(), row.getRow(), 2);
                tableModel.setValueAt(row.getFileNum(), row.getRow(), 3);
                tableModel.setValueAt(row.getAvgFileSize(), row.getRow(), 4);
                tableModel.setValueAt(row.getLifeCycle(), row.getRow(), 5);
                tableModel.setValueAt(row.isArchived(), row.getRow(), 6);
            }

            @SuppressWarnings("unchecked")
            TableRowSorter<DefaultTableModel> sorter =
                    (TableRowSorter<DefaultTableModel>) partitionTable.getRowSorter();
            for (int index : BYTE_NUM_COLUMN_IDX) {
                partitionTable.getColumnModel()
                        .getColumn(index)
                        .setCellRenderer(new ByteNumRenderer());
                // The integer comparator makes sizes sort numerically rather than as text.
                sorter.setComparator(index, new UIUtil.IntegerComparator());
            }
        });
    }

    /**
     * Keeps rows whose spec, create time or last-modify time contains the text. The text is
     * wrapped as ".*text.*" and matched as a regular expression against columns 0, 7 and 8, so a
     * character such as "." acts as regex syntax. A blank field removes the filter.
     */
    private void searchTextChangeAction() {
        String searchTxt = searchText.getText();

        @SuppressWarnings("unchecked")
        TableRowSorter<DefaultTableModel> tableSorter =
                (TableRowSorter<DefaultTableModel>) partitionTable.getRowSorter();
        if (StringUtil.isNotBlank(searchTxt)) {
            tableSorter.setRowFilter(RowFilter.regexFilter(".*" + searchTxt + ".*", 0, 7,
                    8));
        } else {
            tableSorter.setRowFilter(null);
        }
    }

    /**
     * Cancels the most recently started load, if any; rows already posted stay in the table.
     */
    public void viewClosed() {
        if (progressIndicator != null) progressIndicator.cancel();
    }
}
