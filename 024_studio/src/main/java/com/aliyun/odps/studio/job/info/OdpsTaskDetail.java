/*
 * Holds the detail of one task as bound by Jackson, with unknown JSON keys ignored, and derives
 * totals from it. Record and byte totals come from the input and output IOInfo lists through
 * InstanceUtil. Task and instance counts are summed over the FuxiJob list. excPlan is kept out of
 * JSON binding and is filled only through its setter. The hasJsonSummary flag and the two summary
 * strings are stored as given; nothing here sets one from another.
 */
package com.aliyun.odps.studio.job.info;

import com.aliyun.odps.studio.component.util.InstanceUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OdpsTaskDetail {

    private String jsonSummary;

    private String summary;

    private List<FuxiJob> jobs;

    private List<PlanData> plans;

    @JsonIgnore
    private ExecutionPlanInfo excPlan;

    private String compiler;

    /**
     * The JSON key cost_cpu is routed here by the annotation; unannotated fields bind under their
     * Java names.
     */
    @JsonSetter("cost_cpu")
    private Long costCPU;

    /**
     * Bound from cost_mem, which differs from the cost_memory key used by JsonSummary.
     */
    @JsonSetter("cost_mem")
    private Long costMEM;

    private List<IOInfo> inputs;

    private List<IOInfo> outputs;

    private String plannerMode;

    private boolean hasJsonSummary;

    /**
     * Returns "tasks/instances", for example "3/12" for 3 tasks and 12 instances. It returns null
     * only when both sums are zero or less, so 0 tasks with 5 instances still gives "0/5".
     */
    public String getTaskInstanceCount() {
        long taskCount = getTaskCount();
        long instanceCount = getInstanceCount();
        if (taskCount <= 0 && instanceCount <= 0) {
            return null;
        }
        return taskCount + "/" + instanceCount;
    }

    /**
     * Passes the list as it stands to InstanceUtil; how a null list is counted is up to that
     * helper.
     */
    public long getInputRecords() {
        return InstanceUtil.getRecords(inputs);
    }

    public long getOutputRecords() {
        return InstanceUtil.getRecords(outputs);
    }

    public long getInputBytes() {
        return InstanceUtil.getBytes(inputs);
    }

    public long getOutputBytes() {
        return InstanceUtil.getBytes(outputs);
    }

    /**
     * A null or empty job list yields 0. Otherwise each job's task count is added into a long.
     */
    public long getTaskCount() {
        long result = 0;
        if (jobs != null && !jobs.isEmpty()) {
            for (FuxiJob job : jobs) {
                result += job.getTaskCount();
            }
        }
        return result;
    }

    /**
     * Runs the same loop as getTaskCount over instance counts; getTaskInstanceCount combines the
     * two.
     */
    public long getInstanceCount() {
        long result = 0;
        if (jobs != null && !jobs.isEmpty()) {
            for (FuxiJob job : jobs) {
                result += job.getInstanceCount();
            }
        }
        return result;
    }

    public String getJsonSummary() {
        return jsonSummary;
    }

    public void setJsonSummary(String jsonSummary) {
        this.jsonSummary = jsonSummary;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public List<FuxiJob> getJobs() {
        return jobs;
    }

    public void setJobs(List<FuxiJob> jobs) {
        this.jobs = jobs;
    }

    public List<PlanData> getPlans() {
        return plans;
    }

    public void setPlans(List<PlanData> plans) {
        this.plans = plans;
    }

    public String getCompiler() {
        return compiler;
    }

    public void setCompiler(String compiler) {
        this.compiler = compiler;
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

    public String getPlannerMode() {
        return plannerMode;
    }

    public void setPlannerMode(String plannerMode) {
        this.plannerMode = plannerMode;
    }

    public boolean isHasJsonSummary() {
        return hasJsonSummary;
    }

    public void setHasJsonSummary(boolean hasJsonSummary) {
        this.hasJsonSummary = hasJsonSummary;
    }

    public ExecutionPlanInfo getExcPlan() {
        return excPlan;
    }

    public void setExcPlan(ExecutionPlanInfo excPlan) {
        this.excPlan = excPlan;
    }
}
