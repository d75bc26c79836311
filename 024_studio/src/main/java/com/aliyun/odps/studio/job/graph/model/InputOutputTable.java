/*
 * Describes one table read or written by a task, with project, table name and partition strings,
 * built from one of two sources. From an Operation, it reads the operator's table scan (input) or
 * table sink (output) and keys the id by project, table, task and operation id, so one table used
 * by two operations in a task gets two entries. From an IOInfo, it parses a "project.table"
 * identifier and keys the id by project, table and task only.
 */
package com.aliyun.odps.studio.job.graph.model;

import alsario.odps.PartitionSpecProtos;
import alsario.odps.pot.DataSinkProtos;
import alsario.odps.pot.DataSourceProtos;

import com.aliyun.odps.compiler.explain.Operation;
import com.aliyun.odps.compiler.explain.Task;
import com.aliyun.odps.compiler.lot.ProtoHelper;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.job.info.IOInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputOutputTable {

    /**
     * Both parts allow only letters, digits and underscores, and matches() requires the whole
     * identifier to fit. So "proj.tbl" splits into proj and tbl, while "proj.sch.tbl" or a name
     * with a dash leaves both fields null.
     */
    private static final Pattern IO_TABLE_PATTERN = Pattern.compile("([0-9a-zA-Z_]+)\\.([0-9a-zA-Z_]+)");
    public String id;
    public boolean isInput;
    public String projectName;
    public String tableName;
    public List<String> partitionList = new ArrayList<>();
    public String belongedTaskName;
    public String operationId;

    public InputOutputTable(boolean isInput, Operation operation, Task belongedTask) {
        this.isInput = isInput;
        this.belongedTaskName = belongedTask.name;
        this.operationId = operation.getId();
        analysisOperation(operation);
        // 一张表在一个操作中作为一次 IO 操作
        this.id = projectName + "_" + tableName + "_" + belongedTask.name + "_" + operationId;
    }

    public InputOutputTable(boolean isInput, IOInfo ioInfo) {
        this.isInput = isInput;
        analysisIOInfo(ioInfo);
        // Has no operation part, so two IOInfo entries for the same table and task get equal ids.
        this.id = projectName + "_" + tableName + "_" + ioInfo.getTaskName();
    }

    /**
     * False whenever either name is missing, as after an identifier that does not fit the pattern.
     */
    public boolean isValid() {
        return StringUtil.isNotBlank(projectName) && StringUtil.isNotBlank(tableName);
    }

    private void analysisIOInfo(IOInfo info) {
        this.belongedTaskName = info.getTaskName();

        Matcher matcher = IO_TABLE_PATTERN.matcher(info.getIdentifier());
        if (matcher.matches()) {
            if (matcher.groupCount() != 2) {
                return;
            }
            this.projectName = matcher.group(1);
            this.tableName = matcher.group(2);
        }
        // Partitions are copied even when the identifier did not match, and only each entry's key
        // is kept.
        if (CollectionsUtil.isNotEmpty(info.getPartitionList())) {
            info.getPartitionList().stream()
                .forEach(ioDetail -> {
                    partitionList.add(ioDetail.getKey());
                });
        }
    }

    private void analysisOperation(Operation operation) {
        if (isInput) {
            DataSourceProtos.DataSource ds = operation.getOperator().getDataSource();
            this.tableName = ds.getTableScan().getTable();
            this.projectName = ds.getTableScan().getProject();
            // A scan may list several partition specs, and each becomes one string. The empty
            // default list stays when there are none.
            if (ds.getTableScan().getPartitionsCount() > 0) {
                List<String> partitions = analysisPartition(ds.getTableScan().getPartitionsList());
                partitionList = partitions;
            }
        } else {
            DataSinkProtos.DataSink dataSink = operation.getOperator().getDataSink();
            this.projectName = dataSink.getTableSink().getProject();
            this.tableName = dataSink.getTableSink().getTable();
            // A sink has at most one partition spec; it is wrapped in a singleton list so the same
            // formatter serves both cases.
            if (dataSink.getTableSink().hasPartition()) {
                List<String> partitions = analysisPartition(Collections.singletonList(dataSink.getTableSink().getPartition()));
                partitionList = partitions;
            }
        }
    }

    /**
     * Each spec becomes one string of key=value items joined by commas, with each value rendered
     * by ProtoHelper.partitionConstantToString. Two items give "k1=v1,k2=v2". Specs with no items
     * are dropped, so the result may be shorter than the input.
     */
    public static List<String> analysisPartition(List<PartitionSpecProtos.PartitionSpec> partitionSpecList) {
        List<String> partitionList = new ArrayList<>();
        for (PartitionSpecProtos.PartitionSpec partition : partitionSpecList) {
            List<String> part = new ArrayList<>();
            for (PartitionSpecProtos.PartitionSpec.Items item : partition.getItemsList()) {
                String partitionItemStr = item.getKey() + "=" + ProtoHelper.partitionConstantToString(item.getValue());
                part.add(partitionItemStr);
            }
            if (CollectionsUtil.isNotEmpty(part)) {
                partitionList.add(String.join(",", part));
            }
        }
        return partitionList;
    }
}
