/*
 * Reduce-stage task description that takes CPU and memory from the task itself when set and
 * otherwise from job settings looked up by job id and task name. calcInstNum keeps an enforced
 * count, forces one instance when the only outgoing pipe broadcasts, and otherwise derives the
 * count from the parents' total through degressionInstance.
 */
package com.aliyun.odps.sqltask.job.description;

import alsario.odps.pot.Pot;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReduceTaskDesc extends TaskDesc {

    public ReduceTaskDesc(JobDesc job, Pot.Task task, List<String> parents) {
        super(job, task, parents);
        if (taskPb.hasCpu()) {
            resource.put("CPU", taskPb.getCpu());
        } else {
            resource.put("CPU", job.getSettings().getReduceTaskCpu(job.getJobId(), name));
        }
        if (taskPb.hasMemory()) {
            resource.put("Memory", taskPb.getMemory());
        } else {
            resource.put("Memory", job.getSettings().getReduceTaskMem(job.getJobId(), name));
        }
    }

    @Override
    protected void getParameters() {
        super.getParameters();
        params.put("/GlobalFlag/ganjiang_udf_JvmHeapSize", getJvmMem(name));
        params.put("InstanceCountSetByHbo", job.getSettings().hasHboPlan(job.getJobName(), name));
    }

    @Override
    public void calcInstNum() {
        boolean enforced = hasEnforcedInstance();
        if (enforced) {
            return;
        }

        // check broadcast
        if (outPipes.size() == 1) {
            Pipeline outPipe = outPipes.get(0);
            if (outPipe.shuffleType.equalsIgnoreCase("broadcast")) {
                setEnforcedParallelism(1,true, "CMJ");
                return;
            }
        }

        Integer total = getParentsTotalInst();
        setInstCount(degressionInstance(total));
    }

    @Override
    protected Integer getJvmMem() {
        // Defaults to 2048 when unset; Math.abs turns a configured -4096 into 4096.
        return Math.abs(job.getSettings().getIntOrDefaultVal("odps.sql.udf.reducer.jvm.memory", 2048));
    }

    @Override
    protected Integer getJvmMem(String name) {
        // Names not starting with R use the stage-wide reducer setting.
        if (name == null || name.isEmpty() || !name.startsWith("R")) {
            return getJvmMem();
        }
        // Example: R3_1 matches with group 3, so the key is odps.stage.reducer.2.jvm.mem, falling
        // back to the stage-wide value when that key is unset.
        Pattern pattern = Pattern.compile("R(\\d+)_*");
        Matcher m = pattern.matcher(name);
        // A digit run too large for int is printed and falls through to the stage-wide value, as
        // does a name such as Rx with no match.
        if (m.find()) {
            try {
                int id = Integer.parseInt(m.group(1));
                String specific = String.format("odps.stage.reducer.%d.jvm.mem", id - 1);
                return Math.abs(job.getSettings().getIntOrDefaultVal(specific, getJvmMem()));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        return getJvmMem();
    }

    @Override
    protected int getTaskInstFromSetting() {
        return job.getSettings().getReduceInstCount(job.getJobId(), name);
    }

    @Override
    protected String getMachineReqKey() { return "odps.scheduler.reducer.machinemodelreq.policy"; }

}
