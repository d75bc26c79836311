/*
 * Submits a map-only job through the lower-level job API instead of JobClient, then has several
 * threads poll the same running instance at the same time until it terminates. The job settings
 * are built in a JobConf and copied property by property into the task's configuration before
 * submission. After all polling threads end, main wraps the instance in a NetworkRunningJob,
 * prints its ID and tracking URL, and waits for completion.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableInputFormat;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.OdpsConf;
import com.aliyun.odps.mapreduce.runner.NetworkRunningJob;
import com.aliyun.odps.util.OdpsConnectionFactory;
import com.aliyun.openservices.ClientException;
import com.aliyun.openservices.odps.ODPSConnection;
import com.aliyun.openservices.odps.ODPSException;
import com.aliyun.openservices.odps.Project;
import com.aliyun.openservices.odps.jobs.Job;
import com.aliyun.openservices.odps.jobs.JobInstance;
import com.aliyun.openservices.odps.jobs.MapReduceJobConf;
import com.aliyun.openservices.odps.jobs.MapReduceTask;
import com.aliyun.openservices.odps.jobs.Property;
import com.aliyun.openservices.odps.jobs.TaskConfig;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;

public class TestMultithreadCounterAggr {

    static class TokenizerMapper extends Mapper<Text, LongWritable> {

        private static final LongWritable one = new LongWritable(1);
        private Text word = new Text();
        /**
         * Created once in setup and refilled for each column, since with zero reducers the mapper
         * writes output records directly.
         */
        private Record result;

        @Override
        protected void setup(MapContext<Text, LongWritable> context)
                throws IOException, InterruptedException {
            result = context.createOutputRecord();
        }

        /**
         * Each column's string form becomes one output row with count 1, so a record with 4
         * columns yields 4 rows.
         */
        public void map(LongWritable key, Record record, MapContext<Text, LongWritable> context)
                throws IOException, InterruptedException {
            for (int i = 0; i < record.size(); i++) {
                word.set(record.get(i).toString());

                result.set(0, word);
                result.set(1, one);
                context.write(result);
            }
        }
    }

    public static void main(String[] args) throws IOException, ClientException,
            ODPSException, JSONException {

        if (args.length != 4) {
            System.out.println("TestMultithreadCounterAggr <in_table> <out_table> <thread_num> <sleep_time>");
            return;
        }

        JobConf jobConf = new JobConf();
        jobConf.setMapperClass(TokenizerMapper.class);

        jobConf.setAllowNoInput(true);
        // Zero reducers makes this a map-only job.
        jobConf.setNumReduceTasks(0);

        TableInputFormat.addInput(new TableInfo(args[0]), jobConf);
        TableInputFormat.addInput(new TableInfo(args[0]), jobConf);
        TableOutputFormat.addOutput(new TableInfo(args[1]), jobConf);

        MapReduceTask task = new MapReduceTask("task0");
        MapReduceJobConf task_cfg = new MapReduceJobConf();
        // Must run after all JobConf settings, because only the entries present at this point are
        // sent. Every key and value is copied as a string property.
        for (Iterator<Map.Entry<String, String>> iter = jobConf.iterator(); iter
                .hasNext(); ) {
            Map.Entry<String, String> entry = iter.next();
            task_cfg.addProperty(new Property(entry.getKey(), entry.getValue()));
        }
        task.setJobConf(task_cfg);
        task.setConfig(new TaskConfig());

        ODPSConnection connection = OdpsConnectionFactory.getODPSConnection();
        String projectName = OdpsConf.getInstance().getProjName();

        Project proj = new Project(connection, projectName);
        // "task0" is the task name that the polling threads pass to getTaskProgress. A null
        // instance means submission failed on the client side.
        final JobInstance instance = Job.run(proj, task);

        if (instance == null) {
            throw new IOException("Client-side submit job failed.");
        }

        // Integer.parseInt throws NumberFormatException for a non-numeric argument. A threadNum of
        // 0 starts no threads, so main goes straight to waiting.
        final int threadNum = Integer.parseInt(args[2]);
        System.err.println("threadNum = " + threadNum);
        final int sleepTime = Integer.parseInt(args[3]);
        System.err.println("sleepTime = " + sleepTime);
        Thread[] threads = new Thread[threadNum];
        for (int i = 0; i < threads.length; ++i) {
            Thread thread = new Thread(Integer.toString(i)) {
                @Override
                public void run() {
                    try {
                        // Each thread queries progress, then status, and stops once the status is
                        // TERMINATED; between polls it sleeps sleepTime milliseconds. Any
                        // exception, rethrown unchecked, ends only the thread that hit it.
                        while (true) {
                            instance.getTaskProgress("task0");
                            if (instance.getStatus() == JobInstance.Status.TERMINATED) {
                                break;
                            }
                            Thread.sleep(sleepTime);
                        }
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            };
            thread.start();
            threads[i] = thread;
        }

        // Waits for every poller; an interrupt while joining moves on to the next thread.
        for (int i = 0; i < threads.length; ++i) {
            try {
                threads[i].join();
            } catch (InterruptedException e) {
                // ignore.
            }
        }

        // If every poller saw TERMINATED, the job has already finished, so waitForCompletion only
        // collects the final state.
        NetworkRunningJob job = new NetworkRunningJob(task, instance);

        System.err.println("ID = " + job.getInstanceID());

        System.err.println("Tracking URL: " + job.getTrackingURL());

        job.waitForCompletion();
    }
}
