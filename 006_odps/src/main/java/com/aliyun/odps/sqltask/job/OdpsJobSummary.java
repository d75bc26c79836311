/*
 * Plain data holder for a job summary, filled by the summary generator and serialized to JSON with
 * Gson, which by default leaves out transient fields. Per-task stats sit in Task, and per-key
 * statistics use two LinkedHashMap subtypes that keep insertion order in output.
 */
package com.aliyun.odps.sqltask.job;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OdpsJobSummary {

    static class UserCounter {
        String name;
        long value;
    }

    public static class UserCounterGroup {
        String name;
        List<UserCounter> counters;
    }

    public static class Task {
        public Task() {
            // Only instance_run_times starts non-null; the other maps stay null until the
            // collector or generator fills them.
            instance_run_times = new ArrayList<>();
        }

        /**
         * Transient, so these start and finish times are kept out of the JSON dump.
         */
        public transient long time_task_start;
        public transient long time_task_finish;

        public long task_run_time;
        public int instance_count;

        public List<Long> instance_run_times;
        public long total_instance_run_time;
        /**
         * Set from the job info's planned resources and used to estimate cost when no measured
         * resource metrics exist.
         */
        long planned_memory;
        long planned_cpu;

        //read count stats
        public ItemCount reader_bytes;
        public ItemCount input_record_counts;
        public Map<String, List<Long>> input_record_count_stats;

        ItemStats reader_dumps;
        ItemStats writer_dumps;


        public Map<String, UserCounterGroup> user_counters = new HashMap<>();
        Map<String, String> custom_info = new HashMap<>();
        ItemCount input_attrs;

        //write count stats
        Map<String, ItemCount> writer_bytes;
        Map<String, ItemCount> output_record_counts;
        ItemStats output_bytes_stats;
        ItemStats output_record_count_stats;

        ItemStats instance_record_counts;

        ItemStats metrics_output_count;
        ItemStats metrics_inner_time_ms;
        ItemStats metrics_outer_time_ms;
        Map<String, String> maxInnerTimeInstanceNames;

        Map<String, ItemStats> metrics;
    }

    /**
     * Lists are read by position as min, max, avg, with an optional fourth element holding the
     * total.
     */
    public static class ItemStats extends LinkedHashMap<String, List<Long>> {}

    public static class ItemCount extends LinkedHashMap<String, Long> {}

    public Map<String, Task> tasks;
    public Map<String, ItemCount> inputs;
    public Map<String, ItemCount> input_bytes;
    public Map<String, ItemCount> outputs;
    public Map<String, ItemCount> output_bytes;
    public Map<String, CounterValue> new_counters;

    /**
     * Start at zero and are summed over all tasks during generation.
     */
    public long cost_cpu;
    public long cost_memory;
    public long totalJobInstanceRunningTime;

    /**
     * Difference between the last task finish and the first task start.
     */
    public long run_time;

    public String name;

    public String run_mode; // service job / fuxi job
    public String runtime;

    public OdpsJobSummary() {
        this.cost_cpu = 0;
        this.cost_memory = 0;
        this.totalJobInstanceRunningTime = 0;
    }

    /**
     * Primitive flag, so it reads false unless the job info supplies a value; the null string
     * fields still appear in the JSON because the dump serializes nulls.
     */
    public boolean hbo_plan_enabled;
    public String hbo_explode_ratio;
    public boolean using_dag2 = false;
    public String jobconf_version = null;
    public String pipe_mode = null;
}
