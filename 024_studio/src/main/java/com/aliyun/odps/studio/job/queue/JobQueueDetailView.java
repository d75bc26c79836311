/*
 * Swing panel that shows one project's job wait queue: an optional quota and cluster info row, a
 * search row for an instance ID, and a table of queued instances. The constructor defines the
 * twelve queue columns, builds the UI from them and wires the search button. Callers then feed
 * rows through addDataToWaitQueueTable and highlight an instance with setSelectionInstance. Column
 * 5 cells and a popup entry both fill one shared StatusHistoryPane from the row's sub-status
 * history, and another popup entry loads the row's ODPS Instance on demand. The quota and cluster
 * row is only built outside public cloud endpoints.
 */
package com.aliyun.odps.studio.job.queue;

import com.aliyun.odps.Instance;
import com.aliyun.odps.Odps;
import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.component.ui.JTableEx;
import com.aliyun.odps.studio.component.ui.JobTableCellRenderer;
import com.aliyun.odps.studio.component.ui.TableCellAction;
import com.aliyun.odps.studio.component.util.JobQueueUtils;
import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.component.util.TimeUtil;
import com.aliyun.odps.studio.ide.Environment;
import com.aliyun.odps.studio.job.info.InstanceQueueInfo;
import com.aliyun.odps.studio.job.info.InstanceStatus;
import com.aliyun.odps.studio.job.info.JobLatencyColumn;
import com.aliyun.odps.studio.job.info.JobOwnerColumn;
import com.aliyun.odps.studio.job.info.JobProgressColumn;
import com.aliyun.odps.studio.job.info.JobStatusColumn;
import com.aliyun.odps.studio.job.info.JobTableColumn;
import com.aliyun.odps.studio.job.info.QuotaTableColumn;
import com.aliyun.odps.studio.job.info.SubStatusColumn;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.google.common.collect.Lists;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;

public class JobQueueDetailView extends JPanel {
    private final int _prefInstFieldLength = 60;

    /**
     * All twelve column definitions in list order, hidden ones included; the same vector serves as
     * the table model's column identifiers and as the source of the visible column model.
     */
    private Vector<? extends JobTableColumn> _queueTableColumns;

    private JTextField instanceField = new JTextField();
    private JLabel instPositonLabel = new JLabel();
    private JLabel submitTimeLabel = new JLabel();
    private JTableEx waitQueueTable;
    private JLabel clusterName = new JLabel();
    private JLabel quotaName = new JLabel();
    private JButton searchBtn = new JButton();
    /**
     * Backing models of the one-row key/value tables; they are only assigned when the top panel is
     * built, so they stay null on public cloud endpoints.
     */
    private DefaultTableModel quotaTableModel;
    private DefaultTableModel clusterTableModel;
    private JobQueueController controller;
    private StudioOdpsProject odpsProject;
    private String quotaId;
    private InstanceQueueInfo queueInfo;
    /**
     * One pane reused for every status-history popup; each use replaces its data before showing
     * it.
     */
    private StatusHistoryPane historyPane;

    /**
     * constuctor function
     */
    public JobQueueDetailView(StudioOdpsProject odpsProject, String quotaId, InstanceQueueInfo queueInfo,
                              JobQueueController controller) {
        this.controller = controller;
        this.odpsProject = odpsProject;
        this.quotaId = quotaId;
        this.queueInfo = queueInfo;

        // Columns must exist before createUI, which builds the queue table from them; the fields
        // above are set first because createUI reads odpsProject and queueInfo.
        initQuotaTableColumn();
        createUI();
        initListeners();
    }

    /**
     * The second constructor argument runs 0 to 11 in list order; the hard-coded indices elsewhere
     * (0 project, 1 instance ID, 5 sub-status) rely on that order, so insert new columns with
     * care.
     */
    private void initQuotaTableColumn() {
        // Public cloud is decided from the project's endpoint; createUI makes the same check to
        // drop the quota and cluster row.
        boolean isPublicCloud = Environment.isPublicCloud(odpsProject.getProjectAccess().getEndPoint());
        // The last flag removes a column for good: the quota column on public cloud and progress
        // always. They are left out of the column model in createQueueTable; every other column
        // is shown.
        _queueTableColumns = new Vector<>(Lists.newArrayList(
                new JobTableColumn(StudioBundle.msg("jobQueueView.detail.table.header.project"), 0,
                        JobQueueUtils.getCharDisplayLength('P', 10), false, false),
                new JobTableColumn(StudioBundle.msg("jobQueueView.detail.table.header.instanceId"), 1,
                        JobQueueUtils.getCharDisplayLength('7', 27), false, false),
                new JobTableColumn(StudioBundle.msg("jobQueueView.detail.table.header.name")
                        , 2, JobQueueUtils.getCharDisplayLength('y', 12), false, false),
                new JobTableColumn(StudioBundle.msg("jobQueueView.detail.table.header.type")
                        , 3, JobQueueUtils.getCharDisplayLength('A', 4), false, false),
                new JobStatusColumn(StudioBundle.msg("jobQueueView.detail.table.header.status")
                        , 4, JobQueueUtils.getCharDisplayLength('S', 8), false, false),
                new SubStatusColumn(StudioBundle.msg("jobQueueView.detail.table.header.substatus")
                        , 5, JobQueueUtils.getCharDisplayLength('A', 20), false, false),
                new JobTableColumn(StudioBundle.msg("jobQueueView.detail.table.header.queuepos"), 6,
                        JobQueueUtils.getCharDisplayLength('Q', 12), false, false),
                new QuotaTableColumn(StudioBundle.msg("jobQueueView.detail.table.header.quota"), 7,
                        JobQueueUtils.getCharDisplayLength('P', 17), false, isPublicCloud),
                new JobProgressColumn(StudioBundle.msg("jobQueueView.detail.table.header.progress")
                        , 8, JobQueueUtils.getCharDisplayLength('P', 8), false, true),
                new JobOwnerColumn(StudioBundle.msg("jobQueueView.detail.table.header.ownername")
                        , 9, JobQueueUtils.getCharDisplayLength('A', 18), false, false),
                new JobTableColumn(StudioBundle.msg("jobQueueView.detail.table.header.startTime"), 10,
                        JobQueueUtils.getCharDisplayLength('4', 15), false, false),
                new JobLatencyColumn(StudioBundle.msg("jobQueueView.detail.table.header.latency"), 11,
                        JobQueueUtils.getCharDisplayLength('7', 8), false, false)
        ));
    }

    public void createUI() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setAlignmentX(Component.LEFT_ALIGNMENT);
        if (!Environment.isPublicCloud(odpsProject.getProjectAccess().getEndPoint())) {
            add(createTopPanel());
        }

        add(createBotomPanel());
        // Built once here and reused by ShowStatusHistoryAction, so it exists before any click can
        // reach the table.
        historyPane = new StatusHistoryPane();
    }

    private JPanel createTopPanel() {
        JPanel infoContainers = new JPanel();
        // Zero rows lets the grid add rows as needed while fixing two columns, so the quota and
        // cluster panels sit side by side.
        GridLayout gridLayout = new GridLayout(0, 2);
        gridLayout.setHgap(5);

        infoContainers.setLayout(gridLayout);
        infoContainers.setAlignmentX(Component.LEFT_ALIGNMENT);
        infoContainers.add(createQuotaInfoPanel());
        infoContainers.add(createClusterInfoPanel());
        // Capping the height at 50 stops the vertical BoxLayout from giving this row spare height
        // when the panel grows.
        infoContainers.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
        return infoContainers;
    }

    public JPanel createBotomPanel() {
        JPanel bottomContainer = new JPanel();
        bottomContainer.setLayout(new BoxLayout(bottomContainer, BoxLayout.Y_AXIS));
        bottomContainer.setBorder(BorderFactory.createTitledBorder(StudioBundle.msg(
                "jobQueueView.detail.queueInfo.title")));
        bottomContainer.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel searchInfo = new JPanel();
        searchInfo.setLayout(new BoxLayout(searchInfo, BoxLayout.X_AXIS));
        searchInfo.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel instIdTxt = new JLabel(StudioBundle.msg("jobQueueView.detail.instanceid.label"));
        // Preferred width 180 and maximum 380 keep the field from stretching across the whole
        // horizontal row; both keep the field's own preferred height.
        instanceField.setPreferredSize(new Dimension(180, instanceField.getPreferredSize().height));
        instanceField.setMaximumSize(new Dimension(380, instanceField.getPreferredSize().height));
        // Prefilled with the instance the view was opened for, or empty without queue info.
        instanceField.setText(null == queueInfo ? "" : queueInfo.getInstId());
        searchBtn.setText(StudioBundle.msg("jobQueueView.detail.searchBtn"));

        // Height capped at the label's height plus 10 so the search row does not grow when the
        // panel is resized.
        searchInfo.setMaximumSize(new Dimension(Integer.MAX_VALUE, instIdTxt.getPreferredSize().height + 10));
        searchInfo.add(Box.createHorizontalStrut(5));
        searchInfo.add(instIdTxt);
        searchInfo.add(Box.createHorizontalStrut(5));
        searchInfo.add(instanceField);
        searchInfo.add(Box.createHorizontalStrut(5));
        searchInfo.add(searchBtn);

        bottomContainer.add(Box.createVerticalStrut(5));
        bottomContainer.add(searchInfo);
        bottomContainer.add(Box.createVerticalStrut(5));
        bottomContainer.add(createQueueTable());
        return bottomContainer;
    }

    private JPanel createQuotaInfoPanel() {
        Vector<Vector<Object>> tableData = new Vector<>();
        Vector<Object> quotaNameRow = new Vector<>();
        quotaNameRow.add(StudioBundle.msg("jobQueueView.detail.quotaName"));
        quotaNameRow.add(null == queueInfo ? "" : queueInfo.getQuotaGroupId());
        tableData.add(quotaNameRow);

        Vector<String> colums = new Vector<>();
        colums.add("key");
        colums.add("value");
        // Read-only model; the table is added directly, not inside a scroll pane, so Swing shows
        // no header and the key/value names never appear.
        quotaTableModel = new DefaultTableModel(tableData, colums) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        JTable quotaInfoTable = new JTable(quotaTableModel);
        quotaInfoTable.setRowSelectionAllowed(false);
        quotaInfoTable.setColumnSelectionAllowed(false);
        quotaInfoTable.setCellSelectionEnabled(false);

        quotaInfoTable.setGridColor(Color.gray);
        quotaInfoTable.setBackground(UIManager.getColor("Panel.background"));
        quotaInfoTable.setBorder(BorderFactory.createLineBorder(Color.gray));
        quotaInfoTable.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel container = new JPanel();
        container.setBorder(BorderFactory.createTitledBorder(StudioBundle.msg("jobQueueView.detail.quotaInfo.title")));
        container.setLayout(new BoxLayout(container, BoxLayout.Y_AXIS));
        container.setAlignmentX(Component.LEFT_ALIGNMENT);

        quotaInfoTable.setRowHeight(30);

        container.add(Box.createVerticalStrut(10));
        container.add(quotaInfoTable);
        container.add(Box.createVerticalStrut(10));

        return container;
    }

    private JPanel createClusterInfoPanel() {
        JPanel clusterInfoPanel = new JPanel();
        clusterInfoPanel.setLayout(new BoxLayout(clusterInfoPanel, BoxLayout.Y_AXIS));
        clusterInfoPanel.setBorder(BorderFactory.createTitledBorder(StudioBundle.msg(
                "jobQueueView.detail.clusterInfo.title")));
        clusterInfoPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        Vector<Vector<Object>> tableData = new Vector<>();
        Vector<Object> clusterNameRow = new Vector<>();
        clusterNameRow.add(StudioBundle.msg("jobQueueView.detail.clusterName"));
        clusterNameRow.add(queueInfo == null ? "" : queueInfo.getClusterId());
        tableData.add(clusterNameRow);

        Vector<String> columns = new Vector<>();
        columns.add("key");
        columns.add("value");

        // Same read-only one-row layout as the quota table, holding the cluster ID from the queue
        // info.
        clusterTableModel = new DefaultTableModel(tableData, columns) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        JTable clusterTable = new JTable(clusterTableModel);
        clusterTable.setCellSelectionEnabled(false);
        clusterTable.setRowSelectionAllowed(false);
        clusterTable.setColumnSelectionAllowed(false);
        clusterTable.setGridColor(Color.gray);
        clusterTable.setBorder(BorderFactory.createLineBorder(Color.gray));
        clusterTable.setRowHeight(30);
        clusterTable.setBackground(UIManager.getColor("Panel.background"));
        clusterTable.setAlignmentX(Component.LEFT_ALIGNMENT);

        clusterInfoPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
        clusterInfoPanel.add(Box.createVerticalStrut(10));
        clusterInfoPanel.add(clusterTable);
        clusterInfoPanel.add(Box.createVerticalStrut(10));
        return clusterInfoPanel;
    }

    private JScrollPane createQueueTable() {
        // The model holds every column, hidden ones included, so row vectors keep all twelve cells
        // in list order; only the column model below decides what is displayed.
        DefaultTableModel tMd = new DefaultTableModel(new Vector(), _queueTableColumns) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };

        // Passing an explicit column model makes JTable stop creating columns from the model, so
        // later setDataVector calls keep hidden columns out of view.
        DefaultTableColumnModel columnModel = new DefaultTableColumnModel();
        _queueTableColumns.stream().forEach(item -> {
            if (item.isVisible()) {
                columnModel.addColumn(item);
            }
        });
        waitQueueTable = new JTableEx(tMd, columnModel);
        waitQueueTable.setDefaultRenderer(Object.class, new JobTableCellRenderer());
        waitQueueTable.setShowGrid(false);
        waitQueueTable.setIntercellSpacing(new Dimension(0, 0));
        waitQueueTable.setRowHeight(30);
        waitQueueTable.getTableHeader().setBackground(UIManager.getColor("Panel.background"));
        // Resize off keeps the configured widths; the scroll pane's horizontal bar handles
        // overflow.
        waitQueueTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // View column 5 is the sub-status column only while columns 0 to 5 all stay visible; its
        // detail action opens the status history.
        waitQueueTable.setCellDetailAction(5, new ShowStatusHistoryAction());

        JMenuItem showInstDetail = new JMenuItem(StudioBundle.msg("jobQueueView.detail.menu.instanceDetail"));
        showInstDetail.addActionListener(this::showInstDetailAction);
        // Added to the popup menu JTableEx already supplies for the table.
        waitQueueTable.getComponentPopupMenu().add(showInstDetail);

        // insert the status history plan
        JMenuItem showStatusDetail = new JMenuItem(StudioBundle.msg("jobQueueView.detail.statusHistory"));
        // Runs the action registered for column 5 on the selected row, so the menu item and the
        // cell trigger share one path.
        showStatusDetail.addActionListener((e) -> {
            int row = waitQueueTable.getSelectedRow();
            int column = 5;
            TableCellAction cellAction = waitQueueTable.getCellDetailAction(column);
            if (null != cellAction) {
                cellAction.doAction(waitQueueTable, row, column);
            }
        });
        waitQueueTable.getComponentPopupMenu().add(showStatusDetail);

        JScrollPane scrollPane = new JScrollPane(waitQueueTable,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        return scrollPane;
    }

    /**
     * Acts only on rows whose project cell matches this project, ignoring case; when the row's
     * status holds no Instance it fetches one by instance ID and stores it back, so later calls
     * skip the fetch.
     */
    private void showInstDetailAction(ActionEvent event) {
        int row = waitQueueTable.getSelectedRow();
        try {
            String projectName = waitQueueTable.getValueAt(row, 0).toString();
            if (projectName.equalsIgnoreCase(odpsProject.getName())) {
                // The status column is found by its localized header; if no column has that
                // identifier getColumnIndex throws, and the catch below logs it.
                InstanceStatus instanceStatus = (InstanceStatus) waitQueueTable.getValueAt(row,
                        waitQueueTable.getColumnModel().getColumnIndex(
                                StudioBundle.msg("jobQueueView.detail.table.header.status")));
                Instance inst = instanceStatus.getInstance();
                if (null == inst) {
                    Odps odps = OdpsUtil.getOdps(odpsProject.getProjectAccess());
                    inst = odps.instances().get(instanceStatus.getInstId());
                    instanceStatus.setInstance(inst);
                }
            }
        } catch (Exception e) {
            // Failures are logged as warnings and not rethrown, so a popup action cannot break the
            // view.
            StudioManager.getInstance().getStudioLogger().warn(JobQueueDetailView.class,
                    "exception when show job detail from job queue view", e);
        }
    }

    /**
     * Fills historyPane from the clicked cell and passes it to the UI manager's showModelPane with
     * the table and the title "Status History".
     */
    private class ShowStatusHistoryAction implements TableCellAction {
        @Override
        public void doAction(JTable table, int row, int column) {
            ModuleStatisticsManager.getInstance().triggerModuleUsed(
                    ModuleType.JOB_EXPLORER_QUEUE_SHOW_SUB_HISTORY);
            Object value = table.getValueAt(row, column);
            // Null cells and cells that hold no InstanceStatus are ignored, and nothing is shown.
            if (null != value && value instanceof InstanceStatus) {
                InstanceStatus rowStatus = (InstanceStatus) value;
                Vector data = transferStatusHistory(rowStatus);
                if (null != historyPane) {
                    historyPane.setHistoryValue(data);
                }
                StudioUIManager.getInstance().getUI().showModelPane(table, historyPane, "Status History");
            }
        }

        /**
         * Builds one row per sub-status: code, start time, duration in milliseconds and
         * description; with no history it returns an empty vector.
         */
        private Vector transferStatusHistory(InstanceStatus rowStatus) {
            Vector result = new Vector();
            if (rowStatus.getStatusHistory() != null) {
                List<JobSubStatus> jobSubStatusList = rowStatus.getStatusHistory();
                // Sorts the list in place by comparing start-time strings, which matches time
                // order only when every entry has a start time in one fixed-width layout.
                Collections.sort(jobSubStatusList, (JobSubStatus a, JobSubStatus b) -> {
                    return a.getStartTime().compareTo(b.getStartTime());
                });

                for (int i = 0; i < jobSubStatusList.size(); i++) {
                    Vector<String> row = new Vector<>();
                    JobSubStatus item = jobSubStatusList.get(i);
                    row.add(String.valueOf(item.getCode()));

                    String startTime = item.getStartTime();
                    LocalDateTime time = TimeUtil.stringToDate(startTime);
                    // Duration runs to the next status's start, or to now for the last status; for
                    // starts at t and t+1500 ms the first row reads 1500.
                    LocalDateTime endTime = i < jobSubStatusList.size() - 1 ?
                            TimeUtil.stringToDate(jobSubStatusList.get(i + 1).getStartTime()) : LocalDateTime.now();
                    // Keeps at most the first 23 characters, so a 26-character timestamp loses its
                    // last three; shorter strings are shown as they are.
                    row.add(startTime.length() >= 23 ? startTime.substring(0, 23) : startTime);
                    row.add(String.valueOf(ChronoUnit.MILLIS.between(time, endTime)));
                    row.add(item.getDescription());
                    result.add(row);
                }
                for (JobSubStatus status : rowStatus.getStatusHistory()) {
                }
            }
            return result;
        }

    }

    /**
     * Search selects the typed ID in the table and stores it on queueInfo, so getQueueInfo reports
     * the last searched instance even when no row matched.
     */
    private void initListeners() {
        searchBtn.addActionListener((e) -> {
            String instId = instanceField.getText();
            if (null != instId) {
                setSelectionInstance(instId);
                queueInfo.setInstId(instId);
            }
        });
    }

    /**
     * Writes the ID into the search field as well as the labels; the queue info text goes to the
     * position label.
     */
    public void setInstanceInfo(String instId, String queueInfo, String startTime) {
        submitTimeLabel.setText(startTime);
        instanceField.setText(instId);
        instPositonLabel.setText(queueInfo);
    }

    public void setQuotaInfo(String clusterName, String quotaName) {
        this.clusterName.setText(clusterName);
        this.quotaName.setText(quotaName);
    }

    /**
     * Replaces every row; each row vector must follow the column list order, and DefaultTableModel
     * pads rows shorter than the column count with null cells.
     */
    public void addDataToWaitQueueTable(Vector<Vector> data) {
        DefaultTableModel model = (DefaultTableModel) waitQueueTable.getModel();
        model.setDataVector(data, _queueTableColumns);
    }

    /**
     * Matches the ID exactly against model column 1, the instance ID; the first match wins.
     */
    public void setSelectionInstance(String instId) {
        DefaultTableModel model = (DefaultTableModel) waitQueueTable.getModel();
        int rowCount = model.getRowCount();
        int findRow = -1;
        for (int i = 0; i < rowCount; i++) {
            if (instId.equals(model.getValueAt(i, 1))) {
                findRow = i;
                break;
            }
        }
        if (findRow >= 0) {
            // Converts the model row to its view position so selection and scrolling land on the
            // right row if the view order differs from the model's.
            findRow = waitQueueTable.convertRowIndexToView(findRow);
            waitQueueTable.setRowSelectionInterval(findRow, findRow);
            // Targets a rectangle one viewport high that starts at the row's top, so the row
            // scrolls to the top when there is room; at row height 30, row 40 gives y = 1200.
            Rectangle rc = new Rectangle(waitQueueTable.getVisibleRect().x, findRow * waitQueueTable.getRowHeight(),
                    waitQueueTable.getVisibleRect().width, waitQueueTable.getVisibleRect().height);
            waitQueueTable.scrollRectToVisible(rc);
            // The field is rewritten only on a match; a miss clears the selection and leaves the
            // field as typed.
            instanceField.setText(instId);
        } else {
            waitQueueTable.clearSelection();
        }
    }

    /**
     * Jframe *
     */
    public static void main(String[] args) {
        // Standalone preview that builds a frame on the event thread and fills the table with 100
        // rows of eight placeholder cells.
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("test frame");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            JobQueueDetailView view = new JobQueueDetailView(null, null, null, null);
            view.setOpaque(true);

            frame.setContentPane(view);
            frame.pack();
            frame.setSize(850, 700);
            frame.setVisible(true);
            view.setInstanceInfo("201610100023sdeidce", "234/12", "2016-12-12 23:12");
            view.setQuotaInfo("cluster_1", "quota_group_1");
            Vector<Vector> waitQueueData = new Vector<>();
            for (int i = 0; i < 100; i++) {
                Vector<Object> rowData = new Vector<>();
                for (int j = 0; j < 8; j++) {
                    rowData.add("xxxxxxxxxx (" + i + ", " + j + ")");
                }
                waitQueueData.add(rowData);
            }
            view.addDataToWaitQueueTable(waitQueueData);
        });
    }

    /**
     * Returns the same object the search button updates.
     */
    public InstanceQueueInfo getQueueInfo() {
        return queueInfo;
    }
}
