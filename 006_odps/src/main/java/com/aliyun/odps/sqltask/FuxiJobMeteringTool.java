/*
 * Totals CPU and memory cost across the jobs of one SQL task and writes them out as a metering
 * record. Each call to jobMetering adds one job's per-task running times to the running totals,
 * weighted by each task's planned CPU and memory, and widens the start-to-end window. Afterwards,
 * getAndDumpMeteringResult builds a Metering record from those totals, the compiler's cost
 * estimate and the project metadata. It then saves the record as JSON in the scratch directory.
 * The totals are never reset, so every job fed to one instance ends up in the same record.
 */
package com.aliyun.odps.sqltask;

import com.aliyun.odps.compiler.CostInfo;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.dependency.ScratchDirManager;
import com.aliyun.odps.sqltask.job.JobInfo;
import com.aliyun.odps.sqltask.operation.SqlActionScanner;
import com.aliyun.odps.sqltask.project.ProjectBasicMeta;
import com.aliyun.odps.sqltask.project.ProjectMetaUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class FuxiJobMeteringTool extends SqlActionScanner<Void,Void> {

    double totalCPU;
    double totalMemory;
    /**
     * Starts true and is only ever cleared, by jobMetering, when a total turns negative or a job's
     * start or end time is 0 or Long.MAX_VALUE. Nothing here sets it back to true.
     */
    public boolean hasResult;

    long meteringStartTime;
    long meteringEndTime;

    private transient Context context = Context.getInstance();

    public FuxiJobMeteringTool() {
        totalCPU = 0.0;
        totalMemory = 0.0;
        hasResult = true;

        // Start at the opposite extremes so the first job's times replace both. With no jobs, the
        // record carries Long.MAX_VALUE as start and Long.MIN_VALUE as end.
        meteringStartTime = Long.MAX_VALUE;
        meteringEndTime = Long.MIN_VALUE;
    }

    /**
     * Must run after every jobMetering call, because it reads the accumulated totals and window.
     * The JSON comes from the shared Gson in JsonHelper.
     */
    void getAndDumpMeteringResult() throws IOException {
        Metering me = generateMeteringResult();
        ScratchDirManager scratchDirectory = new ScratchDirManager(context.getScratchDir());
        scratchDirectory.saveMeteringResult(JsonHelper.create().toJson(me));
    }

    public void jobMetering(JobInfo jobInfo, CostInfoDriver.JobMeteringData mMeteringInfo) {
        // A failure recorded while collecting this job's data aborts metering instead of producing
        // partial totals.
        if (mMeteringInfo.e != null) {
            throw new RuntimeException(mMeteringInfo.e);
        }
        for (Map.Entry<String, Long> taskEntry : mMeteringInfo.taskAccumulatedRunningTime.entrySet()) {
            long plannedMemory = 0;
            long plannedCpu = 0;
            // A task missing from jobInfo, or lacking resource details, leaves both planned
            // amounts at 0, so its running time adds nothing to the totals.
            try {
                JobInfo.Task detail = jobInfo.tasks.get(taskEntry.getKey());
                plannedMemory = detail.Resource.Memory;
                plannedCpu = detail.Resource.CPU;
            } catch (Exception e) {
                //ignore
            }

            long taskAccumulatedRunningTime = taskEntry.getValue();

            // Cost is running time times planned amount, multiplied in long arithmetic before
            // being added to the double. For example, 10 time units at CPU 100 and memory 2048 add
            // 1000 to totalCPU and 20480 to totalMemory.
            totalCPU += taskAccumulatedRunningTime * plannedCpu;
            totalMemory += taskAccumulatedRunningTime * plannedMemory;
        }

        // Checked against the cumulative totals, so one bad job marks the whole result as invalid.
        if (totalCPU < 0 || totalMemory < 0) {
            hasResult = false;
        }
        // A job time of 0 or Long.MAX_VALUE invalidates the result, yet that time still feeds the
        // window below.
        if ((mMeteringInfo.jobEndTime == Long.MAX_VALUE)||(mMeteringInfo.jobEndTime == 0)
            ||(mMeteringInfo.jobStartTime == 0)||(mMeteringInfo.jobStartTime == Long.MAX_VALUE)) {
            hasResult = false;
        }
        if (mMeteringInfo.jobStartTime < meteringStartTime) {
            meteringStartTime = mMeteringInfo.jobStartTime;
        }
        if (mMeteringInfo.jobEndTime > meteringEndTime) {
            meteringEndTime = mMeteringInfo.jobEndTime;
        }
    }

    /**
     * Reads the SQL cost estimate from the task context's cost driver, so that driver must already
     * hold cost info when this runs.
     */
    private Metering generateMeteringResult() {
        CostInfoDriver costInfoDriver = context.getSqlTaskContext().costInfoDriver;
        CostInfo.CostEstimation costEstimation = costInfoDriver.costInfo.Cost.SQL;
        Context context = Context.getInstance();
        Metering me = new Metering();

        // Metering time is in seconds. Start and end are copied exactly as the jobs reported them.
        me.meteringTime = System.currentTimeMillis() / 1000L;
        me.startTime = meteringStartTime;
        me.endTime = meteringEndTime;

        me.projectId = context.getProjectName();
        ProjectBasicMeta projectBasicMeta = ProjectMetaUtil.getProjectBasicMeta(me.projectId);
        me.userId = projectBasicMeta.creator;
        me.projectGroup = projectBasicMeta.groupName;
        me.meteringId = context.getInstanceId();

        // Items are appended in this order. The non-negative checker turns a negative or null
        // value into 0.0, so -3.0 is written as 0.0.
        addMeteringItem(me, "Input", Double.valueOf(costEstimation.Input), NON_NEGATIVE_VALUE_CHECKER);
        addMeteringItem(me, "CostCPU", totalCPU, NON_NEGATIVE_VALUE_CHECKER);
        addMeteringItem(me, "CostMemory", totalMemory, NON_NEGATIVE_VALUE_CHECKER);

        // 这里固定使用1
        addMeteringItem(me, "Complexity",
                SettingsManager.isRunInServiceMode(context.getSettingsManager().get(
                        "odps.service.mode")) ? 1.0 :
                        1.0);


        // 与costEstimation重复， 保留
        addMeteringItem(me, "ComputationSqlComplexity", Double.valueOf(costEstimation.Complexity),
                NON_NEGATIVE_VALUE_CHECKER);
        addMeteringItem(me, "ComputationSqlInput", Double.valueOf(costEstimation.Input),
                NON_NEGATIVE_VALUE_CHECKER);

        // InputOSS and InputOTS go through whichever overload matches their declared type. Both
        // overloads skip a null value, so the item is then absent rather than 0.
        addMeteringItem(me, "InputOSS", costEstimation.InputOSS, NON_NEGATIVE_VALUE_CHECKER);
        addMeteringItem(me, "InputOTS", costEstimation.InputOTS, NON_NEGATIVE_VALUE_CHECKER);

        me.type = "ComputationSql";

        return me;
    }

    /**
     * Long overload: drops null, otherwise widens the value to double and defers to the Double
     * overload.
     */
    private void addMeteringItem(Metering me, String key, Long value,
                                 Function<Double, Double> valueChecker) {
        if (value == null) {
            return;
        }

        addMeteringItem(me, key, Double.valueOf(value.doubleValue()), valueChecker);
    }

    private void addMeteringItem(Metering me, String key, Double value) {
        addMeteringItem(me, key, value, DEFAULT_VALUE_CHECKER);
    }

    /**
     * The checker runs only on non-null values, so a null item is left out rather than written as
     * 0.0.
     */
    private void addMeteringItem(Metering me, String key, Double value,
                                 Function<Double, Double> valueChecker) {
        if (value == null) {
            return;
        }

        MeteringItem mi = new MeteringItem();
        mi.key = key;
        mi.value = valueChecker.apply(value);
        me.items.add(mi);
    }


    /**
     * DEFAULT passes values through unchanged. NON_NEGATIVE clamps null and negative values to
     * 0.0.
     */
    static Function<Double, Double> DEFAULT_VALUE_CHECKER = v -> v;
    static Function<Double, Double> NON_NEGATIVE_VALUE_CHECKER = v -> {
        if (v == null || v < 0.0) {
            return 0.0;
        }

        return v;
    };

    /**
     * Plain record serialized by Gson, with field names used as JSON keys. The constructor creates
     * items empty so that addMeteringItem can append without a null check.
     */
    static class Metering {
        @SuppressWarnings("unused")
        public String type;
        @SuppressWarnings("unused")
        List<MeteringItem> items;
        @SuppressWarnings("unused")
        public long meteringTime;
        @SuppressWarnings("unused")
        public long startTime;
        @SuppressWarnings("unused")
        public long endTime;

        @SuppressWarnings("unused")
        public String projectId;
        @SuppressWarnings("unused")
        public String meteringId;

        @SuppressWarnings("unused")
        public String projectGroup;
        @SuppressWarnings("unused")
        public String userId;

        public Metering() {
            this.items = new ArrayList<>();
        }

        @SuppressWarnings("unused")
        public String topicSuffix = "";
    }

    /**
     * One named amount in a Metering record, holding the value after its checker ran.
     */
    static class MeteringItem {
        @SuppressWarnings("unused")
        public String key;
        @SuppressWarnings("unused")
        public double value;
    }
}
