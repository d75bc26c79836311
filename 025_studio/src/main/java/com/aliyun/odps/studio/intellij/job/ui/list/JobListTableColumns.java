/*
 * Defines the column set of a job-instance list table. Each static ColumnInfo pulls one value out
 * of an InstanceInfo row, may return a fixed width, and may supply its own renderer and sort
 * comparator. Several columns share one of four static renderers: an enum-to-icon renderer, a
 * TextAndValue renderer, a local-time renderer and a duration renderer. Sorting mostly goes
 * through comparators keyed on plain values, with nulls swapped for placeholders, so the sort
 * order can differ from what a cell shows.
 */
package com.aliyun.odps.studio.intellij.job.ui.list;

import com.aliyun.odps.studio.common.StudioOdpsInfo;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.model.TextAndValue;
import com.aliyun.odps.studio.component.ui.TextValueRenderer;
import com.aliyun.odps.studio.component.util.TeslaUtil;
import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.aliyun.odps.studio.job.info.InstanceInfo;
import com.aliyun.odps.studio.project.odps.Endpoint;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.table.IconTableCellRenderer;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JobListTableColumns {
    /**
     * Placeholder text that the type and priority columns show, and sort by, when the instance has
     * no value.
     */
    public static final String NA = "N/A";

    /**
     * One renderer instance shared by every column whose value is a TextAndValue pair.
     */
    private static final TableCellRenderer TEXT_VALUE_RENDERER = new TextValueRenderer();
    /**
     * Maps each known status to its icon from StudioManager.icons(); any status not listed gets a
     * null icon.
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
                default:
                    return null;
            }
        }
    };
    /**
     * Shows an Instant as month/day and 24-hour time in the JVM default time zone, with no year.
     * Any other value, including null, gives an empty cell.
     */
    private static final TableCellRenderer TIME_RENDERER = new DefaultTableCellRenderer() {
        @Override
        protected void setValue(Object value) {
            // The superclass call runs first so the label's default handling still happens; the
            // text it sets is then replaced below.
            super.setValue(value);
            if (value instanceof Instant) {
                LocalDateTime localDateTime = ((Instant) value).atZone(ZoneId.systemDefault()).toLocalDateTime();
                setText(DateTimeFormatter.ofPattern("MM/dd HH:mm:ss").format(localDateTime));
            } else {
                setText("");
            }
        }
    };

    /**
     * Shows a Duration as zero-padded hours:minutes:seconds, with a spelled-out tooltip whose unit
     * words come from the bundle. A null value clears the text; any other non-Duration value keeps
     * the superclass text.
     */
    private static final TableCellRenderer DURATION_RENDERER = new DefaultTableCellRenderer() {
        @Override
        protected void setValue(Object value) {
            super.setValue(value);
            if (value == null) {
                setText("");
            } else if (value instanceof Duration) {
                Duration totalTime = (Duration) value;
                long seconds = totalTime.getSeconds();
                int nano = totalTime.getNano();
                // Hours are not capped at 24, so a 30-hour job shows as 30:00:00.
                long hours = seconds / (60 * 60);
                long mins = (seconds % (60 * 60)) / 60;
                long secs = seconds % 60;
                // Each part gets a leading zero only when it is below ten. For example, 3725
                // seconds gives hours 1, mins 2, secs 5 and the text 01:02:05.
                setText((hours < 10 ? "0" + hours : hours) + ":"
                        + (mins < 10 ? "0" + mins : mins) + ":"
                        + (secs < 10 ? "0" + secs : secs));
                // For 3725.5 seconds this builds "1 " plus the hour word, then " 2 " plus the
                // minutes word, then " 5.500000 " plus the seconds word. The fraction is nano /
                // 1000, printed without padding. For exactly 45 seconds only "45 " and the seconds
                // word remain. When hours > 0 and mins is 0, " 0 " and the singular minute word
                // are still written.
                setToolTipText((hours > 0 ? (hours + " ") : "") +
                        (hours > 1 ? IntelliJStudioBundle.get("time.unit.hours") : (hours == 1 ? IntelliJStudioBundle
                                .get("time.unit.hour") : "")) +
                        (mins > 0 ? ((hours > 0 ? " " : "") + mins + " ") : (hours > 0 ? " 0 " : "")) +
                        (mins > 1 ? IntelliJStudioBundle.get("time.unit.minutes") : (mins == 1 || hours > 0 ? IntelliJStudioBundle.get("time.unit.minute") : "")) +
                        ((mins > 0 || hours > 0) ? " " : "") +
                        secs + (nano > 0 ? ((secs > 0 ? "." : "0.") + nano / 1000) : "") + " " +
                        ((secs > 0 || nano > 0) ? IntelliJStudioBundle.get("time.unit.seconds") : ""));
            }
        }
    };

    /**
     * Has an empty header and a fixed 25-wide column that holds only the status icon. No
     * comparator is overridden here.
     */
    static final ColumnInfo<InstanceInfo, StudioOdpsInfo.Status> STATUS_COLUMN = new ColumnInfo<InstanceInfo, StudioOdpsInfo.Status>("") {
        @Override
        public StudioOdpsInfo.Status valueOf(InstanceInfo info) {
            return info.getStatus();
        }

        @Override
        public TableCellRenderer getRenderer(InstanceInfo instance) {
            return STATUS_ICON_RENDERER;
        }

        @Override
        public int getWidth(JTable table) {
            return 25;
        }
    };

    /**
     * The shown text is the instance name, or the id when the name is null. The paired value
     * always holds the id line, and also a name line when there is a name. Sorting uses the same
     * text that is shown.
     */
    static final ColumnInfo<InstanceInfo, TextAndValue> NAME_COLUMN = new ColumnInfo<InstanceInfo, TextAndValue>(
            IntelliJStudioBundle.get("job.list.table.header.name")) {
        @Override
        public TextAndValue valueOf(InstanceInfo info) {
            String value = "id : " + info.getId();
            if (info.getName() != null) {
                value += ("\nname: " + info.getName());
            }
            return new TextAndValue(getPresentation(info), value);
        }

        @Override
        public TableCellRenderer getRenderer(InstanceInfo info) {
            return TEXT_VALUE_RENDERER;
        }

        @Override
        public Comparator<InstanceInfo> getComparator() {
            return Comparator.comparing(this::getPresentation);
        }

        private String getPresentation(InstanceInfo info) {
            return info.getName() == null ? info.getId() : info.getName();
        }
    };

    /**
     * Returns null when there is no submitter. With a display name, that name is shown and the
     * paired value holds both account and name. Without one, only the account name is used.
     */
    static final ColumnInfo<InstanceInfo, TextAndValue> SUBMITTER_COLUMN = new ColumnInfo<InstanceInfo,
            TextAndValue>(
            IntelliJStudioBundle.get("job.list.table.header.submitter")) {
        @Override
        public TextAndValue valueOf(InstanceInfo info) {
            if (info.getSubmitter() != null) {
                String displayName = info.getSubmitter().getDisplayName();
                if (displayName != null) {
                    String value = "account: " + info.getSubmitter().getAccountName() + "\n" + "name: " +
                            displayName;
                    return new TextAndValue(displayName, value);
                }
                return new TextAndValue(info.getSubmitter().getAccountName());
            }
            return null;
        }

        @Override
        public TableCellRenderer getRenderer(InstanceInfo info) {
            return TEXT_VALUE_RENDERER;
        }

        @Override
        public Comparator<InstanceInfo> getComparator() {
            // Sorts by account name, not by the display name that may be shown, and treats a
            // missing submitter as an empty string, so such rows sort first in ascending order.
            return Comparator.comparing(info -> {
                if (info.getSubmitter() != null) {
                    return info.getSubmitter().getAccountName();
                }
                return "";
            });
        }
    };

    /**
     * Shows the type, or NA, and pairs it with the instance's error message. The error message is
     * also the paired value in the priority column.
     */
    static final ColumnInfo<InstanceInfo, TextAndValue> TYPE_COLUMN = new ColumnInfo<InstanceInfo, TextAndValue>(
            IntelliJStudioBundle.get("job.list.table.header.type")) {
        @Override
        public TextAndValue valueOf(InstanceInfo info) {
            return new TextAndValue(getPresentation(info), info.getErrMsg());
        }

        @Override
        public TableCellRenderer getRenderer(InstanceInfo instanceInfo) {
            return TEXT_VALUE_RENDERER;
        }

        @Override
        public Comparator<InstanceInfo> getComparator() {
            return Comparator.comparing(this::getPresentation);
        }

        @Override
        public int getWidth(JTable table) {
            return 80;
        }

        private String getPresentation(InstanceInfo info) {
            // Null type becomes NA, so the comparator never compares a null key.
            return info.getType() == null ? NA : info.getType();
        }
    };

    static final ColumnInfo<InstanceInfo, TextAndValue> PRIORITY_COLUMN = new ColumnInfo<InstanceInfo, TextAndValue>(
            IntelliJStudioBundle.get("job.list.table.header.priority")) {
        @Override
        public TextAndValue valueOf(InstanceInfo info) {
            return new TextAndValue(getPresentation(info), info.getErrMsg());
        }

        @Override
        public TableCellRenderer getRenderer(InstanceInfo instanceInfo) {
            return TEXT_VALUE_RENDERER;
        }

        @Override
        public Comparator<InstanceInfo> getComparator() {
            return Comparator.comparing(this::getPresentation);
        }

        @Override
        public int getWidth(JTable table) {
            return 50;
        }

        // The priority is turned into a string for both display and sorting, so the comparison
        // here is on strings.
        private String getPresentation(InstanceInfo info) {
            return info.getPriority() == null ? NA : String.valueOf(info.getPriority());
        }
    };

    /**
     * No renderer is overridden, so the table's default renderer shows the Integer.
     */
    static final ColumnInfo<InstanceInfo, Integer> WAITING_POSITION_COLUMN = new ColumnInfo<InstanceInfo, Integer>(
            IntelliJStudioBundle.get("job.list.table.header.waitingPos")) {
        @Override
        public Integer valueOf(InstanceInfo info) {
            return info.getWaitingPos();
        }

        @Override
        public int getWidth(JTable table) {
            return 50;
        }

        @Override
        public Comparator<InstanceInfo> getComparator() {
            // A missing waiting position is treated as Integer.MAX_VALUE, so rows without one sort
            // after all queued rows when ascending.
            return Comparator.comparing(info -> info.getWaitingPos() == null ? Integer.MAX_VALUE : info
                    .getWaitingPos());
        }
    };

    static final ColumnInfo<InstanceInfo, String> PROGRESS_COLUMN = new ColumnInfo<InstanceInfo, String>(
            IntelliJStudioBundle.get("job.list.table.header.progress")) {
        @Override
        public String valueOf(InstanceInfo info) {
            // Null, zero and negative progress all show as "0" with no percent sign.
            if (info.getProgress() == null || info.getProgress() <= 0) {
                return "0";
            } else {
                // Progress is read as a fraction and rounded to a whole percent. For example,
                // 0.456 gives 45.6 and is shown as 46%.
                return String.format("%.0f", info.getProgress() * 100) + "%";
            }
        }

        @Override
        public int getWidth(JTable table) {
            return 50;
        }

        @Override
        public Comparator<InstanceInfo> getComparator() {
            // Null progress sorts as 0.0, next to rows with zero progress.
            return Comparator.comparing(info -> info.getProgress() == null ? 0.0 : info.getProgress());
        }
    };

    static final ColumnInfo<InstanceInfo, Instant> SUBMIT_TIME_COLUMN = new ColumnInfo<InstanceInfo, Instant>(
            IntelliJStudioBundle.get("job.list.table.header.submitTime")) {
        @Override
        public Instant valueOf(InstanceInfo info) {
            return info.getSubmitTime();
        }

        @Override
        public TableCellRenderer getRenderer(InstanceInfo info) {
            return TIME_RENDERER;
        }

        @Override
        public int getWidth(JTable table) {
            return 125;
        }

        @Override
        public Comparator<InstanceInfo> getComparator() {
            // Compares the raw submit Instants, so the order is by the actual time, not by the
            // MM/dd text shown.
            return Comparator.comparing(InstanceInfo::getSubmitTime);
        }
    };

    static final ColumnInfo<InstanceInfo, Instant> END_TIME_COLUMN = new ColumnInfo<InstanceInfo, Instant>(
            IntelliJStudioBundle.get("job.list.table.header.endTime")) {
        @Override
        public Instant valueOf(InstanceInfo instanceInfo) {
            return instanceInfo.getEndTime();
        }

        @Override
        public TableCellRenderer getRenderer(InstanceInfo instanceInfo) {
            return TIME_RENDERER;
        }

        @Override
        public int getWidth(JTable table) {
            return 125;
        }

        @Override
        public Comparator<InstanceInfo> getComparator() {
            // A missing end time is replaced by the current instant each time the comparator runs,
            // so unfinished jobs sort as if they ended now, after every finished job in ascending
            // order.
            return Comparator.comparing(info -> info.getEndTime() == null ? Instant.now() : info.getEndTime());
        }
    };

    /**
     * The value comes from getTotalTimeDuration and is drawn by the duration renderer above.
     * Sorting compares the Duration values directly.
     */
    static final ColumnInfo<InstanceInfo, Duration> TOTAL_TIME_COLUMN = new ColumnInfo<InstanceInfo, Duration>(
            IntelliJStudioBundle.get("job.list.table.header.totalTime")) {
        @Override
        public Duration valueOf(InstanceInfo instanceInfo) {
            return instanceInfo.getTotalTimeDuration();
        }

        @Override
        public TableCellRenderer getRenderer(InstanceInfo instanceInfo) {
            return DURATION_RENDERER;
        }

        @Override
        public int getWidth(JTable table) {
            return 75;
        }

        @Override
        public Comparator<InstanceInfo> getComparator() {
            return Comparator.comparing(InstanceInfo::getTotalTimeDuration);
        }
    };

    /**
     * For an endpoint that Endpoint.isAliProd accepts, and with a quota group id present, the cell
     * becomes an HTML anchor. The anchor's href is the URL that TeslaUtil.getQuotaGroupUrl builds
     * from the cluster, quota group and project, and its text is the id. In every other case the
     * raw id is returned, which may be null.
     */
    static final ColumnInfo<InstanceInfo, String> QUOTA_GROUP_COLUMN = new ColumnInfo<InstanceInfo, String>(
            IntelliJStudioBundle.get("job.list.table.header.quotaGroup")) {
        @Override
        public String valueOf(InstanceInfo info) {
            if (Endpoint.isAliProd(info.getEndpoint())) {
                if (info.getQuotaGroupId() != null) {
                    String url = TeslaUtil.getQuotaGroupUrl(info.getClusterName(), info.getQuotaGroupId(), info
                            .getProjectName());
                    return String.format("<html><a href=\"%s\">%s</a></html>", url, info.getQuotaGroupId());
                }
            }
            return info.getQuotaGroupId();
        }

        @Override
        public int getWidth(JTable table) {
            return 50;
        }

        @Override
        public Comparator<InstanceInfo> getComparator() {
            // Sorting uses the plain id, with null as an empty string, so the HTML wrapping has no
            // effect on the order.
            return Comparator.comparing(info -> info.getQuotaGroupId() == null ? "" : info.getQuotaGroupId());
        }
    };

    static final ColumnInfo<InstanceInfo, String> CLUSTER_NAME_COLUMN = new ColumnInfo<InstanceInfo, String>(
            IntelliJStudioBundle.get("job.list.table.header.cluster")) {
        @Override
        public String valueOf(InstanceInfo instanceInfo) {
            return instanceInfo.getClusterName();
        }

        @Override
        public Comparator<InstanceInfo> getComparator() {
            // A null cluster name sorts as an empty string.
            return Comparator.comparing(info -> info.getClusterName() == null ? "" : info.getClusterName());
        }
    };

    /**
     * Shows the current CPU/GPU usage text, with the detailed info as the paired value. The
     * comparator instead keys on getCpuAndGpuUsage, so the order follows that getter rather than
     * the shown text.
     */
    static final ColumnInfo<InstanceInfo, TextAndValue> CPU_GPU_COLUMN = new ColumnInfo<InstanceInfo, TextAndValue>
            (IntelliJStudioBundle.get("job.list.table.header.cpuAndGpu")) {
        @Override
        public TextAndValue valueOf(InstanceInfo instanceInfo) {
            return new TextAndValue(instanceInfo.getCpuAndGpuCurrentUsage(), instanceInfo.getCpuAndGpuInfo());
        }

        @Override
        public TableCellRenderer getRenderer(InstanceInfo instanceInfo) {
            return TEXT_VALUE_RENDERER;
        }

        @Override
        public Comparator<InstanceInfo> getComparator() {
            return Comparator.comparing(InstanceInfo::getCpuAndGpuUsage);
        }
    };

    /**
     * Built the same way as the CPU/GPU column: current memory and graphics usage is shown, detail
     * info is paired with it, and sorting uses the separate getMemAndGraphUsage value.
     */
    static final ColumnInfo<InstanceInfo, TextAndValue> MEM_GRAPHIC_COLUMN = new ColumnInfo<InstanceInfo,
            TextAndValue>(
            IntelliJStudioBundle.get("job.list.table.header.memAndGraph")) {
        @Override
        public TextAndValue valueOf(InstanceInfo instanceInfo) {
            return new TextAndValue(instanceInfo.getMemAndGraphicCurrentUsage(), instanceInfo.getMemAndGraphicInfo());
        }

        @Override
        public TableCellRenderer getRenderer(InstanceInfo instanceInfo) {
            return TEXT_VALUE_RENDERER;
        }

        @Override
        public Comparator<InstanceInfo> getComparator() {
            return Comparator.comparing(InstanceInfo::getMemAndGraphUsage);
        }
    };

}
