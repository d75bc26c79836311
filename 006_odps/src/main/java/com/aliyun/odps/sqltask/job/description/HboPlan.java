/*
 * Keeps per-task resource figures (cpu, memory and a value) in a two-level map keyed by job and
 * then task, and answers lookups with a caller-supplied default. Lookups build the job key as
 * "job" plus the serial number, so a plan is found only if it was added under that form of the job
 * name.
 */
package com.aliyun.odps.sqltask.job.description;

import java.util.HashMap;
import java.util.Map;

public class HboPlan {
    private Map<String, Map<String, TaskResource>> hboPlan = null;

    class TaskResource {
        public int cpu;
        public int mem;
        public int value;

        public TaskResource(int cpu, int mem, int val) {
            this.cpu = cpu;
            this.mem = mem;
            this.value = val;
        }
    }

    public HboPlan() {
        hboPlan = new HashMap<String, Map<String, TaskResource>>();
    }

    /**
     * Creates the inner map the first time a job is seen; adding the same job and task pair a
     * second time throws a RuntimeException rather than overwriting the entry.
     */
    public void addTaskResource(String job, String task, int cpu, int mem, int val) {
        if (!hboPlan.containsKey(job)) {
            hboPlan.put(job, new HashMap<String, TaskResource>());
        }
        if (hboPlan.get(job).containsKey(task)){
            throw new RuntimeException("hbo plan is already exists for task:" + task);
        } else {
            hboPlan.get(job).put(task, new TaskResource(cpu, mem, val));
        }
    }

    /**
     * Only a positive stored cpu is returned: a stored 0 with a default of 100 yields 100, the
     * same as when no plan exists.
     */
    public int getTaskCpu(String jobSn, String taskName, int defaultVal) {
        if (hasPlan(jobSn, taskName)) {
            int cpu = hboPlan.get("job" + jobSn).get(taskName).cpu;
            return cpu > 0 ?  cpu : defaultVal;
        }
        return defaultVal;
    }

    public int getTaskMem(String jobSn, String taskName, int defaultVal) {
        if (hasPlan(jobSn, taskName)) {
            int mem = hboPlan.get("job" + jobSn).get(taskName).mem;
            return mem > 0 ?  mem : defaultVal;
        }
        return defaultVal;
    }

    public int getTaskValue(String jobSn, String taskName, int defaultVal) {
        if (hasPlan(jobSn, taskName)) {
            int val = hboPlan.get("job" + jobSn).get(taskName).value;
            return val > 0 ? val : defaultVal;
        }
        return defaultVal;
    }

    /**
     * True only when the "job"+jobSn key exists and its inner map holds taskName; the getters rely
     * on this check before they dereference both map levels.
     */
    public boolean hasPlan(String jobSn, String taskName) {
        if (hboPlan != null) {
            String jobName = "job" + jobSn;
            return hboPlan.containsKey(jobName) && hboPlan.get(jobName).containsKey(taskName);
        }
        return false;
    }
}
