/*
 * Binds a job summary JSON document into plain Java fields through fastjson. Fields marked
 * @JSONField take snake_case keys such as cost_cpu and input_output; the others are matched by
 * their own names through the getters and setters. The nested Diagnostic type is bound from the
 * diagnostic key and holds one string and three string lists. Nothing is computed here: each
 * accessor reads or replaces one field, so a value stays null until the parser or a caller sets
 * it.
 */
package com.aliyun.odps.studio.job.info;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;
import java.util.Map;

public class JsonSummary {

    private String compiler;
    /**
     * Bound from the cost_cpu key. It is a boxed Long, so a missing key leaves null rather than 0.
     */
    @JSONField(name = "cost_cpu")
    private Long costCpu;
    /**
     * Bound from cost_memory, not cost_mem. The Jackson-bound OdpsTaskDetail reads its memory cost
     * from cost_mem, so the two classes do not share one key.
     */
    @JSONField(name = "cost_memory")
    private Long costMem;
    /**
     * Bound from input_output as a map of string keys to inner maps of string pairs. No values are
     * converted to numbers here.
     */
    @JSONField(name = "input_output")
    private Map<String, Map<String, String>> inputOutput;
    private Map<String, List<Long>> inputs;
    private Map<String, List<Long>> outputs;
    /**
     * Each job is kept as an untyped JSONObject, so its keys are not checked when the summary is
     * parsed and are left for callers to read.
     */
    private List<JSONObject> jobs;

    /**
     * Bound from planner_mode. Diagnostic has a separate plannermode field without an annotation,
     * so the two can hold different values.
     */
    @JSONField(name = "planner_mode")
    private String plannerMode;

    @JSONField(name = "optimizer_rel_plan")
    private String optimizerRelPlan;

    private JsonSummary.Diagnostic diagnostic;

    public String getCompiler() {
        return compiler;
    }

    public void setCompiler(String compiler) {
        this.compiler = compiler;
    }

    public Long getCostCpu() {
        return costCpu;
    }

    public void setCostCpu(Long costCpu) {
        this.costCpu = costCpu;
    }

    public Long getCostMem() {
        return costMem;
    }

    public void setCostMem(Long costMem) {
        this.costMem = costMem;
    }

    public Map<String, Map<String, String>> getInputOutput() {
        return inputOutput;
    }

    public void setInputOutput(Map<String, Map<String, String>> inputOutput) {
        this.inputOutput = inputOutput;
    }

    public Map<String, List<Long>> getInputs() {
        return inputs;
    }

    public void setInputs(Map<String, List<Long>> inputs) {
        this.inputs = inputs;
    }

    public List<JSONObject> getJobs() {
        return jobs;
    }

    public void setJobs(List<JSONObject> jobs) {
        this.jobs = jobs;
    }

    public Map<String, List<Long>> getOutputs() {
        return outputs;
    }

    public void setOutputs(Map<String, List<Long>> outputs) {
        this.outputs = outputs;
    }

    public String getPlannerMode() {
        return plannerMode;
    }

    public void setPlannerMode(String plannerMode) {
        this.plannerMode = plannerMode;
    }

    public String getOptimizerRelPlan() {
        return optimizerRelPlan;
    }

    public void setOptimizerRelPlan(String optimizerRelPlan) {
        this.optimizerRelPlan = optimizerRelPlan;
    }

    public JsonSummary.Diagnostic getDiagnostic() {
        return diagnostic;
    }

    public void setDiagnostic(JsonSummary.Diagnostic diagnostic) {
        this.diagnostic = diagnostic;
    }

    public static class Diagnostic {
        private String plannermode;
        private List<String> midlots;
        private List<String> logicalPlans;
        private List<String> pots;

        /**
         * This public no-argument constructor lets the parser create an instance before it calls
         * the setters.
         */
        public Diagnostic() {
        }

        public String getPlannermode() {
            return this.plannermode;
        }

        public void setPlannermode(String plannermode) {
            this.plannermode = plannermode;
        }

        public List<String> getMidlots() {
            return this.midlots;
        }

        public void setMidlots(List<String> midlots) {
            this.midlots = midlots;
        }

        public List<String> getPots() {
            return this.pots;
        }

        public void setPots(List<String> pots) {
            this.pots = pots;
        }

        public List<String> getLogicalPlans() {
            return this.logicalPlans;
        }

        public void setLogicalPlans(List<String> logicalPlans) {
            this.logicalPlans = logicalPlans;
        }
    }
}
