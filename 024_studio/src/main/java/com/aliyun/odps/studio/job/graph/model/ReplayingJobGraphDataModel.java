/*
 * Answers job-graph queries for a task that has finished, using the jobs and the input and output
 * IO info taken from its OdpsTaskDetail. Each per-node query first resolves the job id through
 * getFuxiJobById and then the task name through convertPotTask2FuxiTask. It then filters or reads
 * counts from the resulting FuxiTask. When resolution fails, it returns an empty list or map, or
 * null for single entities. A blank status is reported as TERMINATED.
 */
package com.aliyun.odps.studio.job.graph.model;

import com.aliyun.odps.Instance;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.job.info.FuxiJob;
import com.aliyun.odps.studio.job.info.FuxiTask;
import com.aliyun.odps.studio.job.info.IOInfo;
import com.aliyun.odps.studio.job.info.IOStatusInfo;
import com.aliyun.odps.studio.job.info.OdpsTaskDetail;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ReplayingJobGraphDataModel implements JobGraphDataModel {

    private List<FuxiJob> fuxiJobs;
    private List<IOInfo> inputs;
    private List<IOInfo> outputs;
    private String status;
    private boolean isSQLRTTask;

    public ReplayingJobGraphDataModel(OdpsTaskDetail odpsTaskDetail, String status, boolean isSQLRTTask) {
        this.fuxiJobs = odpsTaskDetail.getJobs();
        this.inputs = odpsTaskDetail.getInputs();
        this.outputs = odpsTaskDetail.getOutputs();
        this.status = status;
        this.isSQLRTTask = isSQLRTTask;
    }

    @Override
    public Object getValue(String graphId, String taskName) {
        return convertPotTask2FuxiTask(graphId, taskName);
    }

    @Override
    public NodeType getType(String graphId, String taskName) {
        // Every node is typed FUXI_TTASK whatever the arguments.
        return NodeType.FUXI_TTASK;
    }

    @Override
    public String getStatus() {
        if (StringUtil.isNotBlank(this.status)) {
            return this.status;
        }

        return Instance.Status.TERMINATED.toString();
    }

    @Override
    public List<FuxiJob> getFuxiJobs() {
        return this.fuxiJobs;
    }

    @Override
    public List<IOInfo> getIOInfoByTaskName(boolean inputTable, String fuxiJobId, String potTaskName) {
        // inputTable chooses between the stored input and output lists.
        List<IOInfo> ioInfoList = inputTable ? this.inputs : this.outputs;
        List<IOInfo> result = new ArrayList<>();
        FuxiTask fuxiTask = convertPotTask2FuxiTask(fuxiJobId, potTaskName);
        if (fuxiTask == null) {
            return Lists.newArrayList();
        }
        if (CollectionsUtil.isNotEmpty(ioInfoList)) {
            // IO entries are matched against the resolved task's full name, not the requested
            // name, so a short name such as "M1" still finds entries recorded under "M1_2".
            result = ioInfoList.stream().filter(info -> info.getTaskName().equals(fuxiTask.getName())).collect(Collectors.toList());
        }
        return result;
    }

    @Override
    public IOEntity getTaskInputIOEntity(String fuxiJobId, String taskName) {
        return getIOEntityByTaskName(fuxiJobId, taskName, true);
    }

    @Override
    public IOEntity getTaskOutputIOEntity(String fuxiJobId, String taskName) {
        return getIOEntityByTaskName(fuxiJobId, taskName, false);
    }

    @Override
    public Map<String, IOEntity> getOperationIOEntities(String fuxiJobId, String taskName, boolean isInput) {
        FuxiTask fuxiTask = convertPotTask2FuxiTask(fuxiJobId, taskName);
        if (fuxiTask == null) {
            return Maps.newHashMap();
        }

        Map<String, IOEntity> operationIOInfoMap = Maps.newHashMap();
        Map<String, IOStatusInfo> recordStatus = isInput ? fuxiTask.getInputRecordStats() : fuxiTask.getOutputRecordStats();
        Map<String, IOStatusInfo> bytesStatus = isInput ? fuxiTask.getInputByteStats() : fuxiTask.getOutputByteStats();
        if (recordStatus != null) {
            for (Map.Entry<String, IOStatusInfo> recordEntry : recordStatus.entrySet()) {
                if (operationIOInfoMap.get(recordEntry.getKey()) == null) {
                    operationIOInfoMap.put(recordEntry.getKey(), new IOEntity());
                }
                operationIOInfoMap.get(recordEntry.getKey()).setRecords(recordEntry.getValue().getTotal() == null ? 0L : recordEntry.getValue().getTotal().longValue());
            }
        }
        if (bytesStatus != null) {
            for (Map.Entry<String, IOStatusInfo> byteEntry : bytesStatus.entrySet()) {
                if (operationIOInfoMap.get(byteEntry.getKey()) == null) {
                    operationIOInfoMap.put(byteEntry.getKey(), new IOEntity());
                }
                operationIOInfoMap.get(byteEntry.getKey()).setBytes(byteEntry.getValue().getTotal() == null ? 0L : byteEntry.getValue().getTotal().longValue());
            }
        }
        return operationIOInfoMap;
    }

    private IOEntity getIOEntityByTaskName(String fuxiJobId, String taskName, boolean isInput) {
        FuxiTask fuxiTask = convertPotTask2FuxiTask(fuxiJobId, taskName);
        if (fuxiTask == null) {
            return null;
        }
        IOEntity ioInfo = new IOEntity();
        Long records = isInput ? fuxiTask.getInputRecords() : fuxiTask.getOutputRecords();
        // A task without a count counts as 0 records, as in getOperationIOEntities.
        ioInfo.setRecords(records == null ? 0L : records);
        // Bytes are passed through as read from the task, without the null-to-0 mapping applied to
        // records.
        ioInfo.setBytes(isInput ? fuxiTask.getInputBytes() : fuxiTask.getOutputBytes());
        return ioInfo;
    }

    /**
     * A task matches when its whole name equals taskName or when its text before the first "_"
     * does. The lookup succeeds only when exactly one task matches. For taskName "M1", the tasks
     * "M1_2" and "R2_1" resolve to "M1_2", but "M1_2" and "M1_3" together resolve to null.
     */
    private FuxiTask convertPotTask2FuxiTask(String fuxiJobId, String taskName) {
        FuxiTask fuxiTask = null;
        FuxiJob fuxiJob = getFuxiJobById(fuxiJobId);
        if (fuxiJob != null) {
            List<FuxiTask> matchTasks = fuxiJob.getTasks().stream().filter(x -> x.getName().equals(taskName) || x.getName().split("_")[0].equals(taskName)).collect(Collectors.toList());
            if (matchTasks.size() == 1) {
                fuxiTask = matchTasks.get(0);
            }
        }
        return fuxiTask;
    }

    @Override
    public boolean isSQLRTTask() {
        return this.isSQLRTTask;
    }

    /**
     * Returns null when no jobs are held. SQL RT tasks are matched only by job name. Other tasks
     * are matched by position when the id parses as an integer, and otherwise by name or job id.
     */
    public FuxiJob getFuxiJobById(String fuxiJobId) {
        if (CollectionsUtil.isEmpty(fuxiJobs)) {
            return null;
        }

        if (isSQLRTTask()) {
            for (FuxiJob fuxiJob : fuxiJobs) {
                if (fuxiJob.getName().equals(fuxiJobId)) {
                    return fuxiJob;
                }
            }

            return null;
        }

        try {
            int index = Integer.valueOf(fuxiJobId);
            // A numeric id is read as a list position, so "1" returns the second job. An id past
            // the end of the list gives null.
            return fuxiJobs.size() > index ? fuxiJobs.get(index) : null;
        } catch (NumberFormatException e) {
            for (FuxiJob fuxiJob : fuxiJobs) {
                if (fuxiJob.getName().equals(fuxiJobId) || fuxiJob.getFuxiJobId().equals(fuxiJobId)) {
                    return fuxiJob;
                }
            }
        }
        return null;
    }

}
