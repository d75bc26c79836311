/*
 * Adapts an ODPS SDK Table to the TableDetailWorker contract so the table detail views can show
 * it. It builds Swing table models for the table's metadata and schema, reads preview rows through
 * DataTransferHelper, and lists partitions. Partition rows are returned first with placeholder
 * cells. asyncLoadPartitionExtendInfo then fetches sizes, lifecycle and file counts and pushes
 * them to the partition view in batches. Import, export and partition preview go to the
 * ViewWorker, which gets the table wrapped in an SdkTable. The Odps client is built once in the
 * constructor from the project's access settings and is used only for previews.
 */
package com.aliyun.odps.studio.project.explorer;

import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.Partition;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.Table;
import com.aliyun.odps.studio.component.control.ProgressIndicator;
import com.aliyun.odps.studio.component.ui.ByteNumRenderer;
import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.component.util.TimeUtil;
import com.aliyun.odps.studio.job.odps.exception.StudioOdpsException;
import com.aliyun.odps.studio.project.explorer.localrun.SdkTable;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.studio.project.transfer.DataTransferHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public class SdkTableDetailWorker implements TableDetailWorker {

  private StudioOdpsProject odpsProject;
  private Table table;
  private Odps odps;
  private ViewWorker viewWorker;

  public SdkTableDetailWorker(StudioOdpsProject odpsProject, Table table, ViewWorker viewWorker) {
    this.odpsProject = odpsProject;
    this.table = table;
    // The client is created from the project's access settings at construction time, so later
    // changes to those settings are not seen by this worker.
    this.odps = OdpsUtil.getOdps(odpsProject.getProjectAccess(), false);
    this.viewWorker = viewWorker;
  }

  @Override
  public String getTableName() {
    // Qualified name in "project.table" form, e.g. project "p1" and table "t1" give "p1.t1".
    return table.getProject() + "." + table.getName();
  }

  @Override
  public TableModel createInfoModel() {
    List<String> partitions = new ArrayList<>();
    for (Column col : table.getSchema().getPartitionColumns()) {
      partitions.add(col.getName());
    }

    // Each row is a two-element Vector of label and value; addKeyValueToData drops rows with no
    // usable value, so the model lists only fields that have data.
    Vector<Vector> data = new Vector<>();

    addKeyValueToData(data, " Project: ", table.getProject());
    addKeyValueToData(data, " Name: ", table.getName());
    addKeyValueToData(data, " Owner: ", table.getOwner());
    addKeyValueToData(data, " TableComment: ", table.getComment());
    addKeyValueToData(data, " CreateTime: ", TimeUtil.date2formattedDate(table.getCreatedTime()));
    addKeyValueToData(data, " LastDDLTime: ", TimeUtil.date2formattedDate(table.getLastMetaModifiedTime()));
    addKeyValueToData(data, " LastModifiedTime: ", TimeUtil.date2formattedDate(table.getLastDataModifiedTime()));
    // When the getter returns -1 the Lifecycle row is left out; HubLifecycle and BucketNum below
    // follow the same rule.
    if (table.getLife() != -1) {
      addKeyValueToData(data, " Lifecycle:", String.valueOf(table.getLife()));
    }
    if (table.getHubLifecycle() != -1) {
      addKeyValueToData(data, " HubLifecycle:", String.valueOf(table.getHubLifecycle()));
    }
    addKeyValueToData(data, " TableLabel: ", table.getTableLabel());
    addKeyValueToData(data, " MaxLabel: ", table.getMaxLabel());
    addListValueToData(data, " ExtendedLabel: ", table.getTableExtendedLabels());
    addKeyValueToData(data, " MaxExtendedLabel: ", table.getMaxExtendedLabel());
    addKeyValueToData(data, " TableID: ", table.getTableID());

    // The two branches add different row sets: external tables show handler, location and
    // resources, while other tables show archive state, sizes and file count.
    if (table.isExternalTable()) {
      addKeyValueToData(data, " ExternalTable: ", table.isExternalTable());
      addKeyValueToData(data, " StorageHandler: ", table.getStorageHandler());
      addKeyValueToData(data, " Location: ", table.getLocation());
      addKeyValueToData(data, " Resources: ", table.getResources());
    } else {
      addKeyValueToData(data, " IsArchived: ", table.isArchived());
      // Byte counts are turned into readable strings by ByteNumRenderer before they enter the
      // model.
      addKeyValueToData(data, " Size: ", ByteNumRenderer.getReadableBytes(table.getSize(), true));
      addKeyValueToData(data, " PhysicalSize: ", ByteNumRenderer.getReadableBytes(table.getPhysicalSize(), true));
      addKeyValueToData(data, " FileNum: ", table.getFileNum());
    }

    // Cluster rows are added only when cluster info is present; empty column lists add no row,
    // through addListValueToData.
    if (table.getClusterInfo() != null) {
      Table.ClusterInfo clusterInfo = table.getClusterInfo();
      addKeyValueToData(data, " ClusterType: ", clusterInfo.getClusterType());
      if (clusterInfo.getBucketNum() != -1) {
        addKeyValueToData(data, " BucketNum: ", String.valueOf(clusterInfo.getBucketNum()));
      }

      addListValueToData(data, " ClusterColumns: ", clusterInfo.getClusterCols());
      addListValueToData(data, " SortColumns: ", clusterInfo.getSortCols());
    }

    Vector<String> header = new Vector<>();
    header.add("key");
    header.add("value");

    return new DefaultTableModel(data, header);
  }

  /**
   * A null value is skipped, and a String counts only when StringUtil.isNotBlank passes. Other
   * types such as Boolean are kept even when false, so IsArchived shows "false" rather than
   * vanishing.
   */
  private void addKeyValueToData(Vector<Vector> data, String key, Object value) {
    boolean hasValue = value != null;
    if(value instanceof String) {
      hasValue = StringUtil.isNotBlank((String)value);
    }
    if (hasValue) {
      Vector vector = new Vector();
      vector.add(key);
      vector.add(value);
      data.add(vector);
    }
  }

  /**
   * The list is rendered with Arrays.toString, e.g. elements a and b become "[a, b]". A null or
   * empty list adds no row.
   */
  private void addListValueToData(Vector<Vector> data, String key, List list) {
    if (list != null && !list.isEmpty()) {
      String arr = Arrays.toString(list.toArray());
      addKeyValueToData(data, key, arr);
    }
  }

  @Override
  public TableModel createSchemaModel() {
    List<Column> columns = table.getSchema().getColumns();
    List<Column> partitions = table.getSchema().getPartitionColumns();
    // One row per partition column plus one per data column, with a null list counted as zero, and
    // six cells to match the header. For example, 2 partition columns and 3 data columns give 5
    // rows.
    Object[][] values = new Object[(partitions == null ? 0 : partitions.size()) + (columns == null ? 0 : columns.size())][6];

    // i runs across both loops, so partition columns fill the first rows and data columns follow
    // them.
    int i = 0;
    if (partitions != null) {
      for (Column col : partitions) {
        putSchemaData(values, i, col, true);
        i++;
      }
    }
    if (columns != null) {
      for (Column col : columns) {
        putSchemaData(values, i, col, false);
        i++;
      }
    }

    return new DefaultTableModel(values, new String[]{
        "Field", "Type", "Label", "Nullable", "Default", "Comment"
    });
  }

  @Override
  public Vector<String> getColumns() {
    // The order here is data columns first, then partition columns, unlike the schema model. This
    // matches previewData, which appends partition values at the end of each row.
    Vector<String> columnsVec = new Vector<>();
    if (table.getSchema().getColumns() != null) {
      for (Column col : table.getSchema().getColumns()) {
        columnsVec.add(col.getName());
      }
    }
    if (table.getSchema().getPartitionColumns() != null) {
      for (Column col : table.getSchema().getPartitionColumns()) {
        columnsVec.add(col.getName());
      }
    }
    return columnsVec;
  }

  @Override
  public Vector<Vector> previewData(PartitionSpec partition, Integer previewRow, ProgressIndicator pi) throws Exception {
    Vector<Vector> tableData = null;

    try {
      // A null partition reads without a partition filter; previewRow is passed through as the row
      // limit for the transfer helper.
      tableData = new DataTransferHelper(odps, table, null == partition ? null : partition.toString(), previewRow, odpsProject.getProjectAccess().getTunnelEndPoint())
          .readDataSetFromTableWithTypeInfo(pi);
    } catch (RuntimeException e) {
      // An empty partition is detected by comparing the exception message with the localized
      // empty-partition message for this table. A match yields an empty result, and any other
      // RuntimeException is rethrown.
      if (!e.getMessage().equals(StudioBundle.msg("odps.table.export.exception.emptyPartition", table.getName()))) {
        throw e;
      } else {
        tableData = new Vector<>();
      }
    }

    // partitionColumns stays null when the schema has no partition column list, and
    // updateTableData then appends nothing to the rows.
    List<String> partitionColumns = null;
    if (table.getSchema().getPartitionColumns() != null) {
      partitionColumns = new ArrayList<>();
      for (Column col : table.getSchema().getPartitionColumns()) {
        partitionColumns.add(col.getName());
      }
    }

    // Replaces null and "\N" cells with annotation cells, formats dates, and appends partition
    // values when a partition was given.
    updateTableData(tableData, partitionColumns, partition);

    return tableData;
  }

  @Override
  public List<PartitionSpec> getPartitions() {
    return table.getPartitions().stream().map(partition -> partition.getPartitionSpec()).collect(Collectors.toList());
  }

  @Override
  public Vector<Vector<Object>> loadPartitions() {
    // Each row has 9 cells: the partition spec text, six "..." placeholders that
    // asyncLoadPartitionExtendInfo fills later, then the creation time and the last data modified
    // time.
    Iterator<Partition> itr = table.getPartitionIterator();
    Vector<Vector<Object>> data = new Vector<>();
    while(itr.hasNext()){
      Partition p = itr.next();
      Vector<Object> item = new Vector<>();
      item.add(p.getPartitionSpec().toString());
      // 其他值需要通过异步方式拿到
      item.add("...");
      item.add("...");
      item.add("...");
      item.add("...");
      item.add("...");
      item.add("...");
      item.add(TimeUtil.date2formattedDate(p.getCreatedTime()));
      item.add(TimeUtil.date2formattedDate(p.getLastDataModifiedTime()));
      data.add(item);
    }
    return data;
  }

  // 异步更新分区信息
  @Override
  public void asyncLoadPartitionExtendInfo(ProgressIndicator pi) {
    // Each partition's index in table.getPartitions() is used as its row number. Cancellation is
    // checked before each partition, and any exception ends the loop silently, leaving the
    // remaining rows as placeholders.
    try {
      List<Partition> partitions = table.getPartitions();
      Vector<PartitionExtendData> dataVec = new Vector<>();
      for (int i = 0; i < partitions.size() && !pi.isCanceled(); i++) {
        PartitionExtendData row = new PartitionExtendData();
        row.setRow(i);
        row.setPhysicalSize(partitions.get(i).getPhysicalSize());
        row.setLifeCycle(partitions.get(i).getLifeCycle());
        row.setArchived(partitions.get(i).isArchived());
        row.setLogicSize(partitions.get(i).getSize());
        row.setFileNum(partitions.get(i).getFileNum());
        // Average file size is logical size divided by file count, with 0 files giving 0. For
        // example, 3000 and 4 files give 750.
        row.setAvgFileSize(row.getFileNum() == 0 ? 0 : (row.getLogicSize() / row.getFileNum()));
        dataVec.add(row);
        // A batch is sent after every third row (i = 2, 5, 8, ...). With 7 partitions the view
        // gets batches of 3 and 3, and the last row is sent after the loop.
        if ((i+1)%3 == 0) {
          viewWorker.getPartitionViewTab().updateExtendInfo(dataVec);
          // A fresh vector is started because the one just sent has been handed to the view.
          dataVec = new Vector<>();
        }
      }
      if (dataVec.size() != 0) {
        viewWorker.getPartitionViewTab().updateExtendInfo(dataVec);
      }
    } catch (Exception e) {
    }
  }

  @Override
  public void importData(PartitionSpec partitionSpec) {
    // SdkTable adapts the SDK table to the TableEx type that ViewWorker expects; export below does
    // the same.
    viewWorker.importData(partitionSpec, new SdkTable(table));
  }

  @Override
  public void exportData(PartitionSpec partitionSpec) {
    viewWorker.exportData(partitionSpec, new SdkTable(table));
  }

  @Override
  public void previewDataFromPartitionView(PartitionSpec partitionSpec) {
    // Preview from the partition view is routed to the detail tab, which performs the actual
    // preview.
    viewWorker.getDetailViewTab().previewData(partitionSpec);
  }

  @Override
  public boolean isExternalTable() {
    return table.isExternalTable();
  }

  @Override
  public boolean isPartitioned() throws StudioOdpsException {
    // The SDK's checked OdpsException is wrapped in StudioOdpsException, as the interface
    // declares.
    try {
      return table.isPartitioned();
    } catch (OdpsException e) {
      throw new StudioOdpsException(e);
    }
  }
}
