/*
 * Runs two jobs in sequence. The first matches a regex against the input and sums a count per
 * matched text into a temporary table. The second reads that table and emits the count as key and
 * the text as value, sorted by count in decreasing order through one reducer into the output
 * table. The program exits 0 on success and -1 on any exception.
 */
package com.aliyun.odps.mapreduce.examples;

import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableInputFormat;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.examples.lib.IdentityReducer;
import com.aliyun.odps.mapreduce.examples.lib.InverseMapper;
import com.aliyun.odps.mapreduce.examples.lib.LongSumReducer;
import com.aliyun.odps.mapreduce.examples.lib.RegexMapper;

public class Grep {
	public static void main(String[] args) throws Exception {
		// The arguments are: input table, temporary table, output table, regex, and an optional
		// group. Fewer than four arguments exits with status 2.
		if (args.length < 4) {
			System.err.println("Grep <inDir> <tmpDir> <outDir> <regex> [<group>]");
			System.exit(2);
		}
		try {
			JobConf grepJob = new JobConf();

			TableInputFormat.addInput(new TableInfo(args[0]), grepJob);
			grepJob.setMapperClass(RegexMapper.class);
			grepJob.setMapOutputKeyClass(Text.class);
			grepJob.setMapOutputValueClass(LongWritable.class);
			grepJob.set("mapred.mapper.regex", args[3]);
			// The group setting is written only when exactly five arguments are given.
			if (args.length == 5) {
				grepJob.set("mapred.mapper.regex.group", args[4]);
			}
			grepJob.setReducerClass(LongSumReducer.class);
			TableOutputFormat.addOutput(new TableInfo(args[1]), grepJob);

			JobClient.runJob(grepJob);

			// This job starts only after the first job returns, because it reads the table that
			// job wrote.
			JobConf sortJob = new JobConf();
			TableInputFormat.addInput(new TableInfo(args[1]), sortJob);

			sortJob.setMapperClass(InverseMapper.class);
			sortJob.setMapOutputKeyClass(LongWritable.class);
			sortJob.setMapOutputValueClass(Text.class);
			sortJob.setReducerClass(IdentityReducer.class);
			// A single reduce task makes the output one ordered list instead of several separately
			// sorted parts.
			sortJob.setNumReduceTasks(1);
			TableOutputFormat.addOutput(new TableInfo(args[2]), sortJob);

			// The decreasing comparator puts the highest counts first.
			sortJob.setOutputKeyComparatorClass(LongWritable.DecreasingComparator.class);

			JobClient.runJob(sortJob);
			System.exit(0);
		} catch (Exception e) {
		}
		System.exit(-1);
	}
}
