/*
 * Wraps a TableSchema and converts its data columns and its partition columns into
 * MetaManagerColumn objects once, at construction. The getters then return those same prebuilt
 * lists on every call.
 */
package com.aliyun.odps.compiler.meta.provider.metamanager;

import com.aliyun.odps.compiler.meta.Column;
import com.aliyun.odps.compiler.meta.TableSchema;

import java.util.ArrayList;
import java.util.List;

public class MetaManagerTableSchema implements TableSchema {

  final MetaManagerOdps odps;
  final TableSchema imp;
  final List<Column> columns;
  final List<Column> partitionColumns;

  MetaManagerTableSchema(MetaManagerOdps odps, TableSchema imp) {
    assert odps != null;
    assert imp != null;
    this.odps = odps;
    this.imp = imp;
    columns = getColumnsFromMetaManager(imp.getColumns());
    partitionColumns = getColumnsFromMetaManager(imp.getPartitionColumns());
  }

  @Override
  public List<Column> getColumns() {
    return columns;
  }

  @Override
  public List<Column> getPartitionColumns() {
    return partitionColumns;
  }

  /**
   * Order is kept, and an empty input gives an empty list. A null input throws
   * NullPointerException at size().
   */
  List<Column> getColumnsFromMetaManager(List<Column> mmCols) {
    List<Column> cols = new ArrayList<>(mmCols.size());
    for (Column mmCol : mmCols) {
      cols.add(new MetaManagerColumn(odps, mmCol));
    }
    return cols;
  }
}
