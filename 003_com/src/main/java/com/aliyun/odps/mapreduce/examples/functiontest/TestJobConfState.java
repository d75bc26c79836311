/*
 * Runs a word-count job that checks the job configuration can't be changed once the job has
 * started. In every setup, map, combine, reduce and cleanup phase, and in main after runJob, a
 * JobConf setter is called and must throw IllegalStateException. Each phase then stores a boolean
 * marker in its context's configuration, and later phases require the markers of earlier ones, so
 * a task fails with IOException if a phase did not run or its marker was lost.
 * runExceptionCodeBlock performs each check on an ExceptionCodeBlock, while the data path turns
 * each column into a word and sums the counts.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableInputFormat;
import com.aliyun.odps.io.TableOutputFormat;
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

/**
 * interface of input table and output table
 */
public class TestJobConfState {
  /**
   * Used by runExceptionCodeBlock to log each check that passed.
   */
  public static final Log LOG = LogFactory.getLog(TestJobConfState.class);

  /**
   * Counts of each word
   */
  public static class TokenizerMapper extends Mapper<Text, LongWritable> {

    /**
     * One shared count emitted with every word; its value never changes.
     */
    private final static LongWritable one = new LongWritable(1);
    /**
     * Reused key whose text is replaced before each write.
     */
    private Text word = new Text();


    @Override
    protected void setup(MapContext<Text, LongWritable> context) throws IOException, InterruptedException {
      super.setup(context);
      // the job conf must not be modifiable inside a task
      runExceptionCodeBlock(new ExceptionCodeBlock("<setup in mapper>", context.getConfiguration()) {
        @Override
        public void run() throws IOException{
          ((JobConf)conf).setNumMapTasks(10);
        }
      });
      // Marker read by map and cleanup to prove setup ran first in this task's configuration.
      context.getConfiguration().setBoolean("mapper.setup", true);
    }

    public void map(LongWritable key, Record record,
                    MapContext<Text, LongWritable> context
    ) throws IOException, InterruptedException {

      // changing the split mode must fail inside a task
      runExceptionCodeBlock(new ExceptionCodeBlock("<map in mapper>", context.getConfiguration()) {
        @Override
        public void run() throws IOException{
          ((JobConf)conf).setInputSplitMode(JobConf.SplitMode.SEQUENCE_SPLIT);
        }
      });
      context.getConfiguration().setBoolean("mapper.map", true);
      // A task whose setup marker is missing stops here, before writing any words.
      if (context.getConfiguration().getBoolean("mapper.setup", false) == false) {
        throw new IOException("mapper.setup is false");
      }

      // Each column, turned into a string, is emitted as one word with count 1, so a row of 3
      // columns yields 3 pairs.
      for (int i = 0; i < record.size(); i++) {
        word.set(record.get(i).toString());
        context.write(word, one);
      }
    }

    @Override
    public void cleanup(MapContext<Text, LongWritable> context) throws IOException {
      runExceptionCodeBlock(new ExceptionCodeBlock("<cleanup in mapper>", context.getConfiguration()) {
        @Override
        public void run() throws IOException{
          ((JobConf)conf).setMaxMapAttempts(1);
        }
      });
      context.getConfiguration().setBoolean("mapper.cleanup", true);
      // Both earlier markers are required, so a map task that received no rows fails here:
      // mapper.map was never set.
      if (context.getConfiguration().getBoolean("mapper.setup", false) == false
              || context.getConfiguration().getBoolean("mapper.map", false) == false) {
        throw new IOException("mapper.setup or mapper.map is false");
      }
    }
  }

  public static class SumCombiner extends Combiner<Text, LongWritable> {

    /**
     * Reused output value, overwritten for each combined key.
     */
    private LongWritable result = new LongWritable();

    public void setup(CombineContext<Text, LongWritable> context) throws IOException {
      runExceptionCodeBlock(new ExceptionCodeBlock("<setup in combiner>", context.getConfiguration()) {
        @Override
        public void run() throws IOException{
          ((JobConf)conf).setMemoryForMapTask(126);
        }
      });
      // Marker that combine and cleanup in this combiner require.
      context.getConfiguration().setBoolean("combiner.setup", true);
    }

    @Override
    protected void combine(Text key, Iterable<LongWritable> values,CombineContext<Text, LongWritable> context)
            throws IOException, InterruptedException {
      runExceptionCodeBlock(new ExceptionCodeBlock("<combine in combiner>", context.getConfiguration()) {
        @Override
        public void run() throws IOException{
          ((JobConf)conf).setNumReduceTasks(2);
        }
      });
      context.getConfiguration().setBoolean("combiner.combine", true);
      if (context.getConfiguration().getBoolean("combiner.setup", false) == false) {
        throw new IOException("mapper.setup or mapper.map or mapper.cleanup is false");
      }

      // Counts are summed and written under the same key; for example, values 1, 1, 1 give one
      // pair with 3.
      int sum = 0;
      for (LongWritable val : values) {
        sum += val.get();
      }
      result.set(sum);
      context.write(key, result);
    }

    public void cleanup(CombineContext<Text, LongWritable> context) throws IOException {
      runExceptionCodeBlock(new ExceptionCodeBlock("<cleanup in combiner>", context.getConfiguration()) {
        @Override
        public void run() throws IOException{
          ((JobConf)conf).setCPUForMapTask(200);
        }
      });
      context.getConfiguration().setBoolean("combiner.cleanup", true);
      // As in the mapper, a combiner whose combine never ran fails in cleanup.
      if (context.getConfiguration().getBoolean("combiner.setup", false) == false
              || context.getConfiguration().getBoolean("combiner.combine", false) == false) {
        throw new IOException("mapper.setup or mapper.map or mapper.cleanup is false");
      }
    }
  }

  public static class SumReducer extends Reducer<Text, LongWritable> {

    private LongWritable sum = new LongWritable();
    /**
     * Created once in setup and refilled for every key, so setup must run before the first reduce
     * call.
     */
    private Record result = null;

    @Override
    protected void setup(ReduceContext<Text, LongWritable> context) throws IOException, InterruptedException {
      // this record only create once
      result = context.createOutputRecord();
      // the job conf must not be modifiable inside a task
      runExceptionCodeBlock(new ExceptionCodeBlock("<setup in reducer>", context.getConfiguration()) {
        @Override
        public void run() throws IOException{
          ((JobConf)conf).setCPUForReduceTask(200);
        }
      });
      // Marker read by reduce and cleanup.
      context.getConfiguration().setBoolean("reducer.setup", true);
    }

    public void reduce(Text key, Iterable<LongWritable> values,
                       ReduceContext<Text, LongWritable> context
    ) throws IOException, InterruptedException {
      runExceptionCodeBlock(new ExceptionCodeBlock("<reduce in reducer>", context.getConfiguration()) {
        @Override
        public void run() throws IOException{
          ((JobConf)conf).setMemoryForReduceTask(126);
        }
      });
      context.getConfiguration().setBoolean("reducer.reduce", true);
      if (context.getConfiguration().getBoolean("reducer.setup", false) == false) {
        throw new IOException("configuration fail");
      }

      int sum = 0;
      for (LongWritable val : values) {
        sum += val.get();
      }
      this.sum.set(sum);
      // Column 0 gets the word and column 1 its total, so the output table is expected to have at
      // least these two columns.
      result.set(0, key);
      result.set(1, this.sum);

      context.write(result);
    }

    public void cleanup(ReduceContext<Text, LongWritable> context) throws IOException {
      runExceptionCodeBlock(new ExceptionCodeBlock("<cleanup in reducer>", context.getConfiguration()) {
        @Override
        public void run() throws IOException{
          ((JobConf)conf).setMaxReduceAttempts(3);
        }
      });
      context.getConfiguration().setBoolean("reducer.cleanup", true);
      // Requires that reduce ran at least once, so a reducer that received no keys fails in
      // cleanup.
      if (context.getConfiguration().getBoolean("reducer.setup", false) == false
              || context.getConfiguration().getBoolean("reducer.reduce", false) == false) {
        throw new IOException("configuration fail");
      }
    }
  }


  public static void main(String[] args) throws Exception {

    if (args.length != 2) {
      System.err.println("Usage: TestJobConfState <in_table> <out_table>");
      System.exit(2);
    }

    JobConf job = new JobConf();

    job.setMapperClass(TokenizerMapper.class);
    job.setCombinerClass(SumCombiner.class);
    job.setReducerClass(SumReducer.class);

    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(LongWritable.class);


    TableInfo inputTable = new TableInfo(args[0]);
    TableInputFormat.addInput(inputTable, job);

    TableInfo outputTable = new TableInfo(args[1]);
    TableOutputFormat.addOutput(outputTable, job);

    // Once runJob returns, main also checks that the JobConf it submitted rejects changes.
    JobClient.runJob(job);

    // check jobconf state beyond "runJob"
    runExceptionCodeBlock(new ExceptionCodeBlock("<main after runJob>", job) {
      @Override
      public void run() throws IOException{
        ((JobConf)conf).setNumReduceTasks(2);
      }
    });
  }

  /**
   * Pairs a label for the log with the configuration a check acts on; each subclass's run holds
   * the one setter call expected to throw.
   */
  static abstract class ExceptionCodeBlock {
    private String desc = "";
    /**
     * Protected so the anonymous subclasses can cast it to JobConf and call a setter on it.
     */
    protected Configuration conf = null;
    public ExceptionCodeBlock(String desc, Configuration conf) {
      this.desc = desc;
      this.conf = conf;
    }
    public abstract void run() throws IOException;
  }

  /**
   * Succeeds only when run throws IllegalStateException. If run returns normally, the check fails
   * with IOException "should throw ex!", and any other exception from run propagates unchanged.
   * The label is logged only on success.
   */
  public static void runExceptionCodeBlock(ExceptionCodeBlock ecb) throws IOException {
    boolean exception = false;
    try {
      ecb.run();
    } catch (java.lang.IllegalStateException e) {
      exception = true;
    }
    if (!exception) {
      throw new IOException("should throw ex!");
    }
    LOG.info("TestJobConfState verify: " + ecb.desc + " pass");
  }
}
