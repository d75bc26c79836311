/*
 * Generates pseudo-random longs in ten map tasks that have no input and shuffles them to one
 * reducer, which writes at most twenty of them. Each mapper seeds its Random with its task id, so
 * a task emits the same five values on every run. All values share key 1, so they arrive in a
 * single reduce group.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;

import java.io.IOException;
import java.util.Random;

/**
 * 期望结果：稳定结果
 **/
public class ReduceShuffleRandomTest {
	public static class GenerateDataMapper extends Mapper<LongWritable, LongWritable> {
		/**
		 * Overriding run means no input records are read; each task writes five values, fifty in
		 * all.
		 */
		public void run(MapContext<LongWritable, LongWritable> context) throws IOException {
			LongWritable key = new LongWritable(1);
			LongWritable value = new LongWritable();
			System.out.println("TaskId:" + context.getTaskAttemptID().getTaskId());

			Random random = new Random(context.getTaskAttemptID().getTaskId());

			for(int i=0; i<5;i++) {
				long v = random.nextLong();
				System.out.println(v);
				value.set(v);
				context.write(key, value);
			}
		}
	}

	public static class ConsumeDataReducer extends Reducer<LongWritable, LongWritable> {
		private Record result = null;

		@Override
		protected void setup(ReduceContext<LongWritable, LongWritable> context) throws IOException,
				InterruptedException {
			result = context.createOutputRecord();
		}

		@Override
		public void reduce(LongWritable key, Iterable<LongWritable> values,
		    ReduceContext<LongWritable, LongWritable> context) throws IOException,
				InterruptedException {
			// Column 0 holds the key and column 1 the value; the same record is reused for every
			// row.
			result.set(0, key);
			int sum = 0;
			for (LongWritable val : values) {
			  // sum counts the values already written, and the check comes before the write.
			  // Values 0 through 19 are therefore written, and the 21st ends the loop.
			  if(sum++ >= 20) break;		  
  			result.set(1, val);
  			context.write(result);
			}
		}
	}

	public static void main(String[] args)
			throws Exception {
		if (args.length != 1) {
			System.err.println("Usage: ReduceShuffleRandomTest <out_table>");
			System.exit(2);
		}
		JobConf conf = new JobConf();
		conf.setMapperClass(GenerateDataMapper.class);
		conf.setReducerClass(ConsumeDataReducer.class);

		conf.setMapOutputKeyClass(LongWritable.class);
		conf.setMapOutputValueClass(LongWritable.class);
		
		// Lets the job start with no input table, since the mappers produce all the data
		// themselves.
		conf.setAllowNoInput(true);
		conf.setNumMapTasks(10);
		conf.setNumReduceTasks(1);

		TableOutputFormat.addOutput(new TableInfo(args[0]), conf);

		JobClient.runJob(conf);
	}
}
