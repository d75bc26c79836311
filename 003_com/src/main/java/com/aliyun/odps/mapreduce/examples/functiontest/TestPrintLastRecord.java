/*
 * Runs a word count with a combiner in which exactly one stage can be made to fail on purpose,
 * chosen by the integer "step.throw.exception". A value of 0 arms the mapper, 1 the combiner and 2
 * the reducer. The armed stage throws an IOException once its own instance has handled more than
 * ten records or groups. Each stage uses its own default when the key is absent, and each default
 * arms that same stage, but main always sets the key.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableInputFormat;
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

public class TestPrintLastRecord {

  public static class TokenizerMapper extends Mapper<Text, LongWritable> {

    private final static LongWritable one = new LongWritable(1);
    private Text word = new Text();
    private boolean excep = false;
    private int count = 0;

    @Override
    protected void setup(MapContext<Text, LongWritable> context)
        throws IOException, InterruptedException {
      super.setup(context);
      // The flag is computed once per task in setup, while the combiner below rereads the
      // configuration on every call.
      excep = (context.getConfiguration().getInt("step.throw.exception", 0) == 0);
    }

    @Override
    public void map(LongWritable key, Record record,
        MapContext<Text, LongWritable> context) throws IOException,
        InterruptedException {
      for (int i = 0; i < record.size(); ++i) {
        word.set(record.get(i).toString());
        context.write(word, one);
      }
      // The count is raised after the writes, so the eleventh record's words are already emitted
      // when the exception fires on that record.
      count++;

      if (excep && count > 10) {
        throw new IOException("print last record");
      }
    }

  }

  public static class SumCombiner extends Combiner<Text, LongWritable> {
    private LongWritable result = new LongWritable();
    /**
     * Groups counts combine calls over the life of this combiner instance, not per key, so the
     * failure comes on the eleventh key it combines.
     */
    private int groups = 0;

    @Override
    protected void combine(Text key, Iterable<LongWritable> values,
        CombineContext<Text, LongWritable> context) throws IOException,
        InterruptedException {
      int sum = 0;
      for (LongWritable val : values) {
        sum += val.get();
      }
      result.set(sum);
      context.write(key, result);
      groups++;

      int tmp = context.getConfiguration().getInt("step.throw.exception", 1);
      boolean excep = (tmp == 1);
      if (excep && groups > 10) {
        throw new IOException("print last record");
      }
    }
  }

  public static class SumReducer extends Reducer<Text, LongWritable> {
    private LongWritable sum = new LongWritable();
    private Record result = null;
    /**
     * Counted per reducer instance, so with step 2 each reducer throws right after writing its
     * eleventh output record.
     */
    private int groups = 0;
    private boolean excep = false;

    @Override
    protected void setup(ReduceContext<Text, LongWritable> context)
        throws IOException, InterruptedException {
      result = context.createOutputRecord();
      int tmp = context.getConfiguration().getInt("step.throw.exception", 2);
      excep = (tmp == 2);
    }

    @Override
    public void reduce(Text key, Iterable<LongWritable> values,
        ReduceContext<Text, LongWritable> context) throws IOException,
        InterruptedException {
      int sum = 0;
      for (LongWritable val : values) {
        sum += val.get();
      }
      this.sum.set(sum);
      result.set(0, key);
      result.set(1, this.sum);
      context.write(result);
      groups++;

      if (excep && groups > 10) {
        throw new IOException("print last record");
      }
    }
  }

  public static void main(String[] args) throws IOException {
    // Both an input table and a step are required. A step that is not an integer makes
    // Integer.parseInt throw before the job is submitted.
    if (args.length != 2) {
      System.err.println("TestPrintLastRecord <input> <step>");
      System.exit(1);
    }
    JobConf job = new JobConf();

    TableInputFormat.addInput(new TableInfo(args[0]), job);

    job.setMapperClass(TokenizerMapper.class);
    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(LongWritable.class);

    job.setCombinerClass(SumCombiner.class);
    job.setReducerClass(SumReducer.class);
    job.setInt("step.throw.exception", Integer.parseInt(args[1]));

    JobClient.runJob(job);

  }

}
