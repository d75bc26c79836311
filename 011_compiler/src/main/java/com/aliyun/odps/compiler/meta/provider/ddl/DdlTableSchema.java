/*
 * Holds a table's data columns and partition columns as the lists given, returning the same
 * references without copying or null checks; DdlTable.getCluster resolves bucket and sort column
 * indexes against getColumns.
 */
package com.aliyun.odps.compiler.meta.provider.ddl;

import com.aliyun.odps.compiler.meta.Column;
import com.aliyun.odps.compiler.meta.TableSchema;

import java.util.List;

public class DdlTableSchema implements TableSchema {

    final List<Column> columns;
    final List<Column> partitionColumns;

    public DdlTableSchema(List<Column> columns,
                          List<Column> partitionColumns) {
        this.columns = columns;
        this.partitionColumns = partitionColumns;
    }

    @Override
    public List<Column> getColumns() {
        return columns;
    }

    @Override
    public List<Column> getPartitionColumns() {
        return partitionColumns;
    }
}
