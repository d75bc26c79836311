/*
 * Defines the columns of a job-instance table. Each static ColumnInfo is built through
 * ColumnBuilder, which fixes the row type to InstanceInfo and installs MyTableCellRender as the
 * default renderer. Each column then adds a field name, a sort comparator and, for some columns,
 * its own renderer, a width or a preferred sample string. The renderers are single static objects,
 * so one object paints every cell of each column that uses it. The status header text is chosen
 * once, when the class is initialized, from the job explorer settings.
 */
package com.aliyun.odps.studio.intellij.job;

import com.aliyun.odps.studio.common.InstanceInfo;
import com.aliyun.odps.studio.common.StudioOdpsInfo;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.intellij.component.ui.ColumnInfoBuilder;
import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.aliyun.odps.studio.option.JobExplorerSettings;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.table.IconTableCellRenderer;

import java.awt.Component;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class JobListTableColumns {

    /**
     * Shows an Instant as local date and time with seconds; a null cell shows empty text. The
     * parent's setValue runs first, but an Instant is not a String, so the NoPermission branch
     * never applies here.
     */
    private static final TableCellRenderer TIME_RENDERER = new MyTableCellRender() {
        // One formatter belongs to this renderer and is reused for every cell it paints; it uses
        // the JVM default time zone.
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        @Override
        protected void setValue(Object value) {
            super.setValue(value);
            setText(value == null ? "" : dateFormat.format(Date.from((Instant) value)));
        }
    };

    /**
     * Does not call the parent setValue, so a Duration sets only the text and tooltip assigned
     * below; null clears the text.
     */
    private static final TableCellRenderer DURATION_RENDERER = new MyTableCellRender() {
        @Override
        protected void setValue(Object value) {
            if (value == null) {
                setText("");
            } else if (value instanceof Duration) {
                Duration totalTime = (Duration) value;
                long seconds = totalTime.getSeconds();
                int nano = totalTime.getNano();
                // Splits the duration into whole hours, minutes and seconds; hours have no upper
                // bound, so 100 hours shows as "100". Example: 3725.5 s gives hours 1, mins 2,
                // secs 5 and nano 500,000,000.
                long hours = seconds / 3600;
                long mins = seconds % 3600 / 60;
                long secs = seconds % 60;
                // Pads each part to two digits and adds nano / 1000 after a dot when nano is
                // positive. The example above renders as "01:02:05.500000".
                setText((hours < 10 ? ("0" + hours) : hours) + ":"
                        + (mins < 10 ? ("0" + mins) : mins) + ":"
                        + (secs < 10 ? ("0" + secs) : secs)
                        + (nano > 0 ? ("." + nano / 1000) : "")
                );
                // Spells the duration out with localized units from the bundle. The example gives
                // "1 ", the hour unit, " 2 ", the minutes unit, " 5.500000 " and the seconds unit.
                setToolTipText(
                        (hours > 0 ? hours + " " : "")
                                + (hours > 1 ? IntelliJStudioBundle.get("time.unit.hours") : (hours == 1 ? IntelliJStudioBundle.get("time.unit.hour") : ""))
                                + (mins > 0 ? ((hours > 0 ? " " : "") + mins + " ") : (hours > 0 ? " 0 " : ""))
                                + (mins > 1 ? IntelliJStudioBundle.get("time.unit.minutes") : (mins == 1 || hours > 0 ? IntelliJStudioBundle.get("time.unit.minute") : ""))
                                + (mins > 0 || hours > 0 ? " " : "") + secs + (nano > 0 ? ((secs > 0 ? "." : "0.") + nano / 1000) : "") + " " +
                                (secs > 0 || nano > 0 ? IntelliJStudioBundle.get("time.unit.seconds") : ""));
            }
        }
    };

    /**
     * Maps each status to its icon, with LOADING drawn as the first step icon. A status not listed
     * returns null, which leaves the cell without an icon.
     */
    private static final TableCellRenderer STATUS_ICON_RENDERER = new IconTableCellRenderer<StudioOdpsInfo.Status>() {
        @Nullable
        @Override
        protected Icon getIcon(@NotNull StudioOdpsInfo.Status value, JTable table, int row) {
            switch (value) {
                case WAITING:
                    return StudioManager.icons().STATUS_WAIT();
                case QUEUED:
                    return StudioManager.icons().STATUS_QUEUED();
                case RUNNING:
                    return StudioManager.icons().STATUS_RUNNING();
                case SUCCEEDED:
                    return StudioManager.icons().STATUS_SUCCEEDED();
                case FAILED:
                    return StudioManager.icons().STATUS_FAILED();
                case CANCELLED:
                    return StudioManager.icons().STATUS_CANCELLED();
                case SUSPENDED:
                    return StudioManager.icons().STATUS_SUSPENDED();
                case UNKNOWN:
                    return StudioManager.icons().STATUS_UNKNOWN();
                case LOADING:
                    return StudioManager.icons().STEP_1();
                default:
                    return null;
            }
        }
    };

    /**
     * Ignores the cell value and shows the view row index plus one, so after sorting the numbers
     * still read 1..n from the top.
     */
    private static final TableCellRenderer SEQ_COLUMN_RENDER = new DefaultTableCellRenderer() {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // Runs after the parent call so that the row number replaces the text the parent set
            // from the value.
            setValue(String.valueOf(row + 1));
            return this;
        }
    };

    /**
     * Shows the value as plain text and sets the same tooltip on every cell. It extends
     * DefaultTableCellRenderer directly, so the NoPermission handling is not applied.
     */
    private static final TableCellRenderer METRICS_CELL_RENDERER = new DefaultTableCellRenderer(){
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            setToolTipText(IntelliJStudioBundle.get("job.list.table.cell.metrics.tooltip"));
            return this;
        }
    };

    /**
     * Has an empty header and no field name or comparator; its cells come only from the renderer's
     * row count.
     */
    static ColumnInfo<InstanceInfo, Void> SEQ_COLUMN = new ColumnBuilder<Void>("")
            .withRenderer(SEQ_COLUMN_RENDER)
            .build();

    /**
     * In ICON_ONLY mode the header is empty and only icons identify the column; otherwise it gets
     * the localized title. The setting is read once, at class load.
     */
    static ColumnInfo<InstanceInfo, StudioOdpsInfo.Status> STATUS_COLUMN = new ColumnBuilder<StudioOdpsInfo.Status>(StudioSettingsManager.getInstance().getStudioSettings().jobExplorerSettings.jobStatusColumnIconAndText == JobExplorerSettings.IconAndText.ICON_ONLY ? "" : IntelliJStudioBundle.get("job.list.table.header.status"))
            .fieldName("status")
            .withComparator(Comparator.comparing(InstanceInfo::getStatus))
            .withRenderer(STATUS_ICON_RENDERER)
            .withWidth(25)
            .build();

    static ColumnInfo<InstanceInfo, String> NAME_COLUMN = new ColumnBuilder<String>(IntelliJStudioBundle.get("job.list.table.header.name"))
            .fieldName("name")
            .withComparator(Comparator.comparing(InstanceInfo::getName))
            .build();

    /**
     * Sorts on the submitter's display name rather than on the User object shown in the cell.
     */
    static ColumnInfo<InstanceInfo, StudioOdpsInfo.User> SUBMITTER_COLUMN = new ColumnBuilder<StudioOdpsInfo.User>(IntelliJStudioBundle.get("job.list.table.header.submitter"))
            .fieldName("submitter")
            .withComparator(Comparator.comparing(o -> o.getSubmitter().getDisplayName()))
            .withPreferredString("三个字")
            .build();

    static ColumnInfo<InstanceInfo, String> TYPE_COLUMN = new ColumnBuilder<String>(IntelliJStudioBundle.get("job.list.table.header.type"))
            .fieldName("type")
            .withComparator(Comparator.comparing(InstanceInfo::getType))
            .build();

    /**
     * The value is a String, but sorting uses priorityAsInt, so "9" comes before "10", where
     * string order would put "10" first.
     */
    static ColumnInfo<InstanceInfo, String> PRIORITY_COLUMN = new ColumnBuilder<String>(IntelliJStudioBundle.get("job.list.table.header.priority"))
            .fieldName("priority")
            .withComparator(Comparator.comparingInt(InstanceInfo::priorityAsInt))
            .withPreferredString("00")
            .build();

    /**
     * Sorts numerically through waitingPosAsInt for the same reason as the priority column.
     */
    static ColumnInfo<InstanceInfo, String> WAITING_POSITION_COLUMN = new ColumnBuilder<String>(IntelliJStudioBundle.get("job.list.table.header.waitingPos"))
            .fieldName("waitingPos")
            .withComparator(Comparator.comparingInt(InstanceInfo::waitingPosAsInt))
            .build();

    /**
     * Sorts through progressAsDouble and keeps the same renderer type the builder already
     * installs.
     */
    static ColumnInfo<InstanceInfo, Double> PROGRESS_COLUMN = new ColumnBuilder<Double>(IntelliJStudioBundle.get("job.list.table.header.progress"))
            .fieldName("progress")
            .withComparator(Comparator.comparingDouble(InstanceInfo::progressAsDouble))
            .withRenderer(new MyTableCellRender())
            .build();

    /**
     * Sorts on the natural Instant order and formats cells through the shared time renderer.
     */
    static ColumnInfo<InstanceInfo, Instant> SUBMIT_TIME_COLUMN = new ColumnBuilder<Instant>(IntelliJStudioBundle.get("job.list.table.header.submitTime"))
            .fieldName("submitTime")
            .withComparator(Comparator.comparing(InstanceInfo::getSubmitTime))
            .withRenderer(TIME_RENDERER)
            .build();

    static ColumnInfo<InstanceInfo, Instant> START_TIME_COLUMN = new ColumnBuilder<Instant>(IntelliJStudioBundle.get("job.list.table.header.startTime"))
            .fieldName("startTime")
            .withComparator(Comparator.comparing(InstanceInfo::getStartTime))
            .withRenderer(TIME_RENDERER)
            .withPreferredString("yyyy-mm-dd")
            .build();

    static ColumnInfo<InstanceInfo, Instant> END_TIME_COLUMN = new ColumnBuilder<Instant>(IntelliJStudioBundle.get("job.list.table.header.endTime"))
            .fieldName("endTime")
            .withComparator(Comparator.comparing(InstanceInfo::getEndTime))
            .withRenderer(TIME_RENDERER)
            .build();

    /**
     * Sorts on the natural Duration order; cells use the shared duration renderer.
     */
    static ColumnInfo<InstanceInfo, Duration> RUNTIME_TIME_COLUMN = new ColumnBuilder<Duration>(IntelliJStudioBundle.get("job.list.table.header.runTime"))
            .fieldName("runTimeDuration")
            .withComparator(Comparator.comparing(InstanceInfo::getRunTimeDuration))
            .withRenderer(DURATION_RENDERER)
            .build();

    static ColumnInfo<InstanceInfo, Duration> TOTAL_TIME_COLUMN = new ColumnBuilder<Duration>(IntelliJStudioBundle.get("job.list.table.header.totalTime"))
            .fieldName("totalTimeDuration")
            .withComparator(Comparator.comparing(InstanceInfo::getTotalTimeDuration))
            .withRenderer(DURATION_RENDERER)
            .withPreferredString("HH:mm:ss.xxx")
            .build();

    /**
     * Sorting uses only getQuotaGroupName, not the id named as the backup field.
     */
    static ColumnInfo<InstanceInfo, String> QUOTA_GROUP_COLUMN = new ColumnBuilder<String>(IntelliJStudioBundle.get("job.list.table.header.quotaGroup"))
            .fieldName("quotaGroupName")
            .backupFieldName("quotaGroupId")
            .withComparator(Comparator.comparing(InstanceInfo::getQuotaGroupName))
            .withPreferredString("xxxxxx")
            .build();

    static ColumnInfo<InstanceInfo, String> CLUSTER_NAME_COLUMN = new ColumnBuilder<String>(IntelliJStudioBundle.get("job.list.table.header.cluster"))
            .fieldName("clusterName")
            .withComparator(Comparator.comparing(InstanceInfo::getClusterName))
            .withPreferredString("AYXXXG")
            .build();

    static ColumnInfo<InstanceInfo, String> ID_COLUMN = new ColumnBuilder<String>(IntelliJStudioBundle.get("job.list.table.header.id"))
            .fieldName("id")
            .withComparator(Comparator.comparing(InstanceInfo::getId))
            .withPreferredString("20170808")
            .build();

    /**
     * The cell shows the cpuUsageInfo text, but sorting uses getCurrentCpuUsage, a separate
     * getter. The GPU and memory columns below follow the same pattern.
     */
    static ColumnInfo<InstanceInfo, String> CPU_USAGE_COLUMN = new ColumnBuilder<String>(IntelliJStudioBundle.get("job.list.table.header.cpu"))
            .fieldName("cpuUsageInfo")
            .withComparator(Comparator.comparing(InstanceInfo::getCurrentCpuUsage))
            .withRenderer(METRICS_CELL_RENDERER)
            .build();

    static ColumnInfo<InstanceInfo, String> GPU_USAGE_COLUMN = new ColumnBuilder<String>(IntelliJStudioBundle.get("job.list.table.header.gpu"))
            .fieldName("gpuUsageInfo")
            .withComparator(Comparator.comparing(InstanceInfo::getCurrentGpuUsage))
            .withRenderer(METRICS_CELL_RENDERER)
            .build();

    static ColumnInfo<InstanceInfo, String> MEM_USAGE_COLUMN = new ColumnBuilder<String>(IntelliJStudioBundle.get("job.list.table.header.mem"))
            .fieldName("memoryUsageInfo")
            .withComparator(Comparator.comparing(InstanceInfo::getCurrentMemoryUsage))
            .withRenderer(METRICS_CELL_RENDERER)
            .build();

    static ColumnInfo<InstanceInfo, String> GRAPHIC_MEM_USAGE_COLUMN = new ColumnBuilder<String>(IntelliJStudioBundle.get("job.list.table.header.graphicMem"))
            .fieldName("graphicMemoryUsageInfo")
            .withRenderer(METRICS_CELL_RENDERER)
            .withComparator(Comparator.comparing(InstanceInfo::getCurrentGraphicMemoryUsage))
            .build();

    /**
     * A column that never calls withRenderer keeps the MyTableCellRender set here, unless a later
     * withRenderer call sets another.
     */
    private static class ColumnBuilder<V> extends ColumnInfoBuilder<InstanceInfo, V> {

        ColumnBuilder(String columnInfoName) {
            super(columnInfoName);
            setItemClass(InstanceInfo.class);
            withRenderer(new MyTableCellRender());
        }
    }

    private static class MyTableCellRender extends DefaultTableCellRenderer {
        // Values starting with "NoPermission" show a localized message; the rest of the value becomes the tooltip.
        @Override
        protected void setValue(Object value) {
            // The parent call sets the plain text first; the NoPermission branch then overwrites
            // it. Values that are not strings leave the tooltip as it was. Example:
            // "NoPermission:x" shows the localized message with the tooltip ":x".
            super.setValue(value);
            if (value instanceof String) {
                String value1 = (String) value;
                if (value1.startsWith("NoPermission")) {
                    setText(IntelliJStudioBundle.get("job.error.noPermission"));
                    setToolTipText(value1.substring("NoPermission".length()));
                } else {
                    // Clears the tooltip because this renderer object paints many cells; a tooltip
                    // from an earlier NoPermission cell would otherwise remain on later ones.
                    setToolTipText(null);
                }
            }
        }
    }


}
