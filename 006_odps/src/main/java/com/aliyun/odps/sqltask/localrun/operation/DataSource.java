/*
 * Scans a local table and emits its rows shaped to the columns the plan asks for.
 * setupLocalRunData builds the output schema from the plan's column list by looking each column up
 * in the table's metadata, and pulls nothing, since the table itself is the input. process then
 * reads either each partition the plan lists or the whole non-partitioned table. It converts every
 * row to the output schema through addDataToOutput, which also keeps the row and byte counts.
 */
package com.aliyun.odps.sqltask.localrun.operation;

import alsario.odps.PartitionSpecProtos;
import alsario.odps.pot.DataSourceProtos;
import alsario.odps.pot.Pot;

import com.aliyun.odps.sqltask.dependency.localrun.model.ColumnMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataRow;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataSetMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunData;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunPartition;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunReadIterator;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunTable;
import com.aliyun.odps.sqltask.localrun.operation.util.LocalRunUtils;
import com.aliyun.odps.type.TypeInfoParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * table scan operator
 */
public class DataSource extends DataOperation {
    /**
     * The plan's data-source operator; its table scan names the project, the table and the
     * partitions to read.
     */
    protected DataSourceProtos.DataSource dataSource;

    public DataSource(Map<String, Object> settings) {
        super(settings);
        dataSource = (DataSourceProtos.DataSource)settings.get("data.source");
    }

    public DataSource(Map<String, Object> settings, Pot.ExecutionPlan pot) {
        super(settings, pot);

        // Finds the data-source operator with this operation's id across all tasks' operator
        // trees; throws NoSuchElementException if there is none.
        this.dataSource = pot.getPot()
                             .getTasksList().stream()
                             .flatMap(task -> task.getOperatorTreeList().stream())
                             .filter(operator -> operator.hasDataSource() && operator.getDataSource().getId().equals(this.operationId))
                             .map(operator -> operator.getDataSource())
                             .findFirst()
                             .get();
    }

    @Override
    public int process() {
        String projectName  = dataSource.getTableScan().getProject();
        String tableName = dataSource.getTableScan().getTable();

        stats.opStart();
        // Table metadata is loaded here only to tell whether any column is a partition column,
        // which picks the read path below.
        DataSetMeta tableMeta = LocalRunTable.loadTableMeta(projectName, tableName);
        List<ColumnMeta> partCols = tableMeta.columnMeta.stream()
                                                        .filter(col -> col.colType == ColumnMeta.ColumnType.Partition)
                                                        .collect(Collectors.toList());

        // A partitioned table whose plan lists no partitions produces no rows: neither branch
        // below reads anything, and only an empty output is flushed.
        if (partCols != null && partCols.size() > 0) {
            // we have partition table
            if (dataSource.getTableScan().getPartitionsList().size() > 0) {
                // there are some partitions specified in the plan
                for (PartitionSpecProtos.PartitionSpec part : dataSource.getTableScan().getPartitionsList()) {
                    // Each partition spec becomes key/value pairs with values converted from plan
                    // constants; the partition read by it takes them as its values, of the types
                    // the plan gives the partition columns.
                    List<ImmutablePair<String, Object>> partSpec = part.getItemsList()
                                                                       .stream()
                                                                       .map(item -> new ImmutablePair<String, Object>(item.getKey(), LocalRunUtils.getConstantObject(item.getValue())))
                                                                       .collect(Collectors.toList());
                    LocalRunPartition localRunPartition = new LocalRunPartition(projectName, tableName, tableMeta.columnMeta, partSpec);

                    // Each partition's data is tagged as coming from this operation, as the whole
                    // table's metadata is in the other branch.
                    localRunPartition.getData().getMetaData().setFrom(this.operationId);

                    addDataToOutput(localRunPartition.getData());
                }
            }
        } else {
            // non-partitioned table
            LocalRunTable table = new LocalRunTable(projectName, tableName);
            table.getTableMeta().setFrom(this.operationId);
            addDataToOutput(table.getTableData());
        }

        flushOutput();
        stats.opEnd();
        this.processSuccess = true;
        return 0;
    }

    @Override
    public void setupLocalRunData() {
        String projectName = dataSource.getTableScan().getProject();
        String tableName  = dataSource.getTableScan().getTable();

        // Opened here only for its metadata; process opens the table again to read rows.
        LocalRunTable table = new LocalRunTable(projectName, tableName);
        List<ColumnMeta> outputCols = new ArrayList<>();
        dataSource.getSchema().getColumnsList().forEach(col -> {
            // Plan columns are matched to table columns by reference name, so the output order
            // follows the plan schema, not the table.
            int idx = table.getTableMeta().getColumnMetaIndex(col.getReference().getName());
            ColumnMeta colMeta = table.getTableMeta().columnMeta.get(idx);
            // a partition column's value is the plan's, so it is of the type the plan gives it
            // (STRING under the legacy type system)
            if (colMeta.colType == ColumnMeta.ColumnType.Partition) {
                colMeta.typeInfo = TypeInfoParser.getTypeInfoFromTypeString(LocalRunUtils.generateColumnTypeInfo(col.getTypeInfo()));
            }
            outputCols.add(colMeta);
        });
        // Output columns are tagged with this operation's id before being pushed to the next
        // operations.
        outputMeta = new DataSetMeta(outputCols);
        outputMeta.setFrom(this.operationId);
        pushMetaData();
        dataSetup = true;
    }

    /**
     * Counts input and output for each row; the output byte count is taken from the row before
     * adjust4Meta reshapes it.
     */
    protected void addDataToOutput(LocalRunData input) {
        LocalRunReadIterator readIter = input.getReadIterator();

        while (readIter.hasNext()) {
            DataRow row = readIter.next();
            stats.incInputRowCount(1);
            stats.incInputByteCount(row.getByteCount());

            addProcessedData(row.adjust4Meta(outputMeta));
            stats.incOutputRowCount(1);
            stats.incOutputByteCount(row.getByteCount());
        }
    }

}
