/*
 * Builds Swing tables of Fuxi instance rows for a job detail view in four layouts: the full
 * instance list of a task, fail/rerun history, data skew and long tail. Each build*Data method
 * first assigns the column-index fields for its layout, then turns FuxiInstance objects into row
 * vectors whose last cell holds the instance itself. createTable wraps the model in a JTableEx and
 * installs popup actions, and initTable hides the log-id and instance columns and sets renderers,
 * comparators and widths. The index fields are shared state read by every later step, so the data
 * builder must run before createTable and initTable. Popup actions read the selected row from the
 * model to open logs, debug info or a browser URL.
 */
package com.aliyun.odps.studio.intellij.job.ui.detail;

import com.aliyun.odps.LogType;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.ui.JTableEx;
import com.aliyun.odps.studio.component.ui.StudioUI;
import com.aliyun.odps.studio.component.ui.TableCellTextAreaRenderer;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.InstanceUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.component.util.TimeUtil;
import com.aliyun.odps.studio.component.util.UIUtil;
import com.aliyun.odps.studio.ide.Environment;
import com.aliyun.odps.studio.intellij.component.util.ConfigUtil;
import com.aliyun.odps.studio.intellij.ide.StudioHelpManagerImpl;
import com.aliyun.odps.studio.intellij.job.manager.InstanceService;
import com.aliyun.odps.studio.job.InstanceActionListener;
import com.aliyun.odps.studio.job.detail.FuxiInstance;
import com.aliyun.odps.studio.job.detail.FuxiInstanceHistory;
import com.aliyun.odps.studio.job.detail.StatusColumnCellRenderer;
import com.aliyun.odps.studio.job.info.FuxiTask;
import com.aliyun.odps.studio.job.odps.server.SdkInstance;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.ui.DialogWrapper;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

public class FuxiInstanceTableBuilder {

    /**
     * Shared by all builders for message dialogs and error notifications.
     */
    private static final StudioUI UIUtils = StudioUIManager.getInstance().getUI();

    /**
     * Formats instance times for the statistics URL; showShennongStatistics percent-encodes the
     * colons after formatting, and the literal '+' sits between date and time.
     */
    private static final String TIME_FORMAT = "yyyy-MM-dd+HH:mm:ss";

    /**
     * Passed URL-encoded as the last format argument of the statistics URL.
     */
    private static final String SHEN_NONG_LABELS = "6754367,6754344,3383077,7894861,3383079";

    /**
     * Read once per builder. When false, the ip and path cells hold InstanceUtil.EMPTY_IP_PATH
     * values, their widths are not set, and the debug-info, debug, terminal and statistics menu
     * items are not added.
     */
    private final boolean IP_ENABLED = StudioSettingsManager.getInstance().getStudioSettings().generalSettings.isFuxiIpAddressEnabled();
    /**
     * Header order must match the cell order in buildInstanceTableData and its index assignments:
     * a blank placeholder header at 0 and InstanceObj at 15.
     */
    public static Vector<String> INSTANCE_COLUMNS = new Vector<>(CollectionsUtil.newArrayList("",
            StudioBundle.msg("jobExplorerView.table.column.instanceName"),
            StudioBundle.msg("jobExplorerView.table.column.input.records"),
            StudioBundle.msg("jobExplorerView.table.column.output.records"),
            StudioBundle.msg("jobExplorerView.table.column.input.byte"),
            StudioBundle.msg("jobExplorerView.table.column.output.byte"),
            StudioBundle.msg("jobExplorerView.table.column.status"),
            StudioBundle.msg("jobExplorerView.table.column.finishedPercentage"),
            StudioBundle.msg("jobExplorerView.table.column.startTime"),
            StudioBundle.msg("jobExplorerView.table.column.endTime"),
            StudioBundle.msg("jobExplorerView.table.column.latency"),
            StudioBundle.msg("jobExplorerView.table.column.workerIp"),
            StudioBundle.msg("jobExplorerView.table.column.workerPath"),
            StudioBundle.msg("jobExplorerView.table.column.glbCounter"),
            StudioBundle.msg("jobExplorerView.table.column.logId"), "InstanceObj"));
    /**
     * Eight headers matching the cell order of buildFailAndRerunTableData; the last two columns
     * are hidden by initTable.
     */
    public static Vector<String> FAIL_RERUN_COLUMNS = new Vector<>(CollectionsUtil.newArrayList(
            StudioBundle.msg("jobExplorerView.table.column.instanceName"),
            StudioBundle.msg("jobExplorerView.table.column.errorMsg"),
            StudioBundle.msg("jobExplorerView.table.column.workerIp"),
            StudioBundle.msg("jobExplorerView.table.column.workerPath"),
            StudioBundle.msg("jobExplorerView.table.column.startTime"),
            StudioBundle.msg("jobExplorerView.table.column.endTime"),
            StudioBundle.msg("jobExplorerView.table.column.logId"), "InstanceObj"));
    /**
     * Ten headers matching the cell order of buildDataSkewTableData.
     */
    public static Vector<String> DATA_SKEW_COLUMNS = new Vector<>(CollectionsUtil.newArrayList(
            StudioBundle.msg("jobExplorerView.table.column.instanceName"),
            StudioBundle.msg("jobExplorerView.table.column.input.records"),
            StudioBundle.msg("jobExplorerView.table.column.startTime"),
            StudioBundle.msg("jobExplorerView.table.column.endTime"),
            StudioBundle.msg("jobExplorerView.table.column.latency"),
            StudioBundle.msg("jobExplorerView.table.column.workerIp"),
            StudioBundle.msg("jobExplorerView.table.column.workerPath"),
            StudioBundle.msg("jobExplorerView.table.column.glbCounter"),
            StudioBundle.msg("jobExplorerView.table.column.logId"), "InstanceObj"));
    /**
     * Same columns as the data-skew layout, but with latency moved to second place, matching
     * buildLongTailTableData.
     */
    public static Vector<String> LONG_TAIL_COLUMNS = new Vector<>(CollectionsUtil.newArrayList(
            StudioBundle.msg("jobExplorerView.table.column.instanceName"),
            StudioBundle.msg("jobExplorerView.table.column.latency"),
            StudioBundle.msg("jobExplorerView.table.column.startTime"),
            StudioBundle.msg("jobExplorerView.table.column.endTime"),
            StudioBundle.msg("jobExplorerView.table.column.input.records"),
            StudioBundle.msg("jobExplorerView.table.column.workerIp"),
            StudioBundle.msg("jobExplorerView.table.column.workerPath"),
            StudioBundle.msg("jobExplorerView.table.column.glbCounter"),
            StudioBundle.msg("jobExplorerView.table.column.logId"), "InstanceObj"));

    /**
     * Column positions for the current layout. They stay null until a build*Data method assigns
     * them, and initTable and setColumnWidth skip the optional ones while they are null.
     */
    public Integer PLACE_HOLDER_IDX;
    public Integer INST_ID_IDX;
    public Integer INPUT_RECORDS_IDX;
    public Integer OUTPUT_RECORDS_IDX;
    public Integer INPUT_BYTES_IDX;
    public Integer OUTPUT_BYTES_IDX;
    public Integer STATUS_IDX;
    public Integer PROGRESS_IDX;
    public Integer START_TIME_IDX;
    public Integer END_TIME_IDX;
    public Integer LATENCY_IDX;
    public Integer IP_IDX;
    public Integer PATH_IDX;
    public Integer GLB_COUNTER_IDX;
    public Integer LOG_ID_IDX;
    public Integer INSTANCE_IDX;

    /**
     * setColumnWidth widens each of these when it is non-null; ERROR_MSG_IDX is assigned by
     * buildFailAndRerunTableData.
     */
    public Integer FAIL_TYPE_IDX;
    public Integer ERROR_MSG_IDX;

    /**
     * Supplies the current job instance and cluster name, fetches logs asynchronously and receives
     * remote-debug requests.
     */
    private InstanceActionListener actionListener;

    private boolean remoteDebug;

    /**
     * One item kept across table rebuilds, so its enabled state can be recomputed by
     * buildInstanceTable for each task.
     */
    private JMenuItem debugMenuItem = new JMenuItem(StudioBundle.msg("jobExplorerView.menu.debug"));

    /**
     * Replaced by every createTable call; getInstanceTable returns the latest one.
     */
    private JTableEx instanceTable;

    /**
     * Taken from the table in initTable, so setRowFilter needs initTable to have run first.
     */
    private TableRowSorter<DefaultTableModel> tableSorter;

    private DefaultTableModel instanceTableModel;

    /**
     * The debug item starts enabled exactly when remoteDebug is set; buildInstanceTable narrows
     * this per task through isSupportDebug.
     */
    public FuxiInstanceTableBuilder(InstanceActionListener actionListener, boolean remoteDebug) {
        this.actionListener = actionListener;
        this.remoteDebug = remoteDebug;
        debugMenuItem.setEnabled(remoteDebug);
    }

    /**
     * The first call creates the model and table. Later calls keep the table and swap the data
     * with setDataVector, which fires a structure change that makes JTable rebuild its columns
     * from the model. initTable therefore runs again on both paths to hide the log-id and instance
     * columns and reapply renderers and widths.
     */
    public void buildInstanceTable(FuxiTask task) {
        if (instanceTableModel == null) {
            this.instanceTableModel = new DefaultTableModel(buildInstanceTableData(task), INSTANCE_COLUMNS);
            createTable();
        } else {
            instanceTableModel.setDataVector(buildInstanceTableData(task), INSTANCE_COLUMNS);
        }
        debugMenuItem.setEnabled(isSupportDebug(task.getName()));
        initTable();
    }

    /**
     * Always builds a new model and table and returns it; the caller must place the returned
     * table, because earlier tables are no longer tracked.
     */
    public JTable buildFailRerunTable(List<FuxiInstance> fuxiInstanceList) {
        this.instanceTableModel = new DefaultTableModel(buildFailAndRerunTableData(fuxiInstanceList), FAIL_RERUN_COLUMNS);
        createTable();
        initTable();
        return instanceTable;
    }

    public JTable buildDataSkewTable(List<FuxiInstance> fuxiInstanceList) {
        this.instanceTableModel = new DefaultTableModel(buildDataSkewTableData(fuxiInstanceList), DATA_SKEW_COLUMNS);
        createTable();
        initTable();
        return instanceTable;
    }

    public JTable buildLongTailTable(List<FuxiInstance> fuxiInstanceList){
        this.instanceTableModel = new DefaultTableModel(buildLongTailTableData(fuxiInstanceList), LONG_TAIL_COLUMNS);
        createTable();
        initTable();
        return instanceTable;
    }

    /**
     * Restores the builder's own model after a caller swapped in another through
     * setInstanceTableModel. It compares by identity and needs a table already built.
     */
    public void resetInstanceTableModel() {
        if (this.instanceTable.getModel() != this.instanceTableModel) {
            setInstanceTableModel(this.instanceTableModel);
        }
    }

    /**
     * setModel rebuilds the columns from the new model, so initTable runs again. The new model
     * must have columns at the current index fields, at least at LOG_ID_IDX and INSTANCE_IDX,
     * because initTable looks them up by position.
     */
    public void setInstanceTableModel(DefaultTableModel tableModel) {
        this.instanceTable.setModel(tableModel);
        initTable();
    }

    /**
     * Widths are reapplied after filtering.
     */
    public void setRowFilter(RowFilter rowFilter) {
        this.tableSorter.setRowFilter(rowFilter);
        setColumnWidth();
    }

    private void createTable() {
        this.instanceTable = new JTableEx(this.instanceTableModel);
        this.instanceTable.setRowSelectionAllowed(true);
        instanceTable.setColumnSelectionAllowed(false);
        instanceTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Installs the TableRowSorter that initTable later casts and configures.
        instanceTable.setAutoCreateRowSorter(true);
        Font old = instanceTable.getTableHeader().getFont();
        // ORs BOLD into the existing style, so an italic header stays italic.
        instanceTable.getTableHeader().setFont(new Font(old.getName(), old.getStyle() | Font.BOLD, old.getSize()));
        installTableMenuItem();
    }

    /**
     * The hidden columns stay in the model, so getLogId and getFuxiInstance can still read them.
     * The higher index is removed first: in the full layout INSTANCE_IDX is 15 and LOG_ID_IDX is
     * 14, so removing view column 15 and then 14 leaves 0..13. In the other order, getColumn(15)
     * would fail once only 15 columns remained. Because both hidden columns are last, the
     * remaining view indices equal their model indices.
     */
    private void initTable() {
        this.instanceTable.setDefaultRenderer(Object.class, new TableCellTextAreaRenderer());
        this.instanceTable.getColumnModel().removeColumn(this.instanceTable.getColumnModel().getColumn(this.INSTANCE_IDX));
        this.instanceTable.getColumnModel().removeColumn(this.instanceTable.getColumnModel().getColumn(this.LOG_ID_IDX));

        if (STATUS_IDX != null) {
            instanceTable.getColumnModel().getColumn(STATUS_IDX).setCellRenderer(new StatusColumnCellRenderer());
        }

        // The cast holds because setAutoCreateRowSorter(true) in createTable installed a
        // TableRowSorter.
        tableSorter = (TableRowSorter<DefaultTableModel>) instanceTable.getRowSorter();
        // DefaultTableModel reports every column as Object, so TableRowSorter would otherwise
        // compare these cells by their string form, where 10 sorts before 9. The UIUtil
        // comparators replace that for the count, byte and progress columns.
        if (INPUT_RECORDS_IDX != null) {
            tableSorter.setComparator(INPUT_RECORDS_IDX, new UIUtil.IntegerComparator());
        }
        if (OUTPUT_RECORDS_IDX != null) {
            tableSorter.setComparator(OUTPUT_RECORDS_IDX, new UIUtil.IntegerComparator());
        }
        if (INPUT_BYTES_IDX != null) {
            tableSorter.setComparator(INPUT_BYTES_IDX, new UIUtil.IntegerComparator());
        }
        if (OUTPUT_BYTES_IDX != null) {
            this.tableSorter.setComparator(OUTPUT_BYTES_IDX, new UIUtil.IntegerComparator());
        }
        if (PROGRESS_IDX != null) {
            this.tableSorter.setComparator(PROGRESS_IDX, new UIUtil.DoubleComparator());
        }
        this.tableSorter.addRowSorterListener(UIUtil.buildTableSortListener(this.instanceTable));

        setColumnWidth();
    }

    /**
     * Widths are applied by view index. INST_ID_IDX, START_TIME_IDX and END_TIME_IDX are assigned
     * in every layout, so they are set unconditionally.
     */
    private void setColumnWidth() {
        if (PLACE_HOLDER_IDX != null) {
            this.instanceTable.getColumnModel().getColumn(this.PLACE_HOLDER_IDX).setPreferredWidth(6); //左侧边栏，图标占位
        }
        this.instanceTable.getColumnModel().getColumn(this.INST_ID_IDX).setPreferredWidth(100);
        this.instanceTable.getColumnModel().getColumn(this.START_TIME_IDX).setPreferredWidth(150);
        this.instanceTable.getColumnModel().getColumn(this.END_TIME_IDX).setPreferredWidth(150);

        if (IP_ENABLED) {
            this.instanceTable.getColumnModel().getColumn(this.IP_IDX).setPreferredWidth(120);
            this.instanceTable.getColumnModel().getColumn(this.PATH_IDX).setPreferredWidth(200);
        }
        if (this.GLB_COUNTER_IDX != null) {
            this.instanceTable.getColumnModel().getColumn(this.GLB_COUNTER_IDX).setPreferredWidth(200);
        }
        if (this.FAIL_TYPE_IDX != null) {
            this.instanceTable.getColumnModel().getColumn(this.FAIL_TYPE_IDX).setPreferredWidth(150);
        }
        if (this.ERROR_MSG_IDX != null) {
            this.instanceTable.getColumnModel().getColumn(this.ERROR_MSG_IDX).setPreferredWidth(200);
        }
    }

    /**
     * Items are added only for an SdkInstance. Stdout and stderr always appear for it, while the
     * remaining items need IP_ENABLED, and the debug item also needs Environment.enableDebug for
     * the endpoint plus remoteDebug. Each lambda reads the selected row when it is clicked, not
     * when the menu is built.
     */
    private void installTableMenuItem() {
        JPopupMenu popupMenu = this.instanceTable.getComponentPopupMenu();

        if (this.actionListener.getInstance() instanceof SdkInstance) {
            popupMenu.addSeparator();

            JMenuItem stdoutMenuItem = new JMenuItem(StudioBundle.msg("jobExplorerView.menu.stdout"));
            stdoutMenuItem.setIcon(StudioManager.icons().LOG());
            stdoutMenuItem.addActionListener(e -> {
                showStdoutAndErr(LogType.STDOUT);
            });
            popupMenu.add(stdoutMenuItem);

            JMenuItem stderrMenuItem = new JMenuItem(StudioBundle.msg("jobExplorerView.menu.stderr"));
            stderrMenuItem.setIcon(StudioManager.icons().LOG());
            stderrMenuItem.addActionListener(e -> {
                showStdoutAndErr(LogType.STDERR);
            });
            popupMenu.add(stderrMenuItem);

            if (IP_ENABLED) {
                JMenuItem showDebugInfo = new JMenuItem(StudioBundle.msg("jobExplorerView.menu.debugInfo"));
                showDebugInfo.setIcon(StudioManager.icons().DEBUG());
                showDebugInfo.addActionListener(e -> {
                    showDebugInfo(getFuxiInstance());
                });
                popupMenu.add(showDebugInfo);

                popupMenu.addSeparator();
                SdkInstance sdkInstance = (SdkInstance)this.actionListener.getInstance();
                if (Environment.enableDebug(sdkInstance.getEndPoint()) && this.remoteDebug) {
                    // Sends the hidden log id of the selected row to the listener.
                    debugMenuItem.addActionListener(e -> this.actionListener.debugFuxiInstance(getLogId()));
                    popupMenu.add(debugMenuItem);
                }

                JMenuItem loginTerm = new JMenuItem(StudioBundle.msg("jobExplorerView.fuxiinstance.menu.openTianji"));
                loginTerm.addActionListener(e -> loginTianJi(getIp(), getPath()));
                popupMenu.add(loginTerm);

                JMenuItem showShennong = new JMenuItem(StudioBundle.msg("jobExplorerView.fuxiinstance.menu.openShennong"));
                showShennong.addActionListener(e -> showShennongStatistics(getFuxiInstance()));
                popupMenu.add(showShennong);
            }
        }
    }

    /**
     * Extracts the text between the first '@' and the last '#' of the selected row's path. For
     * example, "w@m1#3" gives headIdx 1 and lastIdx 4, so the result is "m1". If there is no '@',
     * headIdx is -1 and the result starts at 0. If there is no '#', or it comes before the '@',
     * the result is null, as it is for a blank path.
     */
    private String findFuxiInstanceMachine() {
        String path = getPath();
        if (StringUtil.isNotBlank(path)) {
            int headIdx = path.indexOf('@');
            int lastIdx = path.lastIndexOf('#');
            if (lastIdx > headIdx && lastIdx < path.length()) {
                return path.substring(headIdx + 1, lastIdx);
            }
        }
        return null;
    }

    /**
     * Does nothing unless both ip and path are non-blank. It copies the fixed prefix plus the path
     * to the system clipboard, then opens Environment.TIANJI_URL plus the ip in a browser later on
     * the event thread. Browse failures are only printed; without Desktop support the URL is shown
     * in a message instead.
     */
    private void loginTianJi(String ip, String path) {
        if (StringUtil.isNotBlank(ip) && StringUtil.isNotBlank(path)) {
            String workspacePath = "/alsario/TempRoot/" + path;
            final String loginUrl = Environment.TIANJI_URL + ip;
            StringSelection selection = new StringSelection(workspacePath);
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
            if (Desktop.isDesktopSupported()) {
                SwingUtilities.invokeLater(() -> {
                    try {
                        Desktop.getDesktop().browse(new URI(loginUrl));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            } else {
                UIUtils.showInfoMessage(
                        StudioBundle.msg("jobExplorerView.logview.openInBrowser.notSupport.msg", loginUrl),
                        StudioBundle.msg("JobExplorerView.openInBrowser.notSupported.title"));
            }
        }
    }

    /**
     * A blank cluster name shows an error and builds nothing. Otherwise it fills
     * Environment.SHENNONG_TEMP with the cluster name, the machine from findFuxiInstanceMachine
     * (used twice), the start and end times and the encoded labels.
     */
    private void showShennongStatistics(FuxiInstance instance) {
        String clusterName = this.actionListener.getClusterName();
        if (StringUtil.isBlank(clusterName)) {
            UIUtils.showErrorMessage(StudioBundle.msg("jobExplorerView.fuxiinstance.msg.openShennong.clusterNotFind"), "Failed");
        } else {
            try {
                // Instance times are in seconds, so they are scaled to milliseconds for Date. For
                // a value t, new Date(t * 1000L) is formatted with TIME_FORMAT, then each ':'
                // becomes %3A.
                String startTime = TimeUtil.date2formattedSir(new Date(instance.getStartTime() * 1000L), TIME_FORMAT)
                        .replaceAll(":", "%3A");
                String endTime = TimeUtil.date2formattedSir(new Date(instance.getEndTime() * 1000L), TIME_FORMAT)
                        .replaceAll(":", "%3A");
                String instanceMachine = findFuxiInstanceMachine();
                String shennongUrl = String.format(Environment.SHENNONG_TEMP, clusterName, instanceMachine,
                        startTime, endTime, instanceMachine, URLEncoder.encode(SHEN_NONG_LABELS, "UTF-8"));
                if (Desktop.isDesktopSupported()) {
                    InstanceUtil.openUrl(shennongUrl);
                } else {
                    UIUtils.showInfoMessage(
                            StudioBundle.msg("jobExplorerView.logview.openInBrowser.notSupport.msg", shennongUrl),
                            StudioBundle.msg("JobExplorerView.openInBrowser.notSupported.title"));
                }
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, but the checked exception
                // from URLEncoder.encode still has to be handled.
                UIUtils.showErrorNotification("Open in shennong failed", e.getLocalizedMessage(), null);
            }
        }
    }

    /**
     * Offers only an OK action. It disposes the pane before closing the dialog, so the pane's
     * resources are released on that path.
     */
    private void showDebugInfo(FuxiInstance fuxiInstance) {
        DebugDetailInfoPane pane = new DebugDetailInfoPane(this.actionListener, fuxiInstance);
        String instName = InstanceUtil.shortenFuxiInstanceId(fuxiInstance.getId());
        DialogBuilder dialog = new DialogBuilder().title("Debug for [" + instName + "]")
                .centerPanel(pane);
        dialog.removeAllActions();
        dialog.addOkAction();
        dialog.setOkOperation(() -> {
            pane.dispose();
            dialog.getDialogWrapper().close(DialogWrapper.OK_EXIT_CODE);
        });
        dialog.setHelpId(StudioHelpManagerImpl.HelpID.JOB_DETAIL.getHelpId());
        dialog.show();
    }

    /**
     * The log id and instance id are captured before the asynchronous fetch, so the result is
     * labeled with the row selected at click time even if the selection changes. The callback hops
     * to the AWT event queue to build the editor, then uses the application's invokeLater to show
     * the dialog. A null text becomes the "log not exists" message.
     */
    private void showStdoutAndErr(LogType logType) {
        final String logId = getLogId();
        final String fuxiInstId = getInstId();
        actionListener.asyncUpdateDebugProfileInfo(logType, logId, (type, text) ->
                EventQueue.invokeLater(() -> {
                    String message = String.format("[%s] for %s", logType, fuxiInstId);
                    TextEditor textEditor = InstanceService.createTextEditor(ConfigUtil.getCurrentProject(),
                            fuxiInstId + "_" + logType,
                            text == null ? StudioBundle.msg("jobExplorerView.log.notExists") : text);
                    ApplicationManager.getApplication().invokeLater(() ->
                            InstanceService.showEditorDialog(message, textEditor));
                }));
    }

    /**
     * Requires remoteDebug, a task name of at least two characters whose first is M, R or J and
     * whose second is a digit, and an overall instance status of SUCCESS, TERMINATED or FAILED in
     * any case. For example, "M1" with status "Terminated" gives true, while "MX" or "M" gives
     * false.
     */
    private boolean isSupportDebug(String taskName) {
        if (remoteDebug && taskName.length() >= 2 && Character.isDigit(taskName.charAt(1))) {
            char c = taskName.charAt(0);
            if (c == 'M' || c == 'R' || c == 'J') {
                String instanceStatus = this.actionListener.getInstance().getStatus();
                return (instanceStatus.equalsIgnoreCase("SUCCESS")
                        || instanceStatus.equalsIgnoreCase("TERMINATED")
                        || instanceStatus.equalsIgnoreCase("FAILED"));
            }
        }
        return false;
    }

    /**
     * The selected view row is converted to a model row so sorting and filtering don't mix up
     * rows, and the value is read from the model so hidden columns stay reachable. A row must be
     * selected. The sibling getters below work the same way for their own column index.
     */
    private String getLogId() {
        return (String)this.instanceTable.getModel()
                .getValueAt(instanceTable.convertRowIndexToModel(instanceTable.getSelectedRow()), LOG_ID_IDX);
    }

    private String getInstId() {
        return (String)this.instanceTable.getModel()
                .getValueAt(instanceTable.convertRowIndexToModel(instanceTable.getSelectedRow()), INST_ID_IDX);
    }

    private String getIp() {
        return (String)this.instanceTable.getModel()
                .getValueAt(instanceTable.convertRowIndexToModel(instanceTable.getSelectedRow()), IP_IDX);
    }

    private String getPath() {
        return (String)this.instanceTable.getModel()
                .getValueAt(instanceTable.convertRowIndexToModel(instanceTable.getSelectedRow()), PATH_IDX);
    }

    private FuxiInstance getFuxiInstance(){
        return (FuxiInstance)this.instanceTable.getModel()
                .getValueAt(instanceTable.convertRowIndexToModel(instanceTable.getSelectedRow()), INSTANCE_IDX);
    }

    public JTableEx getInstanceTable() {
        return this.instanceTable;
    }

    /**
     * Returns the model's live data vector, which DefaultTableModel does not copy, so changes to
     * it affect the table.
     */
    public Vector<Vector<Object>> getData(){
        return (Vector) this.instanceTableModel.getDataVector();
    }

    /**
     * Assigns indices 0..15 to match INSTANCE_COLUMNS and adds one row per task instance. A blank
     * status becomes "-", a null percentage becomes InstanceUtil.INVALID_DOUBLE and a missing log
     * id becomes "-". The last cell holds the FuxiInstance itself for the popup actions.
     */
    public Vector<Vector<Object>> buildInstanceTableData(FuxiTask fuxiTask) {
        PLACE_HOLDER_IDX = 0;
        INST_ID_IDX = 1;
        INPUT_RECORDS_IDX = 2;
        OUTPUT_RECORDS_IDX = 3;
        INPUT_BYTES_IDX = 4;
        OUTPUT_BYTES_IDX = 5;
        STATUS_IDX = 6;
        PROGRESS_IDX = 7;
        START_TIME_IDX = 8;
        END_TIME_IDX = 9;
        LATENCY_IDX = 10;
        IP_IDX = 11;
        PATH_IDX = 12;
        GLB_COUNTER_IDX = 13;
        LOG_ID_IDX = 14;
        INSTANCE_IDX = 15;

        Vector<Vector<Object>> tableData = new Vector<>();
        for (FuxiInstance instance : fuxiTask.getInstances()) {
            Vector<Object> row = new Vector<>();
            // Empty cell for the placeholder column at index 0.
            row.add("");
            row.add(InstanceUtil.getFuxiInstanceName(instance.getId()));
            row.add(instance.getInputRecords());
            row.add(instance.getOutputRecords());
            row.add(instance.getInputBytes());
            row.add(instance.getOutputBytes());
            row.add(StringUtil.isNotBlank(instance.getStatus()) ? instance.getStatus() : "-");
            row.add(instance.getFinishedPercentage() != null ? instance.getFinishedPercentage() : InstanceUtil.INVALID_DOUBLE);
            row.add(InstanceUtil.getStrTime(instance.getStartTime()));
            row.add(InstanceUtil.getStrTime(instance.getEndTime()));
            row.add(InstanceUtil.getDuration(instance.getStartTime(), instance.getEndTime()));
            // Element 0 is used as the ip cell and element 1 as the path cell, whether parsed or
            // taken from EMPTY_IP_PATH.
            String[] ipPath = IP_ENABLED ? InstanceUtil.parseIpPath(instance.getIpPath()) : InstanceUtil.EMPTY_IP_PATH;
            row.add(ipPath[0]);
            row.add(ipPath[1]);
            row.add(instance.getGblCounter());
            row.add(InstanceUtil.getOrDefault(instance.getLogId(), "-"));
            row.add(instance);
            tableData.add(row);
        }
        return tableData;
    }

    /**
     * Emits one row per history entry, not per instance, and instances with no history contribute
     * nothing. An instance with three history entries yields three rows sharing its name, log id
     * and instance object, each with its own error, ip/path and times.
     */
    public Vector<Vector<Object>> buildFailAndRerunTableData(List<FuxiInstance> fuxiInstances) {
        INST_ID_IDX = 0;
        ERROR_MSG_IDX = 1;
        IP_IDX = 2;
        PATH_IDX = 3;
        START_TIME_IDX = 4;
        END_TIME_IDX = 5;
        LOG_ID_IDX = 6;
        INSTANCE_IDX = 7;

        Vector<Vector<Object>> tableData = new Vector<>();
        for (FuxiInstance instance : fuxiInstances) {
            if(CollectionsUtil.isNotEmpty(instance.getHistory())) {
                for (FuxiInstanceHistory history : instance.getHistory()) {
                    Vector<Object> row = new Vector<>();
                    row.add(InstanceUtil.getFuxiInstanceName(instance.getId()));
                    row.add(history.getError());
                    String[] ipPath = IP_ENABLED ? InstanceUtil.parseIpPath(history.getIpPath()) : InstanceUtil.EMPTY_IP_PATH;
                    row.add(ipPath[0]);
                    row.add(ipPath[1]);
                    row.add(InstanceUtil.getStrTime(history.getStartTime()));
                    row.add(InstanceUtil.getStrTime(history.getEndTime()));
                    // The log id comes from the instance, not from the history entry.
                    row.add(InstanceUtil.getOrDefault(instance.getLogId(), "-"));
                    row.add(instance);
                    tableData.add(row);
                }
            }
        }
        return tableData;
    }

    /**
     * One row per instance in list order, with indices 0..9 matching DATA_SKEW_COLUMNS; missing
     * values use the same defaults as the full layout.
     */
    public Vector<Vector<Object>> buildDataSkewTableData(List<FuxiInstance> fuxiInstances) {
        INST_ID_IDX = 0;
        INPUT_RECORDS_IDX = 1;
        START_TIME_IDX = 2;
        END_TIME_IDX = 3;
        LATENCY_IDX = 4;
        IP_IDX = 5;
        PATH_IDX = 6;
        GLB_COUNTER_IDX = 7;
        LOG_ID_IDX = 8;
        INSTANCE_IDX = 9;

        Vector<Vector<Object>> tableData = new Vector<>();
        for (FuxiInstance instance : fuxiInstances) {
            Vector<Object> row = new Vector<>();
            row.add(InstanceUtil.getFuxiInstanceName(instance.getId()));
            row.add(instance.getInputRecords());
            row.add(InstanceUtil.getStrTime(instance.getStartTime()));
            row.add(InstanceUtil.getStrTime(instance.getEndTime()));
            row.add(InstanceUtil.getDuration(instance.getStartTime(), instance.getEndTime()));
            String[] ipPath = IP_ENABLED ? InstanceUtil.parseIpPath(instance.getIpPath()) : InstanceUtil.EMPTY_IP_PATH;
            row.add(ipPath[0]);
            row.add(ipPath[1]);
            row.add(instance.getGblCounter());
            row.add(InstanceUtil.getOrDefault(instance.getLogId(), "-"));
            row.add(instance);
            tableData.add(row);
        }
        return tableData;
    }

    /**
     * Same cells as the data-skew layout, but latency comes right after the name to match
     * LONG_TAIL_COLUMNS, and the index fields are reassigned to follow that order.
     */
    public Vector<Vector<Object>> buildLongTailTableData(List<FuxiInstance> fuxiInstances) {
        INST_ID_IDX = 0;
        LATENCY_IDX = 1;
        START_TIME_IDX = 2;
        END_TIME_IDX = 3;
        INPUT_RECORDS_IDX = 4;
        IP_IDX = 5;
        PATH_IDX = 6;
        GLB_COUNTER_IDX = 7;
        LOG_ID_IDX = 8;
        INSTANCE_IDX = 9;

        Vector<Vector<Object>> tableData = new Vector<>();
        for (FuxiInstance instance : fuxiInstances) {
            Vector<Object> row = new Vector<>();
            row.add(InstanceUtil.getFuxiInstanceName(instance.getId()));
            row.add(InstanceUtil.getDuration(instance.getStartTime(), instance.getEndTime()));
            row.add(InstanceUtil.getStrTime(instance.getStartTime()));
            row.add(InstanceUtil.getStrTime(instance.getEndTime()));
            row.add(instance.getInputRecords());
            String[] ipPath = IP_ENABLED ? InstanceUtil.parseIpPath(instance.getIpPath()) : InstanceUtil.EMPTY_IP_PATH;
            row.add(ipPath[0]);
            row.add(ipPath[1]);
            row.add(instance.getGblCounter());
            row.add(InstanceUtil.getOrDefault(instance.getLogId(), "-"));
            row.add(instance);
            tableData.add(row);
        }

        return tableData;
    }
}
