/*
 * Defines the columns of the SQL history table and the icon renderer for its status column;
 * SqlHistoryPanel builds a new ListTableModel from COLUMNS for each page it loads. Each column
 * reads one field of a SqlHistory row. The status column turns the stored status string into a
 * TaskStatus and draws it as an icon, with the status name as its tooltip.
 */
package com.aliyun.odps.studio.intellij.script.history;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.job.submit.TaskStatus;
import com.intellij.ui.table.TableView;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.table.IconTableCellRenderer;

import java.util.Date;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.NotNull;

public class SqlHistoryTableView extends TableView<SqlHistory> {
    private static final ColumnInfo<SqlHistory, String> INSTANCE_ID_COLUMN =
            new ColumnInfo<SqlHistory, String>(StudioBundle.msg("sqlHistory.table.instanceId")) {
                @Override
                public String valueOf(SqlHistory sqlHistory) {
                    return sqlHistory.getInstanceId();
                }
            };
    private static final ColumnInfo<SqlHistory, String> PROJECT_NAME_COLUMN =
            new ColumnInfo<SqlHistory, String>(StudioBundle.msg("sqlHistory.table.projectName")) {
                @Override
                public String valueOf(SqlHistory sqlHistory) {
                    // Shows the service project's string form rather than the raw project name.
                    return sqlHistory.getServiceProject().toString();
                }
            };
    private static final ColumnInfo<SqlHistory, Date> START_TIME_COLUMN =
            new ColumnInfo<SqlHistory, Date>(StudioBundle.msg("sqlHistory.table.startTime")) {
                @Override
                public Date valueOf(SqlHistory sqlHistory) {
                    return sqlHistory.getStartTime();
                }
            };
    private static final ColumnInfo<SqlHistory, Date> END_TIME_COLUMN =
            new ColumnInfo<SqlHistory, Date>(StudioBundle.msg("sqlHistory.table.endTime")) {
                @Override
                public Date valueOf(SqlHistory sqlHistory) {
                    return sqlHistory.getEndTime();
                }
            };
    private static final ColumnInfo<SqlHistory, TaskStatus> STATUS_COLUMN =
            new ColumnInfo<SqlHistory, TaskStatus>("") {
                @Override
                public TaskStatus valueOf(SqlHistory sqlHistory) {
                    // Enum valueOf needs the stored string to match a TaskStatus constant exactly;
                    // any other text throws IllegalArgumentException.
                    return TaskStatus.valueOf(sqlHistory.getStatus());
                }

                @Override
                public TableCellRenderer getRenderer(SqlHistory item) {
                    // The renderer is declared later in the class, but it is read here only when a
                    // cell is drawn, after static initialisation has finished.
                    return STATUS_ICON_RENDERER;
                }

                @Override
                public int getWidth(JTable table) {
                    // Fixed width in pixels, just wide enough for the status icon.
                    return 25;
                }
            };
    private static final ColumnInfo<SqlHistory, String> SQL_COLUMN =
            new ColumnInfo<SqlHistory, String>(StudioBundle.msg("sqlHistory.table.sql")) {
                @Override
                public String valueOf(SqlHistory sqlHistory) {
                    return sqlHistory.getSql();
                }
            };
    private static final ColumnInfo<SqlHistory, String> FILE_NAME_COLUMN =
            new ColumnInfo<SqlHistory, String>(StudioBundle.msg("sqlHistory.table.fileName")) {
                @Override
                public String valueOf(SqlHistory sqlHistory) {
                    return sqlHistory.getFileName();
                }
            };

    /**
     * Maps each TaskStatus to one of the studio's status icons.
     */
    private static final TableCellRenderer STATUS_ICON_RENDERER = new IconTableCellRenderer<TaskStatus>() {
        @Override
        protected Icon getIcon(@NotNull TaskStatus value, JTable table, int row) {
            switch (value) {
                case WAITING:
                    return StudioManager.icons().STATUS_WAIT();
                case RUNNING:
                    return StudioManager.icons().STATUS_RUNNING();
                case SUCCESS:
                    return StudioManager.icons().STATUS_SUCCEEDED();
                case FAILED:
                    return StudioManager.icons().STATUS_FAILED();
                case CANCELLED:
                    return StudioManager.icons().STATUS_CANCELLED();
                // Any status without its own case, such as one added to TaskStatus later, gets the
                // unknown icon.
                default:
                    return StudioManager.icons().STATUS_UNKNOWN();
            }
        }

        @Override
        protected void setValue(Object value) {
            super.setValue(value);
            // Clears the text the superclass set, so only the icon is visible in the cell.
            setText("");
            // The status name moves into the tooltip, so hovering shows what the icon means.
            setToolTipText(value.toString());
        }
    };

    /**
     * Array order is the display order, with status first and instance id last. The array must
     * come after the column fields, because static fields initialise in order and an earlier
     * position would store nulls.
     */
    public static final ColumnInfo[] COLUMNS = new ColumnInfo[]{
            STATUS_COLUMN, PROJECT_NAME_COLUMN, FILE_NAME_COLUMN, SQL_COLUMN,
            START_TIME_COLUMN, END_TIME_COLUMN, INSTANCE_ID_COLUMN
    };
}
