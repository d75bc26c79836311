/*
 * Applies one parsed DDL statement to the local-run copy of project metadata and table files, and
 * records how each run went. The `process` method checks which kind of statement the wrapped
 * `SqlDDL` holds and hands it to a private handler. The handlers turn protobuf columns and
 * partition specs into `ColumnMeta` lists or key/value pairs, then call the meta generators,
 * `LocalRunTable` or the table, partition and view processors. Most handlers mark the instance
 * "Running", then "Success" or "Failed", in a static map keyed by the instance id from the global
 * `Context`, which `getInstanceStatus` exposes. `IOException`s usually become a `DDLResult` with
 * errorCode -1, while statement kinds with no handler throw `IllegalArgumentException`.
 */
package com.aliyun.odps.sqltask.dependency.localrun.meta;

import alsario.odps.DDLProtos;
import alsario.odps.PartitionSpecProtos;
import alsario.odps.ddltask.Ddltask;

import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.dependency.MetaDataClient;
import com.aliyun.odps.sqltask.dependency.localrun.LocalRunConfigs;
import com.aliyun.odps.sqltask.dependency.localrun.meta.generator.DdlMetaGenerator;
import com.aliyun.odps.sqltask.dependency.localrun.meta.generator.MetaOpInfo;
import com.aliyun.odps.sqltask.dependency.localrun.meta.generator.SchemaMetaGenerator;
import com.aliyun.odps.sqltask.dependency.localrun.model.ColumnMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataSetMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunPartition;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunTable;
import com.aliyun.odps.sqltask.localrun.operation.util.LocalRunUtils;
import com.aliyun.odps.sqltask.logging.ConsoleLogger;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.type.TypeInfo;
import com.aliyun.odps.type.TypeInfoParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Each processor wraps a single `SqlDDL` message, while the instance id is read from `Context`
 * only when `process` runs, so the status key follows the context at call time.
 */
public class MetaOperationProcessor {

    /**
     * Public and static, so it is shared by every processor; here it only logs the alter-table
     * kinds that are accepted without any change.
     */
    public static Logger logger = ConsoleLogger.createLogger();

    /**
     * Shared by all processors in the class loader; handlers write only "Running", "Success" or
     * "Failed", and this class never removes an entry, so the last status per id stays readable
     * after the handler returns.
     */
    private static ConcurrentMap<String, String> instanceStatus = new ConcurrentHashMap<>();

    private Ddltask.SqlDDL sqlDDL;

    /**
     * The message is stored as given and not checked here; a message with no recognised statement
     * fails only later, in `process`.
     */
    public MetaOperationProcessor(Ddltask.SqlDDL sqlDDL) {
        this.sqlDDL = sqlDDL;
    }

    /**
     * The `has*` checks run in a fixed order and the first match wins, so if a message carried
     * both a create table and a drop table, only the create would run. The instance id is fetched
     * once and passed down, so every status update in a handler lands on the same map entry.
     */
    public MetaDataClient.DDLResult process() {
        String instanceId = Context.getInstance().getInstanceId();
        if (sqlDDL.hasCreateTable()) {
            return processCreateTable(sqlDDL.getCreateTable(), instanceId);
        } else if (sqlDDL.hasDropTable()) {
            return processDropTable(sqlDDL.getDropTable(), instanceId);
        } else if (sqlDDL.hasTruncateTable()) {
            return processTruncateTable(sqlDDL.getTruncateTable(), instanceId);
        } else if (sqlDDL.hasAlterTable()) {
            return processAlterTable(sqlDDL.getAlterTable(), instanceId);
        } else if (sqlDDL.hasCreateViewAs()) {
            return processCreateViewAs(sqlDDL.getCreateViewAs(), instanceId);
        } else if (sqlDDL.hasDropView()) {
            return processDropView(sqlDDL.getDropView(), instanceId);
        } else if (sqlDDL.hasCreateTableLike()) {
            return processCreateTableLike(sqlDDL.getCreateTableLike(), instanceId);
        } else if (sqlDDL.hasShowPartitions()) {
            return processShowPartitions(sqlDDL.getShowPartitions(), instanceId);
        } else if (sqlDDL.hasShowTables()) {
            return processShowTables(sqlDDL.getShowTables(), instanceId);
        } else if (sqlDDL.hasAlterColumn()) {
            return processAlterColumn(sqlDDL.getAlterColumn(), instanceId);
        } else if (sqlDDL.hasAlterPartition()) {
            return processAlterPartition(sqlDDL.getAlterPartition(), instanceId);
        } else if (sqlDDL.hasAlterView()) {
            return processAlterView(sqlDDL.getAlterView(), instanceId);
        } else if (sqlDDL.hasDropFunction()) {
            return processDropFunction(sqlDDL.getDropFunction(), instanceId);
        } else if (sqlDDL.hasCreateFunction()) {
            return processCreateFunction(sqlDDL.getCreateFunction(), instanceId);
        } else {
            // Unlike the I/O failures in the handlers, this is thrown, not returned, and no status
            // is recorded for the instance.
            throw new IllegalArgumentException("Failed to process DDL: " + sqlDDL);
        }
    }

    /**
     * Builds the full column list as the normal columns followed by the partition columns. For
     * example, `(a bigint, b string)` partitioned by `(ds string)` gives `[a, b, ds]`, with the
     * `ds` column tagged Partition. DDL meta is then written before schema meta, from the same
     * `MetaOpInfo`.
     */
    private MetaDataClient.DDLResult processCreateTable(
            DDLProtos.CreateTable createTable, String instanceId) {
        instanceStatus.put(instanceId, "Running");
        MetaOpInfo metaOpInfo = new MetaOpInfo(createTable.getProject(),
                createTable.getTable(), MetaOpInfo.MetaOpType.CreateTable);
        List<ColumnMeta> columns = createTable.getColumnsList().stream().map(
                col -> {
                    // The proto type is first rendered to a type string by `LocalRunUtils` and
                    // then parsed; a parse exception is not caught, so it escapes `process` and
                    // leaves the status at "Running".
                    TypeInfo colType = TypeInfoParser.getTypeInfoFromTypeString(
                            LocalRunUtils.generateColumnTypeInfo(col.getTypeInfo()));
                    ColumnMeta ret = new ColumnMeta(col.getName(), colType);
                    ret.comment = col.getComment();
                    // The Normal tag, and Partition below, is what later code such as alter column
                    // checks to tell partition columns apart after the two lists are merged.
                    ret.colType = ColumnMeta.ColumnType.Normal;
                    return ret;
                }).collect(Collectors.toList());
        List<ColumnMeta> partColumns = createTable.getPartitionColumnsList().stream().map(
                col -> {
                    TypeInfo colType = TypeInfoParser.getTypeInfoFromTypeString(
                            LocalRunUtils.generateColumnTypeInfo(col.getTypeInfo()));
                    ColumnMeta ret = new ColumnMeta(col.getName(), colType);
                    ret.comment = col.getComment();
                    ret.colType = ColumnMeta.ColumnType.Partition;
                    return ret;
                }).collect(Collectors.toList());
        // Partition columns are appended after the normal ones, so normal columns keep their
        // declared positions at the front of the `DataSetMeta`.
        columns.addAll(partColumns);
        metaOpInfo.metaData = new DataSetMeta(columns);

        metaOpInfo.comment = createTable.getComment();

        // Both generators are built only after `metaData` and `comment` are set, so each one
        // receives the complete `MetaOpInfo`.
        DdlMetaGenerator ddlGenerator = new DdlMetaGenerator(metaOpInfo);
        ddlGenerator.writeMetaData();

        SchemaMetaGenerator schemaGenerator = new SchemaMetaGenerator(metaOpInfo);
        schemaGenerator.writeMetaData();

        // create a data file for table
        if (partColumns == null || partColumns.isEmpty()) {
            // A failure to create the data file is printed, marks the instance "Failed" and is
            // returned as an error.
            try {
                // `createNewFile` returns false when the file already exists; that result is
                // ignored, so creating over an existing data file still ends in "Success". A
                // missing table directory shows up as the `IOException` handled below.
                new File(
                        LocalRunConfigs.getTablePath(createTable.getProject(), createTable.getTable()),
                        "data"
                ).createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                MetaDataClient.DDLResult ret =new MetaDataClient.DDLResult();
                ret.errorCode = -1;
                ret.errorMsg = e.getMessage();
                instanceStatus.put(instanceId, "Failed");
                return ret;
            }
        }
        instanceStatus.put(instanceId, "Success");
        return new MetaDataClient.DDLResult();
    }

    /**
     * Columns are all tagged Normal, since a view declares no partition columns. Only the DDL meta
     * generator runs, so no schema meta and no data file are written. The expanded text goes to
     * `relatedSql` and the user's text to `orignalSql`.
     */
    private MetaDataClient.DDLResult processCreateViewAs(
            DDLProtos.CreateViewAs createView, String instanceId) {
        instanceStatus.put(instanceId, "Running");
        MetaOpInfo metaOpInfo = new MetaOpInfo(createView.getProject(),
                createView.getViewName(), MetaOpInfo.MetaOpType.CreateViewAs);
        metaOpInfo.comment = createView.getComment();
        metaOpInfo.relatedSql = createView.getExpandedText();
        metaOpInfo.orignalSql = createView.getOriginalText();

        List<ColumnMeta> columns = createView.getColumnsList().stream().map(
                col -> {
                    TypeInfo colType = TypeInfoParser.getTypeInfoFromTypeString(
                            LocalRunUtils.generateColumnTypeInfo(col.getTypeInfo()));
                    ColumnMeta ret = new ColumnMeta(col.getName(), colType);
                    ret.comment = col.getComment();
                    ret.colType = ColumnMeta.ColumnType.Normal;
                    return ret;
                }).collect(Collectors.toList());
        metaOpInfo.metaData = new DataSetMeta(columns);

        DdlMetaGenerator ddlGenerator = new DdlMetaGenerator(metaOpInfo);
        ddlGenerator.writeMetaData();
        instanceStatus.put(instanceId, "Success");

        return new MetaDataClient.DDLResult();
    }

    /**
     * Meta is dropped before warehouse data. If the meta drop throws, the data is left alone. If
     * the data drop throws, the meta is already gone, and the instance is still marked "Failed".
     */
    private MetaDataClient.DDLResult processDropTable(
            DDLProtos.DropTable dropTable, String instanceId) {

        instanceStatus.put(instanceId, "Running");
        try {
            TableProcessor proc = new TableProcessor();
            // drop table meta data
            proc.dropTableMeta(dropTable.getProject(), dropTable.getTableName());
            // drop table warehouse data
            proc.dropTableData(dropTable.getProject(), dropTable.getTableName());

            instanceStatus.put(instanceId, "Success");
            return new MetaDataClient.DDLResult();
        } catch (IOException e) {
            e.printStackTrace();
            MetaDataClient.DDLResult ret =new MetaDataClient.DDLResult();
            ret.errorCode = -1;
            ret.errorMsg = e.getMessage();
            instanceStatus.put(instanceId, "Failed");
            return ret;
        }
    }

    /**
     * Clears the rows of the table, of each of its partitions if it has any, as the studio's
     * LocalTable.truncate does; the meta and the partitions stay.
     */
    private MetaDataClient.DDLResult processTruncateTable(
            DDLProtos.TruncateTable truncateTable, String instanceId) {
        instanceStatus.put(instanceId, "Running");
        // `LocalRunTable` is built from project and table name; exceptions from loading, clearing
        // or saving are not caught here and leave the status at "Running".
        LocalRunTable table = new LocalRunTable(truncateTable.getProject(), truncateTable.getTableName());
        if (table.isPartitionTable()) {
            // Each partition is written right after it is cleared, so an exception partway through
            // leaves the earlier partitions already empty on disk.
            table.getAllPartitions().forEach(part -> {
                part.getData().clearData();
                part.writeData();
            });
        } else {
            // The cleared rows reach disk only through `saveTable`; skipping it would leave the
            // stored rows unchanged.
            table.getTableData().clearData();
            table.saveTable();
        }
        instanceStatus.put(instanceId, "Success");
        return new MetaDataClient.DDLResult();
    }

    /**
     * Only view meta is removed, because a view has no warehouse data for `TableProcessor` to
     * drop.
     */
    private MetaDataClient.DDLResult processDropView(
            DDLProtos.DropView dropView, String instanceId) {
        instanceStatus.put(instanceId, "Running");
        try {
            TableProcessor proc = new TableProcessor();
            // drop view meta data
            proc.dropViewMeta(dropView.getProject(), dropView.getViewName());
            instanceStatus.put(instanceId, "Success");
            return new MetaDataClient.DDLResult();
        } catch (IOException e) {
            e.printStackTrace();
            MetaDataClient.DDLResult ret =new MetaDataClient.DDLResult();
            ret.errorCode = -1;
            ret.errorMsg = e.getMessage();
            instanceStatus.put(instanceId, "Failed");
            return ret;
        }
    }

    /**
     * Sets no status of its own; each real handler sets its own. The lifecycle, touch and
     * touch-partition kinds only log and return a fresh result, so the map keeps whatever that id
     * held before, or nothing.
     */
    private MetaDataClient.DDLResult processAlterTable(DDLProtos.AlterTable alterTable,
                                                       String instanceId) {

        if (alterTable.getType() == DDLProtos.AlterTable.OpType.ALTER_TABLE_ADD_PARTITION) {
            return processAddPartition(alterTable, alterTable.getAddPartition(), instanceId);
        } else if (alterTable.getType() == DDLProtos.AlterTable.OpType.ALTER_TABLE_DROP_PARTITION) {
            return processDropPartition(alterTable, alterTable.getDropPartition(), instanceId);
        } else if (alterTable.getType() == DDLProtos.AlterTable.OpType.ALTER_TABLE_ADD_COLUMNS) {
            return processAddColumns(alterTable, instanceId);
        } else if (alterTable.getType() == DDLProtos.AlterTable.OpType.ALTER_TABLE_RENAME) {
            return processRenameTable(alterTable, instanceId);
        } else if (alterTable.getType() == DDLProtos.AlterTable.OpType.ALTER_TABLE_CHANGE_LIFECYCLE) {
            logger.logInfo("Change table life cycle for " + alterTable.getProject() + "." + alterTable.getTableName()
                    + ", do nothing.");
            return new MetaDataClient.DDLResult();
        } else if (alterTable.getType() == DDLProtos.AlterTable.OpType.ALTER_TABLE_CHANGE_COMMENT) {
            return processChangeTableComment(alterTable, instanceId);
        } else if (alterTable.getType() == DDLProtos.AlterTable.OpType.ALTER_TABLE_TOUCH) {
            logger.logInfo("Change table touch for " + alterTable.getProject() + "." + alterTable.getTableName()
                    + ", do nothing.");
            return new MetaDataClient.DDLResult();
        } else if (alterTable.getType() == DDLProtos.AlterTable.OpType.ALTER_TABLE_TOUCH_PARTITION) {
            logger.logInfo("Change table partition touch for " + alterTable.getProject() + "." + alterTable.getTableName()
                    + ", do nothing.");
            return new MetaDataClient.DDLResult();
        } else if (alterTable.getType() == DDLProtos.AlterTable.OpType.ALTER_TABLE_BATCH_DROP_PARTITIONS) {
            return processBatchDropPartition(alterTable, alterTable.getBatchDropPartitions(), instanceId);
        } else if (alterTable.getType() == DDLProtos.AlterTable.OpType.ALTER_TABLE_BATCH_ADD_PARTITIONS) {
            return processBatchAddPartition(alterTable, alterTable.getBatchAddPartitions(), instanceId);
        } else {
            // Alter-table kinds without a branch throw, so no status is written for them.
            throw new IllegalArgumentException("Failed to process alter table: " + alterTable);
        }
    }

    /**
     * Each spec item becomes a `(key, value)` pair in proto order, the value coming from
     * `LocalRunUtils.getConstantObject`. A spec `ds='a', hr='1'` yields two pairs. Partition data
     * is added before partition meta, and no exception is caught, so a failure leaves "Running".
     */
    private MetaDataClient.DDLResult processAddPartition(
            DDLProtos.AlterTable alterTable,
            DDLProtos.AlterTable.AddPartition addPartition,
            String instanceId) {

        instanceStatus.put(instanceId, "Running");
        String projectName = alterTable.getProject();
        String tableName = alterTable.getTableName();
        List<ImmutablePair<String, Object>> partitionSpec =
                addPartition.getPartSpec().getItemsList()
                        .stream().map(
                        item -> {
                            Object partVal = LocalRunUtils.getConstantObject(item.getValue());
                            return new ImmutablePair<String, Object>(item.getKey(), partVal);
                        }
                ).collect(Collectors.toList());

        PartitionProcessor proc = new PartitionProcessor();

        // add to partition data
        proc.addPartitionData(projectName, tableName, partitionSpec);

        // add to partition meta
        proc.addPartitionMeta(projectName, tableName, partitionSpec);
        instanceStatus.put(instanceId, "Success");

        return new MetaDataClient.DDLResult();
    }

    /**
     * Specs are handled one at a time, data then meta, with a single `PartitionProcessor`. If the
     * third of five specs throws, the first two stay added and the status stays "Running".
     */
    private MetaDataClient.DDLResult processBatchAddPartition(
            DDLProtos.AlterTable alterTable,
            DDLProtos.AlterTable.BatchAddPartitions addPartition,
            String instanceId) {

        instanceStatus.put(instanceId, "Running");
        String projectName = alterTable.getProject();
        String tableName = alterTable.getTableName();

        PartitionProcessor proc = new PartitionProcessor();

        for (PartitionSpecProtos.PartitionSpec spec : addPartition.getPartSpecList()) {
            List<ImmutablePair<String, Object>> partitionSpec = spec.getItemsList().stream()
                    .map(item -> {
                           Object partVal = LocalRunUtils.getConstantObject(item.getValue());
                           return new ImmutablePair<String, Object>(item.getKey(), partVal);
                        }
                    ).collect(Collectors.toList());

            // add to partition data
            proc.addPartitionData(projectName, tableName, partitionSpec);

            // add to partition meta
            proc.addPartitionMeta(projectName, tableName, partitionSpec);
        }
        instanceStatus.put(instanceId, "Success");

        return new MetaDataClient.DDLResult();
    }

    /**
     * This path never sets "Running". It stops at the first spec whose drop fails and returns that
     * error. In that case the instance is marked "Failed", and any partitions already dropped stay
     * dropped.
     */
    private MetaDataClient.DDLResult processBatchDropPartition(
            DDLProtos.AlterTable alterTable,
            DDLProtos.AlterTable.BatchDropPartitions dropPartition,
            String instanceId) {

        for (PartitionSpecProtos.PartitionSpec partitionSpec : dropPartition.getPartSpecList()) {
            // The shared helper writes no status, so this loop decides the outcome; a zero
            // errorCode is taken as success for that spec.
            MetaDataClient.DDLResult ret = dropPartitionInternal(alterTable, partitionSpec);
            if (ret.errorCode != 0) {
                instanceStatus.put(instanceId, "Failed");
                return ret;
            }
        }
        instanceStatus.put(instanceId, "Success");
        return new MetaDataClient.DDLResult();
    }

    private MetaDataClient.DDLResult processDropPartition(
            DDLProtos.AlterTable alterTable,
            DDLProtos.AlterTable.DropPartition drop,
            String instanceId) {

        instanceStatus.put(instanceId, "Running");
        // An error from the shared drop is returned as is, after marking the instance "Failed",
        // as the batch path does.
        MetaDataClient.DDLResult ret = dropPartitionInternal(alterTable, drop.getPartSpec());
        if (ret.errorCode != 0) {
            instanceStatus.put(instanceId, "Failed");
            return ret;
        }

        instanceStatus.put(instanceId, "Success");
        return new MetaDataClient.DDLResult();
    }

    /**
     * Writes no status and leaves that to its two callers. Meta is dropped before data, so an
     * `IOException` from the data step comes after the meta is gone. The error message names the
     * project and table instead of carrying the exception text.
     */
    private MetaDataClient.DDLResult dropPartitionInternal(
            DDLProtos.AlterTable alterTable,
            PartitionSpecProtos.PartitionSpec partitionSpec) {

        String projectName = alterTable.getProject();
        String tableName = alterTable.getTableName();
        List<ImmutablePair<String, Object>> partSpec = new ArrayList<>();

        // Does the same key/value conversion as the stream form used elsewhere, keeping the spec's
        // item order.
        for (PartitionSpecProtos.PartitionSpec.Items item : partitionSpec.getItemsList()) {
            partSpec.add(new ImmutablePair<>(
                    item.getKey(),
                    LocalRunUtils.getConstantObject(item.getValue()))
            );
        }

        PartitionProcessor proc = new PartitionProcessor();

        try {
            // drop partition meta
            proc.dropMatchingPartitionMeta(projectName, tableName, partSpec);

            // drop partition data
            proc.dropMatchingPartitionData(projectName, tableName, partSpec);

        } catch (IOException e) {
            e.printStackTrace();
            MetaDataClient.DDLResult ret =new MetaDataClient.DDLResult();
            ret.errorCode = -1;
            ret.errorMsg = "Failed to drop partition for : " + projectName + "." + tableName;
            return ret;
        }
        return new MetaDataClient.DDLResult();
    }

    /**
     * Copies the table meta and warehouse meta, but never rows. The destination gets an empty
     * "data" file only when the source has one, so partitioned sources stay without a table-level
     * data file. Any IOException is printed, marks the instance "Failed" and is returned as an error.
     */
    private MetaDataClient.DDLResult processCreateTableLike(
            DDLProtos.CreateTableLike createTableLike, String instanceId) {
        instanceStatus.put(instanceId, "Running");
        // Destination names come from the plain project and table fields, source names from the
        // source fields; both are only passed on, not checked for existence here.
        String dstProject = createTableLike.getProject();
        String dstTable = createTableLike.getTable();
        String srcProject = createTableLike.getSourceProject();
        String srcTable = createTableLike.getSourceTable();

        TableProcessor proc = new TableProcessor();
        try {
            // copy table meta
            proc.copyTableMeta(dstProject, dstTable, srcProject, srcTable);
            // copy table warehouse meta
            proc.copyTableWareHouseMeta(dstProject, dstTable, srcProject, srcTable);
            // create an empty data file if the source table has one
            File srcDataFile = new File(
                    LocalRunConfigs.getTablePath(srcProject, srcTable),
                    "data"
            );
            if (srcDataFile.exists()) {
                File dstDataFile = new File(
                        LocalRunConfigs.getTablePath(dstProject, dstTable),
                        "data"
                );
                // As in create table, a false return from `createNewFile` for an already existing
                // file is not treated as an error.
                dstDataFile.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
            MetaDataClient.DDLResult ret =new MetaDataClient.DDLResult();
            ret.errorCode = -1;
            ret.errorMsg = e.getMessage();
            instanceStatus.put(instanceId, "Failed");
            return ret;
        }

        instanceStatus.put(instanceId, "Success");
        return new MetaDataClient.DDLResult();
    }

    /**
     * Updates the warehouse meta through `LocalRunTable` first, then the table meta through
     * `TableProcessor`, passing the same list to both. These new columns get only a name and a
     * type; the comment and column kind are left at whatever `ColumnMeta` defaults to. No
     * exception is caught, so a failure leaves "Running".
     */
    private MetaDataClient.DDLResult processAddColumns(DDLProtos.AlterTable alterTable, String instanceId) {
        instanceStatus.put(instanceId, "Running");
        String projectName = alterTable.getProject();
        String tableName = alterTable.getTableName();

        LocalRunTable table = new LocalRunTable(projectName, tableName);
        List<ColumnMeta> metaToAdd = alterTable.
                getAddColumnsList().
                stream().map(col -> {
                    TypeInfo type = TypeInfoParser.getTypeInfoFromTypeString(
                            LocalRunUtils.generateColumnTypeInfo(col.getTypeInfo()));
                    return new ColumnMeta(col.getName(), type);
        }).collect(Collectors.toList());
        // The added columns exist only in the loaded object until `saveWareHouseMeta` writes them
        // back.
        table.getTableMeta().addNormalColumnMeta(metaToAdd);
        table.saveWareHouseMeta();

        TableProcessor proc = new TableProcessor();
        proc.addColumnToTableMeta(projectName, tableName, metaToAdd);
        instanceStatus.put(instanceId, "Success");
        return new MetaDataClient.DDLResult();
    }

    /**
     * The rename stays within the same project. A failure between the meta and warehouse renames
     * can leave the two renamed inconsistently; it is printed, marks the instance "Failed" and is
     * returned as an error.
     */
    private MetaDataClient.DDLResult processRenameTable(DDLProtos.AlterTable alterTable, String instanceId) {
        instanceStatus.put(instanceId, "Running");
        String projectName = alterTable.getProject();
        String tableName = alterTable.getTableName();
        String newName = alterTable.getNewName();

        TableProcessor proc = new TableProcessor();

        try {
            // The project is passed as both old and new project, so the table keeps its project
            // and only its name changes. Meta is renamed before warehouse meta.
            proc.renameTableMeta(projectName, tableName, projectName, newName);
            proc.renameTableWareHouseMeta(projectName, tableName, projectName, newName);
        } catch (IOException e) {
            e.printStackTrace();
            MetaDataClient.DDLResult ret =new MetaDataClient.DDLResult();
            ret.errorCode = -1;
            ret.errorMsg = e.getMessage();
            instanceStatus.put(instanceId, "Failed");
            return ret;
        }

        instanceStatus.put(instanceId, "Success");
        return new MetaDataClient.DDLResult();
    }

    /**
     * Only `TableProcessor.changingTableComment` is called; the warehouse meta held by
     * `LocalRunTable` is not touched by this path.
     */
    private MetaDataClient.DDLResult processChangeTableComment(
            DDLProtos.AlterTable alterTable, String instanceId) {

        instanceStatus.put(instanceId, "Running");
        String projectName = alterTable.getProject();
        String tableName = alterTable.getTableName();
        String newComment = alterTable.getNewComment();
        TableProcessor proc = new TableProcessor();
        try {
            proc.changingTableComment(projectName, tableName, newComment);
        } catch (IOException e) {
            e.printStackTrace();
            MetaDataClient.DDLResult ret =new MetaDataClient.DDLResult();
            ret.errorCode = -1;
            ret.errorMsg = e.getMessage();
            instanceStatus.put(instanceId, "Failed");
            return ret;
        }
        instanceStatus.put(instanceId, "Success");
        return new MetaDataClient.DDLResult();
    }

    /**
     * Prints one line per partition, each key=value pair joined by "/", with values printed
     * through string concatenation. A partition with pairs `(ds, a)` and `(hr, 1)` prints
     * `ds=a/hr=1`. A null or empty partition list yields an empty string as the result.
     */
    private MetaDataClient.DDLResult processShowPartitions(
            DDLProtos.ShowPartitions showPartitions, String instanceId
    ) {
        instanceStatus.put(instanceId, "Running");
        String projectName = showPartitions.getProject();
        String tableName = showPartitions.getTableName();

        LocalRunTable table = new LocalRunTable(projectName, tableName);
        MetaDataClient.DDLResult ret = new MetaDataClient.DDLResult();
        List<LocalRunPartition> parts = table.getAllPartitions();
        try (
           StringWriter sw = new StringWriter();
           PrintWriter pw = new PrintWriter(sw);
        ) {
            if (parts == null || parts.isEmpty()) {
                // pass
            } else {
                parts.forEach(p -> {
                    List<String> partVals = p.getPartitionValuePair().stream()
                            .map(pair -> pair.getKey() + "=" + pair.getValue())
                            .collect(Collectors.toList());
                    pw.println(String.join("/", partVals));
                });
            }
            // The result is taken inside the `try` block, before the writers are closed; the
            // `IOException` branch below can only come from that close, and the status is still
            // set to "Success" after it.
            ret.result = sw.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        instanceStatus.put(instanceId, "Success");
        return ret;
    }

    /**
     * Table names come from the project looked up through `Context`'s `getOdps()` and are printed
     * one per line; the order is whatever `getTables` iterates in.
     */
    private MetaDataClient.DDLResult processShowTables(
            DDLProtos.ShowTables showTables, String instanceId
    ) {
        instanceStatus.put(instanceId, "Running");
        String projectName = showTables.getProject();

        MetaDataClient.DDLResult ret = new MetaDataClient.DDLResult();
        try (
           StringWriter sw = new StringWriter();
           PrintWriter pw = new PrintWriter(sw);
        ) {
            // No check is made that the project lookup returned a project before its tables are
            // iterated.
            Project project = Context.getInstance().getOdps().getProjects().get(projectName);
            for (Table table : project.getTables()) {
                pw.println(table.getName());
            }
            ret.result = sw.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        instanceStatus.put(instanceId, "Success");
        return ret;
    }

    /**
     * Renames a column and/or changes its comment in the DDL meta, then renames it in the
     * warehouse meta. The column is found case-insensitively, and a missing column throws
     * `IllegalStateException` before anything is written. The table and partition DDL infos are
     * loaded with `MetaOpInfo.loadTableMetaFromOdps` and `loadPartitionMetaFromOdps` and rewritten
     * together by `writeDdlMeta`.
     */
    private MetaDataClient.DDLResult processAlterColumn(
            DDLProtos.AlterColumn alterColumn, String instanceId
    ) {
        instanceStatus.put(instanceId, "Running");

        String projectName = alterColumn.getProject();
        String tableName = alterColumn.getTableName();
        String colName = alterColumn.getColumnName();
        // An empty new name keeps the old one, so a statement that only sets a comment leaves
        // `colName` unchanged. For example, column "a" with new name "" stays "a".
        String newColName = (alterColumn.getNewName() == null || alterColumn.getNewName().isEmpty()) ?
                colName : alterColumn.getNewName();

        MetaOpInfo createTableInfo = MetaOpInfo.loadTableMetaFromOdps(projectName, tableName);
        List<MetaOpInfo> addPartInfos = MetaOpInfo.loadPartitionMetaFromOdps(projectName, tableName);
        ColumnMeta colToAlter = createTableInfo
                .metaData
                .columnMeta
                .stream()
                .filter(col -> col.colName.equalsIgnoreCase(colName))
                .findFirst().orElse(null);
        if (colToAlter == null) {
            throw new IllegalStateException("No column found for alter");
        }
        colToAlter.colName = newColName;
        String newComment = alterColumn.getNewComment();
        // An empty new comment leaves the existing comment on the table column as it is.
        if (newComment != null && !newComment.isEmpty()) {
            colToAlter.comment = newComment;
        }
        if (colToAlter.colType == ColumnMeta.ColumnType.Partition) {
            // Partition infos are updated only for partition columns. This match uses `equals`, so
            // it must agree in case with the statement's column name, unlike the case-insensitive
            // lookups above and below.
            addPartInfos.forEach(partInfo -> partInfo.partitionsToAdd.forEach(pair -> {
                if (pair.getKey().colName.equals(colName)) {
                    pair.getKey().colName = newColName;
                    pair.getKey().comment = alterColumn.getNewComment();
                }
            }));
        }
        // Table and partition infos are written in one call, so the renamed partition column
        // appears in both sets of DDL.
        DdlMetaGenerator.writeDdlMeta(createTableInfo, addPartInfos);
        // and the warehouse meta, by which the rows are read
        LocalRunTable table = new LocalRunTable(projectName, tableName);
        // Every warehouse column matching case-insensitively is renamed, not just the first;
        // comments are not changed here.
        table.getTableMeta().columnMeta.stream().filter(col -> col.colName.equalsIgnoreCase(colName))
                .forEach(col -> col.colName = newColName);
        table.saveWareHouseMeta();
        instanceStatus.put(instanceId, "Success");
        return new MetaDataClient.DDLResult();
    }

    private MetaDataClient.DDLResult processAlterPartition(
            DDLProtos.AlterPartition alterPartition, String instanceId
    ) {
        instanceStatus.put(instanceId, "Running");
        MetaDataClient.DDLResult ret = null;
        // The rename and properties handlers never write "Success" themselves; this method does,
        // so that status depends on the check below.
        if (alterPartition.getType() == DDLProtos.AlterPartition.OpType.ALTER_TABLE_PARTITION_RENAME) {
            // process alter table partition rename
            ret = processAlterPartitionRename(alterPartition, instanceId);
        } else if (alterPartition.getType() == DDLProtos.AlterPartition.OpType.ALTER_TABLE_PARTITION_PROPERTIES) {
            ret = processAlterPartitionProperties(alterPartition, instanceId);
        } else {
            // An unknown partition alter type is returned as an error with a "Failed" status,
            // unlike the alter-table and alter-view paths, which throw.
            instanceStatus.put(instanceId, "Failed");
            ret = new MetaDataClient.DDLResult();
            ret.errorCode = -1;
            ret.errorMsg = "Unknown type for altering partition: " + alterPartition.getType();
            return ret;
        }
        // "Success" is written only when ret holds no error, so the "Failed" that a rename or
        // properties change recorded is kept.
        if (ret.errorCode == 0) {
            instanceStatus.put(instanceId, "Success");
        }
        return ret;
    }

    /**
     * Both the old and the new spec are converted to key/value pairs. The checks run in a fixed
     * order: a missing source is reported before an existing target, and neither check changes
     * anything. Meta is renamed before data, and neither call is wrapped, so exceptions escape
     * with the status left at "Running".
     */
    private MetaDataClient.DDLResult processAlterPartitionRename(
            DDLProtos.AlterPartition alterPartition, String instanceId) {

        String projectName = alterPartition.getProject();
        String tableName = alterPartition.getTableName();

        List<ImmutablePair<String, Object>> partitionSpec = alterPartition
                .getPartSpec()
                .getItemsList()
                .stream()
                .map(
                        item -> {
                            Object partVal = LocalRunUtils.getConstantObject(item.getValue());
                            return new ImmutablePair<>(item.getKey(), partVal);
                        }).collect(Collectors.toList());
        List<ImmutablePair<String, Object>> newPartitionSpec = alterPartition
                .getRenameToPartSpec()
                .getItemsList()
                .stream()
                .map(
                        item -> {
                            Object partVal = LocalRunUtils.getConstantObject(item.getValue());
                            return new ImmutablePair<>(item.getKey(), partVal);
                        }).collect(Collectors.toList());

        PartitionProcessor proc = new PartitionProcessor();

        if (!proc.partitionMetaExists(projectName, tableName, partitionSpec)) {
            instanceStatus.put(instanceId, "Failed");
            MetaDataClient.DDLResult ret = new MetaDataClient.DDLResult();
            ret.errorCode = -1;
            ret.errorMsg = "Partition to be renamed does not exist: " + partitionSpec;
            return ret;
        }
        if (proc.partitionMetaExists(projectName, tableName, newPartitionSpec)) {
            instanceStatus.put(instanceId, "Failed");
            MetaDataClient.DDLResult ret = new MetaDataClient.DDLResult();
            ret.errorCode = -1;
            ret.errorMsg = "Renaming target partition already exists: " + newPartitionSpec;
            return ret;
        }
        proc.renamePartitionMeta(projectName, tableName, partitionSpec, newPartitionSpec);
        proc.renamePartitionData(projectName, tableName, partitionSpec, newPartitionSpec);
        return new MetaDataClient.DDLResult();
    }

    /**
     * Finds the partition through `LocalRunTable.getPartition` and sets each property in list
     * order, so if a key repeats, the later value is applied last. An empty properties list
     * returns success with no change.
     */
    private MetaDataClient.DDLResult processAlterPartitionProperties(
            DDLProtos.AlterPartition alterPartition, String instanceId
    ) {
        String projectName = alterPartition.getProject();
        String tableName = alterPartition.getTableName();

        List<ImmutablePair<String, Object>> partitionSpec = alterPartition
                .getPartSpec()
                .getItemsList()
                .stream()
                .map(
                        item -> {
                            Object partVal = LocalRunUtils.getConstantObject(item.getValue());
                            return new ImmutablePair<>(item.getKey(), partVal);
                        }).collect(Collectors.toList());

        LocalRunTable table = new LocalRunTable(projectName, tableName);
        LocalRunPartition partition = table.getPartition(partitionSpec);
        if (partition == null) {
            instanceStatus.put(instanceId, "Failed");
            MetaDataClient.DDLResult ret = new MetaDataClient.DDLResult();
            ret.errorCode = -1;
            ret.errorMsg = "No partition found with spec: " + partitionSpec;
            return ret;
        }
        for (DDLProtos.AlterPartition.Properties prop : alterPartition.getPropertiesList()) {
            partition.setProperty(prop.getKey(), prop.getValue());
        }
        return new MetaDataClient.DDLResult();
    }

    /**
     * Rename is the only supported view alteration; any other type throws without writing a
     * status.
     */
    private MetaDataClient.DDLResult processAlterView(
            DDLProtos.AlterView alterView, String instanceId
    ) {
        if (alterView.getType() == DDLProtos.AlterView.OpType.ALTER_VIEW_RENAME) {
            return processAlterViewRename(alterView, instanceId);
        } else {
            throw new IllegalArgumentException("Failed to process alter view: " + alterView);
        }
    }

    /**
     * The view stays in its project and only its name changes; a failure reports a fixed message
     * with the old view name rather than the exception text.
     */
    private MetaDataClient.DDLResult processAlterViewRename(
            DDLProtos.AlterView alterView,
            String instanceId) {
        instanceStatus.put(instanceId, "Running");
        String projectName = alterView.getProject();
        String viewName = alterView.getViewName();
        String newViewName = alterView.getNewViewName();

        try {
            ViewProcessor proc = new ViewProcessor();
            proc.renameViewMeta(projectName, viewName, newViewName);
        } catch (IOException e) {
            e.printStackTrace();
            MetaDataClient.DDLResult ret =new MetaDataClient.DDLResult();
            ret.errorCode = -1;
            ret.errorMsg = "Failed to rename view: " + projectName + "." + viewName;
            instanceStatus.put(instanceId, "Failed");
            return ret;
        }
        instanceStatus.put(instanceId, "Success");
        return new MetaDataClient.DDLResult();
    }

    private MetaDataClient.DDLResult processDropFunction(
            DDLProtos.DropFunction dropFunction, String instanceId
    ) {

        // Note: only remove the recorded DDL info, not perform the operation
        instanceStatus.put(instanceId, "Running");

        String projectName = dropFunction.getProject();
        String functionName = dropFunction.getFunctionName();

        // The file path comes from `LocalRunConfigs` for the project and function name, the same
        // call that create function uses, so drop finds the file that create wrote.
        String functionPath = LocalRunConfigs.getFunctionDdlPath(projectName, functionName);
        File ddlFile = new File(functionPath);
        if (ddlFile.exists()) {
            // The boolean from `delete` is not checked, and a missing file is skipped, so this
            // path ends in "Success" either way.
            ddlFile.delete();
        }

        instanceStatus.put(instanceId, "Success");
        return new MetaDataClient.DDLResult();
    }

    /**
     * Writes a single DDL line such as create function p.f as 'cls' using 'res'; and overwrites
     * any earlier file. If the file can't be opened, the error is printed, the instance is marked
     * "Failed" and an error is returned.
     */
    private MetaDataClient.DDLResult processCreateFunction(
            DDLProtos.CreateFunction createFunction, String instanceId
    ) {
        // Note: only write down the DDL info, not perform the operation
        instanceStatus.put(instanceId, "Running");

        String projectName = createFunction.getProject();
        String functionName = createFunction.getFunctionName();

        String functionPath = LocalRunConfigs.getFunctionDdlPath(projectName, functionName);
        // `PrintWriter(String)` creates or truncates the file; try-with-resources closes it,
        // flushing the line before "Success" is recorded.
        try (PrintWriter writer = new PrintWriter(functionPath)) {
            // Class path and resource are placed between single quotes as they are, with no
            // escaping.
            String ddlContent = "create function " + projectName + "." + functionName + " as '" +
                    createFunction.getClassPath() + "' using '" +
                    createFunction.getResource() + "';";
            writer.print(ddlContent);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            MetaDataClient.DDLResult ret =new MetaDataClient.DDLResult();
            ret.errorCode = -1;
            ret.errorMsg = e.getMessage();
            instanceStatus.put(instanceId, "Failed");
            return ret;
        }
        instanceStatus.put(instanceId, "Success");
        return new MetaDataClient.DDLResult();
    }

    /**
     * Returns null for an id never seen, or one only passed through the no-op alter-table kinds;
     * otherwise the last status written by any processor for that id.
     */
    public static String getInstanceStatus(String instanceId) {
        return instanceStatus.get(instanceId);
    }
}
