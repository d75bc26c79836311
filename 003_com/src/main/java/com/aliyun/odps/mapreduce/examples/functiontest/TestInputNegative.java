/*
 * Counts how often each column value occurs, summing the counts first in a combiner and again in
 * the reducer, which writes (value, count) records. main sets the mapper, combiner, reducer and
 * map output types but registers no input or output table before it submits the job.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.CombineContext;
import com.aliyun.odps.mapreduce.Combiner;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestInputNegative {
  public static final Log LOG = LogFactory.getLog(TestInputNegative.class);

  public static class TokenizerMapper extends Mapper<Text, LongWritable> {
    private final static LongWritable one = new LongWritable(1L);
    private Text word = new Text();

    @Override
    protected void setup(MapContext<Text, LongWritable> context) throws IOException,
        InterruptedException {
      super.setup(context);
    }

    @Override
    public void map(LongWritable key, Record record, MapContext<Text, LongWritable> context)
        throws IOException, InterruptedException {
      // Every column of a record is emitted as its string form with count 1, and word and one are
      // reused for each write.
      for (int i = 0; i < record.size(); i++) {
        word.set(record.get(i).toString());
        context.write(word, one);
      }
    }
  }

  public static class SumCombiner extends Combiner<Text, LongWritable> {
    private LongWritable result = new LongWritable();

    @Override
    protected void combine(Text key, Iterable<LongWritable> values,
        CombineContext<Text, LongWritable> context) throws IOException, InterruptedException {
      // The reducer receives the combiner's partial sums in place of the raw pairs, so the final
      // count is unchanged: three ("a", 1) pairs may arrive as one ("a", 3).
      int sum = 0;
      for (LongWritable val : values) {
        sum += val.get();
      }
      result.set(sum);
      context.write(key, result);
    }
  }

  public static class SumReducer extends Reducer<Text, LongWritable> {
    private LongWritable sum = new LongWritable();
    private Record result = null;

    @Override
    protected void setup(ReduceContext<Text, LongWritable> context) throws IOException,
        InterruptedException {
      // Created once per task and reused by every reduce call; column 0 holds the key and column 1
      // the total.
      result = context.createOutputRecord();
    }

    @Override
    public void reduce(Text key, Iterable<LongWritable> values, ReduceContext<Text, LongWritable> context)
        throws IOException, InterruptedException {
      int sum = 0;
      for (LongWritable val : values) {
        sum += val.get();
      }
      this.sum.set(sum);
      result.set(0, key);
      result.set(1, this.sum);
      context.write(result);
    }
  }

  public static void main(String[] args) throws Exception {
    JobConf job = new JobConf();
    job.setMapperClass(TokenizerMapper.class);
    job.setCombinerClass(SumCombiner.class);
    job.setReducerClass(SumReducer.class);
    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(LongWritable.class);

    // No TableInputFormat.addInput or TableOutputFormat.addOutput call comes before submission, so
    // the job carries no table input or output.
    JobClient.runJob(job);
  }
}
