/*
 * Builds a summary panel with three titled sections that list fuxi instances flagged as
 * failed-and-rerun, data-skewed or long-tailed. setViewData groups the scatter data by task name,
 * leaving out "MergeTask" entries. Each add method then walks that same grouped map and adds one
 * tab per task whose filter matches at least one instance. Each tab holds a table from
 * FuxiInstanceTableBuilder, and every builder gets the listener passed to the constructor. The
 * three tabbed panes are cleared before each non-empty refill, so tabs from earlier data do not
 * pile up.
 */
package com.aliyun.odps.studio.intellij.job.ui.analysis;

import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.intellij.job.ui.detail.FuxiInstanceTableBuilder;
import com.aliyun.odps.studio.job.InstanceActionListener;
import com.aliyun.odps.studio.job.analysis.AnalysisData;
import com.aliyun.odps.studio.job.analysis.FuxiInstanceScatterData;
import com.aliyun.odps.studio.job.detail.FuxiInstance;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.components.JBTabbedPane;

import java.awt.Component;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class AnalysisSummaryPane extends JPanel {

    /**
     * These titles become the section border captions, and their wording matches the tests below:
     * a non-empty history, or a value strictly above twice the task average.
     */
    private static final String FAIL_RERUN = "Fail & Rerun: failed fuxi instance, including eventually succeeded by retries";
    private static final String DATA_SKEW = "Data Skew: input records count larger than twice of task average input records";
    private static final String LONG_TAIL = "Long Tail: execution time larger than twice of task average time";

    /**
     * Each section panel wraps exactly one tabbed pane. Its tabs are per task, added only for
     * tasks that have flagged instances.
     */
    private JPanel failRerunPane = new JPanel();
    private JPanel dataSkewPane = new JPanel();
    private JPanel longTailPane = new JPanel();
    private JBTabbedPane failRerunTab = new JBTabbedPane();
    private JBTabbedPane dataSkewTab = new JBTabbedPane();
    private JBTabbedPane longTailTab = new JBTabbedPane();
    private InstanceActionListener actionListener;

    public AnalysisSummaryPane(InstanceActionListener actionListener) {
        this.actionListener = actionListener;
        // A vertical BoxLayout stacks the three sections, with 10-pixel struts between them and
        // above the first.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(Box.createVerticalStrut(10));

        failRerunPane.setLayout(new BoxLayout(failRerunPane, BoxLayout.Y_AXIS));
        // All sections share LEFT_ALIGNMENT, so the Y-axis BoxLayout lines their left edges up.
        failRerunPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        failRerunPane.setBorder(BorderFactory.createTitledBorder(FAIL_RERUN));
        failRerunPane.add(failRerunTab);
        add(failRerunPane);
        add(Box.createVerticalStrut(10));

        dataSkewPane.setLayout(new BoxLayout(dataSkewPane, BoxLayout.Y_AXIS));
        dataSkewPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        dataSkewPane.setBorder(BorderFactory.createTitledBorder(DATA_SKEW));
        dataSkewPane.add(dataSkewTab);
        add(dataSkewPane);
        add(Box.createVerticalStrut(10));

        longTailPane.setLayout(new BoxLayout(longTailPane, BoxLayout.Y_AXIS));
        longTailPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        longTailPane.setBorder(BorderFactory.createTitledBorder(LONG_TAIL));
        longTailPane.add(longTailTab);
        add(longTailPane);

        init();
    }

    /**
     * Removes every tab from the three tabbed panes. setViewData calls it before refilling so tabs
     * from a previous dataset are not kept beside the new ones.
     */
    private void init() {
        failRerunTab.removeAll();
        dataSkewTab.removeAll();
        longTailTab.removeAll();
    }

    /**
     * When CollectionsUtil reports no scatter data, nothing is cleared or added, and the tabs from
     * the last call stay visible.
     */
    public void setViewData(AnalysisData data) {
        List<FuxiInstanceScatterData> scatterDataList = data.getScatterData();
        if (CollectionsUtil.isNotEmpty(scatterDataList)) {
            init();
            // LinkedHashMap keeps tasks in the order they first appear in the scatter list, which
            // is the order their tabs get. Dropping MergeTask before grouping keeps it out of
            // every average as well as every tab. groupingBy creates a key only for a present
            // element, so every list in the map has at least one entry.
            Map<String, List<FuxiInstanceScatterData>> taskInstanceMap = scatterDataList.stream()
                    .filter(d -> !"MergeTask".equals(d.getTName()))
                    .collect(Collectors.groupingBy(FuxiInstanceScatterData::getTName, LinkedHashMap::new, Collectors.toList()));
            // All three passes read the same map and none of them changes it, so their order only
            // affects nothing but timing.
            addFailRerunPane(taskInstanceMap);
            addDataSkewPane(taskInstanceMap);
            addLongTailPane(taskInstanceMap);
        }
    }

    /**
     * An instance counts as failed-and-rerun when its history list is non-empty, whatever its
     * final state is.
     */
    private void addFailRerunPane(Map<String, List<FuxiInstanceScatterData>> taskInstanceMap) {
        for (Map.Entry<String, List<FuxiInstanceScatterData>> entry : taskInstanceMap.entrySet()) {
            String taskName = entry.getKey();
            // Example: task M1 has five instances, two of them with history entries, so it gets a
            // tab "M1" with tooltip "count:2".
            List<FuxiInstance> failedInstances = entry.getValue().stream().map(d -> d.getFuxiInstance())
                    .filter(i -> CollectionsUtil.isNotEmpty(i.getHistory())).collect(Collectors.toList());
            if (CollectionsUtil.isNotEmpty(failedInstances)) {
                // A fresh builder is made for each tab and receives the shared action listener.
                FuxiInstanceTableBuilder tableBuilder = new FuxiInstanceTableBuilder(actionListener, false);
                JScrollPane content = ScrollPaneFactory.createScrollPane(tableBuilder.buildFailRerunTable(failedInstances));
                failRerunTab.addTab(taskName, null, content, "count:" + failedInstances.size());
            }
        }
    }

    private void addDataSkewPane(Map<String, List<FuxiInstanceScatterData>> taskInstanceMap) {
        for (Map.Entry<String, List<FuxiInstanceScatterData>> entry : taskInstanceMap.entrySet()) {
            String taskName = entry.getKey();
            List<FuxiInstanceScatterData> instanceList = entry.getValue();
            // Each group has at least one element, so the average is always present and
            // getAsDouble does not throw here.
            Double avgInputRecords = instanceList.stream().mapToLong(FuxiInstanceScatterData::getInRecords).average().getAsDouble();
            // The comparison is strict. Example: inputs 10, 10, 10, 50 give an average of 20 and a
            // threshold of 40, so only the 50 instance is flagged. With two instances and
            // non-negative counts, the threshold equals their sum, so neither can be flagged.
            Double dataSkewThreshold = 2.0 * avgInputRecords;
            List<FuxiInstance> dataSkewInstances = instanceList.stream().filter(d -> d.getInRecords() > dataSkewThreshold)
                    .map(d -> d.getFuxiInstance()).collect(Collectors.toList());
            if (CollectionsUtil.isNotEmpty(dataSkewInstances)) {
                FuxiInstanceTableBuilder tableBuilder = new FuxiInstanceTableBuilder(actionListener, false);
                JScrollPane content = ScrollPaneFactory.createScrollPane(tableBuilder.buildDataSkewTable(dataSkewInstances));
                // The tooltip shows the flagged count and the average, truncated by longValue
                // before StringUtil formats it.
                dataSkewTab.addTab(taskName, null, content, "count: " + dataSkewInstances.size() + ", average input: "
                        + StringUtil.displayNumber(avgInputRecords.longValue()));
            }
        }
    }

    private void addLongTailPane(Map<String, List<FuxiInstanceScatterData>> taskInstanceMap) {
        for (Map.Entry<String, List<FuxiInstanceScatterData>> entry : taskInstanceMap.entrySet()) {
            String taskName = entry.getKey();
            List<FuxiInstanceScatterData> instanceList = entry.getValue();
            // Same scheme as data skew, applied to latency. Here the tooltip prints the truncated
            // average without formatting.
            Double avgLatency = instanceList.stream().mapToLong(FuxiInstanceScatterData::getLatency).average().getAsDouble();
            // Example: latencies 100, 100, 100, 500 give an average of 200 and a threshold of 400,
            // so one instance is flagged.
            Double longTailThreshold = 2.0 * avgLatency;
            List<FuxiInstance> longTailInstances = instanceList.stream().filter(d -> d.getLatency() > longTailThreshold)
                    .map(d -> d.getFuxiInstance()).collect(Collectors.toList());
            if (CollectionsUtil.isNotEmpty(longTailInstances)) {
                FuxiInstanceTableBuilder tableBuilder = new FuxiInstanceTableBuilder(actionListener, false);
                JScrollPane content = ScrollPaneFactory.createScrollPane(tableBuilder.buildLongTailTable(longTailInstances));
                longTailTab.addTab(taskName, null, content, "count: " + longTailInstances.size()
                        + ", average latency: " + avgLatency.longValue());
            }
        }
    }
}
