/*
 * Measures Volume write throughput with a MapReduce job. Each map task starts writer threads that
 * write one shared random buffer to their own files as fast as they can. Once per second the task
 * emits a pair of epoch second and bytes written in that second. A single reducer keeps only the
 * seconds for which every map task reported, and writes each second's byte total and the running
 * average speed to the report table.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.VolumeInfo;
import com.aliyun.odps.io.VolumeOutputFormat;
import com.aliyun.odps.mapreduce.Counter;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;
import com.aliyun.odps.volume.FileSystem;
import com.aliyun.odps.volume.Path;

import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * This example used to test the write performance of the Volume
 */
public class VolumePerformance {

    /**
     * The default buffer size for the writer
     */
    private final static int DEFAULT_BUFFER_SIZE = 1000;
    /**
     * Job configuration key for the run length in milliseconds; the driver stores it and each map
     * task reads it back.
     */
    private final static String DEFAULT_RUNTIME = "perf.time";
    private final static String DEFAULT_TYPE = "perf.type";
    /**
     * Job configuration key for the number of writer threads per map task, read with a default of
     * 1.
     */
    private final static String DEFAULT_THREADS = "perf.threads";

    /**
     * The write performance test mapper class
     */
    public static class Writer extends Mapper<LongWritable, LongWritable> {
        /**
         * No input records are consumed. Each task writes into its own directory map<taskId>, with
         * thread i writing file<i> there, and all threads only read the one shared random buffer.
         * After the configured runtime the threads' stop flags are set, without waiting for them
         * to finish.
         */
        public void run(MapContext<LongWritable, LongWritable> context)
                throws IOException, InterruptedException {
            FileSystem outfs = context.getOutputVolumeFileSystem();
            String mydir = "map" + context.getTaskAttemptID().getTaskId();
            outfs.mkdirs(new Path(mydir));
            String fprefix = mydir + "/file";
            Configuration conf = context.getConfiguration();
            int threadNum = conf.getInt(DEFAULT_THREADS, 1);
            long runtime = conf.getLong(DEFAULT_RUNTIME, 60000L);
            Random rand = new Random();
            byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
            rand.nextBytes(buf);
            Counter exCounter = context.getCounter("Perfermace", "IOException");
            List<WTH> threads = new ArrayList<WTH>();
            for (int i = 0; i < threadNum; i++) {
                WTH t = new WTH(outfs, fprefix + i, buf, exCounter);
                threads.add(t);
                t.start();
            }
            System.out.println("All thread running.");
            long lastWrite = 0;
            long write = 0;
            Counter ctr = context.getCounter("Perfermace", "Write Bytes");
            long st = System.currentTimeMillis();
            // Each pass sleeps one second, so roughly one sample is emitted per second, keyed by
            // the current epoch second so the reducer can line up samples from different tasks.
            while ((System.currentTimeMillis() - st) < runtime) {
                Thread.sleep(1000L);
                // getWriteBytes is cumulative per thread, so this sum is the total so far and wb
                // is the change since the last sample; threads at 5000 and 3000 with lastWrite
                // 6000 give wb = 2000.
                for (WTH th : threads) {
                    write += th.getWriteBytes();
                }
                long wb = (write - lastWrite);
                lastWrite = write;
                write = 0;
                ctr.increment(wb);
                context.write(new LongWritable(System.currentTimeMillis() / 1000L),
                        new LongWritable(wb));
                System.out.print(".");
            }
            System.out.println("Time over.");
            for (WTH th : threads) {
                // Only raises the flag; each thread finishes its current buffer write, closes its
                // file and exits by itself.
                th.stopWrite();
            }
        }

        /**
         * Writes the shared buffer to one file in a tight loop and counts the bytes written; stop
         * and write are plain fields read from other threads.
         */
        class WTH extends Thread {
            private FileSystem fs;
            private Path file;
            private byte[] buf;
            private Counter exceptions;
            private boolean stop = false;
            private long write = 0;

            public WTH(FileSystem fs, String file, byte[] buf, Counter ex) {
                this.fs = fs;
                this.file = new Path(file);
                this.buf = buf;
                this.exceptions = ex;
            }

            public void stopWrite() {
                this.stop = true;
            }

            public long getWriteBytes() {
                return write;
            }

            @Override
            public void run() {
                DataOutputStream out;
                // A failure in create, write or close adds one to the exception counter and ends
                // the thread; close is reached only when the stop flag ends the loop.
                try {
                    out = fs.create(file);
                    while (!stop) {
                        out.write(buf);
                        // out.write(buf) writes the whole buffer, so a full DEFAULT_BUFFER_SIZE is
                        // counted each time.
                        write += DEFAULT_BUFFER_SIZE;
                    }
                    out.close();
                } catch (IOException e) {
                    exceptions.increment(1L);
                }
            }
        }
    }

    /**
     * The performance reporter
     */
    public static class Reporter extends Reducer<LongWritable, LongWritable> {
        /**
         * Set in setup; a second counts only if this many map samples arrive for it.
         */
        private int numTasks = 0;
        /**
         * Bytes of all complete seconds so far, used for the running average.
         */
        private long allbytes = 0;
        /**
         * startSecond stays 0 until the first complete second and is then set one below it, so the
         * first span is one second.
         */
        private long startSecond = 0;
        private long endSecond = 0;

        @Override
        public void setup(ReduceContext context) {
            numTasks = context.getNumMapTasks();
        }

        /**
         * Sums the bytes every task reported for one epoch second and drops that second unless all
         * map tasks reported it, which trims partial seconds at the start and end. Each kept
         * second yields two rows: the time with its bytes, and the time tagged Speed with the
         * average since the first kept second.
         */
        @Override
        public void reduce(LongWritable key, Iterable<LongWritable> values,
                           ReduceContext<LongWritable, LongWritable> ctx)
                throws IOException {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            int count = 0;
            long bytes = 0;
            for (LongWritable v : values) {
                bytes += v.get();
                count++;
            }
            if (count != numTasks) {
                return;
            }
            if (startSecond == 0) {
                endSecond = key.get();
                startSecond = endSecond - 1;
            } else {
                endSecond = key.get();
            }
            allbytes += bytes;

            Record r = ctx.createOutputRecord();
            // The key is in epoch seconds, so it is scaled to milliseconds for Date.
            r.set(0, new Text(format.format(new Date(key.get() * 1000L))));
            r.set(1, new Text(String.valueOf(bytes)));
            ctx.write(r);

            // First complete key 100 with 3,000,000 bytes sets startSecond 99 and endSecond 100,
            // giving 3,000,000 B/s, printed as 3.0000 MB/s.
            double speed = 1.0d * allbytes / (endSecond - startSecond);
            double avgSpeed = 0;
            String unit = "Bytes/s";
            // Decimal units in powers of 1000; exactly 1,000,000,000 takes the MB/s branch because
            // its upper bound is inclusive.
            if (speed < 1000) {
                avgSpeed = speed;
            } else if (speed >= 1000 && speed < 1000000) {
                avgSpeed = speed / 1000;
                unit = "KB/s";
            } else if (speed >= 1000000 && speed <= 1000000000) {
                avgSpeed = speed / 1000000;
                unit = "MB/s";
            } else if (speed >= 1000000000 && speed <= 1000000000000L) {
                avgSpeed = speed / 1000000000;
                unit = "GB/s";
            } else {
                avgSpeed = speed / 1000000000000L;
                unit = "TB/s";
            }

            Record r2 = ctx.createOutputRecord();
            r2.set(0, new Text(format.format(new Date(key.get() * 1000L)) + " Speed"));
            r2.set(1, new Text(String.format("%.4f %s", avgSpeed, unit)));
            ctx.write(r2);
        }
    }

    /**
     * Fewer than five arguments, or a non-numeric numTasks, runSecond or numThreads, exits with
     * status 2.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.err
                    .println("VolumePerformance <numTasks> <runSecond> <numThreads> <outVolume> <reportTable>\n"
                            + "reportTable Schema : \"create table test_report (key String, value String);\"");
            System.exit(2);
        }

        JobConf job = new JobConf();

        long runtimeMillis = 0;
        try {
            runtimeMillis = Long.parseLong(args[1]) * 1000L;
            // Runs shorter than 60 seconds are raised to 60 seconds.
            if (runtimeMillis < 60000L) {
                runtimeMillis = 60000L;
            }
            job.setNumMapTasks(Integer.parseInt(args[0]));
            job.setInt(DEFAULT_THREADS, Integer.parseInt(args[2]));
        } catch (NumberFormatException e) {
            System.err.println("runSecond/numtasks/numThreads must be a number.");
            System.exit(2);
        }

        // No input tables: map tasks run purely from their count and emit synthetic samples.
        job.setInputSplitMode(JobConf.SplitMode.ALLOW_NO_INPUT);
        job.setLong(DEFAULT_RUNTIME, runtimeMillis);
        job.set(DEFAULT_TYPE, "write");

        // One reducer sees every task's sample for a second together, which the all-tasks check in
        // Reporter relies on.
        job.setNumReduceTasks(1);

        job.setMapOutputKeyClass(LongWritable.class);
        job.setMapOutputValueClass(LongWritable.class);

        job.setMapperClass(Writer.class);
        job.setReducerClass(Reporter.class);

        // Files go under the given volume in the partition named partition; the report table needs
        // two string columns.
        VolumeOutputFormat.addOutput(
                new VolumeInfo(args[3], "partition"), job);

        TableOutputFormat.addOutput(new TableInfo(args[4]), job);

        JobClient.runJob(job);
    }
}
