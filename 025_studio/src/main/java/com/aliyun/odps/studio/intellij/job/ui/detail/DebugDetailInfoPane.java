/*
 * Shows debug details of one Fuxi instance in five tabs: the instance serialized as JSON, its
 * retry history, a Java core dump, a C++ core dump and a profiling summary. The first two tabs are
 * filled once at construction from the FuxiInstance. The last three stay empty until the user
 * selects them. The tab change listener then asks the InstanceActionListener to fetch the matching
 * LogType asynchronously, passing this pane as the updater. Results come back through
 * updateUIData, which pushes text or table rows onto the Swing event thread, and the owner must
 * call dispose to release the JSON editor.
 */
package com.aliyun.odps.studio.intellij.job.ui.detail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.ValueFilter;
import com.aliyun.odps.LogType;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.ui.JTableEx;
import com.aliyun.odps.studio.component.util.InstanceUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.component.util.TimeUtil;
import com.aliyun.odps.studio.intellij.component.util.ConfigUtil;
import com.aliyun.odps.studio.intellij.job.manager.InstanceService;
import com.aliyun.odps.studio.job.InstanceActionListener;
import com.aliyun.odps.studio.job.detail.DebugProfileItem;
import com.aliyun.odps.studio.job.detail.DebugProfileProcessor;
import com.aliyun.odps.studio.job.detail.FuxiInstance;
import com.aliyun.odps.studio.job.detail.FuxiInstanceHistory;
import com.aliyun.odps.studio.job.detail.InstanceDebugUpdater;
import com.aliyun.odps.studio.job.detail.StatusColumnCellRenderer;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.components.JBTabbedPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Map;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

public class DebugDetailInfoPane extends JPanel implements InstanceDebugUpdater {

    /**
     * Shown in place of the fetched text when updateUIData receives null for this log type; the
     * two messages below play the same role for their tabs.
     */
    private static String JAVA_DUMP_ERR =  "hs_err_[pid].log is not found for this instance.";
    private static String CPP_DUMP_ERR = "core*.log is not found for this instance.";
    private static String PROFILE_ERR = "Profiling unavailable for this job. More info about how to use this feature, please refer to\n" +
            "\n" +
            "http://wiki.example/articles/41502\n";

    private JTabbedPane tabPane;
    private TextEditor rawJsonEditor;

    private JPanel historyPane;

    private JPanel javaCorePane;
    private JTextArea javaCoreTxt;

    private JPanel cCorePane;
    private JTextArea cCoreTxt;

    private JPanel profillingPane;
    private JTableEx profileTable;
    private JTextArea profileTxt;
    /**
     * Profiling column names, filled once by createProfilePane and passed again by updateUIData,
     * so replacing the rows keeps the same eight columns.
     */
    private Vector<String> header = new Vector<>();

    private InstanceActionListener actionListener;
    private FuxiInstance fuxiInstance;

    /**
     * Both fields are assigned before createUI, because the JSON and history tabs read
     * fuxiInstance while being built.
     */
    public DebugDetailInfoPane(InstanceActionListener actionListener, FuxiInstance fuxiInstance) {
        tabPane = new JBTabbedPane();
        this.fuxiInstance = fuxiInstance;
        this.actionListener = actionListener;

        createUI();
        initListeners();
    }

    private void createUI() {
        setLayout(new BorderLayout());
        add(tabPane, BorderLayout.CENTER);

        setPreferredSize(new Dimension(800, 400));

        // The order of these adds fixes the tab indices 2, 3 and 4 that initListeners switches on;
        // inserting or reordering tabs changes which log a tab fetches.
        createRawJsonEditor();
        tabPane.add("Info", rawJsonEditor.getComponent());

        createHistoryPane();
        tabPane.add("History", historyPane);

        createJavaCorePane();
        tabPane.add("Java Core Dump", javaCorePane);

        createCCorePane();
        tabPane.add("C++ Core Dump", cCorePane);

        createProfilePane();
        tabPane.add("Profilling", profillingPane);

    }

    private void createCCorePane() {
        cCorePane = new JPanel();
        cCorePane.setLayout(new BoxLayout(cCorePane, BoxLayout.Y_AXIS));
        cCorePane.setAlignmentX(Component.LEFT_ALIGNMENT);

        cCoreTxt = new JTextArea(30, 100);
        cCoreTxt.setAlignmentX(Component.LEFT_ALIGNMENT);
        JScrollPane scrollPane =  new JScrollPane(cCoreTxt);
        scrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);

        cCorePane.add(scrollPane);
    }

    private void createJavaCorePane() {
        javaCorePane = new JPanel();
        javaCorePane.setLayout(new BoxLayout(javaCorePane, BoxLayout.Y_AXIS));
        javaCorePane.setAlignmentX(Component.LEFT_ALIGNMENT);

        javaCoreTxt = new JTextArea(30, 100);
        javaCoreTxt.setAlignmentX(Component.LEFT_ALIGNMENT);

        JScrollPane scrollPane = new JScrollPane(javaCoreTxt);
        scrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);

        javaCorePane.add(scrollPane);
    }

    private void createHistoryPane() {
        historyPane = new JPanel();
        historyPane.setLayout(new BoxLayout(historyPane, BoxLayout.Y_AXIS));

        // This local list shadows the profiling header field and names only the history columns.
        Vector<String> header = new Vector<>();
        header.add(StudioBundle.msg("jobExplorerView.table.column.workerIp"));
        header.add(StudioBundle.msg("jobExplorerView.table.column.workerPath"));
        header.add(StudioBundle.msg("jobExplorerView.table.column.status"));
        header.add(StudioBundle.msg("jobExplorerView.table.column.errorMsg"));
        header.add(StudioBundle.msg("jobExplorerView.table.column.startTime"));
        header.add(StudioBundle.msg("jobExplorerView.table.column.endTime"));

        Vector<Vector> data = new Vector<>();
        // A null history leaves the table with its headers and no rows.
        if (null != fuxiInstance.getHistory()) {
            for (FuxiInstanceHistory item : fuxiInstance.getHistory()) {
                Vector row = new Vector();
                // The parsed result is read as at least two elements: element 0 fills the IP
                // column and element 1 the path column.
                String[] ipPath = InstanceUtil.parseIpPath(item.getIpPath());
                row.add(ipPath[0]);
                row.add(ipPath[1]);
                row.add(item.getStatus());
                row.add(item.getError());
                row.add(InstanceUtil.getStrTime(item.getStartTime()));
                row.add(InstanceUtil.getStrTime(item.getEndTime()));

                data.add(row);
            }
        }
        // Cells are read-only; the profiling table uses the same override.
        DefaultTableModel tableModel = new DefaultTableModel(data, header) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };

        JTableEx historyTable = new JTableEx(tableModel);

        // With auto-resize off the preferred widths below hold and the table scrolls sideways; the
        // status column keeps its default width but gets a status renderer.
        historyTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        historyTable.getColumnModel().getColumn(0).setPreferredWidth(120);
        historyTable.getColumnModel().getColumn(1).setPreferredWidth(200);
        historyTable.getColumnModel().getColumn(2).setCellRenderer(new StatusColumnCellRenderer());
        historyTable.getColumnModel().getColumn(3).setPreferredWidth(200);
        historyTable.getColumnModel().getColumn(4).setPreferredWidth(150);
        historyTable.getColumnModel().getColumn(5).setPreferredWidth(150);

        historyPane.add(Box.createVerticalStrut(5));
        historyPane.add(new JLabel("If fuxi instance failed, odps will try several times before it became fatal finally."));
        historyPane.add(Box.createVerticalStrut(5));
        historyPane.add(ScrollPaneFactory.createScrollPane(historyTable));
    }

    private void createRawJsonEditor() {
        // The filter rewrites chosen fields while serializing: gblCounter, held as text, is parsed
        // so it appears as nested JSON, and stays a plain string when it is not valid JSON.
        String rawJson = JSON.toJSONString(fuxiInstance, new ValueFilter() {
            @Override
            public Object process(Object object, String name, Object value) {
                if ("gblCounter".equals(name)) {
                    try {
                        return JSON.parseObject(value.toString());
                    } catch (JSONException e) {
                        return value.toString();
                    }
                } else if ("startTime".equals(name) || "endTime".equals(name)) {
                    // startTime and endTime are treated as Long seconds: a value of 5 becomes 5000
                    // milliseconds before formatting, while 0 is written as the character 0
                    // instead of a date.
                    Long longValue = (Long) value;
                    if (longValue.longValue() == 0) {
                        return '0';
                    }
                    return TimeUtil.timeStamp2formattedDate(((Long)value) * 1000);
                } else {
                    return value;
                }
            }
        });
        // The editor name is the instance id plus a suffix, so each instance gets its own editor,
        // which dispose releases.
        rawJsonEditor = InstanceService.createJsonEditor(ConfigUtil.getCurrentProject(), fuxiInstance.getId() + "_rawJson", rawJson);

    }

    private void initListeners() {
        // Runs on every tab change, so selecting a log tab again fetches its log again; the Info
        // and History tabs, indices 0 and 1, trigger nothing.
        tabPane.addChangeListener(e -> {
            switch (tabPane.getSelectedIndex()) {
                case 2:
                    actionListener.asyncUpdateDebugProfileInfo(LogType.HS_ERR_LOG, fuxiInstance.getLogId(), this);
                    break;
                case 3:
                    actionListener.asyncUpdateDebugProfileInfo(LogType.COREINFO, fuxiInstance.getLogId(), this);
                    break;
                case 4:
                    actionListener.asyncUpdateDebugProfileInfo(LogType.WATERFALL_SUMMARY, fuxiInstance.getLogId(), this);
                    break;
            }
        });
    }

    /**
     * Turns the profiling JSON, an object mapping names to DebugProfileItem, into one table row
     * per entry in the map's iteration order. Unparsable text is logged together with the raw JSON
     * and yields an empty vector, which clears the table.
     */
    private Vector genProfileTableData(String json) {

        Map<String, DebugProfileItem> profileMap;
        try {
            profileMap = JSON.parseObject(json, new TypeReference<Map<String, DebugProfileItem>>() {
            }.getType(), new DebugProfileProcessor(), new Feature[0]);
        } catch (JSONException e) {
            StudioManager.getInstance().getStudioLogger().warn(DebugDetailInfoPane.class, "Parse fuxi instance profile info failed, raw json: [" + json + "]", e);
            return new Vector();
        }

        Vector<Vector> result = new Vector<>();
        for(Map.Entry<String, DebugProfileItem> item : profileMap.entrySet()) {
            Vector row = new Vector();
            row.add(item.getKey());
            row.add(item.getValue().getCount());
            row.add(item.getValue().getStartTime());
            row.add(item.getValue().getEndTime());
            row.add(item.getValue().getMaxTime());
            row.add(item.getValue().getMinTime());
            // The average column is total time divided by count; an item with total 900 and count
            // 3 shows 300.
            row.add(item.getValue().getTotalTime() / item.getValue().getCount());
            row.add(item.getValue().getTotalTime());

            result.add(row);
        }
        return result;
    }

    private void createProfilePane() {
        profillingPane = new JPanel();
        profillingPane.setLayout(new BoxLayout(profillingPane, BoxLayout.Y_AXIS));
        profillingPane.setAlignmentX(Component.LEFT_ALIGNMENT);

        header.add("Name");
        header.add("Count");
        header.add("StartTime");
        header.add("EndTime");
        header.add("MaxTime(ns)");
        header.add("MinTime(ns)");
        header.add("AverageTime(ns)");
        header.add("TotalTime(ns)");

        DefaultTableModel tableModel = new DefaultTableModel(new Vector(), header) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };

        profileTable = new JTableEx(tableModel);
        profillingPane.add(ScrollPaneFactory.createScrollPane(profileTable));

        // The raw profiling text sits below the table in its own scroll pane, so both stay
        // visible.
        profileTxt = new JTextArea(15, 100);
        profileTxt.setAlignmentX(Component.LEFT_ALIGNMENT);
        profillingPane.add(Box.createVerticalStrut(5));
        profillingPane.add(ScrollPaneFactory.createScrollPane(profileTxt));
    }

    /**
     * Callback for asyncUpdateDebugProfileInfo, which may run on any thread; widget changes are
     * queued with invokeLater so they happen on the Swing event thread.
     */
    @Override
    public void updateUIData(LogType logType, String rawTxt) {
        switch (logType) {
            case HS_ERR_LOG:
                SwingUtilities.invokeLater(() ->{
                    javaCoreTxt.setText(rawTxt == null ? JAVA_DUMP_ERR : rawTxt);
                });
                break;
            case COREINFO:
                SwingUtilities.invokeLater(() ->{
                    cCoreTxt.setText(rawTxt == null ? CPP_DUMP_ERR : rawTxt);
                });
                break;
            case WATERFALL_SUMMARY:
                // Parsing runs on the calling thread before queuing; when rawTxt is null only the
                // fallback message is shown and the earlier table rows stay.
                Vector data = null == rawTxt ? null : genProfileTableData(rawTxt);
                SwingUtilities.invokeLater(() ->{
                    profileTxt.setText(rawTxt == null ? PROFILE_ERR : rawTxt);
                    if (null != data) {
                        ((DefaultTableModel)profileTable.getModel()).setDataVector(data, header);
                    }
                });
                break;
        }
    }

    /**
     * Releases the JSON editor created by createRawJsonEditor, whose component fills the Info tab.
     */
    public void dispose() {
        InstanceService.disposeEditor(rawJsonEditor);
    }
}
