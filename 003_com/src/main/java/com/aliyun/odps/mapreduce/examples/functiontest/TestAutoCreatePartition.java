/*
 * Runs a word-count job that writes to as many as three outputs: the default one and the labels
 * out1 and out2, each with a partition given on the command line. The mapper emits (column text,
 * 1) for every column and also, in cleanup, writes one row straight to each output. The reducer
 * adds the counts and sends each total to an output chosen by the total mod 3. main registers no
 * input table and needs exactly three "table|label|partition" arguments.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;

import java.io.IOException;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// 测试自动创建分区的功能
public class TestAutoCreatePartition {

  public static final Log LOG = LogFactory.getLog(TestAutoCreatePartition.class);

  public static class TokenizerMapper extends Mapper<Text, LongWritable> {

    private final static LongWritable one = new LongWritable(1);
    private Text word = new Text();

    public void map(LongWritable key, Record val,
                    MapContext<Text, LongWritable> context
    ) throws IOException, InterruptedException {
      for (int i = 0; i < val.size(); i++) {
        // Every input column must be a Text, or the cast throws ClassCastException.
        word.set((Text) val.get(i));
        context.write(word, one);
      }
    }

    /**
     * Runs once per map task after all map calls, so each map task adds one row to each of the
     * three outputs whatever its input was.
     */
    @Override
    protected void cleanup(MapContext<Text, LongWritable> context)
            throws IOException, InterruptedException {
      // default partition
      Record out = context.createOutputRecord();
      out.set(0, new Text("default"));
      out.set(1, new LongWritable(1));
      context.write(out);
      // out1
      Record out1 = context.createOutputRecord("out1");
      out1.set(0, new Text("out1"));
      out1.set(1, new LongWritable(1));
      context.write(out1, "out1");
      // out2
      Record out2 = context.createOutputRecord("out2");
      out2.set(0, new Text("out1"));
      out2.set(1, new LongWritable(1));
      context.write(out2, "out2");
    }
  }

  public static class SumReducer extends Reducer<Text, LongWritable> {

    private LongWritable sum = new LongWritable();
    private Record result = null;
    private Record result1 = null;
    private Record result2 = null;

    @Override
    protected void setup(ReduceContext<Text, LongWritable> context)
            throws IOException, InterruptedException {
      // Creating the out1 and out2 records fails unless main registered those labels.
      result = context.createOutputRecord();
      result1 = context.createOutputRecord("out1");
      result2 = context.createOutputRecord("out2");
    }

    @Override
    public void reduce(Text key,
                       Iterable<LongWritable> values,
                       ReduceContext<Text, LongWritable> context)
            throws IOException, InterruptedException {
      int sum = 0;
      for (LongWritable val : values) {
        sum += val.get();
      }
      this.sum.set(sum);

      // Routing example: a total of 6 goes to the default output, 4 goes to out1 and 5 goes to
      // out2.
      long mod = this.sum.get() % 3;
      if (mod == 0) {
        result.set(0, key);
        result.set(1, this.sum);
        context.write(result);
      } else if (mod == 1) {
        result1.set(0, key);
        result1.set(1, this.sum);
        context.write(result1, "out1");
      } else {
        result2.set(0, key);
        result2.set(1, this.sum);
        context.write(result2, "out2");
      }

    }
  }

  public static void main(String[] args) throws Exception {
    // Exactly three outputs are needed, one for each label the mapper and reducer write to.
    if (args.length != 3) {
      System.err.println("TestAutoCreatePartition"
              + " <table|label|partition>"
              + " [<table|label|partition>]");
      System.exit(3);
    }

    JobConf conf = new JobConf();
    conf.setMapperClass(TokenizerMapper.class);
    conf.setMapOutputKeyClass(Text.class);
    conf.setMapOutputValueClass(LongWritable.class);
    conf.setReducerClass(SumReducer.class);
    for (String arg : args) {
      String[] strs = arg.split("\\|");
      if (strs.length != 3) {
        System.err.println("Output format: table|label|partition");
        System.exit(3);
      }
      // An argument like "t||p" splits into three parts with an empty label, so it becomes the
      // default output. "t|l|" loses its trailing empty part and is rejected.
      if (strs[1].isEmpty()) {
        TableOutputFormat.addOutput(new TableInfo(strs[0], strs[2]), conf);
      } else {
        TableOutputFormat.addOutput(new TableInfo(strs[0], strs[2]), strs[1], conf);
      }
    }
    JobClient.runJob(conf);
    System.exit(0);
  }

}
