/*
 * Builds a summary of a finished job from the collector's per-task stats and counter values plus
 * the jobinfo.json file in the job temp dir, renders it as text, and writes both out. generate()
 * must run first: it stops if the collector holds an error, aggregates counters and run mode
 * through gather_cluster_stats, adds planned resources, cost totals, per-task input and output
 * maps and optional flags, then stores the result in jobSummary and the text in jobSummaryText.
 * dump() reads those two fields, so it depends on generate having set them.
 */
package com.aliyun.odps.sqltask.job;

import com.aliyun.odps.compiler.util.IOUtil;
import com.aliyun.odps.sqltask.OdpsSqlTaskException;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class JobSummaryGenerator {

    private final JobSummaryCollector collector;
    private String jobTmpDir;
    private String planId;

    private transient ValueStatisticMap countersValue = new ValueStatisticMap();
    private OdpsJobSummary jobSummary;
    private String jobSummaryText;

    public OdpsJobSummary getJobSummary() {
        return jobSummary;
    }

    public JobSummaryGenerator(String jobTmpDir, String planId, JobSummaryCollector collector) {
        this.jobTmpDir = jobTmpDir;
        this.collector = collector;
        this.planId = planId;
    }

    public OdpsJobSummary generate() throws IOException {
        // A recorded collector error is rethrown unchecked, so callers see a RuntimeException
        // rather than an IOException and no summary is built.
        if(collector.e != null) { // if fail
            throw new RuntimeException(collector.e);
        }
        String jobinfoPath = jobTmpDir  + "/jobinfo.json";
        // Pipes go into sets so repeated entries collapse as far as JobInfo.Pipes equality allows;
        // HashSet order is unspecified, so the insertion order of the inputs and outputs maps
        // below follows it.
        Set<JobInfo.Pipes> job_inputs = new HashSet<>();
        Set<JobInfo.Pipes> job_outputs = new HashSet<>();

        JobInfo originalJobInfo = JobIOHelper.readFromFile(jobinfoPath, JobInfo.class);
        job_inputs.addAll(originalJobInfo.input_pipes);
        job_outputs.addAll(originalJobInfo.output_pipes);
        // The returned summary's tasks map is the collector's own map, so every change made below
        // to a Task also changes the collector's Task objects.
        OdpsJobSummary job_stats = gather_cluster_stats(originalJobInfo);
        job_stats.name = originalJobInfo.name;

        Map<String, OdpsJobSummary.Task> task_infos = job_stats.tasks;

        // record the input split of each task
        for (JobInfo.Pipes p : originalJobInfo.input_pipes) {
            // Pipes naming a task the collector never saw are skipped; each pipe replaces
            // input_attrs with a fresh map, so a task with several input pipes keeps only the
            // split of the last one iterated.
            OdpsJobSummary.Task taskInfo = task_infos.get(p.task);
            if(taskInfo == null) {
                continue;
            }
            taskInfo.input_attrs = new OdpsJobSummary.ItemCount();
            taskInfo.input_attrs.put("split", (long)p.split);
        }

        for (Map.Entry<String, OdpsJobSummary.Task> it : task_infos.entrySet()) {
            String tn = it.getKey();
            OdpsJobSummary.Task t = it.getValue();

            // Tasks that the collector knows but the job info lacks get no planned resources and
            // add nothing to the run time or cost totals.
            JobInfo.Task task = originalJobInfo.tasks.get(tn);
            if(task == null) {
                continue;
            }
            JobInfo.Resource tres = task.Resource;
            // set planned resource
            t.planned_cpu = tres.CPU;
            t.planned_memory = tres.Memory;

            job_stats.totalJobInstanceRunningTime += t.total_instance_run_time;

            // Measured usage wins: the first element of the cpuUsage and memoryUsage lists is
            // added; otherwise cost is run time times plan, e.g. 1000 total instance run time with
            // planned CPU 100 adds 100000 to cost_cpu.
            OdpsJobSummary.ItemStats resource = t.metrics.get("resource");
            if(resource != null) { // has accurate resource stats
                job_stats.cost_cpu += resource.get("cpuUsage").get(0);
                job_stats.cost_memory += resource.get("memoryUsage").get(0);
            } else { // accurate resource not available, estimate from planned resource
                job_stats.cost_cpu += t.total_instance_run_time * t.planned_cpu;
                job_stats.cost_memory += t.total_instance_run_time * t.planned_memory;
            }
        }

        job_stats.inputs = new LinkedHashMap<>();
        job_stats.input_bytes = new LinkedHashMap<>();
        // Values are the Task's own maps, not copies; an exception here is printed and any input
        // pipes not yet visited are left out.
        try {
            for (JobInfo.Pipes task : job_inputs) {
                String taskName = task.task;
                if(!task_infos.containsKey(taskName)) {
                    continue;
                }
                job_stats.inputs.put(taskName, task_infos.get(taskName).input_record_counts);
                job_stats.input_bytes.put(taskName, task_infos.get(taskName).reader_bytes);
            }
        }  catch (Exception e) {
            e.printStackTrace();
        }

        job_stats.outputs = new LinkedHashMap<>();
        job_stats.output_bytes = new LinkedHashMap<>();
        // Unlike the input loop, a failure here is swallowed silently and the outputs gathered so
        // far are kept as they are.
        try {
            // 遍历job的每一个分支的task/ap，根据ap为key，取出这个ap下的output stats
            for (JobInfo.Pipes p : job_outputs) {
                String taskName = p.task;
                if(!task_infos.containsKey(taskName)) {
                    continue;
                }
                String ap = p.ap;
                // skip pipes whose ap has no output counts
                if(task_infos.get(taskName).output_record_counts.containsKey(ap)) {
                    // A task writing to several aps gets one merged map per task; putAll
                    // overwrites equal keys, so ap1 {t1: 5} then ap2 {t1: 7} leaves t1 at 7, not
                    // 12, and which value wins depends on set order.
                    OdpsJobSummary.ItemCount counter = job_stats.outputs.getOrDefault(taskName, new OdpsJobSummary.ItemCount());
                    counter.putAll(task_infos.get(taskName).output_record_counts.get(ap)); // might write to multiple ap...
                    job_stats.outputs.put(taskName, counter);

                    // Writer byte counts for the same ap are merged into output_bytes the same
                    // way.
                    counter = job_stats.output_bytes.getOrDefault(taskName, new OdpsJobSummary.ItemCount());
                    counter.putAll(task_infos.get(taskName).writer_bytes.get(ap));
                    job_stats.output_bytes.put(taskName, counter);
                }
            }
        } catch (Exception ignore) {
        }


        // Optional job info fields are copied only when present, so otherwise the summary keeps
        // its field defaults; a present HBO flag also sets the runtime label.
        if(originalJobInfo.hbo_plan_enabled != null) {
            job_stats.hbo_plan_enabled = originalJobInfo.hbo_plan_enabled;
            job_stats.runtime = "execution engine";
        }

        if (originalJobInfo.hbo_explode_ratio != null) {
            job_stats.hbo_explode_ratio = originalJobInfo.hbo_explode_ratio;
        }

        if (originalJobInfo.using_dag2 != null) {
            job_stats.using_dag2 = originalJobInfo.using_dag2;
        }

        if (originalJobInfo.jobconf_version != null) {
            job_stats.jobconf_version = originalJobInfo.jobconf_version;
        }

        if (originalJobInfo.pipe_mode != null) {
            job_stats.pipe_mode = originalJobInfo.pipe_mode;
        }



        // Both jobSummary and jobSummaryText must be set before dump() is called.
        jobSummary = job_stats;

        generateJobSummaryText(job_stats);

        return job_stats;
    }

    private OdpsJobSummary gather_cluster_stats(JobInfo jobinfo) throws IOException {
        OdpsJobSummary job_stats = new OdpsJobSummary();
        JobCacheInfo caches = null;
        long time_first_task_start = -1;
        long time_last_task_finish = -1;

        // A null service_mode or "off" gives "fuxi job", any other value "service job"; e.g. "on"
        // with using_dag2 true gives "service job 2.0".
        if (jobinfo.service_mode != null && !Objects.equals(jobinfo.service_mode, "off")) {
            job_stats.run_mode = "service job";
            // using_dag2 is optional in job info; a missing flag counts as false.
            if (Boolean.TRUE.equals(jobinfo.using_dag2)) {
                job_stats.run_mode += " 2.0";
            }
        } else {
            job_stats.run_mode = "fuxi job";
            if (Boolean.TRUE.equals(jobinfo.using_dag2)) {
                job_stats.run_mode += " 2.0";
            }
        }
        Map<String, OdpsJobSummary.Task> task_infos = collector.task_infos;


        // Descriptors from all groups are keyed by name, so a later descriptor with an equal name
        // replaces an earlier one.
        Map<String, JobCounters.Counter> counterMap = new LinkedHashMap<>();
        for (ArrayList<JobCounters.Counter> counters : collector.counters_desc.values()) {
            for (JobCounters.Counter counter : counters) {
                counterMap.put(counter.getName(), counter);
            }
        }
        
        job_stats.new_counters = new LinkedHashMap<>();
        // Values whose name has no descriptor are dropped; the descriptor's aggregation op,
        // matched case-insensitively, picks the branch, and an unknown op throws and aborts
        // generate.
        for (Map.Entry<String, List<CounterValue>> it : collector.countersValue.entrySet()) {
            String counterName = it.getKey();
            JobCounters.Counter counterDesc = counterMap.get(counterName);
            if (counterDesc == null) {
                continue;
            }  
            CounterValue result = null;

            switch (counterDesc.getAggOp().toUpperCase()) {
                case "COUNT": {
                    long r = 0;
                    // The first exception value met becomes the result and ends the loop, since
                    // break here exits the for loop, not the switch; null entries are skipped.
                    for (CounterValue v : it.getValue()) {
                        if (v == null) continue;
                        if (v.isException()) {
                            result = v;
                            break;
                        }
                        // Each value is truncated before summing, so 1.5 and 2.5 count as 1 + 2 =
                        // 3.
                        r += v.getNumericValue().longValue();
                    }
                    if (result == null) {
                        result = CounterValue.getInstance((double) r);
                    }
                    break;
                }
                case "SUM": {
                    // d stays null when the list is empty or all entries are null, and that null
                    // is what is passed to getInstance.
                    Double d = null;
                    for (CounterValue v : it.getValue()) {
                        if (v == null) continue;
                        if (v.isException()) {
                            result = v;
                            break;
                        }
                        if (d == null) {
                            d = 0.0;
                        }
                        d += v.getNumericValue().doubleValue();
                    }
                    if (result == null) {
                        result = CounterValue.getInstance(d);
                    }

                    job_stats.new_counters.put(counterName, result);
                    break;
                }
                case "MAX": {
                    result = null;
                    for (CounterValue v : it.getValue()) {
                        if (v == null) continue;
                        if (v.isException()) {
                            result = v;
                            break;
                        }
                        // MAX and MIN keep the winning CounterValue object itself, and leave
                        // result null when no non-null value exists.
                        if(result == null || v.getNumericValue().doubleValue() > result.getNumericValue().doubleValue()) {
                            result = v;
                        }
                    }

                    job_stats.new_counters.put(counterName, result);
                    break;
                }
                case "MIN": {
                    result = null;
                    for (CounterValue v : it.getValue()) {
                        if (v == null) continue;
                        if (v.isException()) {
                            result = v;
                            break;
                        }
                        if (result == null || v.getNumericValue().doubleValue() < result.getNumericValue().doubleValue()) {
                            result = v;
                        }
                    }

                    job_stats.new_counters.put(counterName, result);
                    break;
                }
                default:
                    throw new OdpsSqlTaskException("Invalid Counter Agg Type " + counterDesc.getAggOp().toUpperCase());
            }

            // Numeric results of BIGINT counters are truncated to long, e.g. a SUM of 7.9 becomes
            // 7.
            if (result != null && counterDesc.getType().equalsIgnoreCase("BIGINT") && result.isNumeric()) {
                result = CounterValue.getInstance(result.getNumericValue().longValue());
            }
            // This put overwrites the ones inside the cases, so every aggregated counter, COUNT
            // included, ends up stored, possibly as null.
            job_stats.new_counters.put(counterName, result);
        }

        // Job run time is the span from the first task start to the last task finish as tracked by
        // the collector.
        job_stats.run_time = collector.time_last_task_finish - collector.time_first_task_start;

        job_stats.tasks = task_infos;
        return job_stats;
    }

    public void generateJobSummaryText(OdpsJobSummary job_stats) {
        StringBuilder linesbuf = new StringBuilder();
        // run_time is a long, so the three decimals are always zero, e.g. 12 prints as "12.000";
        // the engine line is fixed text whatever runtime holds.
        linesbuf.append(String.format("Job run time: %.3f\n", Double.valueOf(job_stats.run_time)));
        linesbuf.append("Job run mode: " + job_stats.run_mode + "\n");
        linesbuf.append("Job run engine: execution engine\n");
        for (String tn : job_stats.tasks.keySet()) {
            OdpsJobSummary.Task ti = job_stats.tasks.get(tn);
            linesbuf.append(tn+":\n");
            linesbuf.append("\tinstance count: " + ti.instance_count + '\n');
            linesbuf.append(String.format("\trun time: %.3f\n", Double.valueOf(ti.task_run_time)));
            linesbuf.append("\tinstance time:\n");
            List<Long> irts = ti.instance_run_times;
            // The list is read as min, max, avg by position, so it must hold at least three
            // entries or get throws.
            linesbuf.append(String.format("\t\tmin: %.3f, max: %.3f, avg: %.3f\n", Double.valueOf(irts.get(0)), Double.valueOf(irts.get(1)), Double.valueOf(irts.get(2))));

            linesbuf.append("\tinput records:\n");
            for (Map.Entry<String, Long> it : ti.input_record_counts.entrySet()) {
                String ap = it.getKey();
                List<Long> stats = ti.input_record_count_stats.get(ap);
                // Each ap's total is paired with its stats list from input_record_count_stats in
                // the same min, max, avg order.
                linesbuf.append(String.format("\t\t%s: %d  (min: %d, max: %d, avg: %d)\n", ap, it.getValue(), stats.get(0), stats.get(1), stats.get(2)));
            }
            linesbuf.append("\toutput records:\n");
            for (Map.Entry<String, OdpsJobSummary.ItemCount> it : ti.output_record_counts.entrySet()) {
                String ap = it.getKey();
                List<Long> stats = ti.output_record_count_stats.get(ap);
                // Output totals are the sum of the ap's per-key counts.
                linesbuf.append(String.format("\t\t%s: %d  (min: %d, max: %d, avg: %d)\n", ap, ValueStatisticMap.sum(it.getValue().values()), stats.get(0), stats.get(1), stats.get(2)));
            }
            // Dump sections appear only when the maps are non-null and non-empty.
            if(ti.writer_dumps != null && !ti.writer_dumps.isEmpty()) {
                linesbuf.append("\twriter dumps:\n");
                for (Map.Entry<String, List<Long>> wd : ti.writer_dumps.entrySet()) {
                    List<Long> stats = wd.getValue();
                    linesbuf.append(String.format("\t\t%s: (min: %d, max: %d, avg: %d)\n", wd.getKey(), stats.get(0), stats.get(1), stats.get(2)));
                }
            }

            if(ti.reader_dumps != null && !ti.reader_dumps.isEmpty()) {
                linesbuf.append("\treader dumps:\n");
                for (Map.Entry<String, List<Long>> wd : ti.reader_dumps.entrySet()) {
                    List<Long> stats = wd.getValue();
                    linesbuf.append(String.format("\t\t%s: (min: %d, max: %d, avg: %d)\n", wd.getKey(), stats.get(0), stats.get(1), stats.get(2)));
                }
            }
            printMetrics(linesbuf,ti.metrics_output_count,"metrics_output_count");
            // Only inner time metrics carry max-instance names.
            printMetrics(linesbuf,ti.metrics_inner_time_ms,"metrics_inner_time_ms",ti.maxInnerTimeInstanceNames);
        }

        jobSummaryText = linesbuf.toString();
    }

    private void printMetrics(StringBuilder linesBuf,OdpsJobSummary.ItemStats statsItem, String name){
        printMetrics(linesBuf,statsItem, name, null);
    }

    private void printMetrics(StringBuilder linesBuf, OdpsJobSummary.ItemStats statsItem, String name, Map<String, String> maxInstanceNames){
        if(statsItem != null && !statsItem.isEmpty()){
            linesBuf.append("\t").append(name).append(":\n");
            for (Map.Entry<String, List<Long>> wd : statsItem.entrySet()) {
                List<Long> stats = wd.getValue();
                // A fourth element is the total and is printed first, e.g. [1, 9, 5, 15] gives "k:
                // 15  (min: 1, max: 9, avg: 5)".
                if(stats.size() == 3) { // metrics with (min, max, avg) only
                    linesBuf.append(String.format("\t\t%s: (min: %d, max: %d, avg: %d)", wd.getKey(), stats.get(0), stats.get(1), stats.get(2)));
                } else {
                    linesBuf.append(String.format("\t\t%s: %d  (min: %d, max: %d, avg: %d)", wd.getKey(), stats.get(3), stats.get(0), stats.get(1), stats.get(2)));
                }
                if(maxInstanceNames != null) {
                    // The MaxInstance suffix goes on the same line, before the newline.
                    linesBuf.append("\tMaxInstance: " + extractShortNameFromInstanceName(maxInstanceNames.get(wd.getKey())));
                }
                linesBuf.append("\n");
            }
        }
    }

    // takes the part after the last '#', cut at the first '_'
    String extractShortNameFromInstanceName(String input) {
        // Input without '#' comes back unchanged even if it has '_'; "a#b#c_1" gives "c", and
        // because split drops trailing empty parts, "a#b#" gives "b".
        if (!input.contains("#")) {
            return input;
        }
        String[] split = input.split("#");
        String last = split[split.length-1];
        if (last.contains("_")) {
            return last.split("_")[0];
        } else {
            return last;
        }
    }

    /**
     * Writes the summary as JSON and text, and the input counters if any, into the job temp dir.
     */
    public void dump() throws IOException {
        String jsonDumpPath = jobTmpDir + "/jobstats.json";
        String textDumpPath = jobTmpDir + "/jobstats.txt";
        // JSON keeps null fields, skips HTML escaping and is pretty-printed.
        IOUtil.writeFullText(new File(jsonDumpPath), new GsonBuilder().disableHtmlEscaping().serializeNulls().setPrettyPrinting().create().toJson(jobSummary));
        IOUtil.writeFullText(new File(textDumpPath), jobSummaryText);

        if(!collector.getInputCounter().isEmpty()) {
            Map<String, Object> inputCounter = collector.getInputCounter();
            // PlanID is added to the map getInputCounter returns, and that map is then serialized.
            inputCounter.put("PlanID", planId);
            String inCounter = new GsonBuilder().disableHtmlEscaping().serializeNulls().setPrettyPrinting().create().toJson(inputCounter);
            String ioPath = jobTmpDir + "/input_counter.json";
            IOUtil.writeFullText(new File(ioPath), inCounter);
        }
    }
}
