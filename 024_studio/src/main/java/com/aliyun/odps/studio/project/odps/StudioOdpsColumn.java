/*
 * Presents a table column to the studio as an entity, either wrapping a metadata Column or built
 * from a bare ColumnType, and records whether it is a partition column, which picks its icon.
 */
package com.aliyun.odps.studio.project.odps;

import com.aliyun.odps.compiler.ColumnType;
import com.aliyun.odps.compiler.meta.Column;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.Prerequisites;

import java.util.Date;

import javax.swing.Icon;

public class StudioOdpsColumn extends StudioOdpsEntityBase implements Column {

    /**
     * Set only by the Column constructor; when it is null, getType falls back to the stored type.
     */
    private Column column;

    private String name;
    private String comment;
    private StudioOdpsType type;
    private boolean isNullable;
    private String defaultValue;

    private boolean partitionColumn;

    public StudioOdpsColumn(Column column, boolean isPartitionColumn) {
        Prerequisites.ensureNotNull(column);
        this.column = column;

        // Name, comment, nullability and default value are copied once, so later changes to the
        // wrapped column show only through getType.
        this.name = column.getName();
        this.comment = column.getComment();
        this.type = StudioOdpsType.typeOf(column.getType());

        this.partitionColumn = isPartitionColumn;
        this.isNullable = column.isNullable();
        this.defaultValue = column.getDefaultValue();
    }

    /**
     * Built this way, column stays null, so getType returns the stored type; comment and default
     * value stay null.
     */
    public StudioOdpsColumn(ColumnType columnType, boolean isPartitionColumn) {

        Prerequisites.ensureNotNull(columnType);

        this.name = columnType.getName();
        this.type = StudioOdpsType.typeOf(columnType.getType());

        this.partitionColumn = isPartitionColumn;
        this.isNullable = columnType.isNullable();
    }

    public boolean isPartitionColumn() {
        return partitionColumn;
    }

    @Override
    public Icon getIcon() {
        // Partition columns get the partition icon; all others get the column icon.
        return partitionColumn ? StudioManager.icons().PARTITION() : StudioManager.icons().COLUMN();
    }

    @Override
    public String getName() {
        return name;
    }

    public Date getLastModifiedTime() {
        return null;
    }

    @Override
    public String getComment() {
        return comment;
    }

    @Override
    public boolean isNullable() {
        return isNullable;
    }

    @Override
    public String getDefaultValue() {
        return defaultValue;
    }

    @Override
    public Type getType() {
        // Reads the wrapped column when there is one, else the stored StudioOdpsType.
        return column == null ? type : column.getType();
    }

    @Override
    public String toString() {
        // Formats as "name :type" using the stored StudioOdpsType, not the wrapped column's type.
        return String.format("%s :%s", name, type);
    }


    public boolean isPartition() {
        return false;
    }
}
