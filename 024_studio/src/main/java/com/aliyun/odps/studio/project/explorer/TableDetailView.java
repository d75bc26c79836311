/*
 * Swing panel that shows a table's server metadata, its schema and a preview of its rows. The
 * constructor builds the preview toolbar and then calls showDetails. For virtual views,
 * showDetails hands off to the TableDetailWorker; otherwise it puts an information grid and a
 * schema grid side by side in the top half of a vertical split. The bottom half holds either an
 * error text for external tables or the partition previewer. previewPartitionData validates the
 * row count and reads rows through DataTransferHelper on a background task, then posts the new
 * grid back to the event thread. The preview header menu routes import and export back to the
 * worker.
 */
package com.aliyun.odps.studio.project.explorer;

import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.Partition;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.Shard;
import com.aliyun.odps.Table;
import com.aliyun.odps.studio.component.control.BackgroundTaskAdapter;
import com.aliyun.odps.studio.component.control.ProgressIndicator;
import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioTaskManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.component.model.NotNull;
import com.aliyun.odps.studio.component.ui.JTableEx;
import com.aliyun.odps.studio.component.ui.StudioUI;
import com.aliyun.odps.studio.component.ui.TableAnnotationCell;
import com.aliyun.odps.studio.component.ui.TableCellTextAreaRenderer;
import com.aliyun.odps.studio.component.ui.TypedDataSorter;
import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.component.util.TimeUtil;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.studio.project.transfer.DataTransferHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;

/**
 * Implements ActionListener only to receive clicks from the import and export menu items.
 */
@Deprecated
public class TableDetailView extends JPanel implements ActionListener {
    /**
     * Compared case-insensitively with the cause message of an OdpsException in showDetails, so
     * this failure gets its own message instead of the generic error.
     */
    private static final String UNSUPPORT_ARRAY = "Unsupported type ARRAY";
    private StudioOdpsProject studioOdpsProject;
    /**
     * Callback supplied by the creator for virtual views and for import and export; exposed
     * through getTableDetailWorker.
     */
    private TableDetailWorker performer;
    private Table table;

    private Odps odps;
    private JLabel infoLabel;
    /**
     * Outer vertical split: metadata (metaPanel) on top, partition previewer or error text below.
     */
    private StudioUI.SplitPane mainPanel = StudioUIManager.getInstance().getUI()
                                                         .createSplitPane(StudioUI.Orientation.VERTICAL, .5f);
    /**
     * Information grid on the left, schema grid on the right.
     */
    private StudioUI.SplitPane metaPanel = StudioUIManager.getInstance().getUI()
                                                         .createSplitPane(StudioUI.Orientation.HORIZONTAL, .5f);

    /**
     * Both items are added to the preview grid's header menu and told apart in actionPerformed by
     * the event source.
     */
    private JMenuItem importer = new JMenuItem(StudioBundle.msg("projectExplorerView.menu.upload"));
    private JMenuItem exporter = new JMenuItem(StudioBundle.msg("projectExplorerView.menu.download"));
    private JPanel partitionPreviewer;
    private JPanel comboPane;
    private JPanel actionBar;
    /**
     * Holds the requested row count as text; it is parsed on the background thread in
     * previewPartitionData, where only 1 to 5000 is accepted.
     */
    private JTextField previewRowFileld = new JTextField();
    /**
     * Shared by the external-table, unsupported-type and preview failure paths; each path moves it
     * into the container that shows the error.
     */
    private JTextArea errorText = new JTextArea();
    private JButton previewBtn = new JButton();
    private JComboBox partitionSelect;
    /**
     * Partition asked for by the creator; when it is set and the table is partitioned, showDetails
     * starts a preview of it at once.
     */
    private PartitionSpec previewPartitionSpec;
    /**
     * Written inside a task queued on the event thread; volatile makes that write visible to any
     * other thread that reads it.
     */
    private volatile boolean shouldShowPreviewData = false;

    /**
     * partitionSpec may be null; a non-null string is parsed into a PartitionSpec.
     * initPreviewActionBar must run before showDetails, because initPartitionPreviewer reuses
     * comboPane, partitionSelect and actionBar.
     */
    public TableDetailView(StudioOdpsProject studioOdpsProject, Table table, TableDetailWorker performer, String partitionSpec, boolean shouldShowPreviewData) {
        super(new BorderLayout());
        this.studioOdpsProject = studioOdpsProject;
        this.table = table;
        this.performer = performer;
        if (null != partitionSpec) {
            this.previewPartitionSpec = new PartitionSpec(partitionSpec);
        }
        this.shouldShowPreviewData = shouldShowPreviewData;
        // Client built from the project access settings; readTable uses it for the tunnel read.
        odps = OdpsUtil.getOdps(studioOdpsProject.getProjectAccess(), false);
        // Placeholder until showDetails replaces the panel content, or changes this text to a
        // not-found message.
        infoLabel = new JLabel("Fetching table information from server, please wait...");
        add(infoLabel);

        exporter.addActionListener(this);
        importer.addActionListener(this);

        // error message
        errorText.setLineWrap(true);
        errorText.setWrapStyleWord(true);

        initPreviewActionBar();

        showDetails();
    }

    /**
     * Builds the whole view on the calling thread, including the server calls made by
     * createInfoModel and getPartitions. Virtual views go to the worker, and nothing else is built
     * for them.
     */
    public void showDetails() {
        if (table.isVirtualView()) {
            performer.showView(studioOdpsProject, table);
            return;
        }
        TableModel infoModel = createInfoModel(table);
        TableModel schemaModel = createSchemaModel(table);
        if (infoModel != null && schemaModel != null) {
            // Removes the placeholder label before the split panes are added.
            removeAll();
            metaPanel.setFirstComponent(createInformationGrid(infoModel));
            metaPanel.setSecondComponent(createSchemaGrid(schemaModel));
            mainPanel.setFirstComponent(metaPanel.getComponent());

            add(mainPanel.getComponent(), BorderLayout.CENTER);
            this.revalidate();
        } else {
            this.infoLabel.setText(StudioBundle.msg("projectExplorer.tableDetail.cannotFindTableData",
                    this.table.getName()));
        }

        // 对视图以及外部表不能preview
        if (table.isExternalTable()) {
            errorText.setText(StudioBundle.msg("projectExplorer.tableDetail.preview.error", "EXTERNAL",
                    this.table.getName()));
            mainPanel.setSecondComponent(errorText);
            this.revalidate();
        } else {
            try {
                // Unpartitioned tables pass null, which leaves the partition combo hidden and the
                // combo empty.
                this.initPartitionPreviewer(table.isPartitioned() ? table.getPartitions() : null);
                mainPanel.setSecondComponent(partitionPreviewer);
                this.revalidate();
                mainPanel.getComponent().repaint();
                // Auto-preview runs in two cases: a partitioned table with a requested spec, or an
                // unpartitioned table flagged for preview. In the second case previewPartitionSpec
                // is null, so the whole table is read.
                if ((null != previewPartitionSpec && table.isPartitioned())
                        || (shouldShowPreviewData && !table.isPartitioned())) {
                    previewPartitionData(previewPartitionSpec);
                }
            } catch (OdpsException e) {
                // When the cause names the unsupported ARRAY type, a dedicated message replaces
                // the preview area. Any other failure is logged and shown with the exception text.
                // Both paths change the UI through invokeLater.
                if (null != e.getCause()) {
                    String errMsg = e.getCause().getMessage();
                    if (null != errMsg && errMsg.toLowerCase().contains(UNSUPPORT_ARRAY.toLowerCase())) {
                        EventQueue.invokeLater(() -> {
                            errorText.setText(StudioBundle.msg("projectExplorer.tableDetail.preview.supportError"));
                            mainPanel.setSecondComponent(errorText);
                            TableDetailView.this.revalidate();
                        });
                        // Returns early so the known unsupported-type case is neither logged nor
                        // shown with the generic text.
                        return;
                    }
                }
                StudioManager.getInstance().getStudioLogger().error(TableDetailView.class, "read table exception", e);
                EventQueue.invokeLater(() -> {
                    errorText.setText(StudioBundle.msg("projectExplorer.tableDetail.preview.error", "",
                            table.getName()) + " " + e.getMessage());
                    mainPanel.setSecondComponent(errorText);
                    TableDetailView.this.revalidate();
                });
            }
        }
    }

    /**
     * Builds the one-row toolbar: a partition combo (hidden until partitions are loaded), the
     * row-count field and the preview button. The button disables itself on click, and
     * previewPartitionData enables it again when its task succeeds or fails.
     */
    private void initPreviewActionBar() {
        actionBar = new JPanel();
        actionBar.setLayout(new BoxLayout(actionBar, BoxLayout.X_AXIS));
        actionBar.setAlignmentX(LEFT_ALIGNMENT);

        previewBtn = new JButton();
        previewBtn.setText(StudioBundle.msg("projectExplorerView.table.data.preview"));
        previewBtn.setAlignmentX(LEFT_ALIGNMENT);

        partitionSelect = new JComboBox<PartitionSpec>();
        // Maximum width is at least 200: a preferred width of 150 gives 200, while 260 stays 260.
        // The minimum width is 100.
        partitionSelect.setMaximumSize(new Dimension(
                (partitionSelect.getPreferredSize().width < 200) ? 200 : partitionSelect.getPreferredSize().width,
                partitionSelect.getPreferredSize().height));
        partitionSelect.setMinimumSize(new Dimension(100, partitionSelect.getPreferredSize().height));

        comboPane = new JPanel();
        comboPane.setLayout(new BoxLayout(comboPane, BoxLayout.X_AXIS));
        comboPane.setAlignmentX(LEFT_ALIGNMENT);
        comboPane.add(new JLabel(StudioBundle.msg("projectExplorerView.table.partitions")));
        comboPane.add(Box.createHorizontalStrut(5));
        comboPane.add(partitionSelect);
        comboPane.setVisible(false);

        //preview
        actionBar.add(Box.createHorizontalStrut(5));
        actionBar.add(comboPane);
        actionBar.add(Box.createHorizontalStrut(5));
        actionBar.add(new JLabel(StudioBundle.msg("projectExplorerView.table.previewRows")));
        previewRowFileld.setPreferredSize(new Dimension(100, previewRowFileld.getPreferredSize().height));
        previewRowFileld.setMaximumSize(previewRowFileld.getPreferredSize());

        // The default row count comes from the general settings; appending "" turns the number
        // into text for the field.
        previewRowFileld.setText(StudioSettingsManager.getInstance().getStudioSettings().generalSettings.tablePreviewRows + "");
        actionBar.add(Box.createHorizontalStrut(5));
        actionBar.add(previewRowFileld);
        actionBar.add(Box.createHorizontalStrut(5));
        actionBar.add(new JLabel(StudioBundle.msg("projectExplorerView.table.maxRows")));
        actionBar.add(Box.createHorizontalStrut(5));
        actionBar.add(previewBtn);
        actionBar.add(Box.createHorizontalGlue());

        // A wide maximum with the preferred height stops the Y_AXIS BoxLayout of the previewer
        // from stretching the bar vertically.
        actionBar.setMaximumSize(new Dimension(3000, actionBar.getPreferredSize().height));

        previewBtn.addActionListener(e -> {
            // For unpartitioned tables the combo stays empty, so the selection is null and
            // previewPartitionData reads the whole table.
            PartitionSpec selectedPartition = (PartitionSpec) partitionSelect.getSelectedItem();
            previewPartitionData(selectedPartition);
            // Disabled after the task is queued; the task enables it again on the event thread
            // whether it succeeds or fails.
            previewBtn.setEnabled(false);
        });
    }

    /**
     * Creates a new previewer panel on each call. The shared actionBar is child 0, followed by a
     * 5-pixel strut; preview results are added after them.
     */
    private void initPartitionPreviewer(List<Partition> partitions) {
        partitionPreviewer = new JPanel();
        partitionPreviewer.setLayout(new BoxLayout(partitionPreviewer, BoxLayout.Y_AXIS));
        partitionPreviewer.setAlignmentX(LEFT_ALIGNMENT);
        partitionPreviewer.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 0));
        partitionPreviewer.setPreferredSize(new Dimension(400, 400));
        partitionPreviewer.setMinimumSize(new Dimension(40, 20));

        if (null != partitions) {
            comboPane.setVisible(true);
            partitionSelect.removeAllItems();
            // Sorts the caller's list in place, descending by spec text, so "p=2" is listed before
            // "p=1".
            Collections.sort(partitions, (a, b) -> b.getPartitionSpec().toString().compareTo(a.getPartitionSpec()
                                                                                               .toString()));
            for (Partition partition : partitions) {
                partitionSelect.addItem(partition.getPartitionSpec());
            }
            // Makes the combo editable, with typed text completed against the loaded specs.
            AutoCompleteDecorator.decorate(partitionSelect);
            partitionSelect.setEditable(true);
        }
        partitionPreviewer.add(actionBar);
        partitionPreviewer.add(Box.createVerticalStrut(5));
    }

    /**
     * Records module usage, then reads rows on a background task; a null partitionSpec means the
     * whole table. Parsing, validation and the tunnel read run off the event thread, and every
     * component change is posted back through invokeLater.
     */
    public void previewPartitionData(PartitionSpec partitionSpec) {
        ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.PROJECT_EXPLORER_PREVIEW_TABLE_DATA);
        StudioTaskManager.getInstance().runBackgroundTask(new BackgroundTaskAdapter(StudioBundle.msg(
                "projectExplorerView.table.data.previewTask",
                this.table.getProject() + "." + this.table.getName())) {

            @Override
            public void run(ProgressIndicator progressIndicator) {
                try {
                    // If parsing throws, previewRow is still null, so the catch reports the
                    // invalid-row message.
                    Integer previewRow = null;
                    try {
                        previewRow = Integer.parseInt(previewRowFileld.getText());
                    } catch (Throwable e) {
                        if (null == previewRow || previewRow > 5000 || previewRow <= 0) {
                            throw new Exception(StudioBundle.msg("projectExplorerView.table.preview" +
                                    ".invalidRowNum.msg"));
                        } else {
                            throw e;
                        }
                    }

                    // Accepted range is 1 to 5000; "0" or "6000" get the same message as
                    // non-numeric text.
                    if (null == previewRow || previewRow > 5000 || previewRow <= 0) {
                        throw new Exception(StudioBundle.msg("projectExplorerView.table.preview.invalidRowNum.msg"));
                    }
                    DefaultTableModel previewModel = readTable(progressIndicator, table, previewRow, partitionSpec);

                    // Looks for the combo entry whose text matches the previewed spec, so the
                    // selection follows a preview started from showDetails. temp stays -1 when
                    // partitionSpec is null or no entry matches.
                    int temp = -1;
                    if (partitionSelect.getSelectedItem() != partitionSpec && null != partitionSpec) {
                        for (int i = 0; i < partitionSelect.getItemCount(); i++) {
                            PartitionSpec partitionItem = (PartitionSpec) partitionSelect.getItemAt(i);
                            if (partitionItem.toString().equals(partitionSpec.toString())) {
                                temp = i;
                                break;
                            }
                        }
                    }
                    // Copied to an effectively final local so the lambda can capture it.
                    int index = temp;
                    EventQueue.invokeLater(() -> {
                        // On the first preview this removes the spacer strut; on later previews it
                        // removes the previous grid or error text. At most one result therefore
                        // follows the action bar.
                        if (partitionPreviewer.getComponentCount() > 1) {
                            partitionPreviewer.remove(1);
                        }
                        // readTable returns null only when the schema has no columns; that case
                        // shows the generic preview error instead of a grid.
                        if (previewModel != null) {
                            if ((partitionSelect.getSelectedItem() != partitionSpec) && index >= 0
                                    && index < partitionSelect.getItemCount()) {
                                partitionSelect.setSelectedIndex(index);
                            }
                            partitionPreviewer.add(createPreviewGrid(previewModel));
                            shouldShowPreviewData = true;
                        } else {
                            errorText.setText(StudioBundle.msg("projectExplorer.tableDetail.preview.error",
                                    "", table.getName()));
                            partitionPreviewer.add(errorText);
                        }

                        previewBtn.setEnabled(true);
                        TableDetailView.this.revalidate();
                    });
                } catch (Exception e) {
                    StudioManager.getInstance().getStudioLogger().error(TableDetailView.class, "Preview data " +
                                                                                               "fail.", e);
                    StudioUIManager.getInstance().getUI().showErrorMessage(e.getLocalizedMessage(), "Preview Data " +
                                                                                                    "Failed.");
                    EventQueue.invokeLater(() -> {
                        previewBtn.setEnabled(true);
                    });
                }
            }
        });
    }

    /**
     * Read-only grid: removing the default Object editor stops cell editing, and TypedDataSorter
     * is built from the same model for sorting. Header menu items give access to export and
     * import.
     */
    private JPanel createPreviewGrid(DefaultTableModel model) {
        JTableEx grid = new JTableEx(model, true);
        grid.setDefaultEditor(Object.class, null);
        grid.setDefaultRenderer(Object.class, new TableCellTextAreaRenderer());
        grid.setRowSorter(new TypedDataSorter(model));
        grid.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        grid.setColumnWidthByHeaderWidth();

        JMenuItem[] menuItems = {exporter, importer};
        grid.addHeaderMenuItems(menuItems);

        JScrollPane sp = new JScrollPane(grid, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // Keeps horizontal scrolling while the columns are wider than the viewport, and stretches
        // the columns to fill any spare width. For example, a 600-pixel view in a 400-pixel
        // viewport stays AUTO_RESIZE_OFF. The mode is set only when it differs from the current
        // one.
        sp.getViewport().addChangeListener(changeEvent -> {
            int viewSizeWidth = sp.getViewport().getViewSize().width;
            int jscrollWidth = sp.getViewport().getWidth();
            if (jscrollWidth < viewSizeWidth) {
                if (grid.getAutoResizeMode() != JTable.AUTO_RESIZE_OFF) {
                    grid.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
                }
            } else {
                if (grid.getAutoResizeMode() != JTable.AUTO_RESIZE_ALL_COLUMNS) {
                    grid.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
                }
            }
        });
        JPanel wrapper = new JPanel();
        wrapper.setLayout(new BorderLayout());
        wrapper.add(sp);
        wrapper.setAlignmentX(LEFT_ALIGNMENT);
        return wrapper;
    }

    /**
     * Builds the headers as data columns followed by partition columns. It then reads up to
     * previewRow rows and appends the partition values to each row so the rows line up with the
     * headers. Returns null when the schema has no columns at all.
     */
    private DefaultTableModel readTable(ProgressIndicator pi, Table table, int previewRow,
                                        PartitionSpec partition) throws OdpsException, IOException {
        Vector<String> columnsVec = new Vector<>();
        if (table.getSchema().getColumns() != null) {
            for (Column col : table.getSchema().getColumns()) {
                columnsVec.add(col.getName());
            }
        }

        List<String> partitionColumns = null;
        if (table.getSchema().getPartitionColumns() != null) {
            partitionColumns = new ArrayList<>();
            for (Column col : table.getSchema().getPartitionColumns()) {
                partitionColumns.add(col.getName());
                columnsVec.add(col.getName());
            }
        }

        if (columnsVec.size() == 0) {
            return null;
        }

        Vector<Vector> tableData = null;
        try {
            DataTransferHelper tunnelIOSupport = new DataTransferHelper(odps, table,
                    null == partition ? null : partition.toString(), previewRow, studioOdpsProject.getProjectAccess().getTunnelEndPoint());
            tableData = tunnelIOSupport.readDataSetFromTableWithTypeInfo(pi);
        } catch (RuntimeException e) {
            // An empty partition is reported as a RuntimeException whose message equals the
            // localized emptyPartition text. That case gives a model with headers and no rows
            // instead of an error.
            if (e.getMessage().equals(StudioBundle.msg("odps.table.export.exception.emptyPartition",
                    table.getName()))) {
                tableData = new Vector<>();
            } else {
                throw e;
            }
        }
        // With a null partition nothing is appended. DefaultTableModel pads rows that are shorter
        // than the header count, so those cells stay empty.
        for (Vector row : tableData) {
            if (partition != null && partitionColumns != null) {
                for (String pColumn : partitionColumns) {
                    // Appends the spec's value for each partition column in header order; spec
                    // p=1,q=x with columns [p, q] appends "1" then "x".
                    row.add(partition.get(pColumn));
                }
            }
        }

        // Formats the cell values in place before they go into the model.
        StringUtil.formatTunnelData(tableData);
        return new DefaultTableModel(tableData, columnsVec);
    }

    /**
     * Partition columns come first, marked with a "P" annotation, followed by ordinary columns.
     * The array holds the sum of both lists; for example, 2 partition columns and 5 columns give 7
     * rows of name, type and comment.
     */
    private TableModel createSchemaModel(@NotNull Table table) {
        List<Column> columns = table.getSchema().getColumns();
        List<Column> partitions = table.getSchema().getPartitionColumns();
        Object[][] values = new Object[(partitions == null ? 0 : partitions.size()) + (columns == null ? 0
                : columns.size())][3];

        int i = 0;
        if (partitions != null)
            for (Column col : partitions) {
                values[i][0] = new TableAnnotationCell(col.getName(), col.getName() + "(partition)", "P", SystemColor
                        .gray, SystemColor.white);
                values[i][1] = getTypeName(col);
                values[i][2] = col.getComment();
                i++;
            }
        if (columns != null)
            for (Column col : columns) {
                values[i][0] = new TableAnnotationCell(col.getName(), col.getName() + "(column)", null, SystemColor
                        .gray, SystemColor.white);
                values[i][1] = getTypeName(col);
                values[i][2] = col.getComment();
                i++;
            }
        return new DefaultTableModel(values, new String[]{"name", "type", "comments"});
    }

    /**
     * A type that fails with IllegalArgumentException is shown as error text plus the exception
     * message, so the rest of the schema model is still built.
     */
    private String getTypeName(Column col) {
        try {
            return col.getTypeInfo().getTypeName();
        } catch (IllegalArgumentException e) {
            return StudioBundle.msg("projectExplorer.tableDetail.error") + e.getMessage();
        }
    }

    /**
     * Fixed preferred widths for the three columns named in createSchemaModel; getColumn looks
     * them up by those exact header names.
     */
    private JPanel createSchemaGrid(TableModel tableModel) {
        JTableEx grid = new JTableEx(tableModel);
        grid.setDefaultEditor(Object.class, null);
        grid.setDefaultRenderer(Object.class, new TableCellTextAreaRenderer());
        grid.getColumn("name").setPreferredWidth(120);
        grid.getColumn("type").setPreferredWidth(80);
        grid.getColumn("comments").setPreferredWidth(200);

        JScrollPane sp = new JScrollPane(grid);
        JPanel wrapper = new JPanel();
        wrapper.setAutoscrolls(true);
        wrapper.setLayout(new BorderLayout());
        wrapper.add(sp);
        wrapper.setBorder(
                BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 0), "Table schema"));
        wrapper.setMinimumSize(new Dimension(20, 20));
        wrapper.setPreferredSize(new Dimension(400, 400));
        return wrapper;
    }

    /**
     * Key/value rows of table metadata. The partition count comes from a server call made only
     * when the schema has partition columns; otherwise "0" is shown. Shard rows are blank when the
     * table has no shard information.
     */
    private TableModel createInfoModel(Table table) {
        Shard sharding = table.getShard();
        List<String> partitions = new ArrayList<>();
        for (Column col : table.getSchema().getPartitionColumns()) {
            partitions.add(col.getName());
        }

        String[][] tableData = new String[][]{{" Project: ", table.getProject()},
                {" Name: ", table.getName()},
                {" Comments: ", table.getComment()},
                {" Owner: ", table.getOwner()},
                {" Created time: ", TimeUtil.date2formattedDate(table.getCreatedTime())},
                {" Meta Modified time: ", TimeUtil.date2formattedDate(table.getLastMetaModifiedTime())},
                {" Data Modified time: ", TimeUtil.date2formattedDate(table.getLastDataModifiedTime())},
                {" Size: ", String.valueOf(table.getSize())},
                {" Physical size: ", String.valueOf(table.getPhysicalSize())},
                {" Partitions: ", partitions.isEmpty() ? "0" : String.valueOf(table.getPartitions().size())},
                {" Partition columns", StringUtil.join(",", partitions)},
                {" Sharding: ", sharding == null ? "" : String.valueOf(sharding.getShardNum())},
                {" Sharding columns: ", sharding == null ? "" : StringUtil.join(", ", sharding.getSortColumnNames())}};
        return new DefaultTableModel(tableData, new String[]{"key", "value"});
    }

    /**
     * Column names "key" and "value" must match the headers set in createInfoModel for getColumn
     * to find them.
     */
    private JPanel createInformationGrid(TableModel tableModel) {
        JTableEx grid = new JTableEx(tableModel);
        grid.setDefaultEditor(Object.class, null);
        grid.setDefaultRenderer(Object.class, new TableCellTextAreaRenderer());
        grid.getColumn("key").setPreferredWidth(150);
        grid.getColumn("value").setPreferredWidth(250);

        JScrollPane sp = new JScrollPane(grid);
        JPanel wrapper = new JPanel();
        wrapper.setLayout(new BorderLayout());
        wrapper.setAutoscrolls(true);
        wrapper.add(sp);
        wrapper.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.lightGray, 0),
                "Table information"));
        wrapper.setMinimumSize(new Dimension(20, 20));
        wrapper.setPreferredSize(new Dimension(400, 400));
        return wrapper;
    }

    /**
     * Both actions pass a null partition spec to the worker; import also passes this view.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == importer) {
            performer.importData(studioOdpsProject, table, this, null);
        } else if (e.getSource() == exporter) {
            performer.exportData(studioOdpsProject, table, null);
        }
    }

    public TableDetailWorker getTableDetailWorker() {
        return performer;
    }

    public Table getTable() {
        return table;
    }

    /**
     * Callbacks for work this view hands off to its creator: importing data, exporting data and
     * showing virtual views.
     */
    public interface TableDetailWorker {
        void importData(StudioOdpsProject studioOdpsProject, Table table, TableDetailView detailViewer, PartitionSpec partitionSpec);

        void exportData(StudioOdpsProject studioOdpsProject, Table table, PartitionSpec partitionSpec);

        void showView(StudioOdpsProject studioOdpsProject, Table table);
    }
}
