/*
 * Load-tests concurrent reads of one volume file in two optional phases chosen by the last
 * argument. The write phase runs a single-mapper job that fills hotfile in the hotPartition of the
 * given volume with repeated random bytes. The read phase runs numtasks mappers, and each one
 * starts numThreads threads that reopen and fully read hotfile in a loop. main passes the size,
 * thread count, duration and a shared start timestamp to the tasks through hot.* configuration
 * keys. The counters "read times" and "IOException" record the outcome.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.io.VolumeInfo;
import com.aliyun.odps.io.VolumeInputFormat;
import com.aliyun.odps.io.VolumeOutputFormat;
import com.aliyun.odps.mapreduce.Counter;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.RunningJob;
import com.aliyun.odps.volume.FileSystem;
import com.aliyun.odps.volume.Path;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Test case for Volume hot file read. Usage: VolumeHot
 * <outVolume> <dataSize> <numtasks> <numThreads> <Seconds> <write|read|all>
 * dataSize: length of the file to create; numThreads: open and read this
 * file from so many threads (on each worker); Seconds: how many seconds the
 * read test will continue (0 means it will not stop); <write> : generate the
 * test data only; <read> : perform the read test only; <all> : both
 */
public class VolumeHot {

	private static final long DEFAULT_DATA_SIZE = 1000000L;
	private static final int DEFAULT_BUFFER_SIZE = 1000;
	private static final String DATA_SIZE_CONF = "hot.dataSize";

	public static class Writer extends Mapper {
		@Override
		public void run(MapContext context) throws IOException {
			// Falls back to DEFAULT_DATA_SIZE when hot.dataSize is absent; main never stores a
			// value below that.
			long dateSzie = context.getConfiguration().getLong(DATA_SIZE_CONF,
					DEFAULT_DATA_SIZE);

			FileSystem fs = context.getOutputVolumeFileSystem();
			DataOutputStream out = fs.create(new Path("hotfile"));
			Random rand = new Random();
			long writesize = dateSzie;
			byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
			// One 1000-byte random block is generated once and written repeatedly. For example, a
			// size of 1000500 writes 1000 full blocks and then the first 500 bytes; a remainder of
			// exactly 1000 goes through the partial-write branch.
			rand.nextBytes(buffer);
			while (writesize > 0) {
				if (writesize > DEFAULT_BUFFER_SIZE) {
					out.write(buffer);
					writesize -= DEFAULT_BUFFER_SIZE;
				} else {
					out.write(buffer, 0, (int) writesize);
					writesize = 0;
				}
				System.out.print(".");
			}
			out.close();
		}
	}

	/*
	 * each worker will create numThreads threads to read the hot file (that is
	 * create file input stream and read) and count the reads; when an
	 * IOException occurs the thread counts it and stops. When the read time
	 * has passed, all the threads will be interrupted
	 */
	public static class Reader extends Mapper {
		@Override
		public void run(MapContext context) throws IOException {
			Configuration conf = context.getConfiguration();
			long filesize = conf.getLong(DATA_SIZE_CONF, DEFAULT_DATA_SIZE);
			int threadnum = conf.getInt("hot.threads", 1);
			long readtime = conf.getLong("hot.time", 0);
			// main sets hot.now just before submission, so every task measures its duration from
			// the same client-side instant rather than from its own start.
			long stime = conf.getLong("hot.now", System.currentTimeMillis());

			FileSystem fs = context.getInputVolumeFileSystem();
			Path hotfile = new Path("hotfile");

			List<ReadFile> threads = new ArrayList<ReadFile>();

			Counter readtimes = context.getCounter("Hot File", "read times");
			Counter ex = context.getCounter("Hot File", "IOException");

			// Every thread shares the same two counters, so the totals sum over all threads of all
			// tasks.
			for (int i = 0; i < threadnum; i++) {
				ReadFile t = new ReadFile(fs, hotfile, filesize, readtimes, ex);
				t.start();
				threads.add(t);
			}

			// wait
			if (readtime == 0) {// stop by user
				int min = 0;
				while (true) {
					try {
						Thread.sleep(60 * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					System.out.println("Running " + min++ + " minutes.");
				}
			} else {// stop when timeout
				// readtime is in milliseconds because main multiplied the seconds argument by
				// 1000.
				while (System.currentTimeMillis() - stime < readtime) {
					try {
						Thread.sleep(1 * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					System.out.print(".");
				}
				System.out.println("\nTime over.");
				// After the deadline each reader thread is interrupted before run returns.
				for (ReadFile t : threads)
					t.interrupt();
			}

		}

		class ReadFile extends Thread {
			private FileSystem fs;
			private Path hotfile;
			private Counter readtimes;
			private Counter ex;
			private long datasize = 0;

			public ReadFile(FileSystem fs, Path hotfile, long datasize,
					Counter readtimes, Counter ex) {
				this.fs = fs;
				this.hotfile = hotfile;
				this.readtimes = readtimes;
				this.ex = ex;
				this.datasize = datasize;
			}

			public void run() {
				System.out.println(datasize);
				DataInputStream in;
				try {
					// Each pass opens, drains and closes hotfile and then adds one to read times.
					// The first IOException ends the thread after adding one to the IOException
					// counter.
					while (true) {
						in = fs.open(hotfile, (int) datasize);

						int b = 0;
						byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
						// The bytes are discarded; only completing the read matters.
						while ((b = in.read(buffer)) > 0) {
						}
						in.close();

						readtimes.increment(1);

					}
				} catch (IOException e) {
					ex.increment(1);
					e.printStackTrace();
				}
			}
		}
	}

	public static void main(String[] args) throws Exception {

		// Six arguments are required: volume, data size, task count, threads per task, seconds and
		// mode. The mode is matched ignoring case against write, read or all.
		if (args.length < 6) {
			System.err
					.println("VolumeHot <outVolume> <dataSize> <numtasks> <numThreads> <Seconds> <write|read>"
							+ "\nSeconds=0 means will not stop.");
			System.exit(2);
		}

		JobConf write = new JobConf();
		JobConf read = new JobConf();

		long datasize = 0;
		int threads = 1;
		long seconds = 0;
		try {
			datasize = Long.parseLong(args[1]);
			// Sizes below DEFAULT_DATA_SIZE are raised to it, so 5000 becomes 1000000.
			if (datasize < DEFAULT_DATA_SIZE)
				datasize = DEFAULT_DATA_SIZE;

			int numtask = Integer.parseInt(args[2]);
			read.setNumMapTasks(numtask);
			threads = Integer.parseInt(args[3]);
			// Converted to milliseconds for hot.time, so 30 becomes 30000.
			seconds = 1000 * Long.parseLong(args[4]);
		} catch (NumberFormatException e) {
			// A non-numeric size, task count, thread count or seconds value exits with status 2.
			System.err.println("datasize/numtasks must be a number.");
			System.exit(2);
		}

		write.setLong(DATA_SIZE_CONF, datasize);
		read.setLong(DATA_SIZE_CONF, datasize);

		// all runs this write phase and then the read phase below.
		if (args[5].equalsIgnoreCase("write") || args[5].equalsIgnoreCase("all")) {
			write.setInputSplitMode(JobConf.SplitMode.ALLOW_NO_INPUT);
			write.setMapperClass(Writer.class);
			write.setNumMapTasks(1);
			write.setNumReduceTasks(0);
			VolumeOutputFormat.addOutput(
					new VolumeInfo(args[0], "hotPartition"), write);
			JobClient.runJob(write);
			System.out.println("File(size is " + datasize + ") has prepared.");
		}

		if (args[5].equalsIgnoreCase("read") || args[5].equalsIgnoreCase("all")) {
			read.setInputSplitMode(JobConf.SplitMode.ALLOW_NO_INPUT);
			read.setInt("hot.threads", threads);
			read.setLong("hot.time", seconds);
			read.setMapperClass(Reader.class);
			read.setNumReduceTasks(0);
			read.setMaxMapAttempts(0);

			VolumeInputFormat.addInput(new VolumeInfo(args[0], "hotPartition"),
					read);
			// Taken right before submission, so time the job spends queued counts against the read
			// duration.
			read.setLong("hot.now", System.currentTimeMillis());
			// waitForCompletion blocks until the read job ends, which with seconds 0 happens only
			// when the job is stopped externally.
			RunningJob runningJob = JobClient.submitJob(read);
			runningJob.waitForCompletion();
		}
	}
}
