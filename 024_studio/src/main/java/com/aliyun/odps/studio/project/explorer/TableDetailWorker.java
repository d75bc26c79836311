/*
 * Declares what a table detail view needs from its data source: metadata and schema models, column
 * names, preview rows, partition lists and actions on partitions. It also supplies shared default
 * helpers: updateTableData post-processes preview rows, and putSchemaData with getTypeName fills
 * schema model rows. The nested ViewWorker is the callback side that implementations use to reach
 * the view's tabs and its import/export actions.
 */
package com.aliyun.odps.studio.project.explorer;

import com.aliyun.odps.Column;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.studio.component.control.ProgressIndicator;
import com.aliyun.odps.studio.component.ui.TableAnnotationCell;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.job.odps.exception.StudioOdpsException;
import com.aliyun.odps.studio.project.explorer.localrun.TableEx;

import java.awt.SystemColor;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.table.TableModel;

public interface TableDetailWorker {

  /**
   * The two-character text backslash-N; updateTableData treats a cell whose text equals it the
   * same as a Java null.
   */
  public static final String NULL_INDICATOR = "\\N";

  String getTableName();

  TableModel createInfoModel();

  TableModel createSchemaModel();

  List<PartitionSpec> getPartitions();

  Vector<Vector<Object>> loadPartitions();

  void asyncLoadPartitionExtendInfo(ProgressIndicator pi);

  void importData(PartitionSpec partitionSpec);

  void exportData(PartitionSpec partitionSpec);

  void previewDataFromPartitionView(PartitionSpec partitionSpec);

  Vector<String> getColumns();

  Vector<Vector> previewData(PartitionSpec partition, Integer previewRow, ProgressIndicator pi) throws Exception;

  default void updateTableData(Vector<Vector> tableData, List<String> partitionColumns,
                               PartitionSpec partitionSpec) {
    for (Vector row : tableData) {
      for (int i = 0; i < row.size(); i++) {
        Object value = row.get(i);
        // Null cells and cells equal to NULL_INDICATOR become a grey "null" annotation cell. Only
        // values whose class is exactly Date are formatted, because getClass() is compared; Date
        // subclasses and all other values are left as they are.
        if ((value != null && !value.toString().equals(NULL_INDICATOR)) == false) {
          row.setElementAt(new TableAnnotationCell(
                               null, "no value(null)", "null", SystemColor.gray, SystemColor.white),
                           i);
        } else {
          if (value.getClass() == Date.class) {
            row.setElementAt(StringUtil.formatDate((Date) value), i);
          }
        }
      }

      // Partition values are appended after the data cells in partitionColumns order, and only
      // when both the spec and the column list are non-null. For example, spec pt='a' with column
      // pt adds "a" to every row.
      if (partitionSpec != null && partitionColumns != null) {
        for (String pColumn : partitionColumns) {
          row.add(partitionSpec.get(pColumn));
        }
      }
    }
  }

  boolean isExternalTable();

  boolean isPartitioned() throws StudioOdpsException;

  /**
   * A type that cannot be resolved shows localized error text plus the exception message instead
   * of throwing, so one bad column doesn't stop the whole schema model.
   */
  default String getTypeName(Column col) {
    try {
      return col.getTypeInfo().getTypeName();
    } catch (IllegalArgumentException e) {
      return StudioBundle.msg("projectExplorer.tableDetail.error") + e.getMessage();
    }
  }

  /**
   * Cells follow the schema header order; partition columns get the "P" annotation, and
   * nullability is shown as "Y" or "N".
   */
  default void putSchemaData(Object[][] values, int row, Column col, boolean partition) {
    if (partition) {
      values[row][0] = new TableAnnotationCell(
          col.getName(), col.getName() + "(partition)", "P", SystemColor.gray, SystemColor.white);
    } else {
      values[row][0] = new TableAnnotationCell(
          col.getName(), col.getName() + "(column)", null, SystemColor.gray, SystemColor.white);
    }
    values[row][1] = getTypeName(col);
    values[row][2] = col.getCategoryLabel();
    values[row][3] = col.isNullable() ? "Y" : "N";
    values[row][4] = col.getDefaultValue();
    values[row][5] = col.getComment();
  }

  /**
   * Callbacks into the hosting view, used by workers to delegate import, export and partition
   * preview.
   */
  interface ViewWorker {

    void importData(PartitionSpec partitionSpec, TableEx table);

    void exportData(PartitionSpec partitionSpec, TableEx table);

    TableExDetailView getDetailViewTab();

    TableExPartitionView getPartitionViewTab();
  }
}
