/*
 * Final step of a local run: writes its input rows either to an ad hoc result file or into a local
 * table that may be unpartitioned, statically partitioned or dynamically partitioned. Setup picks
 * the output meta. For ad hoc sinks this is the schema's referenced columns. For table sinks it is
 * the table's stored meta, and the table's meta is first created from the sink's column
 * descriptions if missing. process dispatches on sink kind and partition style. Sinks share state
 * through allDataSinks: which data paths one of them has already overwritten, and which ad hoc
 * sink names the result. So setAllDataSinks must be called on every sink before any of them
 * processes.
 */
package com.aliyun.odps.sqltask.localrun.operation;

import alsario.odps.ColumnDescriptionProtos;
import alsario.odps.PartitionSpecProtos;
import alsario.odps.pot.DataSinkProtos;
import alsario.odps.pot.Pot;
import alsario.odps.pot.SchemaProtos;
import alsario.odps.pot.Tablesink;

import com.aliyun.odps.sqltask.dependency.localrun.LocalRunConfigs;
import com.aliyun.odps.sqltask.dependency.localrun.meta.PartitionProcessor;
import com.aliyun.odps.sqltask.dependency.localrun.meta.TableProcessor;
import com.aliyun.odps.sqltask.dependency.localrun.meta.generator.MetaOpInfo;
import com.aliyun.odps.sqltask.dependency.localrun.model.ColumnMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataRow;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataSetMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunData;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunPartition;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunReadIterator;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunTable;
import com.aliyun.odps.sqltask.localrun.operation.util.LocalRunUtils;
import com.aliyun.odps.sqltask.logging.ConsoleLogger;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.type.TypeInfo;
import com.aliyun.odps.type.TypeInfoParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class DataSink extends DataOperation {

    private static Logger logger = ConsoleLogger.createLogger();

    protected DataSinkProtos.DataSink dataSink;
    /**
     * Expected to include this sink itself, since namesTheResult compares the first ad hoc sink in
     * the list with this. It stays null until setAllDataSinks is called.
     */
    protected List<DataSink> allDataSinks;

    /**
     * Paths this sink has already cleared. shouldOverWriteData checks this list across all sinks,
     * so one path is cleared at most once among them.
     */
    private List<String> overWrittenDataPaths = new ArrayList<>();

    public DataSink(Map<String, Object> settings) {
        super(settings);
        dataSink = (DataSinkProtos.DataSink) settings.get("data.sink");
    }

    public DataSink(Map<String, Object> settings, Pot.ExecutionPlan pot) {
        super(settings, pot);
        // findFirst().get() throws NoSuchElementException when no data sink operator has this
        // operation's id.
        dataSink = pot.getPot().getTasksList().stream()
                .flatMap(t -> t.getOperatorTreeList().stream())
                .filter(op -> op.hasDataSink() && op.getDataSink().getId().equals(operationId))
                .map(op -> op.getDataSink())
                .findFirst().get();
    }

    public void setAllDataSinks(List<DataSink> otherDataSinks) {
        allDataSinks = otherDataSinks;
    }

    @Override
    public int process() {
        stats.opStart();
        // A sink with neither an ad hoc nor a table target writes nothing but is still marked
        // successful.
        if (dataSink.hasAdhocSink()) {
            processAdhocSink();
        } else if (dataSink.hasTableSink()) {
            processTableSink();
        }
        flushOutput();
        stats.opEnd();
        processSuccess = true;
        return 0;
    }

    private void processAdhocSink() {
        String instanceId = (String) settings.get("instance.id");
        // write out adhoc output data
        String jobSuffix = (String) settings.get("job.suffix");

        LocalRunData outData = new LocalRunData(instanceId);
        outData.setMetaData(outputMeta);
        // The result file's path is derived from the instance id and the job suffix taken from
        // settings.
        outData.setDataPath(new LocalRunConfigs(instanceId).getResultPath(jobSuffix));
        outData.loadLocalRunData(false);
        LocalRunReadIterator readIter = getInputData().getReadIterator();
        while (readIter.hasNext()) {
            DataRow row = readIter.next();
            // meta 是下游要求的列（包含所有列），需要根据顺序从row里取数
            List<Object> rowData = new ArrayList<>();
            outputMeta.columnMeta.forEach(colMeta -> {
                rowData.add(row.getData(colMeta));
            });
            // Input and output stats both use the incoming row's byte count, not the size of the
            // rebuilt row.
            long byteCount = row.getByteCount();
            stats.incInputRowCount(1);
            stats.incInputByteCount(byteCount);
            stats.incOutputRowCount(1);
            stats.incOutputByteCount(byteCount);
            outData.getWriteIterator().next(new DataRow(outputMeta, rowData));
        }
        outData.getWriteIterator().flush();

        outData.saveLocalRunData(namesTheResult());
    }

    /** The sinks of a union's branches write one result, which the first branch's sink names. */
    protected boolean namesTheResult() {
        // Picks the first sink in allDataSinks that has an ad hoc target. With union branches
        // whose sinks A and B appear in that order, A returns true and B false. get() throws if
        // the list holds no ad hoc sink.
        return allDataSinks.stream().filter(sink -> sink.dataSink.hasAdhocSink())
            .findFirst().get() == this;
    }

    /**
     * True only for an overwrite sink whose path no sink in allDataSinks has recorded yet. With
     * two overwrite sinks into the same table, the first clears the data and records the path, and
     * the second appends to it.
     */
    private boolean shouldOverWriteData(String dataPath) {
        if (!dataSink.getTableSink().getIsOverwrite()) {
            return false;
        }
        return !allDataSinks.stream().anyMatch(sink -> sink.overWrittenDataPaths.contains(dataPath));
    }

    private void processTableSink() {
        Tablesink.TableSink tableSink = dataSink.getTableSink();
        // Holds only the constant items of the partition spec, and is empty when the sink has no
        // spec.
        List<ImmutablePair<String, Object>> partValues = getPartitionValues(tableSink);

        // Whether the target is partitioned is judged from the table's meta loaded in setup, not
        // from the partition spec.
        boolean hasPartitionCol = outputMeta.columnMeta.stream().anyMatch(col -> col.colType == ColumnMeta.ColumnType.Partition);

        // A partitioned target with a dynamic partition, or no constant partition spec, takes
        // partition values from each row.
        if (hasPartitionCol) {
            if (partValues == null || partValues.isEmpty() || tableSink.hasDynamicPartition()) {
                processDynamicPartitionTable();
            } else {
                // Reached only when the spec gives constants and there is no dynamic part, so
                // every row lands in one partition.
                processStaticPartitionTable();
            }
        } else {
            processNonPartitionTable();
        }
    }

    private void processNonPartitionTable() {
        LocalRunReadIterator outIter = getInputData().getReadIterator();
        Tablesink.TableSink tableSink = dataSink.getTableSink();

        String projectName = tableSink.getProject();
        String tableName = tableSink.getTable();

        LocalRunTable localTable = new LocalRunTable(projectName, tableName);
        String dataPath = LocalRunConfigs.getTablePath(projectName, tableName);
        // Clearing happens before any row is added, so saveTable writes only this run's rows for
        // an overwritten table.
        if (shouldOverWriteData(dataPath)) {
            localTable.getTableData().clearData();
            overWrittenDataPaths.add(dataPath);
        }

        while (outIter.hasNext()) {
            DataRow row = outIter.next();
            // The row is rebuilt under the table's meta from the schema's column values. This
            // relies on the schema listing the columns in the table's order.
            localTable.addRow(new DataRow(outputMeta, getSchemaData(row)));
            long byteCount = row.getByteCount();
            stats.incInputRowCount(1);
            stats.incInputByteCount(byteCount);
            stats.incOutputRowCount(1);
            stats.incOutputByteCount(byteCount);
        }

        localTable.saveTable();
    }

    private void processStaticPartitionTable() {
        LocalRunReadIterator outIter = getInputData().getReadIterator();

        Tablesink.TableSink tableSink = dataSink.getTableSink();

        String projectName = tableSink.getProject();
        String tableName = tableSink.getTable();

        LocalRunTable localTable = new LocalRunTable(projectName, tableName);
        // Recomputed here. It is non-empty because processTableSink takes this path only for a
        // non-empty spec.
        List<ImmutablePair<String, Object>> partValues = getPartitionValues(tableSink);

        LocalRunPartition partition = localTable.getPartition(partValues);
        // When the partition is missing, its meta and data are created and then the table is
        // reloaded, so that getPartition can find the new partition.
        if (partition == null) {
            logger.logWarning("Partition " + partValues + " for table " + projectName + "." + tableName + " " +
                              "does not exist, creating it now. ");
            PartitionProcessor proc = new PartitionProcessor();
            proc.addPartitionMeta(projectName, tableName, partValues);
            proc.addPartitionData(projectName, tableName, partValues);

            localTable = new LocalRunTable(projectName, tableName);
            partition = localTable.getPartition(partValues);
        }

        // The path depends on the partition values, so overwrite tracking and clearing apply to
        // each partition separately.
        String dataPath = LocalRunConfigs.getPartitionPath(projectName, tableName, partValues);
        if (shouldOverWriteData(dataPath)) {
            partition.getData().clearData();
            overWrittenDataPaths.add(dataPath);
        }

        while (outIter.hasNext()) {
            DataRow row = outIter.next();
            // The row is re-wrapped with the partition's meta, with the values of the schema's
            // columns, which are in the partition's column order.
            partition.addRow(new DataRow(partition.getMeta(), getSchemaData(row)));
            long byteCount = row.getByteCount();
            stats.incInputRowCount(1);
            stats.incInputByteCount(byteCount);
            stats.incOutputRowCount(1);
            stats.incOutputByteCount(byteCount);
        }

        partition.writeData();
    }

    protected void processDynamicPartitionTable() {
        LocalRunReadIterator outIter = getInputData().getReadIterator();
        Tablesink.TableSink tableSink = dataSink.getTableSink();

        String projectName = tableSink.getProject();
        String tableName = tableSink.getTable();

        LocalRunTable localTable = new LocalRunTable(projectName, tableName);

        List<ImmutablePair<String, Object>> partValues = new ArrayList<>();
        // Partition columns in the order of the table's meta, which sets the order of each row's
        // partition values.
        List<ColumnMeta> partCols = outputMeta.columnMeta.stream().filter(col -> col.colType == ColumnMeta.ColumnType.Partition).collect(
            Collectors.toList());
        // A static partition's value is the constant of the spec, a dynamic one's the row's column
        // the spec names.
        Map<String, Object> staticValues = getPartitionValues(tableSink).stream()
            .collect(Collectors.toMap(p -> p.getKey(), p -> p.getValue()));
        // Maps each dynamic partition key to a column reference (from, name) used to read that
        // key's value from the row. Collectors.toMap throws IllegalStateException on a duplicate
        // key.
        Map<String, ColumnMeta> dynamicCols = tableSink.getDynamicPartition().getItemsList().stream()
            .collect(Collectors.toMap(item -> item.getKey(),
                item -> new ColumnMeta(item.getValue().getFrom(), item.getValue().getName())));

        while (outIter.hasNext()) {
            DataRow row = outIter.next();
            // The list is reused for every row, so it is cleared before that row's values are
            // collected.
            partValues.clear();
            partCols.forEach(col -> {
                // For a spec with pt='a' and a dynamic key region taken from column (t1, r), a row
                // whose r is 'x' yields [(pt,'a'), (region,'x')].
                Object val = staticValues.containsKey(col.colName) ? staticValues.get(col.colName)
                    : row.getData(dynamicCols.get(col.colName));
                // A null value, whether constant or read from the row, aborts the whole sink with
                // IllegalArgumentException.
                if (val == null) {
                    throw new IllegalArgumentException("Row does not have partition value: " + row);
                } else {
                    partValues.add(new ImmutablePair<>(col.colName, val));
                }
            });

            LocalRunPartition partition = localTable.getPartition(partValues);

            if (partition == null) {
                logger.logWarning("Partition " + partValues + " for table " + projectName + "." + tableName + " " +
                                  "does not exist, creating it now. ");
                PartitionProcessor proc = new PartitionProcessor();
                proc.addPartitionMeta(projectName, tableName, partValues);
                proc.addPartitionData(projectName, tableName, partValues);
                // The table is saved before being replaced by a fresh load, so rows already added
                // to other partitions are persisted first.
                localTable.saveTable();

                localTable = new LocalRunTable(projectName, tableName);
                partition = localTable.getPartition(partValues);
            }

            String dataPath = LocalRunConfigs.getPartitionPath(projectName, tableName, partValues);
            // The first row seen for a new path clears that partition.
            if (shouldOverWriteData(dataPath)) {
                partition.getData().clearData();
                overWrittenDataPaths.add(dataPath);
            }

            // Unlike the static path, the row is fitted to the partition by the row itself rather
            // than rebuilt from the schema's references.
            partition.addRow(row.adjust4Partition(partition));
            long byteCount = row.getByteCount();
            stats.incInputRowCount(1);
            stats.incInputByteCount(byteCount);
            stats.incOutputRowCount(1);
            stats.incOutputByteCount(byteCount);

        }

        // One save at the end writes every partition touched after the last reload.
        localTable.saveTable();
    }

    @Override
    public void setupLocalRunData() {
        pullData();

        SchemaProtos.Schema schema = dataSink.getSchema();
        List<ColumnMeta> meta = new ArrayList<>();

        if (dataSink.hasAdhocSink()) {
            // 如果输出adhoc数据，则其结构是schema中定义的列
            for (SchemaProtos.Schema.Columns col : schema.getColumnsList()) {
                String from = col.getReference().getFrom();
                String colName = col.getReference().getName();
                TypeInfo type = TypeInfoParser.getTypeInfoFromTypeString(LocalRunUtils.generateColumnTypeInfo(col.getTypeInfo()));
                meta.add(new ColumnMeta(from, colName, type));
            }
            outputMeta = new DataSetMeta(meta);
        } else if (dataSink.hasTableSink()) {
            String projectName = dataSink.getTableSink().getProject();
            String tableName = dataSink.getTableSink().getTable();

            // create the table meta if the table does not exist
            TableProcessor tableProc = new TableProcessor();
            // Meta is created only for a missing table. An existing table's meta is used as it is,
            // even if the sink's column descriptions differ.
            if (!tableProc.isTableMetaExists(projectName, tableName)) {
                MetaOpInfo metaOpInfo = new MetaOpInfo(projectName, tableName, MetaOpInfo.MetaOpType.CreateTable);

                List<ColumnMeta> tableCols = new ArrayList<>();
                // The new table's columns come from the sink's storage descriptor, converted one
                // by one with ColumnMeta.fromColumnDesc.
                for (int i = 0; i < dataSink.getTableSink().getSd().getColsList().size(); i++) {
                    ColumnDescriptionProtos.ColumnDescription colDesc = dataSink.getTableSink().getSd().getColsList().get(i);
                    ColumnMeta colMeta = ColumnMeta.fromColumnDesc(colDesc);
                    tableCols.add(colMeta);
                }
                metaOpInfo.metaData = new DataSetMeta(tableCols);
                tableProc.createTable(metaOpInfo);
            }

            // The stored meta includes the partition columns, which processTableSink detects by
            // their Partition column type.
            outputMeta = LocalRunTable.loadTableMeta(projectName, tableName);
        }
        // Set even when the sink has neither target, in which case outputMeta stays unset.
        dataSetup = true;
    }

    /**
     * The values of the sink's schema columns in a row: the columns to write, in the table's order,
     * which the input (a join's holds every column of both its sides) gives by reference.
     */
    private List<Object> getSchemaData(DataRow row) {
        // Returns one value per schema column, in schema order, looked up in the row by the
        // reference's (from, name). The result's size therefore equals the schema's column count.
        return dataSink.getSchema().getColumnsList().stream()
            .map(col -> row.getData(col.getReference().getFrom(), col.getReference().getName()))
            .collect(Collectors.toList());
    }

    /**
     * Collects the schema's column names in schema order, without their source qualifier.
     */
    private List<String> getColsInfo() {
        List<String> colsInfo = new ArrayList<>();
        SchemaProtos.Schema schema = dataSink.getSchema();

        for (SchemaProtos.Schema.Columns col : schema.getColumnsList()) {
            String colName = col.getReference().getName();
            colsInfo.add(colName);
        }

        return colsInfo;
    }

    /**
     * 获取静态分区的分区值，如果是动态分区返回空列表
     */
    protected List<ImmutablePair<String, Object>> getPartitionValues(Tablesink.TableSink tableSink) {
        // Keys and constant values follow the spec's item order. For a spec that mixes static and
        // dynamic items, only the items listed in the partition spec appear, and
        // processDynamicPartitionTable treats them as fixed values.
        List<ImmutablePair<String, Object>> ret = new ArrayList<>();
        if (tableSink.hasPartition()) {
            PartitionSpecProtos.PartitionSpec partSpec = tableSink.getPartition();
            for (PartitionSpecProtos.PartitionSpec.Items item : partSpec.getItemsList()) {
                ret.add(new ImmutablePair<>(item.getKey(), LocalRunUtils.getConstantObject(item.getValue())));
            }
        }
        return ret;
    }

}
