/*
 * Runs a word-count job whose setup depends on a mode word in args[0]: cache resources, many
 * inputs, many outputs, output labels or user counters. The mapper turns each column of each input
 * record into a (text, 1) pair, the combiner adds partial counts, and the reducer writes (text,
 * total) rows to the default output. Only the user_counter mode stores counter specs in the job
 * configuration. The setup of each stage reads its own spec and passes it to verifyCounters, so
 * counters are created in every map, combine and reduce task.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.Record;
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
import com.aliyun.odps.mapreduce.TaskAttemptContext;

import java.io.IOException;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestAppLimit {

  public static final Log LOG = LogFactory.getLog(TestAppLimit.class);

  // test cache file. --resources
  private static final String CACHE_SIZE = "cache_size";
  /**
   * Both cache modes share one argument layout and one code path in main.
   */
  private static final String CACHE_NUM = "cache_num";

  // test the number of input/output
  private static final String INPUT_QUANTITY = "input_quantity";
  private static final String OUTPUT_QUANTITY = "output_quantity";
  /**
   * Mode that adds one output whose label may be given, empty or null.
   */
  private static final String OUTPUT_LABEL = "output_label";

  // test user counter
  private static final String USER_COUNTER = "user_counter";

  /**
   * Creates counters from a spec string in group "counter.group.name". A single part "c" creates
   * counter c, and the words "empty" and "null" create an empty or null name. "c|3" creates c0, c1
   * and c2, and a spec with three or more parts creates nothing. Trailing empty parts are dropped
   * by String.split, so "c|" is handled as the single name "c".
   */
  public static void verifyCounters(TaskAttemptContext context, String counters) {
    // counters are only configured in user_counter mode
    if (counters == null) {
      return;
    }
    // Defaults to "user.counter" unless main got a seventh argument.
    String groupName = context.getConfiguration().get("counter.group.name", "user.counter");
    String[] uc = counters.split("\\|");
    if (uc.length == 1) {
      if (uc[0].equals("empty")) {
        context.getCounter(groupName, "");
      } else if (uc[0].equals("null")) {
        context.getCounter(groupName, null);
      } else {
        context.getCounter(groupName, uc[0]);
      }
    } else if (uc.length == 2) {
      // A non-numeric count throws NumberFormatException, and zero or a negative count creates no
      // counters.
      int cn = Integer.parseInt(uc[1]);
      for (int i = 0; i < cn; ++i) {
        context.getCounter(groupName, uc[0] + i);
      }
    }
  }

  public static class TokenizerMapper extends Mapper<Text, LongWritable> {

    /**
     * Both objects are reused for every write instead of being built once per column.
     */
    private final static LongWritable one = new LongWritable(1);
    private Text word = new Text();

    @Override
    protected void setup(MapContext<Text, LongWritable> context)
            throws IOException, InterruptedException {
      super.setup(context);

      // Gets null in every mode except user_counter, so verifyCounters returns at once.
      verifyCounters(context, context.getConfiguration().get("mapper.user.counters"));
    }

    public void map(LongWritable key, Record val,
                    MapContext<Text, LongWritable> context
    ) throws IOException, InterruptedException {
      for (int i = 0; i < val.size(); i++) {
        word.set(val.get(i).toString());
        context.write(word, one);
      }
    }
  }

  /**
   * Shrinks map output before the shuffle, e.g. three (w, 1) pairs become one (w, 3).
   */
  public static class SumCombiner extends Combiner<Text, LongWritable> {

    private LongWritable result = new LongWritable();

    /**
     * Without this call combiner counters would never be created.
     */
    public void setup(CombineContext<Text, LongWritable> context) {
      verifyCounters(context, context.getConfiguration().get("combiner.user.counters"));
    }

    @Override
    protected void combine(Text key,
                           Iterable<LongWritable> values,
                           CombineContext<Text, LongWritable> context)
            throws IOException, InterruptedException {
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
    /**
     * Built once in setup and reused for each key, so reduce depends on setup having run first.
     */
    private Record result = null;

    @Override
    protected void setup(ReduceContext<Text, LongWritable> context)
            throws IOException, InterruptedException {
      result = context.createOutputRecord();

      verifyCounters(context, context.getConfiguration().get("reducer.user.counters"));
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

      // The output table needs the word in column 0 and the count in column 1.
      result.set(0, key);
      result.set(1, this.sum);
      context.write(result);
    }
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 1) {
      System.err.println("Usage: TestAppLimit <option> [args]");
      System.exit(1);
    }

    JobConf conf = new JobConf();
    conf.setMapperClass(TokenizerMapper.class);
    conf.setCombinerClass(SumCombiner.class);
    conf.setReducerClass(SumReducer.class);
    conf.setMapOutputKeyClass(Text.class);
    conf.setMapOutputValueClass(LongWritable.class);

    String opt = args[0];
    // Expects <resource_name> <times> <input> <output>, five arguments in all.
    if (opt.equalsIgnoreCase(TestAppLimit.CACHE_NUM) || opt.equalsIgnoreCase(
            TestAppLimit.CACHE_SIZE)) {
      if (args.length != 5) {
        System.out.println(
                "TestAppLimit " + TestAppLimit.CACHE_NUM + " <resource_name> <times> <input> <output>");
        System.exit(1);
      }
      int count = Integer.parseInt(args[2]);
      for (int i = 0; i < count; ++i) {
        // Resource names get a numeric suffix: "res" with times 3 adds res0, res1 and res2.
        conf.addCacheResources(args[1] + i);
      }
      TableInputFormat.addInput(new TableInfo(args[3]), conf);
      // The commons-lang split treats each character of "\\|" as a separator, so the output may be
      // split on a backslash as well as a pipe. It must give exactly table and partition.
      String[] table = StringUtils.split(args[4], "\\|");
      if (table.length != 2) {
        System.err.println("Format of output is invalid: " + args[4]);
        System.exit(1);
      }
      TableOutputFormat.addOutput(new TableInfo(table[0], table[1]), conf);
    } else if (opt.equalsIgnoreCase(TestAppLimit.INPUT_QUANTITY)) {
      if (args.length < 4) {
        System.out.println(
                "TestAppLimit " + TestAppLimit.INPUT_QUANTITY + " <input>... <times> <output>");
        System.exit(1);
      }

      // The second-to-last argument is the repeat count, and the inputs are args[1] up to
      // args[length-3]. Each input is added once per round, e.g. "a b|p=1 2 out|p" registers four
      // inputs.
      int times = Integer.parseInt(args[args.length - 2]);
      for (int j = 0; j < times; ++j) {
        for (int i = 1; i < args.length - 2; ++i) {
          // An input is either a bare table or table|partition.
          String[] table = args[i].split("\\|");
          if (table.length == 1) {
            TableInputFormat.addInput(new TableInfo(table[0]), conf);
          } else if (table.length == 2) {
            TableInputFormat.addInput(new TableInfo(table[0], table[1]), conf);
          } else {
            System.out.println("Format of input is invalid: " + args[i]);
            System.exit(1);
          }
        }
      }

      String[] table = args[args.length - 1].split("\\|");
      if (table.length != 2) {
        System.err.println("Format of output is invalid: " + args[args.length - 1]);
        System.exit(1);
      }
      TableOutputFormat.addOutput(new TableInfo(table[0], table[1]), conf);
    } else if (opt.equalsIgnoreCase(TestAppLimit.OUTPUT_QUANTITY)) {
      // test output number;
      if (args.length < 4) {
        System.out.println(
                "TestAppLimit " + TestAppLimit.INPUT_QUANTITY + " <input> <output>... <times>");
        System.exit(1);
      }
      // Layout is <input> <output>... <times>: args[1] is the input, the last argument is the
      // repeat count, and everything in between is an output spec.
      TableInputFormat.addInput(new TableInfo(args[1]), conf);
      int times = Integer.parseInt(args[args.length - 1]);
      for (int i = 0; i < times; ++i) {
        for (int j = 2; j < args.length - 1; ++j) {
          String[] table = args[j].split("\\|");
          if (table.length == 2) {
            // The partition comes from the loop indices, not from the argument: on round 0 the
            // output at args[3] gets pt=0/ds=3.
            TableOutputFormat
                    .addOutput(new TableInfo(table[0], "pt=" + i + "/ds=" + j), conf);
          } else if (table.length == 3) {
            // The label is the third part with round and argument index appended, e.g. label L at
            // i=1, j=2 becomes "L12".
            TableOutputFormat.addOutput(new TableInfo(table[0], "pt=" + i + "/ds=" + j),
                    table[2] + i
                            + j, conf);
          } else {
            System.out.println("Format of output is invalid: " + args[j]);
            System.exit(1);
          }
        }
      }
    } else if (opt.equalsIgnoreCase(TestAppLimit.OUTPUT_LABEL)) {
      if (args.length < 3) {
        System.out.println("TestAppLimit " + TestAppLimit.OUTPUT_LABEL + " <input> <output>");
        System.exit(1);
      }
      TableInputFormat.addInput(new TableInfo(args[1]), conf);
      String[] table = args[2].split("\\|");
      if (table.length == 3) {
        // The words empty and null stand for an empty label and a null label.
        String label = table[2].equals("empty") ? "" : (table[2].equals("null") ? null : table[2]);
        TableOutputFormat.addOutput(new TableInfo(table[0], table[1]), label, conf);
      } else if (table.length == 2) {
        TableOutputFormat.addOutput(new TableInfo(table[0], table[1]), conf);
      } else {
        System.out.println("Format of output is invalid: " + args[2]);
        System.exit(1);
      }
    } else if (opt.equalsIgnoreCase(TestAppLimit.USER_COUNTER)) {
      // Needs input, output and three counter specs, and the group name is optional.
      if (args.length < 6) {
        System.out.println(
                "TestAppLimit " + TestAppLimit.USER_COUNTER + " <input> <output> <mapcounter> <combinercounter> <reducecounter> <group name>");
        System.exit(1);
      }
      TableInputFormat.addInput(new TableInfo(args[1]), conf);
      String[] table = args[2].split("\\|");
      if (table.length != 2) {
        System.out.println("Format of output is invalid: " + args[2]);
        System.exit(1);
      }
      TableOutputFormat.addOutput(new TableInfo(table[0], table[1]), conf);

      // Each spec is read back by the setup of its stage and handed to verifyCounters.
      conf.set("mapper.user.counters", args[3]);
      conf.set("combiner.user.counters", args[4]);
      conf.set("reducer.user.counters", args[5]);

      if (args.length == 7) {
        conf.set("counter.group.name", args[6]);
      }
    }
    // An unknown mode still submits the job, with only the classes set and no input or output
    // added.
    JobClient.runJob(conf);
  }

}
