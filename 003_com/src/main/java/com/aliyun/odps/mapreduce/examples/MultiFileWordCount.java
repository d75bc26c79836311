/*
 * Counts occurrences of values across one or more input tables, each optionally limited to one
 * partition. The mapper emits each LongWritable or Text column as a text word with count one, and
 * LongSumReducer adds up the counts. The first argument names the output table; the remaining
 * arguments name the inputs.
 */
package com.aliyun.odps.mapreduce.examples;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableInputFormat;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Writable;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.examples.lib.LongSumReducer;

import java.io.IOException;

public class MultiFileWordCount {
	public static class MapClass extends Mapper<Text, LongWritable> {

		/**
		 * The count of one is shared by every mapper instance, and word is reused across writes.
		 */
		private static final LongWritable one = new LongWritable(1);
		private Text word = new Text();

		public void map(LongWritable key, Record val, MapContext<Text, LongWritable> context)
					throws IOException, InterruptedException {
			for (int i = 0; i < val.size(); i++) {
				Writable v = val.get(i);
				// Columns of any other type are skipped. Longs become their decimal text, so the
				// number 42 and the text 42 count as the same word.
				if (v instanceof LongWritable) {
					word.set(String.valueOf(((LongWritable)v).get()));
					context.write(word, one);
				} else if (v instanceof Text) {
					word.set((Text)v);
					context.write(word, one);
				}
			}
		}
	}

	private static void printUsage() {
		System.out.println("Usage : multifilewc <output> <input_dir>...");
	}

	public static void main(String[] args) throws Exception {

		String[] mutliPartitionTables = null;

		// With no arguments, the program prints usage and returns without running a job.
		if (args.length < 1) {
			printUsage();
			return;
		} else if (args.length == 1) {
			// With only the output argument, a built-in list of input tables is used.
			mutliPartitionTables = new String[]{"wc_in", "sort_out", "multi_in_t1", "multi_in_t2|pt=2" };
		} else {
			mutliPartitionTables = new String[args.length - 1];
			for (int i = 0; i < mutliPartitionTables.length; ++i) {
				mutliPartitionTables[i] = args[i + 1];
			}
		}

		JobConf job = new JobConf();

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(LongWritable.class);

		job.setMapperClass(MapClass.class);
		job.setReducerClass(LongSumReducer.class);

		for (int i = 0; i < mutliPartitionTables.length; i++) {
			// The pipe is escaped because split takes a regex. For example, multi_in_t2|pt=2 gives
			// table multi_in_t2 with partition pt=2.
			String[] multiPartitionTableInfo = mutliPartitionTables[i].split("\\|");

			// input without partitions
			if (multiPartitionTableInfo.length == 1) {
				TableInputFormat.addInput(new TableInfo(multiPartitionTableInfo[0]), job);
			} else if (multiPartitionTableInfo.length == 2) { // input with partitions
				TableInputFormat.addInput(new TableInfo(multiPartitionTableInfo[0], multiPartitionTableInfo[1]), job);
			} else {
				System.err.println("Style of input: " + mutliPartitionTables[i] + " is not right.");
				System.exit(1);
			}
		}

		// args[0] is always present here, since the empty case returned earlier.
		TableOutputFormat.addOutput(new TableInfo(args[0]), job);
		JobClient.runJob(job);
	}
}
