/*
 * Describes one column of a local-run data set: its source qualifier, name, type, comment,
 * position and kind (normal, partition or attachment). It converts to and from the SDK Column and
 * a protobuf column description. Equality and hashing use only the source and the column name, so
 * two metas that differ only in type, comment, index or kind count as the same column.
 */
package com.aliyun.odps.sqltask.dependency.localrun.model;

import alsario.odps.ColumnDescriptionProtos;

import com.aliyun.odps.Column;
import com.aliyun.odps.sqltask.localrun.operation.util.LocalRunUtils;
import com.aliyun.odps.type.TypeInfo;
import com.aliyun.odps.type.TypeInfoParser;

import java.util.Objects;

public class ColumnMeta {
    /**
     * Kind of column; DataRow keeps each kind in its own value list.
     */
    public static enum ColumnType {
        Normal,
        Partition,
        Attachment
    }

    public String from;
    public String colName;
    public TypeInfo typeInfo;
    public String comment;
    public int index;
    public ColumnType colType = ColumnType.Normal;

    @Deprecated
    public ColumnMeta() {
    }

    public ColumnMeta(String colName, TypeInfo typeInfo) {
        this(null, colName, typeInfo);
    }

    public ColumnMeta(String from, String colName) {
        // The type falls back to LocalRunUtils.defaultTypeInfo when only source and name are
        // known.
        this(from, colName, LocalRunUtils.defaultTypeInfo);
    }

    public ColumnMeta(String from, String colName, TypeInfo typeInfo) {
        this.from = from;
        this.colName = colName;
        this.typeInfo = typeInfo;
    }

    @Override
    public int hashCode() {
        int fromHash = (from == null ? 0 : from.hashCode());
        int colHash = (colName == null ? 0 : colName.hashCode());
        // Only the two identity fields feed the hash, matching equals, so equal metas always hash
        // alike.
        return fromHash << 8 | colHash;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this)
            return true;

        if (null == other || (this.getClass() != other.getClass())) {
            return false;
        }

        ColumnMeta otherMeta = (ColumnMeta) other;
        return Objects.equals(colName, otherMeta.colName) && Objects.equals(from, otherMeta.from);
    }

    public static Column toColumn(ColumnMeta colMeta) {
        // Only name and type carry over; source, comment, index and kind are dropped.
        return new Column(colMeta.colName, colMeta.typeInfo);
    }

    public static ColumnMeta fromColumn(Column col) {
        TypeInfo typeInfo = col.getTypeInfo();
        // The result has a null source and no comment.
        return new ColumnMeta(col.getName(), typeInfo);
    }

    public static ColumnMeta fromColumnDesc(ColumnDescriptionProtos.ColumnDescription colDesc) {
        // The protobuf type info is first rendered as a type string, and then parsed into a
        // TypeInfo.
        TypeInfo typeInfo = TypeInfoParser.getTypeInfoFromTypeString(
            LocalRunUtils.generateColumnTypeInfo(colDesc.getTypeInfo()));
        ColumnMeta ret = new ColumnMeta(colDesc.getName(), typeInfo);
        ret.comment = colDesc.getComment();
        return ret;
    }
}
