/*
 * Builds the detail panel for one task: a summary row of min, max and average instance time plus
 * planned CPU and memory, then a scrollable instance table that FuxiInstanceTableBuilder produces.
 * An editable combo box offers preset filters, and every selection first resets the builder's
 * table model and then runs the chosen item's performSelected, which either installs a RowFilter
 * or swaps in a four-row summary model built by SmartFilterCollector. Text typed into the combo
 * editor is applied instead as a regex over the instance id, IP and path columns. updateData
 * rewrites the labels and rebuilds the table from a fresh task, drops the cached summary model and
 * tries to keep the selected row. The constructor order matters because initListeners attaches to
 * filterSelector and tableBuilder, which only exist after createUI.
 */
package com.aliyun.odps.studio.intellij.job.ui.detail;

import static com.aliyun.odps.studio.component.util.StudioBundle.msg;

import com.aliyun.odps.studio.component.util.InstanceUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.job.InstanceActionListener;
import com.aliyun.odps.studio.job.info.FuxiTask;
import com.aliyun.odps.studio.job.info.IOStatusInfo;
import com.intellij.ui.ScrollPaneFactory;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.Vector;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

import org.apache.commons.lang.time.DurationFormatUtils;

public class FuxiTaskPane extends JPanel {

    /**
     * Cell text for a missing end time or latency; MidContainer skips rows whose end time equals
     * it and never uses it in a latency comparison.
     */
    private static final String INVALID_VALUE = "-";

    /**
     * A preset in the filter combo: its toString gives the shown label and performSelected applies
     * the filter after the action listener has reset the table model.
     */
    private interface FilterItem {
        public void performSelected();
    }

    /**
     * Order matters: index 0 (show all) is the default selection and the one selectFuxiInstRow
     * returns to, and updateData compares the selection against index 1 by identity.
     */
    private FilterItem[] COMBO_ITEM = {new ShowAllItem(), new SmartFilterItem(),
            new FailedItem(), new TerminatedItem(), new LongTailItem()};
    private JComboBox filterSelector;
    /**
     * Summary model cached after the first smart-filter use; updateData sets it to null so the
     * next use recomputes it from fresh rows.
     */
    private DefaultTableModel smartFilterTableModel;
    /**
     * Built once, from the average known at first use; later calls only reinstall this same
     * filter.
     */
    private LongTailsFilter longTailsFilter;

    /**
     * Kept as fields so updateData can rewrite their text in place.
     */
    JLabel minTimeValueLb;
    JLabel maxTimeValueLb;
    JLabel avgTimeValueLb;
    JLabel planCpuValueLb;
    JLabel planMemValueLb;

    private InstanceActionListener actionListener;
    private FuxiTask data;
    private String jobRunMode;
    /**
     * Average instance duration that feeds the long-tail threshold; calcAvgTime sets it to 10000
     * when the stats or their average are absent.
     */
    private long avgTimeCost;

    private FuxiInstanceTableBuilder tableBuilder;

    public FuxiTaskPane(
            InstanceActionListener actionListener, FuxiTask fuxiTask, String jobRunMode) {
        data = fuxiTask;
        this.actionListener = actionListener;
        this.jobRunMode = jobRunMode;

        calcAvgTime(fuxiTask);
        createUI();
        // Runs last because it registers listeners on the combo box and editor that createUI
        // created.
        initListeners();
    }

    private void createUI() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        JPanel summaryInfo = buildSummaryPanel();
        add(summaryInfo);

        // True when no run mode is given or the mode equals "fuxi job" ignoring case; the builder
        // receives it as its remote-debug flag.
        boolean remoteDebug = jobRunMode == null || "fuxi job".equalsIgnoreCase(jobRunMode);
        tableBuilder = new FuxiInstanceTableBuilder(
                actionListener, remoteDebug);
        tableBuilder.buildInstanceTable(data);
        add(ScrollPaneFactory.createScrollPane(tableBuilder.getInstanceTable()));
    }

    private JPanel buildSummaryPanel() {
        JPanel summaryInfo = new JPanel();
        summaryInfo.setLayout(new BoxLayout(summaryInfo, BoxLayout.X_AXIS));
        summaryInfo.setAlignmentX(LEFT_ALIGNMENT);

        JLabel minTimeLb = new JLabel(msg("jobExplorerView.fuxiinstance.minTime"));
        JLabel maxTimeLb = new JLabel(msg("jobExplorerView.fuxiinstance.maxTime"));
        JLabel avgTimeLb = new JLabel(msg("jobExplorerView.fuxiinstance.avgTime"));
        JLabel planCpuLb = new JLabel(msg("jobExplorerView.fuxiinstance.planCpu"));
        JLabel planMemLb = new JLabel(msg("jobExplorerView.fuxiinstance.planMem"));

        // Each getter returns "N/A" when the cost-time stats or that figure are missing.
        minTimeValueLb = new JLabel(getMinInstTime());
        maxTimeValueLb = new JLabel(getMaxInstTime());
        avgTimeValueLb = new JLabel(getAvgInstTime());
        planCpuValueLb = new JLabel(InstanceUtil.getCostCpu(data.getPlanCpu()));
        planMemValueLb = new JLabel(InstanceUtil.getCostMem(data.getPlanMem()));

        addKeyValue(summaryInfo, avgTimeLb, avgTimeValueLb);
        summaryInfo.add(Box.createHorizontalStrut(20));
        addKeyValue(summaryInfo, minTimeLb, minTimeValueLb);
        summaryInfo.add(Box.createHorizontalStrut(20));
        addKeyValue(summaryInfo, maxTimeLb, maxTimeValueLb);
        summaryInfo.add(Box.createHorizontalStrut(20));
        addKeyValue(summaryInfo, planCpuLb, planCpuValueLb);
        summaryInfo.add(Box.createHorizontalStrut(20));
        addKeyValue(summaryInfo, planMemLb, planMemValueLb);

        summaryInfo.add(Box.createHorizontalGlue());

        // Editable so the user can type search text; changes to that text reach useSearchFilter
        // through the document listener added in initListeners.
        filterSelector = new JComboBox(COMBO_ITEM);
        filterSelector.setEditable(true);
        filterSelector.setAlignmentX(LEFT_ALIGNMENT);
        // Runs before initListeners has registered anything, so this default selection fires no
        // filter action.
        filterSelector.setSelectedIndex(0);
        summaryInfo.add(filterSelector);

        // Caps the height at the preferred height so the vertical BoxLayout gives spare space to
        // the table and not to this row.
        summaryInfo.setMaximumSize(new Dimension(
                summaryInfo.getMaximumSize().width,
                (int) summaryInfo.getPreferredSize().getHeight()));
        return summaryInfo;
    }

    /**
     * Only the average is cached, because the long-tail filter needs it as a number, not as label
     * text.
     */
    private void calcAvgTime(FuxiTask fuxiTask) {
        IOStatusInfo costTimeInfo = fuxiTask.getCostTimeStats();
        if (costTimeInfo != null && costTimeInfo.getAvg() != null) {
            avgTimeCost = costTimeInfo.getAvg();
        } else {
            avgTimeCost = 10000;
        }
    }

    /**
     * Shows the raw stored number without unit formatting, e.g. an average of 42 becomes the text
     * "42".
     */
    private String getAvgInstTime() {
        String avgCost = "N/A";
        IOStatusInfo costTimeInfo = data.getCostTimeStats();
        if (null != costTimeInfo && costTimeInfo.getAvg() != null) {
            avgCost = String.valueOf(costTimeInfo.getAvg());
        }
        return avgCost;
    }

    private String getMaxInstTime() {
        String maxCost = "N/A";
        IOStatusInfo costTimeInfo = data.getCostTimeStats();
        if (null != costTimeInfo && costTimeInfo.getMax() != null) {
            maxCost = String.valueOf(costTimeInfo.getMax());
        }
        return maxCost;
    }

    private String getMinInstTime() {
        String minCost = "N/A";
        IOStatusInfo costTimeInfo = data.getCostTimeStats();
        if (null != costTimeInfo && costTimeInfo.getMin() != null) {
            minCost = String.valueOf(costTimeInfo.getMin());
        }
        return minCost;
    }

    /**
     * Bolds the key while keeping its other style bits, and copies each label's current text into
     * its tooltip so truncated text can still be read.
     */
    private void addKeyValue(JPanel panel, JLabel key, JLabel value) {
        Font font = new Font(key.getFont().getName(), key.getFont().getStyle() | Font.BOLD,
                key.getFont().getSize());
        key.setFont(font);
        key.setAlignmentX(LEFT_ALIGNMENT);
        key.setToolTipText(key.getText());
        value.setAlignmentX(LEFT_ALIGNMENT);
        value.setToolTipText(value.getText());
        panel.add(key);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(value);
    }

    private void initListeners() {
        // Resetting first keeps filters from stacking; a typed string is not a FilterItem, so
        // pressing enter on it only resets the model.
        filterSelector.addActionListener(e -> {
            tableBuilder.resetInstanceTableModel();
            Object selected = filterSelector.getSelectedItem();
            if (selected instanceof FilterItem) {
                ((FilterItem)selected).performSelected();
            }
        });

        // A press on any child of the combo, including the editor text field, opens the list, so
        // clicking to type still shows the presets.
        Arrays.stream(filterSelector.getComponents()).forEach(component -> {
            component.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    FuxiTaskPane.this.filterSelector.showPopup();
                }
            });
        });

        // Assumes the editor component is a JTextComponent, as it is for the default combo editor.
        JTextComponent textEditor = (JTextComponent) filterSelector.getEditor().getEditorComponent();
        // All three document events go to the same handler, which rereads the whole text each
        // time.
        textEditor.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                FuxiTaskPane.this.useSearchFilter(e);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                FuxiTaskPane.this.useSearchFilter(e);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                FuxiTaskPane.this.useSearchFilter(e);
            }
        });
    }

    /**
     * A null filter shows every row of whatever model is currently installed.
     */
    private void clearFilters() {
        tableBuilder.setRowFilter(null);
    }

    /**
     * Swaps in a different model instead of filtering: four rows for the earliest and latest
     * finished instance and the smallest and largest latency.
     */
    private void useSmartFilter() {
        if (null == smartFilterTableModel) {
            Vector<Vector<Object>> filterResult = tableBuilder.getData().stream().collect(
                    new SmartFilterCollector(tableBuilder));
            smartFilterTableModel = new DefaultTableModel(filterResult,
                    FuxiInstanceTableBuilder.INSTANCE_COLUMNS);
        }

        tableBuilder.setInstanceTableModel(smartFilterTableModel);
    }

    private void useFailedFilter() {
        // Keeps rows whose status cell equals the given text ignoring case.
        tableBuilder.setRowFilter(
                new StatusRowFilter(tableBuilder.STATUS_IDX, "FAILED"));
    }

    private void useTerminatedFilter() {
        tableBuilder.setRowFilter(
                new StatusRowFilter(tableBuilder.STATUS_IDX, "TERMINATED"));
    }

    private void useLongTailFilter() {
        if (null == longTailsFilter) {
            longTailsFilter = new LongTailsFilter(tableBuilder.LATENCY_IDX, avgTimeCost);
        }
        // Shows rows whose latency text sorts after twice the average; see LongTailsFilter.
        tableBuilder.setRowFilter(longTailsFilter);
    }

    private void useSearchFilter(DocumentEvent e) {
        try {
            String searchTxt = e.getDocument()
                    .getText(0, e.getDocument().getLength());
            if (StringUtil.isNotBlank(searchTxt)) {
                // Text equal to a filter item name comes from selecting that item, not from typing
                for (int i=0; i < filterSelector.getModel().getSize(); i++) {
                    Object item = filterSelector.getModel().getElementAt(i);
                    if (item.toString().equals(searchTxt)) {
                        return;
                    }
                }
                // The typed text goes into the regex unchanged, so its regex characters keep their
                // meaning, e.g. "10.0" also matches a cell containing "1020".
                tableBuilder.resetInstanceTableModel();
                tableBuilder.setRowFilter(
                        RowFilter.regexFilter(".*" + searchTxt + ".*", tableBuilder.INST_ID_IDX,
                                tableBuilder.IP_IDX, tableBuilder.PATH_IDX));
            } else {
                tableBuilder.resetInstanceTableModel();
                clearFilters();
            }
        } catch (BadLocationException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Refreshes this pane in place from a newer snapshot of the same task.
     */
    public void updateData(FuxiTask fuxiTask) {
        data = fuxiTask;
        calcAvgTime(fuxiTask);

        minTimeValueLb.setText(getMinInstTime());
        maxTimeValueLb.setText(getMaxInstTime());
        avgTimeValueLb.setText(getAvgInstTime());
        planCpuValueLb.setText(InstanceUtil.getCostCpu(data.getPlanCpu()));
        planMemValueLb.setText(InstanceUtil.getCostMem(data.getPlanMem()));

        JTable instanceTable = tableBuilder.getInstanceTable();
        // The view index is saved before the rebuild so the selection can be restored by position.
        int row = instanceTable.getSelectedRow();

        tableBuilder.buildInstanceTable(fuxiTask);
        // Dropping the cache forces useSmartFilter to recompute from the rebuilt rows.
        smartFilterTableModel = null;
        // Identity check against the smart item; in that case the summary model is rebuilt and
        // reinstalled right away.
        if (filterSelector.getSelectedItem() == COMBO_ITEM[1]) {
            useSmartFilter();
        }
        // Restores the same position only while it is still in range, which need not be the same
        // instance after a rebuild.
        if (row >= 0 && row < instanceTable.getRowCount()) {
            instanceTable.setRowSelectionInterval(row, row);
        }
    }

    /**
     * Selecting index 0 makes the combo listener reset the model and clear filters, so every
     * instance row is in the model before the scan.
     */
    public void selectFuxiInstRow(String instId) {
        filterSelector.setSelectedIndex(0);
        JTable instanceTable = tableBuilder.getInstanceTable();
        int rowCount = instanceTable.getModel().getRowCount();
        for (int i = 0; i < rowCount; i++) {
            if (instanceTable.getModel()
                    .getValueAt(i, tableBuilder.INST_ID_IDX).toString().equals(instId)) {
                // Model and view order can differ under sorting, so the matched model index is
                // converted before selecting.
                int tableRow = instanceTable.convertRowIndexToView(i);
                instanceTable.setRowSelectionInterval(tableRow, tableRow);
                // Scrolls to column 1 of the matched row; the loop does not stop, so with
                // duplicate ids the last match ends up selected.
                Rectangle rect = instanceTable.getCellRect(tableRow, 1, true);
                if (null != rect) {
                    instanceTable.scrollRectToVisible(rect);
                }
            }
        }
    }

    /**
     * Clears any row filter; the label comes from the message bundle like the other presets.
     */
    private class ShowAllItem implements FilterItem {

        @Override
        public void performSelected() {
            clearFilters();
        }

        @Override
        public String toString() {
            return msg("jobExplorerView.fuxiinstance.filter.all");
        }
    }

    /**
     * Installs the four-row summary model instead of a row filter.
     */
    private class SmartFilterItem implements FilterItem {

        @Override
        public void performSelected() {
            useSmartFilter();
        }

        @Override
        public String toString() {
            return msg("jobExplorerView.fuxiinstance.filter.smart");
        }
    }

    /**
     * Filters by the FAILED status text.
     */
    private class FailedItem implements FilterItem {

        @Override
        public void performSelected() {
            useFailedFilter();
        }

        @Override
        public String toString() {
            return msg("jobExplorerView.fuxiinstance.filter.failed");
        }
    }

    /**
     * Filters by the TERMINATED status text.
     */
    private class TerminatedItem implements FilterItem {

        @Override
        public void performSelected() {
            useTerminatedFilter();
        }

        @Override
        public String toString() {
            return msg("jobExplorerView.fuxiinstance.filter.terminated");
        }
    }

    /**
     * Filters rows whose latency is above twice the average.
     */
    private class LongTailItem implements FilterItem {

        @Override
        public void performSelected() {
            useLongTailFilter();
        }

        @Override
        public String toString() {
            return msg("jobExplorerView.fuxiinstance.filter.longTail");
        }
    }

    /**
     * Stream accumulator that tracks four rows, earliest and latest end time and smallest and
     * largest latency, comparing cell text as strings; e.g. latency "00:00:09" beats "00:00:10" as
     * smallest because "09" sorts before "10".
     */
    private static class MidContainer implements Consumer<Vector<Object>> {
        private FuxiInstanceTableBuilder tableBuilder;

        Vector<Object> firstTerminated;
        Vector<Object> lastTerminated;
        Vector<Object> smallestLatency;
        Vector<Object> largestLatency;

        boolean presented = false;

        public MidContainer(FuxiInstanceTableBuilder tableBuilder) {
            this.tableBuilder = tableBuilder;
        }

        @Override
        public void accept(Vector<Object> data) {
            // Null rows and rows whose size differs from the column list are ignored.
            if (data == null || data.size() != tableBuilder.INSTANCE_COLUMNS.size()) {
                return;
            }
            if (presented) {
                // Rows without an end time never take part, not even in the latency comparisons.
                if (data.get(tableBuilder.END_TIME_IDX).equals(INVALID_VALUE)) {
                    return;
                }
                if (firstTerminated.get(tableBuilder.END_TIME_IDX).toString()
                        .compareTo(data.get(tableBuilder.END_TIME_IDX).toString()) > 0) {
                    firstTerminated = data;
                }
                if (lastTerminated.get(tableBuilder.END_TIME_IDX).toString()
                        .compareTo(data.get(tableBuilder.END_TIME_IDX).toString()) < 0) {
                    lastTerminated = data;
                }
                String smallLatency = smallestLatency.get(tableBuilder.LATENCY_IDX).toString();
                String curLatency = data.get(tableBuilder.LATENCY_IDX).toString();
                // Latency comparisons skip any side equal to the placeholder.
                if (!smallLatency.equals(INVALID_VALUE) && !curLatency.equals(INVALID_VALUE)
                        && smallLatency.compareTo(curLatency) > 0) {
                    smallestLatency = data;
                }
                String largeLatency = largestLatency.get(tableBuilder.LATENCY_IDX).toString();
                if (!largeLatency.equals(INVALID_VALUE) && !curLatency.equals(INVALID_VALUE)
                        && largeLatency.compareTo(curLatency) < 0) {
                    largestLatency = data;
                }
            } else {
                // The first row with a real end time seeds all four extremes at once.
                if (data.get(tableBuilder.END_TIME_IDX).equals(INVALID_VALUE)) {
                    return;
                }
                largestLatency = smallestLatency = lastTerminated = firstTerminated = data;
                presented = true;
            }
        }
    }

    /**
     * Reduces the builder's rows to four labelled summary rows through MidContainer.
     */
    private static class SmartFilterCollector
            implements Collector<Vector<Object>, MidContainer, Vector> {
        private Supplier<MidContainer> supplier;
        private BiConsumer<MidContainer, Vector<Object>> accumulator;
        private BinaryOperator<MidContainer> combiner;
        private Function<MidContainer, Vector> finisher;

        public SmartFilterCollector(FuxiInstanceTableBuilder tableBuilder) {
            supplier = () -> new MidContainer(tableBuilder);
            accumulator = MidContainer::accept;
            // Feeding a's four extremes into b is enough, because the extremes of the merged rows
            // are among the extremes of each part; b is returned.
            combiner = (a, b) -> {
                if (a.presented) {
                    b.accept(a.firstTerminated);
                    b.accept(a.largestLatency);
                    b.accept(a.lastTerminated);
                    b.accept(a.smallestLatency);
                }
                return b;
            };
            // Each output row keeps every column but the first, which becomes a label in place of
            // the instance id; when no row had an end time the result is empty.
            finisher = a -> {
                Vector<Vector<Object>> result = new Vector<>();
                if (a.presented) {
                    Vector<Object> firstTermRow = new Vector<>();
                    firstTermRow.add(msg("jobExplorerView.fuxiinstance.filter.firstTerm"));
                    firstTermRow.addAll(a.firstTerminated.subList(1, a.firstTerminated.size()));
                    result.add(firstTermRow);

                    Vector<Object> lastTermRow = new Vector<>();
                    lastTermRow.add(msg("jobExplorerView.fuxiinstance.filter.lastTerm"));
                    lastTermRow.addAll(a.lastTerminated.subList(1, a.lastTerminated.size()));
                    result.add(lastTermRow);

                    Vector<Object> smallestRow = new Vector<>();
                    smallestRow.add(msg("jobExplorerView.fuxiinstance.filter.smallLatency"));
                    smallestRow.addAll(a.smallestLatency.subList(1, a.smallestLatency.size()));
                    result.add(smallestRow);

                    Vector<Object> largestRow = new Vector<>();
                    largestRow.add(msg("jobExplorerView.fuxiinstance.filter.largeLatency"));
                    largestRow.addAll(a.largestLatency.subList(1, a.largestLatency.size()));
                    result.add(largestRow);
                }
                return result;
            };
        }

        @Override
        public Supplier<MidContainer> supplier() {
            return supplier;
        }

        @Override
        public BiConsumer<MidContainer, Vector<Object>> accumulator() {
            return accumulator;
        }

        @Override
        public BinaryOperator<MidContainer> combiner() {
            return combiner;
        }

        @Override
        public Function<MidContainer, Vector> finisher() {
            return finisher;
        }

        @Override
        public Set<Characteristics> characteristics() {
            // With no characteristics the finisher is always applied and the collection is not
            // treated as concurrent.
            return Collections.emptySet();
        }
    }

    /**
     * Uses the entry's string form of the status cell, so the match works whatever type the cell
     * holds.
     */
    private static class StatusRowFilter extends RowFilter<Object, Object> {
        private String filterStr;
        private int statusIdx;

        public StatusRowFilter(int statusIdx, String status) {
            filterStr = status;
            this.statusIdx = statusIdx;
        }

        @Override
        public boolean include(Entry<? extends Object, ? extends Object> entry) {
            String status = entry.getStringValue(this.statusIdx);
            return status.equalsIgnoreCase(filterStr);
        }

    }

    /**
     * The threshold is formatted as HH:mm:ss and compared as text with the latency cell.
     */
    private static class LongTailsFilter extends RowFilter<Object, Object> {
        private String threshold;
        private int latencyIdx;

        public LongTailsFilter(int latencyIdx, long avgLatency) {
            // Rows whose latency text sorts after twice the average duration count as long tails
            threshold = DurationFormatUtils.formatDuration(
                    2 * avgLatency * 1000, "HH:mm:ss");
            // Passing avgLatency times 1000 to formatDuration treats it as seconds, e.g. an
            // average of 300 gives "00:10:00", so "00:12:05" is included; the 10000 default gives
            // "05:33:20".
            this.latencyIdx = latencyIdx;
        }

        @Override
        public boolean include(Entry<? extends Object, ? extends Object> entry) {
            // The latency cell must hold a String; a null cell is excluded.
            String latency = (String) entry.getValue(this.latencyIdx);
            if (null != latency) {
                return latency.compareTo(threshold) > 0;
            }
            return false;
        }
    }

    /**
     * Orders table cells by the number their text starts with; cells without one come first.
     */
    public static class DoubleComparator implements java.util.Comparator<Object> {
        /**
         * Reads an optional minus sign, digits and an optional fraction after leading spaces, e.g.
         * "12.5 s" gives 12.5 while "-" or "abc" gives null; the pattern is compiled on each call.
         */
        static Double number(Object cell) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\s*-?\\d+(\\.\\d+)?")
                    .matcher(String.valueOf(cell));
            return m.find() ? Double.valueOf(m.group().trim()) : null;
        }

        @Override
        public int compare(Object a, Object b) {
            Double x = number(a);
            Double y = number(b);
            // Cells without a number sort before numbered ones, and two such cells count as equal.
            return x == null ? (y == null ? 0 : -1) : (y == null ? 1 : Double.compare(x, y));
        }
    }

    /**
     * Orders table cells by the whole number their text starts with; cells without one come first.
     */
    public static class IntegerComparator implements java.util.Comparator<Object> {
        /**
         * Compares the truncated long values, so "3.9" and "3.1" count as equal.
         */
        @Override
        public int compare(Object a, Object b) {
            Double x = DoubleComparator.number(a);
            Double y = DoubleComparator.number(b);
            return x == null ? (y == null ? 0 : -1)
                    : (y == null ? 1 : Long.compare(x.longValue(), y.longValue()));
        }
    }
}
