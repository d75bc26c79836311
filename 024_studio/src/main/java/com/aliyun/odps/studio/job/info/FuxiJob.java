/*
 * Models one job of an instance's execution, read from JSON, and rolls up figures from its
 * FuxiTask list. The count and total getters each walk tasks and add up per-task values, returning
 * 0 when the list is null, so callers get totals without summing tasks themselves. The job id and
 * the lookup by task name are worked out from data stored here, through GraphUtil and
 * InstanceUtil. getCostTime depends on runMode, which is read only when the getter runs.
 */
package com.aliyun.odps.studio.job.info;

import com.aliyun.odps.studio.component.util.InstanceUtil;
import com.aliyun.odps.studio.job.graph.GraphUtil;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * ignoreUnknown lets Jackson skip JSON fields with no matching property instead of failing the
 * read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FuxiJob {
    private String name;
    private List<FuxiTask> tasks;
    private Long costCPU;
    private Long costMEM;
    private Long costTime;
    private Boolean hboPlanEnabled;
    private String runMode;
    private String runtimeMode;
    private List<IOInfo> inputs;
    private List<IOInfo> outputs;

    public long getTaskCount() {
        return tasks != null ? tasks.size() : 0;
    }

    public long getInstanceCount() {
        // Sums list sizes across tasks, e.g. tasks with 3 and 5 instances give 8.
        long result = 0;
        if (tasks != null) {
            for (FuxiTask task : tasks) {
                result += task.getInstanceCount();
            }
        }
        return result;
    }

    public long getInputRecords() {
        long result = 0;
        if (tasks != null) {
            for (FuxiTask task : tasks) {
                // Each task's value passes through InstanceUtil.treatNull before it is added, e.g.
                // tasks with 100 and 250 input records sum to 350; the byte and output totals
                // below follow the same pattern.
                result += InstanceUtil.treatNull(task.getInputRecords());
            }
        }
        return result;
    }

    public long getOutputRecords() {
        long result = 0;
        if (tasks != null) {
            for (FuxiTask task : tasks) {
                result += InstanceUtil.treatNull(task.getOutputRecords());
            }
        }
        return result;
    }

    public long getInputBytes() {
        long result = 0;
        if (tasks != null) {
            for (FuxiTask task : tasks) {
                result += InstanceUtil.treatNull(task.getInputBytes());
            }
        }
        return result;
    }

    public long getOutputBytes() {
        long result = 0;
        if (tasks != null) {
            for (FuxiTask task : tasks) {
                result += InstanceUtil.treatNull(task.getOutputBytes());
            }
        }
        return result;
    }

    public String getFuxiJobId() {
        // Derived from the job name on each call, not stored, so it follows any later setName.
        return GraphUtil.parseFuxiJobName(getName());
    }

    public FuxiTask getTaskByName(String name) {
        return InstanceUtil.getFuxiTaskFromList(tasks, name);
    }

    public boolean isServiceJob() {
        // Exact, case-sensitive match; a null runMode gives false.
        return "service job".equals(runMode);
    }

    @Override
    public String toString() {
        // Returns the bare name, which may be null.
        return name;
    }

    /*Getter and Setter*/
    public String getName() {
        return name;
    }

    public FuxiJob setName(String name) {
        this.name = name;
        return this;
    }

    public List<FuxiTask> getTasks() {
        return tasks;
    }

    public FuxiJob setTasks(List<FuxiTask> tasks) {
        this.tasks = tasks;
        return this;
    }

    public Long getCostCPU() {
        return costCPU;
    }

    public void setCostCPU(Long costCPU) {
        this.costCPU = costCPU;
    }

    public Long getCostMEM() {
        return costMEM;
    }

    public void setCostMEM(Long costMEM) {
        this.costMEM = costMEM;
    }

    public Long getCostTime() {
        // Conversion happens on each read, so the stored field stays as set and non-service jobs
        // get it back unchanged; a null stays null for either mode.
        if (isServiceJob() && costTime != null) {
            return TimeUnit.MILLISECONDS.toSeconds(costTime);
        }
        return costTime;
    }

    /**
     * For a service job the incoming milliseconds are returned as seconds, e.g. 90500 becomes 90
     * because toSeconds truncates. The check reads runMode when the value is read, so runMode
     * and costTime may be set in either order.
     */
    public void setCostTime(Long costTime) {
        this.costTime = costTime;
    }

    public Boolean getHboPlanEnabled() {
        return hboPlanEnabled;
    }

    public void setHboPlanEnabled(Boolean hboPlanEnabled) {
        this.hboPlanEnabled = hboPlanEnabled;
    }

    public List<IOInfo> getInputs() {
        return inputs;
    }

    public void setInputs(List<IOInfo> inputs) {
        this.inputs = inputs;
    }

    public List<IOInfo> getOutputs() {
        return outputs;
    }

    public void setOutputs(List<IOInfo> outputs) {
        this.outputs = outputs;
    }

    public String getRunMode() {
        return runMode;
    }

    public void setRunMode(String runMode) {
        this.runMode = runMode;
    }

    public String getRuntimeMode() {
        return runtimeMode;
    }

    public void setRuntimeMode(String runtimeMode) {
        this.runtimeMode = runtimeMode;
    }
}
