/*
 * Runs an exstore operation for one business date of a partitioned table. It compiles the request,
 * checks a companion physical table and its DONE and LOCK marker partitions, and confirms the
 * source partitions exist. It then either finishes through an empty DDL plan, or generates an
 * exstore SQL statement and hands it to an inner DMLTask. handleInternal is the single entry. It
 * installs an ExstoreMetaDataClient on the dependency factory before the DDL and SQL-generation
 * calls fetch a client from there. The outcome is kept in queryResult and read back through
 * getQueryResult once handleInternal returns.
 */
package com.aliyun.odps.sqltask.task;

import alsario.odps.DDLProtos;
import alsario.odps.ddltask.Ddltask;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.compiler.DataTask;
import com.aliyun.odps.compiler.ExecutionPlan;
import com.aliyun.odps.compiler.ExstoreExecutionPlan;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.sqltask.ExstoreUtil;
import com.aliyun.odps.sqltask.OdpsSqlTaskException;
import com.aliyun.odps.sqltask.SettingsManager;
import com.aliyun.odps.sqltask.contract.CompileResult;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.contract.OperationType;
import com.aliyun.odps.sqltask.contract.QueryResult;
import com.aliyun.odps.sqltask.contract.SqlTaskRequest;
import com.aliyun.odps.sqltask.dependency.ExstoreMetaDataClient;
import com.aliyun.odps.sqltask.dependency.MetaDataClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * oriTable, exstTable
 *
 *
 *  exstoreCmd :
 *    oriTable = exstTable
 *    primaryKey
 *    ignoreColumns
 */

public class ExstoreTask extends SqlTaskBase {

    /**
     * Holds the DMLTask that runs the generated SQL; it stays null when the DONE partition already
     * exists and no data needs processing.
     */
    private SqlTaskBase internalTask = null;

    /**
     * Kept so createExstTable can copy the operation type and query text of the outer request into
     * its DDL request.
     */
    private SqlTaskRequest request;

    /**
     * Prefix for the errors thrown in handleInternal; the missing-table and DDL-failure errors in
     * the helpers carry no prefix.
     */
    private final static String EXSTORE_MSG_CODE = "ODPS-0123141:Exstore exception - ";

    static class ExstoreCmd {
        String projectName;
        String tableName;
        String bizDate;
        String tolerance;
        List<String> primaryKeys;
        List<String> ignoreColumns;
    }
    /**
     * Any data work is delegated to the inner DMLTask within handleInternal, so this task reports
     * no job of its own to submit.
     */
    @Override
    public boolean needSubmitJob() {
        return false;
    }

    /**
     * Stays null when the compiled plan has no root data task or its physical plan is not an
     * ExstoreExecutionPlan, because handleInternal then returns without assigning it.
     */
    private QueryResult queryResult;

    @Override
    public void handleInternal(SqlTaskRequest request) {
        this.request = request;

        SettingsManager settingsManager = Context.getInstance().getSettingsManager();

        // The primary-key setting is required before compiling. An empty string passes this check
        // and later splits into an empty key list.
        String key = settingsManager.get("odps.exstore.primarykey");
        if (key == null) {
            throw new OdpsSqlTaskException(EXSTORE_MSG_CODE + "Please set the exstore primarykey like: set odps.exstore.primarykey = col1,col2...");
        }

        CompileResult compileResult = this.compile(request);

        DataTask dataTask = compileResult.jobPlan.getRoot();
        if (dataTask != null) {
            ExecutionPlan exec = dataTask.getPhysicalPlan();
            if (exec instanceof ExstoreExecutionPlan) {
                ExstoreExecutionPlan exstoreExecutionPlan = (ExstoreExecutionPlan) exec;

                String bizDate = ExstoreUtil.formatBizData(exstoreExecutionPlan.bizDate);

                Odps odps = Context.getInstance().getOdps();

                // The wrapping client is built from the current one plus the plan's date, project
                // and table, and replaces it on the factory, so the metadata client fetched later
                // from that factory is this wrapper.
                ExstoreMetaDataClient exstoreMetaDataClient = new ExstoreMetaDataClient(context.getDependencyFactory().getMetaDataClient(), exstoreExecutionPlan.bizDate, exstoreExecutionPlan.projectName, exstoreExecutionPlan.tableName);
                context.getDependencyFactory().setMetaDataClient(exstoreMetaDataClient);

                boolean isLastMonthDone = false;
                boolean fistDay = ExstoreUtil.isFirstDay(bizDate);

                // When isFirstDay holds, a missing companion table named tableName + "_exst" is
                // created. On any other day its absence throws.
                Table exstoreTable = checkPhysicalTable(odps, exstoreExecutionPlan.projectName, exstoreExecutionPlan.tableName, fistDay);

                String lastDay = ExstoreUtil.getYesterday(bizDate);
                // Yesterday's DONE partition decides continuity: on an ordinary day it must exist,
                // while on a first day its absence is only logged.
                PartitionSpec lastDayDonePartName = ExstoreUtil.getExstorePartitionSpec(exstoreTable, lastDay, "DONE");
                Partition lastDayDonePart = exstoreTable.getPartition(lastDayDonePartName);
                if (fistDay && lastDayDonePart != null) {
                    isLastMonthDone = true;
                }

                if (lastDayDonePart == null) {
                    if (!fistDay) {
                        throw new OdpsSqlTaskException(EXSTORE_MSG_CODE + "The exstore dependent on on the previous day's data, but it is not ready!");
                    }

                    logger.logInfo("exstore:info: last month is not done");
                }

                boolean needProcessData = true;

                // A DONE partition for the business date means the work is already finished. The
                // lock and source-partition checks below still run before the SQL is skipped.
                PartitionSpec bizDateDonePartName = ExstoreUtil.getExstorePartitionSpec(exstoreTable, bizDate, "DONE");
                logger.info("exstore done partition", bizDateDonePartName.toString());
                Partition bizdateDonePart = exstoreTable.getPartition(bizDateDonePartName);
                if (bizdateDonePart != null) {
                    logger.info("The exstore partition has been done", exstoreExecutionPlan.getName() + " "+ bizDate);
                    needProcessData = false;
                }

                // The LOCK partition is keyed by the first six characters of the formatted date,
                // so one lock covers every date sharing that prefix. It fails the task even when
                // the date is already DONE.
                PartitionSpec bizDateLockPartName =  ExstoreUtil.getExstorePartitionSpec(exstoreTable, bizDate.substring(0,6), "LOCK");
                Partition bizDateLockPart = exstoreTable.getPartition(bizDateLockPartName);
                if (bizDateLockPart != null) {
                    throw new OdpsSqlTaskException(EXSTORE_MSG_CODE + "The month is doing exstore operation !");
                }

                //check ori partition exist
                List<Partition> partitionList = new ArrayList<>();
                Table table = exstoreExecutionPlan.table;
                // Source partitions are matched on the first partition column only, against the
                // raw bizDate from the plan rather than the formatted one. The table needs at
                // least one partition column, or get(0) throws.
                String firstPartName = table.getSchema().getPartitionColumns().get(0).getName();
                for (Partition partition: exstoreExecutionPlan.table.getPartitions()) {
                    if (partition.getPartitionSpec().get(firstPartName).equals(exstoreExecutionPlan.bizDate)) {
                        partitionList.add(partition);
                    }
                }
                if (0 == partitionList.size()) {
                    throw new OdpsSqlTaskException(EXSTORE_MSG_CODE + "Exstore error, caused by original partition not exist!");
                }

                // These settings are written before both branches, so they remain set even when
                // the DONE path returns early.
                settingsManager.set("odps.sql.exstore.mode", "true");
                settingsManager.set("odps.exstore.insert.enable", "true");
                settingsManager.set("odps.service.mode", "off");
                settingsManager.set("odps.sql.reshuffle.dynamicpt", "false");

                if (!needProcessData) {
                    // With nothing to process, an empty DDL plan is executed. Only error code 100
                    // counts as success; any other code turns the returned message into a failed
                    // result.
                    MetaDataClient.DDLResult ddlResult = context.getDependencyFactory().getMetaDataClient().executeDDLPlan(context.getTaskId(), context.getUser(), context.getProjectName(), Collections.EMPTY_LIST);
                    if (ddlResult.errorCode == 100) {
                        queryResult = new QueryResult("", QueryResult.EQueryStatus.QUERY_SUCCESS);
                    } else {
                        queryResult = new QueryResult(ddlResult.errorMsg, QueryResult.EQueryStatus.QUERY_FAIL);
                    }
                    return ;
                }
                // The key and ignore-column settings are read again here and split on commas into
                // the lists that drive SQL generation.
                String exstoreSql = Context.getInstance().getDependencyFactory().getMetaDataClient().getExstoreSQL(exstoreExecutionPlan.table, exstoreExecutionPlan.bizDate, split(settingsManager.get("odps.exstore.primarykey")), split(settingsManager.get("odps.exstore.ignorecolumn")), false);
                SqlTaskRequest sqlTaskRequest = new SqlTaskRequest();
                sqlTaskRequest.query = exstoreSql;
                sqlTaskRequest.isCostEstimation = false;
                sqlTaskRequest.isExplain = false;
                // Only metering is inherited from the outer request; the inner request is always a
                // plain DML run, never an explain or a cost estimate.
                sqlTaskRequest.needMetering = request.needMetering;
                sqlTaskRequest.operationType = OperationType.DML;

                // The inner task runs within this call, and its result becomes this task's result.
                internalTask = new DMLTask();
                internalTask.handleInternal(sqlTaskRequest);
                queryResult = internalTask.getQueryResult();
            }
        }

    }

    /**
     * Splits on commas without trimming or dropping blanks. For example, "a,b" gives [a, b], "a,
     * b" gives [a, " b"], and null or "" gives an empty immutable list.
     */
    private static List<String> split(String str) {
        if (str == null || str.isEmpty()) {
            return Collections.emptyList();
        }
        return Arrays.stream(str.split(",")).collect(Collectors.toList());
    }

    /**
     * The flag receives the first-day result and decides whether a missing table is created. After
     * creation the table is looked up again and that lookup's result is returned.
     */
    private Table checkPhysicalTable(Odps odps, String projName, String tableName, boolean lastMonth) {
        String name = tableName + "_exst";
        Table table = odps.getProjects().get(projName).getTables().get(name);
        if (table == null) {
            if (lastMonth) {
                createExstTable(projName, tableName);
                table = odps.getProjects().get(projName).getTables().get(name);
                return table;
            } else {
                throw new OdpsSqlTaskException(projName + "." + name + " not exists.");
            }
        }

        return table;
    }
    /**
     * Wraps a create-exstore-physical-table request for the logical table in a DDL task protobuf
     * and sends it through the current metadata client. Any nonzero error code throws with the
     * returned message. It reads the request field, so handleInternal must have set that field
     * first.
     */
    private void createExstTable(String projectName, String tableName) {
        DDLProtos.CreateExstorePhysicalTable.Builder builder = DDLProtos.CreateExstorePhysicalTable.newBuilder().setType(DDLProtos.CreateExstorePhysicalTable.OpType.CREATE_EXSTORE_PHYSICAL_TABLE).setProject(projectName).setLogicalTable(tableName);
        Ddltask.SqlDDL.Builder builder1 = Ddltask.SqlDDL.newBuilder().setCreateExstorePhysicalTable(builder);

        Ddltask.DDLTaskPB ddlTaskPB = Ddltask.DDLTaskPB.newBuilder().setSqlDDL(builder1).build();

        MetaDataClient.DDLRequest ddlRequest = new MetaDataClient.DDLRequest(ddlTaskPB, context.getInstanceId(), 0, context.getTaskId(), context.getUser(),  context.getProjectName(),request.operationType.toString(), request.query);

        MetaDataClient.DDLResult ddlResult = context.getDependencyFactory().getMetaDataClient().executeDDL(ddlRequest);

        if (ddlResult.errorCode != 0) {
            throw new OdpsSqlTaskException(ddlResult.errorMsg);
        }
    }

    @Override
    public QueryResult getQueryResult() { return queryResult; }

    @Override
    public String getTaskType() {
        return "EXSTORE";
    }



    private Table getTable4Read(String fullTableName) {
        int projectIdx = fullTableName.indexOf('.');
        String projectName;
        String tableName;
        if (projectIdx == -1) {
            projectName = Context.getInstance().getProjectName();
            tableName = fullTableName;
        } else {
            projectName = fullTableName.substring(0, projectIdx);
            tableName = fullTableName.substring(projectIdx + 1);
        }
        return Context.getInstance().getOdps().getProjects().get(projectName).getTables().get(tableName);
    }

}
