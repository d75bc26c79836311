/*
 * Shows a table's partitions in a sortable, filterable Swing grid with per-partition storage
 * details. A background task lists the partitions and builds one row each, with the spec and the
 * two timestamps filled in and "..." placeholders in columns 1 to 6. A second asynchronous loader
 * then fetches size, file count, lifecycle and archive state, and sends them to the event thread
 * in batches of ten by model row index. The Future of that loader is the shared state: a reload or
 * viewClosed cancels it if it is still running. The context-menu actions parse the selected row's
 * spec and pass it to the supplied TablePartitionWorker.
 */
package com.aliyun.odps.studio.project.explorer;

import com.aliyun.odps.OdpsException;
import com.aliyun.odps.Partition;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.Table;
import com.aliyun.odps.studio.component.control.BackgroundTaskAdapter;
import com.aliyun.odps.studio.component.control.ProgressIndicator;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioTaskManager;
import com.aliyun.odps.studio.component.ui.JTableEx;
import com.aliyun.odps.studio.component.util.RemoteProxy;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.component.util.TimeUtil;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.google.common.collect.Lists;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.Future;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

@Deprecated
public class TablePartitionView extends JPanel {

    private StudioOdpsProject odpsProject;
    private Table table;
    private JTableEx partionTable;
    private DefaultTableModel tableModel;
    private JTextField searchText;
    private JLabel partitionCount;
    private JButton refreshBtn;

    /**
     * Future of the most recent detail loader, kept so that a reload or closing the view can
     * cancel it.
     */
    private Future partitionExtenLoader;
    private TablePartitionWorker worker;

    /**
     * The constructor builds the UI first, because the load path writes into partitionCount,
     * refreshBtn and tableModel.
     */
    public TablePartitionView(StudioOdpsProject odpsProject, Table table, TablePartitionWorker worker) {
        this.odpsProject = odpsProject;
        this.table = table;
        this.worker = worker;
        createUI();
        asyncLoadPartionData();
    }

    /**
     * Called from the constructor and from the refresh button. The button stays disabled until
     * appendPartitonDataToTable receives the rows.
     */
    public void asyncLoadPartionData() {
        partitionCount.setText("Loading...");
        refreshBtn.setEnabled(false);
        StudioTaskManager.getInstance().runBackgroundTask(
                new BackgroundTaskAdapter(StudioBundle.msg("projectExplorer.partition.preview.partition.data")) {
                    @Override
                    public void run(ProgressIndicator pi) {
                        // A virtual view returns without posting any data to the table.
                        if (table.isVirtualView()) {
                            return;
                        }
                        // For a non-partitioned table this stays empty, so the table is cleared
                        // and the count shows 0.
                        Vector<Vector<Object>> data = new Vector<>();
                        try {
                            if (table.isPartitioned()) {
                                Iterator<Partition> itr = table.getPartitionIterator();
                                Vector<Partition> asyncLoadExtenInfo = new Vector<>();
                                while (itr.hasNext()) {
                                    Partition p = itr.next();
                                    Vector<Object> item = new Vector<>();
                                    // Values are added in the same order as the model indices in
                                    // _tableColumns: spec at 0, six placeholders for 1 to 6, then
                                    // create time at 7 and last-modified time at 8.
                                    item.add(p.getPartitionSpec().toString());
                                    item.add("...");
                                    item.add("...");
                                    item.add("...");
                                    item.add("...");
                                    item.add("...");
                                    item.add("...");
                                    item.add(TimeUtil.date2formattedDate(p.getCreatedTime()));
                                    item.add(TimeUtil.date2formattedDate(p.getLastDataModifiedTime()));
                                    // The Partition objects are kept in row order, so list
                                    // position i in the detail loader matches model row i.
                                    asyncLoadExtenInfo.add(p);
                                    data.add(item);
                                }
                                // Detail loading starts only after the whole iterator has been
                                // read. If the iterator throws an OdpsException, it is skipped,
                                // but the rows gathered so far are still posted below.
                                asyncLoadExtendInfo(asyncLoadExtenInfo);
                            }
                        } catch (OdpsException ignore) {
                        }

                        // The model is replaced on the event dispatch thread, because this code
                        // runs on a background task.
                        SwingUtilities.invokeLater(() -> {
                            appendPartitonDataToTable(data);
                        });
                    }
                });
    }

    private void asyncLoadExtendInfo(Vector<Partition> partitions) {
        // Cancels a detail loader from an earlier load that is still running, so rows from two
        // loads are not both written into the model.
        if (null != this.partitionExtenLoader
                && !this.partitionExtenLoader.isCancelled()
                && !this.partitionExtenLoader.isDone()) {
            this.partitionExtenLoader.cancel(true);
        }

        this.partitionExtenLoader = RemoteProxy.asynLoadTask(() -> {
            try {
                Vector<PartitionExtenData> dataVec = new Vector<>();
                for (int i = 0; i < partitions.size(); i++) {

                    PartitionExtenData row = new PartitionExtenData();
                    // Records the model row index that updateExtenInfo will write to.
                    row.setRow(i);
                    row.setPhysicalSize(partitions.get(i).getPhysicalSize());
                    row.setLifeCycle(partitions.get(i).getLifeCycle());
                    row.setArchived(partitions.get(i).isArchived());
                    row.setLogicSize(partitions.get(i).getSize());
                    row.setFileNum(partitions.get(i).getFileNum());
                    // Zero files gives an average of 0 instead of a division by zero. For example,
                    // 1000 logical bytes over 4 files gives 250.
                    row.setAvgFileSize(row.getFileNum() == 0 ? 0 :
                            row.getLogicSize() / row.getFileNum());

                    dataVec.add(row);
                    // Flushes every ten partitions. With 25 partitions, batches go out after i = 9
                    // and i = 19, and the last five are sent by the check after the loop.
                    if ((i + 1) % 10 == 0) {
                        updateExtenInfo(dataVec);
                        // A new vector is started because the previous one now belongs to a
                        // pending invokeLater lambda.
                        dataVec = new Vector<>();
                    }
                }
                if (dataVec.size() != 0) {
                    updateExtenInfo(dataVec);
                }
            } catch (Exception ignore) {
            }
        });
    }

    /**
     * Writes on the event thread, by model row index, so sorting or filtering the view does not
     * change which row gets the values. Columns 1 to 6 match the _tableColumns indices.
     */
    private void updateExtenInfo(Vector<PartitionExtenData> dataVector) {
        SwingUtilities.invokeLater(() -> {
            for (PartitionExtenData row : dataVector) {
                tableModel.setValueAt(row.getPhysicalSize(), row.getRow(), 1);
                tableModel.setValueAt(row.getLogicSize(), row.getRow(), 2);
                tableModel.setValueAt(row.getFileNum(), row.getRow(), 3);
                tableModel.setValueAt(row.getAvgFileSize(), row.getRow(), 4);
                tableModel.setValueAt(row.getLifeCycle(), row.getRow(), 5);
                tableModel.setValueAt(row.isArchived(), row.getRow(), 6);
            }
        });
    }

    private void createUI() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        JPanel searchPanel = new JPanel();
        searchPanel.setLayout(new BoxLayout(searchPanel, BoxLayout.X_AXIS));
        searchPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        searchPanel.setBorder(BorderFactory.createLineBorder(Color.lightGray));

        JLabel countTitle = new JLabel(StudioBundle.msg("projectExplorer.partition.total.count"));

        partitionCount = new JLabel("");
        // Fixed width of 80 pixels for the count label, so the row does not shift as the text
        // changes from "Loading..." to a number.
        partitionCount.setPreferredSize(new Dimension(80, countTitle.getPreferredSize().height));
        partitionCount.setMaximumSize(partitionCount.getPreferredSize());

        refreshBtn = new JButton(StudioManager.icons().ACTION_REFRESH());
        refreshBtn.setMaximumSize(refreshBtn.getPreferredSize());
        refreshBtn.setAlignmentX(RIGHT_ALIGNMENT);
        refreshBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                asyncLoadPartionData();
            }
        });

        JLabel searchIcon = new JLabel(StudioManager.icons().SEARCH());
        searchIcon.setAlignmentX(RIGHT_ALIGNMENT);

        searchText = new JTextField();
        searchText.setPreferredSize(new Dimension(200, searchText.getPreferredSize().height));
        searchText.setMaximumSize(searchText.getPreferredSize());
        searchText.setAlignmentX(RIGHT_ALIGNMENT);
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

        searchPanel.add(Box.createHorizontalStrut(5));
        searchPanel.add(countTitle);
        searchPanel.add(Box.createHorizontalStrut(10));
        searchPanel.add(partitionCount);
        searchPanel.add(Box.createHorizontalGlue());
        searchPanel.add(refreshBtn);
        searchPanel.add(Box.createHorizontalStrut(10));
        searchPanel.add(searchIcon);
        searchPanel.add(searchText);
        searchPanel.add(Box.createHorizontalStrut(5));
        // Caps the bar's height, so the vertical BoxLayout gives the extra space to the scroll
        // pane.
        searchPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, searchPanel.getPreferredSize().height));

        // Starts with no rows. Every cell is read-only, so no change a user makes can collide with
        // the background updates.
        tableModel = new DefaultTableModel(new Vector(), _tableColumns) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        // An explicit column model built from the same PartitionTableColumn objects, so each
        // column keeps its model index and its renderer.
        DefaultTableColumnModel columnModel = new DefaultTableColumnModel();
        _tableColumns.stream().forEach(columnModel::addColumn);

        partionTable = new JTableEx(tableModel, columnModel);

        // The automatic sorter is a TableRowSorter, which searchTextChangeAction depends on when
        // it casts getRowSorter().
        partionTable.setAutoCreateRowSorter(true);
        JPopupMenu menu = partionTable.getComponentPopupMenu();
        JMenuItem item = new JMenuItem(StudioBundle.msg("projectExplorer.partition.preview.partition.data"));
        item.addActionListener(e -> {
            // With no row selected, getSelectedRow returns -1 and the action does nothing.
            if (partionTable.getSelectedRow() < 0) {
                return;
            }
            // JTable.getValueAt takes view coordinates, so the spec comes from the row as it is
            // shown, even when sorted or filtered.
            Object partiton = partionTable.getValueAt(partionTable.getSelectedRow(), 0);
            if (null != partiton) {
                // The displayed spec text is parsed back into a PartitionSpec before it is handed
                // to the worker.
                worker.previewPartitionData(new PartitionSpec(partiton.toString()));
            }
        });
        menu.add(item);

        JMenuItem item2 = new JMenuItem(StudioBundle.msg("projectExplorer.partition.export.partition.data"));
        item2.addActionListener(e -> {
            if (partionTable.getSelectedRow() < 0) {
                return;
            }
            Object partiton = partionTable.getValueAt(partionTable.getSelectedRow(), 0);
            if (null != partiton) {
                worker.exportTable(new PartitionSpec(partiton.toString()));
            }
        });
        menu.add(item2);

        JMenuItem item3 = new JMenuItem(StudioBundle.msg("projectExplorer.partition.import.data.to.partition"));
        item3.addActionListener(e -> {
            if (partionTable.getSelectedRow() < 0) {
                return;
            }
            Object partiton = partionTable.getValueAt(partionTable.getSelectedRow(), 0);
            if (null != partiton) {
                worker.importTable(new PartitionSpec(partiton.toString()));
            }
        });
        menu.add(item3);

        JScrollPane scrollPane = new JScrollPane(partionTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());

        add(Box.createVerticalStrut(5));
        add(searchPanel);
        add(Box.createVerticalStrut(5));
        add(scrollPane);
    }

    public void appendPartitonDataToTable(Vector<Vector<Object>> data) {
        if (null != data) {
            // Replaces every row. The count shows the total number of partitions, not the number
            // left after filtering.
            tableModel.setDataVector(data, _tableColumns);
            partitionCount.setText(data.size() + "");
            refreshBtn.setEnabled(true);
        }
    }

    private void searchTextChangeAction() {
        String searchTxt = searchText.getText();
        TableRowSorter<DefaultTableModel> tableSorter =
                (TableRowSorter<DefaultTableModel>) partionTable.getRowSorter();
        // Blank or whitespace-only text removes the filter and shows all rows.
        if (StringUtil.isNotBlank(searchTxt)) {
            // filter on the spec, create time and last modify time columns
            tableSorter.setRowFilter(RowFilter.regexFilter(".*" + searchTxt + ".*", 0, 7, 8));
        } else {
            tableSorter.setRowFilter(null);
        }
    }

    /**
     * Cancels only the detail loader. The partition-listing background task is not tracked here.
     */
    public void viewClosed() {
        if (null != partitionExtenLoader && !partitionExtenLoader.isDone()
                && !partitionExtenLoader.isCancelled()) {
            partitionExtenLoader.cancel(true);
        }
    }

    /**
     * Formats Long cell values with StringUtil.displayNumber. Any other value, including the "..."
     * placeholder strings, is rendered as it is.
     */
    public static class CommaGroupIntegerRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (value instanceof Long) {
                return super.getTableCellRendererComponent(table, StringUtil.displayNumber((Long) value),
                        isSelected, hasFocus, row, column);
            }
            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
    }

    /**
     * A column that holds its model index, header text and renderer. A null renderer leaves the
     * JTable default for the column's class.
     */
    private static class PartitionTableColumn extends TableColumn {

        public PartitionTableColumn(String name, int index, TableCellRenderer cellRenderer) {
            super(index);
            super.setCellRenderer(cellRenderer);
            super.setHeaderValue(name);
        }

        /**
         * DefaultTableModel gets column names from toString() of its identifiers, so the header
         * text becomes the model's column name.
         */
        @Override
        public String toString() {
            return getHeaderValue().toString();
        }
    }

    /**
     * An instance field initializer runs before the constructor body, so this list already exists
     * when createUI and the load path use it. The same vector is the model's column identifiers
     * and the source for the column model.
     */
    private Vector<PartitionTableColumn> _tableColumns = new Vector<>(Lists.newArrayList(
            new PartitionTableColumn(StudioBundle.msg("projectExplorer.partition.spec"), 0, null),
            new PartitionTableColumn(StudioBundle.msg("projectExplorer.partition.physical.size"), 1, new CommaGroupIntegerRenderer()),
            new PartitionTableColumn(StudioBundle.msg("projectExplorer.partition.logic.size"), 2, new CommaGroupIntegerRenderer()),
            new PartitionTableColumn(StudioBundle.msg("projectExplorer.partition.file.numbers"), 3, null),
            new PartitionTableColumn(StudioBundle.msg("projectExplorer.partition.average.file.size"), 4, new CommaGroupIntegerRenderer()),
            new PartitionTableColumn(StudioBundle.msg("projectExplorer.partition.life.cycle"), 5, null),
            new PartitionTableColumn(StudioBundle.msg("projectExplorer.partition.is.archived"), 6, null),
            new PartitionTableColumn(StudioBundle.msg("projectExplorer.partition.create.time"), 7, null),
            new PartitionTableColumn(StudioBundle.msg("projectExplorer.partition.last.modify.time"), 8, null)));

    /**
     * Callbacks for the three context-menu actions, each given the spec of the selected partition.
     */
    public interface TablePartitionWorker {
        void previewPartitionData(PartitionSpec partitionSpec);

        void exportTable(PartitionSpec partitionSpec);

        void importTable(PartitionSpec partitionSpec);
    }
}
