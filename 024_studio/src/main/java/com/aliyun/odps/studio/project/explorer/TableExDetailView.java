/*
 * Shows one table's metadata and a data preview in a vertical split. The upper half pairs an
 * information grid with a schema grid. The lower half holds either an error message or a
 * previewer, which is an action bar (partition selector, row-count field, preview, import and
 * export buttons) above a result area. The worker supplies the models, columns, partitions and
 * preview rows, and this panel lays them out. The constructor must build the action bar before
 * calling showTableDetails, because the previewer embeds that bar and partition syncing reads its
 * combo box.
 */
package com.aliyun.odps.studio.project.explorer;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.studio.component.control.BackgroundTaskAdapter;
import com.aliyun.odps.studio.component.control.ProgressIndicator;
import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioTaskManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.component.ui.JTableEx;
import com.aliyun.odps.studio.component.ui.StudioUI;
import com.aliyun.odps.studio.component.ui.TableCellTextAreaRenderer;
import com.aliyun.odps.studio.component.ui.TypedDataSorter;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.component.util.UIUtil;
import com.aliyun.odps.studio.job.odps.exception.StudioOdpsException;
import com.aliyun.odps.studio.option.StudioSettingsManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;

@SuppressWarnings({"serial", "unused"})
public class TableExDetailView extends JPanel {
    // The upper pane receives metaPanel; the lower pane receives the previewer or the error text.
    private StudioUI.SplitPane mainPanel = StudioUIManager.getInstance()
            .getUI()
            .createSplitPane(StudioUI.Orientation.VERTICAL, 0.5f);
    // Holds the information grid as its first component and the schema grid as its second.
    private StudioUI.SplitPane metaPanel = StudioUIManager.getInstance()
            .getUI()
            .createSplitPane(StudioUI.Orientation.HORIZONTAL, 0.3f);
    private JPanel partitionPreviewer;
    private JPanel comboPane;
    private JPanel actionBar;
    private JComboBox partitionSelect;
    private JTextField previewRowField = new JTextField();
    private JButton previewBtn = new JButton(StudioBundle.msg("projectExplorerView.table.data.preview"));
    private JButton importBtn = new JButton(StudioBundle.msg("projectExplorerView.table.data.import"));
    private JButton exportBtn = new JButton(StudioBundle.msg("projectExplorerView.table.data.export"));
    // Reused in two places: as the lower pane of mainPanel for external or unreadable tables, and
    // inside the previewer when a preview fails.
    private JTextArea errorText = new JTextArea();

    // Null when the view opens without a partition; otherwise it is the partition to preselect and
    // possibly preview.
    private PartitionSpec partitionSpec;
    // Read during setup and written on the event thread by processPreviewData.
    private volatile boolean shouldShowPreviewData;
    private TableDetailWorker worker;

    private String projectName;
    private String tableName;
    // Header row for preview grids, set in showTableDetails or lazily by the background preview
    // task if it is still null.
    private Vector<String> columns;

    public TableExDetailView(TableDetailWorker worker,
                             String projectName,
                             String tableName,
                             String partitionSpec,
                             boolean shouldShowPreviewData) {
        super(new BorderLayout());

        this.worker = worker;
        this.projectName = projectName;
        this.tableName = tableName;
        this.shouldShowPreviewData = shouldShowPreviewData;
        // The incoming spec separates keys with "/" and the SDK form uses ",", so "a=1/b=2"
        // becomes "a=1,b=2" before parsing.
        if (null != partitionSpec) {
            String sdkPartSpec = partitionSpec.replaceAll("/", ",");
            this.partitionSpec = new PartitionSpec(sdkPartSpec);
        }

        errorText.setAlignmentX(JTextArea.LEFT_ALIGNMENT);
        errorText.setLineWrap(true);
        errorText.setWrapStyleWord(true);

        // Must come first: initPartitionPreviewer adds actionBar and reveals comboPane, and
        // processPartitionSpec reads partitionSelect.
        initDataPreviewActionBar();
        showTableDetails();
    }

    // Builds both metadata grids, then picks the lower pane. External tables get only a message
    // and no previewer. Other tables get the previewer, with partitions only if the table is
    // partitioned. The combo is then synced to the requested spec, and an empty grid with just the
    // column headers is shown before any automatic preview.
    public void showTableDetails() {
        TableModel infoModel = this.worker.createInfoModel();
        TableModel schemaModel = this.worker.createSchemaModel();
        metaPanel.setFirstComponent(createInformationGrid(infoModel));
        metaPanel.setSecondComponent(createSchemaGrid(schemaModel));
        mainPanel.setFirstComponent(metaPanel.getComponent());
        add(mainPanel.getComponent(), BorderLayout.CENTER);
        if (worker.isExternalTable()) {
            errorText.setText(StudioBundle.msg("projectExplorer.tableDetail.preview.error", "EXTERNAL", tableName));
            mainPanel.setSecondComponent(errorText);
        } else {
            try {
                initPartitionPreviewer(this.worker.isPartitioned() ? this.worker.getPartitions() : null);
                mainPanel.setSecondComponent(partitionPreviewer);
                columns = this.worker.getColumns();
                processPartitionSpec(partitionSpec);
                processPreviewData(new DefaultTableModel(null, columns), null);
                // An automatic preview runs only for a requested partition of a partitioned table,
                // or for a non-partitioned table when a preview was asked for. A partitioned table
                // with no spec waits for the user to pick one.
                if ((partitionSpec != null && this.worker.isPartitioned()) || (shouldShowPreviewData && !this.worker.isPartitioned())) {
                    previewData(partitionSpec);
                }
            } catch (StudioOdpsException e) {
                StudioManager.getInstance().getStudioLogger().error(TableExDetailView.class, "read table exception", e);
                EventQueue.invokeLater(() -> {
                    errorText.setText(
                            StudioBundle.msg("projectExplorer.tableDetail.preview.error",
                                             "",
                                             tableName) + " " + e.getMessage());
                    mainPanel.setSecondComponent(errorText);
                    revalidate();
                });
            }
        }
    }

    // Validates the row count, syncs the combo to spec, then fetches rows off the event thread.
    // Accepted counts are 1 to 5000: "100" passes, while "0", "6000" and "abc" show an error. Each
    // rejection re-enables the preview button through invokeLater, so the enable runs after the
    // click handler's own setEnabled(false).
    public void previewData(final PartitionSpec spec) {
        Integer previewRow = null;
        try {
            previewRow = Integer.parseInt(previewRowField.getText());
        } catch (Throwable e1) {
            if (null == previewRow || (previewRow > 5000 || previewRow <= 0)) {
                String msg = StudioBundle.msg("projectExplorerView.table.preview.invalidRowNum.msg");
                StudioUIManager.getInstance().getUI().showErrorMessage(msg, "Preview Data Failed.");
                EventQueue.invokeLater(() -> previewBtn.setEnabled(true));
            } else {
                throw e1;
            }
            return;
        }
        if (null == previewRow || (previewRow > 5000 || previewRow <= 0)) {
            String msg = StudioBundle.msg("projectExplorerView.table.preview.invalidRowNum.msg");
            StudioUIManager.getInstance().getUI().showErrorMessage(msg, "Preview Data Failed.");
            EventQueue.invokeLater(() -> previewBtn.setEnabled(true));
            return;
        }
        ModuleStatisticsManager.getInstance()
                .triggerModuleUsed(ModuleType.PROJECT_EXPLORER_PREVIEW_TABLE_DATA);
        processPartitionSpec(spec);
        // Copied into an int so the anonymous task can capture it.
        int count = previewRow;
        String title = projectName + "." + tableName;
        if (spec != null) {
            title += " partition " + spec.toString();
        }
        StudioTaskManager.getInstance()
                .runBackgroundTask(new BackgroundTaskAdapter(StudioBundle.msg(
                        "projectExplorerView.table.data.previewTask",
                        title)) {
                    @Override
                    public void run(ProgressIndicator pi) {
                        try {
                            // Loads the header row on this worker thread if setup has not set it
                            // yet.
                            if (columns == null) {
                                columns = worker.getColumns();
                            }
                            Vector<Vector> data = worker.previewData(spec, count, pi);
                            // processPreviewData moves to the event thread itself, so it can be
                            // called from the task thread.
                            processPreviewData(new DefaultTableModel(data, columns), null);
                        } catch (Exception e) {
                            StudioManager.getInstance()
                                    .getStudioLogger()
                                    .error(
                                            TableExDetailView.class,
                                            "Preview data fail.",
                                            e);
                            // On failure the result area shows the message instead of a grid, and
                            // the preview button is re-enabled.
                            EventQueue.invokeLater(() -> {
                                processPreviewData(null, e.getMessage());
                            });
                        }
                    }
                });
    }

    // Selects the combo item whose text equals the spec's text, because the spec passed in is
    // usually a different object from the items. The reference check only skips the search when
    // that very object is already selected. A null spec or no match leaves the selection
    // unchanged.
    @SuppressWarnings("unchecked")
    private void processPartitionSpec(PartitionSpec partitionSpec) {
        if (null != partitionSpec && partitionSelect.getSelectedItem() != partitionSpec) {
            for (int i = 0; i < partitionSelect.getItemCount(); i++) {
                PartitionSpec partitionItem = (PartitionSpec) partitionSelect.getItemAt(i);
                if (partitionItem.toString().equals(partitionSpec.toString())) {
                    partitionSelect.setSelectedIndex(i);
                    return;
                }
            }
        } else return;
    }

    // Replaces the component after the action bar (index 1) with a fresh grid, or with errorText
    // when previewModel is null. After any call the previewer holds the action bar plus one result
    // component. Runs on the event thread and re-enables the preview button.
    private void processPreviewData(DefaultTableModel previewModel, String errorMsg) {
        EventQueue.invokeLater(() -> {
            if (partitionPreviewer.getComponentCount() > 1) {
                partitionPreviewer.remove(1);
            }
            if (previewModel != null) {
                partitionPreviewer.add(createPreviewGrid(previewModel));
                shouldShowPreviewData = true;
            } else {
                errorText.setText(errorMsg);
                partitionPreviewer.add(errorText);
            }
            previewBtn.setEnabled(true);
            revalidate();
        });
    }

    private void initDataPreviewActionBar() {
        this.actionBar = new JPanel();
        this.actionBar.setLayout(new BoxLayout(actionBar, BoxLayout.X_AXIS));
        this.actionBar.setAlignmentX(LEFT_ALIGNMENT);

        this.partitionSelect = new JComboBox();
        // Caps the combo's width at its preferred width, but never below 200, so BoxLayout does
        // not stretch it across the bar. A preferred width of 150 gives a cap of 200.
        partitionSelect.setMaximumSize(new Dimension(
                partitionSelect.getPreferredSize().width < 200 ? 200 : partitionSelect.getPreferredSize().width,
                partitionSelect.getPreferredSize().height));
        partitionSelect.setMinimumSize(new Dimension(100,
                                                     partitionSelect.getPreferredSize().height));

        this.comboPane = new JPanel();
        this.comboPane.setLayout(new BoxLayout(comboPane, BoxLayout.X_AXIS));
        this.comboPane.setAlignmentX(LEFT_ALIGNMENT);
        this.comboPane.add(new JLabel(StudioBundle.msg("projectExplorerView.table.partitions")));
        this.comboPane.add(Box.createHorizontalStrut(5));
        this.comboPane.add(partitionSelect);
        // Stays hidden unless initPartitionPreviewer receives a partition list.
        this.comboPane.setVisible(false);

        this.actionBar.add(Box.createHorizontalStrut(5));
        this.actionBar.add(comboPane);

        this.actionBar.add(Box.createHorizontalStrut(5));
        this.actionBar.add(new JLabel(StudioBundle.msg("projectExplorerView.table.previewRows")));

        this.previewRowField.setPreferredSize(new Dimension(60, previewRowField.getPreferredSize().height));
        this.previewRowField.setMaximumSize(this.previewRowField.getPreferredSize());
        // The starting count comes from the general settings; previewData still enforces 1 to 5000
        // on whatever is typed.
        this.previewRowField.setText("" +
                                     StudioSettingsManager.getInstance()
                                             .getStudioSettings().generalSettings.tablePreviewRows);
        this.previewBtn.setAlignmentX(LEFT_ALIGNMENT);
        // The button stays disabled until processPreviewData or a rejected count re-enables it.
        // For a non-partitioned table the selected item is null and is passed on as null.
        previewBtn.addActionListener(e -> {
            PartitionSpec selectedPartition = (PartitionSpec) this.partitionSelect.getSelectedItem();
            previewData(selectedPartition);
            previewBtn.setEnabled(false);
        });

        this.actionBar.add(Box.createHorizontalStrut(5));
        this.actionBar.add(previewRowField);
        this.actionBar.add(Box.createHorizontalStrut(5));
        this.actionBar.add(new JLabel(StudioBundle.msg("projectExplorerView.table.maxRows")));
        this.actionBar.add(Box.createHorizontalStrut(5));
        this.actionBar.add(previewBtn);
        this.actionBar.add(Box.createHorizontalStrut(5));

        this.importBtn.setAlignmentX(LEFT_ALIGNMENT);
        // Import and export act on the selected partition, and pass null when nothing is selected.
        this.importBtn.addActionListener(
                e -> worker.importData((PartitionSpec) this.partitionSelect.getSelectedItem()));

        this.exportBtn.setAlignmentX(LEFT_ALIGNMENT);
        this.exportBtn.addActionListener(
                e -> worker.exportData((PartitionSpec) this.partitionSelect.getSelectedItem()));
        this.actionBar.add(this.importBtn);
        this.actionBar.add(Box.createHorizontalStrut(5));
        this.actionBar.add(this.exportBtn);

        this.actionBar.add(Box.createHorizontalGlue());
        // A 3000-pixel width cap with the preferred height keeps the bar one row tall inside the
        // vertical BoxLayout.
        this.actionBar.setMaximumSize(new Dimension(
                3000,
                actionBar.getPreferredSize().height));
    }

    // Builds the lower pane as a vertical box: the action bar, then a strut that is later replaced
    // by the result component. A null list means the table is unpartitioned, so the combo stays
    // hidden and empty.
    private void initPartitionPreviewer(List<PartitionSpec> partitions) {
        this.partitionPreviewer = new JPanel();
        this.partitionPreviewer.setLayout(new BoxLayout(partitionPreviewer, BoxLayout.Y_AXIS));
        this.partitionPreviewer.setAlignmentX(LEFT_ALIGNMENT);
        this.partitionPreviewer.setBorder(
                BorderFactory.createLineBorder(Color.LIGHT_GRAY, 0));
        this.partitionPreviewer.setPreferredSize(new Dimension(400, 400));
        this.partitionPreviewer.setMinimumSize(new Dimension(40, 20));

        if (null != partitions) {
            this.comboPane.setVisible(true);
            partitionSelect.removeAllItems();
            // Sorts the caller's list in place, descending by text, so the order is lexical: "p=9"
            // is listed before "p=10".
            Collections.sort(partitions, (a, b) -> b.toString().compareTo(a.toString()));
            for (PartitionSpec partition : partitions) {
                partitionSelect.addItem(partition);
            }
            // Makes the combo editable with completion against its items, so typing narrows the
            // choice to a matching partition.
            AutoCompleteDecorator.decorate(partitionSelect);
            partitionSelect.setEditable(true);
        }

        this.partitionPreviewer.add(this.actionBar);
        this.partitionPreviewer.add(Box.createVerticalStrut(5));
    }

    // Builds a read-only grid (null editor) sorted through TypedDataSorter. Auto-resize is off, so
    // wide results scroll horizontally, and each column starts at its header's width.
    private JPanel createPreviewGrid(DefaultTableModel model) {
        JTableEx grid = new JTableEx(model, true);

        grid.setDefaultEditor(Object.class, null);
        grid.setDefaultRenderer(Object.class, new TableCellTextAreaRenderer(2));
        grid.setRowSorter(new TypedDataSorter(model));
        grid.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        grid.setColumnWidthByHeaderWidth();

        JPanel wrapper = new JPanel();
        wrapper.setLayout(new BorderLayout());
        wrapper.add(UIUtil.scrollTable(grid));
        wrapper.setAlignmentX(LEFT_ALIGNMENT);

        return wrapper;
    }

    // JTable.getColumn looks up columns by identifier and throws IllegalArgumentException when one
    // is absent, so the schema model must contain all six headers named here.
    private JPanel createSchemaGrid(TableModel tableModel) {
        JTableEx grid = new JTableEx(tableModel);

        grid.setDefaultEditor(Object.class, null);
        grid.setDefaultRenderer(Object.class, new TableCellTextAreaRenderer());
        grid.getColumn("Field").setPreferredWidth(120);
        grid.getColumn("Type").setPreferredWidth(80);
        grid.getColumn("Label").setPreferredWidth(30);
        grid.getColumn("Nullable").setPreferredWidth(50);
        grid.getColumn("Default").setPreferredWidth(80);
        grid.getColumn("Comment").setPreferredWidth(120);

        JPanel wrapper = UIUtil.wrapTitle(new JScrollPane(grid), "Table schema");
        wrapper.setMinimumSize(new Dimension(20, 20));
        wrapper.setPreferredSize(new Dimension(400, 400));

        return wrapper;
    }

    // The same lookup rule applies here: the info model must have columns named "key" and "value".
    private JPanel createInformationGrid(TableModel tableModel) {
        JTableEx grid = new JTableEx(tableModel);

        grid.setDefaultEditor(Object.class, null);
        grid.setDefaultRenderer(Object.class, new TableCellTextAreaRenderer(2));
        grid.getColumn("key").setPreferredWidth(150);
        grid.getColumn("value").setPreferredWidth(250);

        JPanel wrapper = UIUtil.wrapTitle(new JScrollPane(grid), "Table information");
        wrapper.setMinimumSize(new Dimension(20, 20));
        wrapper.setPreferredSize(new Dimension(400, 400));

        return wrapper;
    }
}
