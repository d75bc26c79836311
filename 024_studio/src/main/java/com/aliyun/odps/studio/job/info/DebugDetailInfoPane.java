/*
 * Builds a tabbed Swing panel of debug details for one fuxi instance. The Info tab shows the
 * instance serialized to pretty JSON, and the History tab shows a table of its attempts; both are
 * filled once, in the constructor. The Java core dump, C++ core dump and profiling tabs load
 * lazily. Selecting one of them asks the InstanceActionListener for the matching LogType and the
 * instance's log id, passing this pane as the InstanceDebugUpdater. The reply comes back through
 * updateUIData, which builds the text and, for profiling, the table rows, then applies them on the
 * Swing event thread.
 */
package com.aliyun.odps.studio.job.info;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ValueFilter;
import com.aliyun.odps.LogType;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.ui.JTableEx;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.TimeUtil;
import com.aliyun.odps.studio.job.InstanceActionListener;
import com.aliyun.odps.studio.job.InstanceDebugUpdater;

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
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

public class DebugDetailInfoPane extends JPanel implements InstanceDebugUpdater {

    /**
     * Fallback texts shown in the three lazily loaded tabs when updateUIData receives null instead
     * of log text.
     */
    private static String JAVA_DUMP_ERR;
    private static String CPP_DUMP_ERR;
    private static String PROFILE_ERR;

    static {
        JAVA_DUMP_ERR = "hs_err_[pid].log is not found for this instance.";
        CPP_DUMP_ERR = "core*.log is not found for this instance.";
        PROFILE_ERR = "Profiling unavailable for this job. More info about how to use this feature, please refer to\n"
            + "\n"
            + "http://kb.example/articles/41502\n";
    }

    private JTabbedPane tabPane;
    private JPanel rawJsonPane;
    private JPanel historyPane;

    private JPanel javaCorePane;
    private JTextArea javaCoreTxt;

    private JPanel cCorePane;
    private JTextArea cCoreTxt;

    private JPanel profillingPane;
    /**
     * Read during construction to fill the Info and History tabs, and read again on every tab
     * switch to supply the log id.
     */
    private FuxiInstance fuxiInstance;
    private JTableEx profileTable;
    private JTextArea profileTxt;
    /**
     * Column names for the profiling table. They are filled once in createProfilePane and reused
     * by updateUIData, because setDataVector replaces the columns too. Without this vector the
     * columns would lose their names on every update.
     */
    private Vector<String> header = new Vector<>();

    /**
     * Receives the async fetch requests; it gets this pane back so it can call updateUIData when
     * the data arrives.
     */
    private InstanceActionListener actionListener;

    public DebugDetailInfoPane(InstanceActionListener actionListener, FuxiInstance fuxiInstance) {
        this.fuxiInstance = fuxiInstance;
        this.actionListener = actionListener;

        // createUI must run first, because initListeners registers on tabPane and the listener
        // reads fuxiInstance; reversing the two calls would hit a null tabPane.
        createUI();
        initListeners();
    }

    private void createUI() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(Box.createVerticalStrut(5));

        // The order of the tabPane.add calls below fixes the tab indexes 0 to 4 that initListeners
        // switches on. Inserting or moving a tab shifts those indexes and would request the wrong
        // log type.
        tabPane = new JTabbedPane();
        tabPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(tabPane);

        /** create raw json */
        createRawJsonPane();
        tabPane.add("Info", rawJsonPane);

        /** create history pane */
        createHistoryPane();
        tabPane.add("History", historyPane);

        /** create java core dump pane */
        createJavaCorePane();
        tabPane.add("Java Core Dump", javaCorePane);

        /** create c core pane */
        createCCorePane();
        tabPane.add("C++ Core Dump", cCorePane);

        /** create profile pane */
        createProfilePane();
        tabPane.add("Profilling", profillingPane);
    }

    private void createCCorePane() {
        cCorePane = new JPanel();
        cCorePane.setLayout(new BoxLayout(cCorePane, BoxLayout.Y_AXIS));
        cCorePane.setAlignmentX(Component.LEFT_ALIGNMENT);

        cCoreTxt = new JTextArea(30, 100);
        cCoreTxt.setAlignmentX(Component.LEFT_ALIGNMENT);
        JScrollPane scrollPane = new JScrollPane(cCoreTxt);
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

        // This local vector shadows the header field, so the history columns are independent of
        // the profiling columns.
        Vector<String> header = new Vector<>();
        header.add("IP & Path");
        header.add("Status");
        header.add("StartTime");
        header.add("EndTime");
        header.add("Error");

        Vector<Vector> data = new Vector<>();
        // A null history leaves data empty, giving a table with headers and no rows.
        if (null != fuxiInstance.getHistory()) {
            for (FuxiInstanceHistory item : fuxiInstance.getHistory()) {
                Vector row = new Vector();
                row.add(item.getIpPath());
                row.add(item.getStatus());
                // History times are in seconds and are multiplied into milliseconds for
                // formatting, e.g. 1,600,000,000 s becomes 1,600,000,000,000 ms.
                row.add(TimeUtil.timeStamp2formattedDate(item.getStartTime() * 1000L));
                // An end time of 0 is shown as "-" instead of being formatted as a date.
                row.add(item.getEndTime().longValue() == 0 ? "-" : TimeUtil.timeStamp2formattedDate(item.getEndTime() * 1000L));
                row.add(item.getError());
                data.add(row);
            }
        }

        // The anonymous model makes every cell read-only; the profiling table uses the same
        // pattern.
        DefaultTableModel tableModel = new DefaultTableModel(data, header) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };

        JTableEx table = new JTableEx(tableModel);
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);

        historyPane.add(Box.createVerticalStrut(5));
        historyPane.add(new JLabel("If fuxi instance failed, odps will try several times before it became fatal finally."));
        historyPane.add(Box.createVerticalStrut(5));
        historyPane.add(scrollPane);
    }

    private void createRawJsonPane() {
        rawJsonPane = new JPanel();
        rawJsonPane.setLayout(new BoxLayout(rawJsonPane, BoxLayout.Y_AXIS));
        rawJsonPane.setAlignmentX(Component.LEFT_ALIGNMENT);

        // BoxLayout honours maximum sizes, so this caps how far the Info tab's panel can grow.
        rawJsonPane.setMaximumSize(new Dimension(600, 400));

        JTextArea textArea = new JTextArea(30, 100);
        textArea.setAlignmentX(Component.LEFT_ALIGNMENT);

        // The ValueFilter rewrites selected properties by name while fastjson serializes the
        // instance; every other value passes through unchanged.
        String instanceJson = JSON.toJSONString(fuxiInstance, new ValueFilter() {
            @Override
            public Object process(Object object, String name, Object value) {
                // gblCounter is stored as a String. Parsing it into a JSON object lets it print as
                // nested structure instead of one escaped string. If parsing fails, the plain text
                // is used instead.
                if ("gblCounter".equals(name)) {
                    try {
                        return JSON.parseObject(value.toString());
                    } catch (JSONException e) {
                        // not valid JSON, show the raw string instead
                    }

                    return value.toString();
                }

                // Start and end times are seconds. A zero becomes the character '0', and any other
                // value becomes a formatted date after conversion to milliseconds. The cast
                // expects the value to be a Long.
                if ("startTime".equals(name) || "endTime".equals(name)) {
                    Long longValue = (Long) value;

                    if (longValue == 0) {
                        return '0';
                    }

                    return TimeUtil.timeStamp2formattedDate((Long) value * 1000);
                }

                return value;
            }
        }, new SerializerFeature[]{});
        // The compact JSON from toJSONString is reformatted for display before it is placed in the
        // text area.
        textArea.setText(StringUtil.formatToPrettyJson(instanceJson));

        JScrollPane scrollPane = new JScrollPane(textArea);
        rawJsonPane.add(scrollPane);
    }

    private void initListeners() {
        // The listener fires on every selection change, so returning to a dump or profiling tab
        // requests the log again. Indexes 0 and 1 fall to the default branch because their content
        // is already built.
        tabPane.addChangeListener(e -> {
            switch (tabPane.getSelectedIndex()) {
                /** java core dump */
                case 2:
                    actionListener.asyncUpdateDebugProfileInfo(LogType.HS_ERR_LOG, fuxiInstance.getLogId(), this);
                    break;

                /** cpp core dump */
                case 3:
                    actionListener.asyncUpdateDebugProfileInfo(LogType.COREINFO, fuxiInstance.getLogId(), this);
                    break;

                /** profile */
                case 4:
                    actionListener.asyncUpdateDebugProfileInfo(LogType.WATERFALL_SUMMARY, fuxiInstance.getLogId(), this);
                    break;

                default:
                    break;
            }
        });
    }

    /**
     * Parses the profiling JSON, an object mapping each name to a DebugProfileItem, into table
     * rows. The DebugProfileProcessor converts the time keys into formatted strings while parsing.
     * The rows are returned instead of applied, so the caller decides when and on which thread to
     * use them.
     */
    private Vector genProfileTableData(String json) {
        Map<String, DebugProfileItem> profileMap;

        try {
            profileMap = JSON.parseObject(json, new TypeReference<Map<String, DebugProfileItem>>() {
            }.getType(), new DebugProfileProcessor());
        } catch (JSONException e) {
            // A malformed reply is logged together with the raw text, and an empty vector is
            // returned. The profiling table therefore ends up empty, while the text area still
            // shows the raw reply.
            StudioManager.getInstance().getStudioLogger().warn(DebugDetailInfoPane.class, "Parse fuxi instance profile info failed, raw json: [" + json + "]", e);
            return new Vector();
        }

        Vector result = new Vector();

        // Each map entry becomes one row whose eight cells follow the order of the header built in
        // createProfilePane.
        for (Map.Entry<String, DebugProfileItem> item : profileMap.entrySet()) {
            Vector row = new Vector();
            row.add(item.getKey());
            row.add(item.getValue().getCount());
            row.add(item.getValue().getStartTime());
            row.add(item.getValue().getEndTime());
            row.add(item.getValue().getMaxTime());
            row.add(item.getValue().getMinTime());
            // The average is the total divided by the count; for a total of 900 over 3 calls this
            // cell shows 300.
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

        // The table starts with no rows and is filled only when a WATERFALL_SUMMARY reply arrives.
        DefaultTableModel tableModel = new DefaultTableModel(new Vector(), header) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };

        profileTable = new JTableEx(tableModel);
        JScrollPane scrollPane = new JScrollPane(profileTable);
        scrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);

        profillingPane.add(Box.createVerticalStrut(5));
        JLabel msg = new JLabel("If fuxi instance failed, odps will try several times before it became fatal finally.");
        msg.setAlignmentX(Component.LEFT_ALIGNMENT);
        profillingPane.add(msg);
        profillingPane.add(Box.createVerticalStrut(5));
        profillingPane.add(scrollPane);

        // The raw profiling reply is shown below the table, so the text stays visible even when it
        // cannot be parsed into rows.
        profileTxt = new JTextArea(15, 100);
        profileTxt.setAlignmentX(Component.LEFT_ALIGNMENT);
        JScrollPane txtScroll = new JScrollPane(profileTxt);
        txtScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
        profillingPane.add(Box.createVerticalStrut(5));
        profillingPane.add(txtScroll);
    }

    @Override
    public void updateUIData(LogType logType, String rawTxt) {
        switch (logType) {
            case HS_ERR_LOG:
                SwingUtilities.invokeLater(() -> {
                    javaCoreTxt.setText(null == rawTxt ? JAVA_DUMP_ERR : rawTxt);
                });
                break;

            case COREINFO:
                SwingUtilities.invokeLater(() -> {
                    cCoreTxt.setText(null == rawTxt ? CPP_DUMP_ERR : rawTxt);
                });
                break;

            case WATERFALL_SUMMARY:
                // Parsing happens on the calling thread, before the event-thread task is queued,
                // so a large reply does not block the UI. The result is captured by the lambda.
                Vector data = null == rawTxt ? null : genProfileTableData(rawTxt);
                SwingUtilities.invokeLater(() -> {
                    profileTxt.setText(null == rawTxt ? PROFILE_ERR : rawTxt);
                    // When rawTxt is null no rows are built, and the table keeps whatever rows it
                    // showed before.
                    if (null != data) {
                        ((DefaultTableModel) profileTable.getModel()).setDataVector(data, header);
                    }
                });
                break;

            default:
                break;
        }
    }
}
