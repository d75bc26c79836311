/*
 * Backs the table detail views for a local-run table, turning a LocalTable's metadata, partitions
 * and rows into Swing table models and Vectors. All data comes from the LocalTable given at
 * construction. Import, export and partition-view preview are handed to the ViewWorker. Info
 * fields with no local value, such as owner and sharding, are left blank.
 */
package com.aliyun.odps.studio.project.explorer.localrun;

import com.aliyun.odps.Column;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunPartition;
import com.aliyun.odps.studio.component.control.ProgressIndicator;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.TimeUtil;
import com.aliyun.odps.studio.job.odps.exception.StudioOdpsException;
import com.aliyun.odps.studio.project.explorer.TableDetailWorker;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public class LocalTableDetailWorker implements TableDetailWorker {
    private StudioOdpsProject odpsProject;
    private LocalTable localTable;
    private ViewWorker viewWorker;

    public LocalTableDetailWorker(StudioOdpsProject odpsProject, LocalTable localTable, ViewWorker viewWorker) {
        this.odpsProject = odpsProject;
        this.localTable = localTable;
        this.viewWorker = viewWorker;
    }

    @Override
    public String getTableName() {
        return localTable.getProject() + "." + localTable.getName();
    }

    @Override
    public TableModel createInfoModel() {
        List<String> partitions = new ArrayList<>();

        for (Column col : localTable.getPartitionColumns()) {
            partitions.add(col.getName());
        }

        // Each row is a label and a value for the two-column key/value model; times and sizes are
        // read from the backing DataSetMeta on every row.
        String[][] tableData = {
                {" Project: ", localTable.getProject()},
                {" Name: ", localTable.getName()},
                {" Comments: ", localTable.getComment()},
                {" Owner: ", ""},
                {" Created time: ", TimeUtil.date2formattedDate(localTable.getDataSetMeta().metaCreateTime)},
                {" Meta Modified time: ", TimeUtil.date2formattedDate(localTable.getDataSetMeta().metaModificationTime)},
                {" Data Modified time: ", TimeUtil.date2formattedDate(localTable.getDataSetMeta().dataModificationTime)},
                {" Size: ", String.valueOf(localTable.getDataSetMeta().dataSize)},
                {" Physical size: ", String.valueOf(localTable.getDataSetMeta().dataPhysicalSize)},
                {" Partitions: ", String.valueOf(localTable.getPartitions().size())},
                {" Partition columns", StringUtil.join(",", partitions)},
                {" Sharding: ", ""},
                {" Sharding columns: ", ""},
        };
        return new DefaultTableModel(tableData, new String[] {"key", "value"});
    }

    @Override
    public TableModel createSchemaModel() {
        List<Column> columns = localTable.getColumns();
        List<Column> partitions = localTable.getPartitionColumns();
        // One row per partition column plus one per regular column; for example, 2 partition
        // columns and 3 columns give 5 rows.
        Object[][] values = new Object[(partitions == null ? 0 : partitions.size()) + (columns == null ? 0 : columns.size())][4];

        int i = 0;

        // Partition columns fill the first rows, flagged true, and regular columns follow from
        // index i, flagged false; in the example they take rows 0-1 and then 2-4.
        if (partitions != null) {
            for (Column col : partitions) {
                putSchemaData(values, i, col, true);
                i ++;
            }
        }

        if (columns != null) {
            for (Column col : columns) {
                putSchemaData(values, i, col, false);
                i ++;
            }
        }

        return new DefaultTableModel(values, new String[] {"Field", "Type", "Label", "Nullable", "Default", "Comment"});
    }

    @Override
    public List<PartitionSpec> getPartitions() {
        // Maps each local partition to its PartitionSpec, in the order the LocalTable lists them.
        return localTable.getPartitions().stream().map(partition -> partition.getPartitionSpec()).collect(Collectors.toList());
    }

    @Override
    public Vector<Vector<Object>> loadPartitions() {
        Vector<Vector<Object>> data = new Vector<>();

        List<LocalRunPartition> partitions = localTable.getPartitions();

        // Each row holds, in order: spec text, data size, physical size, the constant 1, physical
        // size again, the strings 365 and false, then creation and modification times.
        for (LocalRunPartition partition : partitions) {
            Vector<Object> item = new Vector();
            item.add(partition.getPartitionSpec().toString());
            item.add(partition.getMeta().dataSize);
            item.add(partition.getMeta().dataPhysicalSize);
            item.add(1);
            item.add(partition.getMeta().dataPhysicalSize);
            item.add("365");
            item.add("false");
            item.add(TimeUtil.date2formattedDate(partition.getMeta().dataCreateTime));
            item.add(TimeUtil.date2formattedDate(partition.getMeta().dataModificationTime));

            data.add(item);
        }

        return data;
    }

    @Override
    public void asyncLoadPartitionExtendInfo(ProgressIndicator pi) {
    }

    @Override
    public void importData(PartitionSpec partitionSpec) {
        viewWorker.importData(partitionSpec, localTable);
    }

    @Override
    public void exportData(PartitionSpec partitionSpec) {
        viewWorker.exportData(partitionSpec, localTable);
    }

    @Override
    public void previewDataFromPartitionView(PartitionSpec partitionSpec) {
        viewWorker.getDetailViewTab().previewData(partitionSpec);
    }

    @Override
    public Vector<String> getColumns() {
        Vector<String> columnsVec = new Vector<>();

        if (localTable.getColumns() != null) {
            for (Column col : localTable.getColumns()) {
                columnsVec.add(col.getName());
            }
        }

        if (localTable.getPartitionColumns() != null) {
            for (Column col : localTable.getPartitionColumns()) {
                columnsVec.add(col.getName());
            }
        }

        return columnsVec;
    }

    @Override
    public Vector<Vector> previewData(PartitionSpec partitionSpec, Integer previewRow, ProgressIndicator pi) throws Exception {
        List<String> partitionColumns = null;

        if (localTable.getPartitionColumns() != null) {
            partitionColumns = new ArrayList<>();
            for (Column col : localTable.getPartitionColumns()) {
                partitionColumns.add(col.getName());
            }
        }

        // Reads up to previewRow rows from the partition, or from the whole table when the spec is
        // null, then passes them with the partition column names and spec to updateTableData
        // before returning the same Vector.
        Vector<Vector> tableData = localTable.readTableData(partitionSpec, previewRow);
        updateTableData(tableData, partitionColumns, partitionSpec);

        return tableData;
    }

    @Override
    public boolean isExternalTable() {
        return false;
    }

    @Override
    public boolean isPartitioned() throws StudioOdpsException {
        return localTable.isPartitioned();
    }
}
