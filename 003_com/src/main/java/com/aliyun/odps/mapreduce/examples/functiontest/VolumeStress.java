/*
 * Stress-tests a Volume with a map-only job that mixes file-system operations at configured rates.
 * The driver turns per-operation percentages into stress.<op> settings, along with thread count,
 * data size, sleep and run time, and records its start time as stress.now. Each map task creates
 * its own directory and starts worker threads that each own a subdirectory. The task waits until
 * stress.now plus the run time has passed, then interrupts them. Each worker seeds a fixed file,
 * then runs batches of 1000 iterations in which every operation fires independently with its
 * probability and bumps a per-operation counter.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.io.VolumeInfo;
import com.aliyun.odps.io.VolumeOutputFormat;
import com.aliyun.odps.mapreduce.Counter;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.volume.FileSystem;
import com.aliyun.odps.volume.Path;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * This example used to test the stress of the Volume
 */
public class VolumeStress {

    /**
     * All the Operaters in String
     */
    public static final String[] operate = {"create", "liststatus", "createanddelete", "rename",
            "mkdir", "open", "append", "write", "read"};

    /**
     * The stress test mapper class
     */
    public static class MyMapper extends Mapper {
        /**
         * The write buffer size
         */
        private int block = 1024;
        /**
         * Bytes written by each write operation, taken from stress.size.
         */
        private long size = 1024;
        /**
         * Pause in milliseconds after each batch of 1000 iterations; 0 means none.
         */
        private long sleep = 0;
        /**
         * Worker threads per task, raised to at least 1.
         */
        private long thread = 1;

        /**
         * Each task uses directory Map<taskId> and throws RuntimeException if mkdirs reports
         * failure. One probability map and one counter map are built and handed to every worker.
         */
        public void run(MapContext context) throws IOException {
            FileSystem outfs = context.getOutputVolumeFileSystem();
            String mydir = "Map" + context.getTaskAttemptID().getTaskId();
            System.out.println(mydir + " running");
            if (!outfs.mkdirs(new Path(mydir))) {
                throw new RuntimeException("Create directory failed.");
            }
            Configuration conf = context.getConfiguration();
            long runtime = conf.getLong("stress.time", 60000L);
            // With stress.now set, the deadline counts from the driver's start time, so a task
            // that starts late runs for less than the full time.
            long st = conf.getLong("stress.now", System.currentTimeMillis());
            size = conf.getLong("stress.size", 1024);
            sleep = conf.getLong("stress.sleep", 0);
            thread = conf.getLong("stress.thread", 1);
            if (thread < 1) {
                thread = 1L;
            }
            Map<String, Float> options = new HashMap<String, Float>();
            Map<String, Counter> counters = new HashMap<String, Counter>();
            Counter exCounter = context.getCounter("Stress Test", "IOException");
            for (String key : operate) {
                System.out.println("Operater \"" + key + "\": "
                        + conf.getFloat("stress." + key, 0) / 100f);
                // Percentages become probabilities, so Create:25 gives 0.25. An operation not
                // named on the command line gets 0 and never fires, since nextFloat is never below
                // 0.
                options.put(key, conf.getFloat("stress." + key, 0) / 100f);
                counters.put(key, context.getCounter("Stress Test", key));
            }
            System.out.println("Thread will start");
            List<OPT> threads = new ArrayList<OPT>();
            for (long i = 0; i < thread; i++) {
                // Worker i uses Map<taskId>/thread<i>; its constructor creates that directory, so
                // a failure there ends run before later workers start.
                OPT t = new OPT(outfs, mydir + "/thread" + i, block, size, sleep, options, counters, exCounter);
                threads.add(t);
                t.start();
            }
            System.out.println("All thread running");
            int sec = 0;
            // An interrupt during the one-second sleep is only printed, and the loop keeps going
            // until the deadline.
            while ((System.currentTimeMillis() - st) < runtime) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                System.out.print(".");

            }
            System.out.println("\nTime over.");
            for (OPT th : threads) {
                // A thread stops at its next check after 1000 iterations, or in its sleep.
                th.interrupt();
            }
        }

        /**
         * Worker thread; options and counters are shared with the task's other workers, while buf
         * is its own block-sized buffer.
         */
        class OPT extends Thread {
            private int block = 1024;
            private long size = 1024;
            private long sleep = 0;
            private Map<String, Float> options;
            private FileSystem fs;
            private String dir;
            private Path onlyReadFile;
            private byte[] buf;
            private Map<String, Counter> counters;
            private Counter exceptions;

            public OPT(FileSystem fs, String dir, int block, long size, long sleep, Map<String, Float> options, Map<String, Counter> counters, Counter ex) throws IOException {
                this.block = block;
                this.size = size;
                this.sleep = sleep;
                this.options = options;
                this.fs = fs;
                this.dir = dir;
                this.counters = counters;
                this.exceptions=ex;
                // A false result from mkdirs is thrown as RuntimeException from the constructor.
                if (!fs.mkdirs(new Path(dir))) {
                    throw new RuntimeException("Create directory failed.");
                }
                buf = new byte[this.block];
                onlyReadFile=new Path(dir+"/onlyreadfile");
            }

            @Override
            public void run() {
                Random rand = new Random();
                // The seeded file below is 1000 blocks of this random buffer, and every read and
                // liststatus uses it; a failure while writing it is only printed and the loop
                // still runs.
                new Random().nextBytes(buf);
                try {
                    DataOutputStream o = fs.create(onlyReadFile);
                    for (int i = 0; i < 1000; i++) {
                        o.write(buf);
                    }
                    o.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                try {
                    while (!isInterrupted()) {
                        for (int i = 0; i < 1000; i++) {
                            int index = 0;
                            // Base name for this iteration's temporary paths; the index suffix
                            // keeps the paths of one iteration apart, and each operation advances
                            // index past the paths it used.
                            String tmpfile = dir + "/" + i + System.currentTimeMillis();
                            // Each check draws a new float in [0, 1), so an operation with
                            // probability p fires in about that share of iterations, independently
                            // of the others.
                            if (options.get("create") > rand.nextFloat()) {
                                fs.create(new Path(tmpfile + (index++))).close();
                                counters.get("create").increment(1L);
                            }

                            if (options.get("liststatus") > rand.nextFloat()) {
                                fs.listStatus(onlyReadFile);
                                counters.get("liststatus").increment(1L);
                            }

                            if (options.get("createanddelete") > rand.nextFloat()) {
                                fs.create(new Path(tmpfile + index)).close();
                                fs.delete(new Path(tmpfile + (index++)));
                                counters.get("createanddelete").increment(1L);
                            }

                            // Creates base+index, renames it to base+(index+1), then steps index
                            // past both; from index 0 the paths end in 0 and 1 and the next
                            // operation starts at 2. The helper create is counted under create, as
                            // in open and append.
                            if (options.get("rename") > rand.nextFloat()) {
                                fs.create(new Path(tmpfile + index)).close();
                                counters.get("create").increment(1L);
                                fs.rename(new Path(tmpfile + index), new Path(tmpfile + (++index)));
                                counters.get("rename").increment(1L);
                                index++;
                            }

                            if (options.get("mkdir") > rand.nextFloat()) {
                                fs.mkdirs(new Path(tmpfile + (index++)));
                                counters.get("mkdir").increment(1L);
                            }

                            if (options.get("open") > rand.nextFloat()) {
                                fs.create(new Path(tmpfile + index)).close();
                                counters.get("create").increment(1L);
                                fs.open(new Path(tmpfile + (index++))).close();
                                counters.get("open").increment(1L);
                            }

                            if (options.get("append") > rand.nextFloat()) {
                                fs.create(new Path(tmpfile + index)).close();
                                counters.get("create").increment(1L);
                                fs.append(new Path(tmpfile + (index++))).close();
                                counters.get("append").increment(1L);
                            }

                            if (options.get("write") > rand.nextFloat()) {
                                // Writes size bytes in chunks of at most 1024, which fits buf's
                                // 1024 bytes; size 2500 gives chunks of 1024, 1024 and 452.
                                DataOutputStream out = fs.create(new Path(tmpfile + (index++)));
                                long hasWrite = 0;
                                while (hasWrite < size) {
                                    int b = (int) ((size - hasWrite) > 1024 ? 1024 : (size - hasWrite));
                                    out.write(buf,0,b);
                                    hasWrite += b;
                                }
                                out.close();
                                counters.get("write").increment(1L);
                            }

                            if (options.get("read") > rand.nextFloat()) {
                                // Issues 1000 reads of up to one block each against the seeded
                                // file.
                                DataInputStream in = fs.open(onlyReadFile);
                                for (int r = 0; r < 1000; r++){
                                    in.read(buf);
                                }
                                in.close();
                                counters.get("read").increment(1L);
                            }
                        }
                        // The sleep is at most 1000 ms, as clamped by the driver.
                        if (sleep > 0) {
                            Thread.sleep(sleep);
                        }
                    }
                } catch (IOException e) {
                    // Any IOException adds one to the exception counter and ends this worker for
                    // the rest of the run.
                    exceptions.increment(1L);
                    e.printStackTrace();
                } catch (InterruptedException i) {
                    return;
                }
            }

        }

    }

    /**
     * Fewer than seven arguments, or a non-numeric numtasks, SleepMillis, numThreadPerTask,
     * DataSize or Seconds, exits with status 2.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 7) {
            System.err.println("TestVolumeStress <outVolume> <numtasks> <numThreadPerTask> <Create:n.n_ListStatus:n.n_CreateAndDelete:n.n_Rename:n.n_MkDir:n.n_Open:n.n_Append:n.n_Write:n.n_Read:n.n> <SleepMillis(0-1000)> <DataSize> <Seconds>\n"
                    + "sum of all operater is 100.0\n"
                    + "SleepMillis means every 1000 operaters sleep once(0 means don't sleep)");
            System.exit(2);
        }

        JobConf job = new JobConf();
        long timeout = 60000L;
        try{
            job.setNumMapTasks(Integer.parseInt(args[1]));
            long _sleep = Integer.parseInt(args[4]);
            // Negative sleeps become 0 and values above 1000 become 1000, so -5 gives 0 and 2500
            // gives 1000.
            _sleep = (_sleep >=0) ? _sleep : 0;
            job.setLong("stress.sleep", _sleep > 1000 ? 1000 : _sleep);
            job.setLong("stress.thread", Long.parseLong(args[2]));
            job.setLong("stress.size", Long.parseLong(args[5]));
            timeout = Long.parseLong(args[6]) * 1000L;
            // Seconds become milliseconds with a 60-second floor, so 30 becomes 60000.
            job.setLong("stress.time", timeout < 60000L ? 60000L : timeout);
        } catch (NumberFormatException ne){
            System.err.println("numtasks/SleepMillis/numThreadPerTask/DataSize/Seconds must be a number");
            System.exit(2);
        }
        // Split on _ into name:value pairs matched against operate ignoring case;
        // Create:50.0_Read:50.0 sets stress.create and stress.read to 50. Pairs without exactly
        // one colon, unknown names and unparsable numbers are ignored.
        String[] options = args[3].split("_");
        for (String s : options) {
            String[] tmp = s.split(":");
            if (tmp.length == 2) {
                try{
                    for (String key : operate) {
                        if (key.equalsIgnoreCase(tmp[0])) {
                            job.setFloat("stress." + key,
                                    Float.parseFloat(tmp[1]));
                            break;
                        }
                    }
                } catch(NumberFormatException e){
                    // malformed ratio is skipped
                }
            }
        }

        job.setInputSplitMode(JobConf.SplitMode.ALLOW_NO_INPUT);
        job.setMapperClass(MyMapper.class);

        // Map-only: the workers produce counters and volume files, not records.
        job.setNumReduceTasks(0);
        job.setMaxMapAttempts(0);

        VolumeOutputFormat.addOutput(new VolumeInfo(args[0], "stress"),
                job);
        
        // Stored in the job so that tasks measure their deadline from this moment.
        long startTime = System.currentTimeMillis();
        job.setLong("stress.now", startTime);
        
        Tmp t = new Tmp(job);
        
        t.start();
        
        // Polls once a second for the run length and exits with status 1 if thread t has ended
        // early; afterwards it waits for t to finish.
        while ((System.currentTimeMillis() - startTime) < timeout) {
            Thread.sleep(1000L);
            if (!t.isAlive()) {
                System.err.println("Thread failed and exit");
                System.exit(1);
            }
        }
        
        long maxWaitTime = timeout + 1000L * 60L;
        while (t.isAlive()) {
            Thread.sleep(1000L);
        }
    }

}
