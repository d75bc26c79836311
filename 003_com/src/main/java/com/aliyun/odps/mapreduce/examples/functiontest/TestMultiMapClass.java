/*
 * Counts words from two input tables, each read by its own mapper class, and checks afterwards
 * that both mappers actually ran. main stores each table name under a configuration key and binds
 * the first table to Mapper1 by class and the second to Mapper2 by class name. Each mapper's setup
 * increments its own counter and fails the task if its input table differs from the configured
 * name. All words go to one summing reducer, and main fails if either counter is not positive
 * after the job.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableInputFormat;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.Counters;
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

/**
 * 作业输入参数：
 * 输入：OdpsInputTable1, OdpsInputTable2
 * 输出：OdpsOutputTable
 */
public class TestMultiMapClass {



  public static final Log LOG = LogFactory.getLog(TestMultiMapClass.class);

 public static class Mapper1
      extends Mapper<Text, LongWritable> {

    private final static LongWritable one = new LongWritable(1);
    private Text word = new Text();

    @Override
    protected void setup(MapContext<Text, LongWritable> context) throws IOException, InterruptedException {
     super.setup(context);
     // The counter is incremented once per setup, so its job-wide value counts mapper tasks using
     // this class, not records.
     context.getCounter("mycounter", "mapper1").increment(1);
     TableInfo input = context.getInputTableInfo();
     String inputName = context.getConfiguration().get("mapper1.input");
     // A mismatch means this mapper was given the other table; if the key was never set, inputName
     // is null and equals returns false, which also fails.
     if (!input.getTableName().equals(inputName)){
       throw new IOException("input table error: expect: " + inputName +", result: "+ input);
     }
    

    }
    public void map(LongWritable wKey, Record record,
                    MapContext<Text, LongWritable> context
                    ) throws IOException, InterruptedException {

      for (int i = 0; i < record.size(); ++i) {
        word.set(record.get(i).toString());
        context.write(word, one);
      }

    }
  }

 /**
  * Mirrors Mapper1 but checks mapper2.input and increments the mapper2 counter, so each counter
  * shows that its own class ran.
  */
 public static class Mapper2
 extends Mapper<Text, LongWritable> {

private final static LongWritable one = new LongWritable(1);
private Text word = new Text();

@Override
protected void setup(MapContext<Text, LongWritable> context) throws IOException, InterruptedException {
 super.setup(context);
 context.getCounter("mycounter", "mapper2").increment(1);
 TableInfo input = context.getInputTableInfo();
 String inputName = context.getConfiguration().get("mapper2.input");
 if (!input.getTableName().equals(inputName)){
   throw new IOException("input table error: expect: " + inputName +", result: "+ input);
 }
 

}
public void map(LongWritable wKey, Record record,
                MapContext<Text, LongWritable> context
                ) throws IOException, InterruptedException {

 for (int i = 0; i < record.size(); ++i) {
   word.set(record.get(i).toString());
   context.write(word, one);
 }

}
}

  public static class SumReducer
      extends Reducer<Text, LongWritable> {

    private LongWritable sum = new LongWritable();
    private Record result = null;

    @Override
    protected void setup(ReduceContext<Text, LongWritable> context) throws IOException, InterruptedException {
     
      result = context.createOutputRecord();      
    }

    public void reduce(Text key, Iterable<LongWritable> values,
                       ReduceContext<Text, LongWritable> context
                       ) throws IOException, InterruptedException {
    
      // Counts for a word from both tables meet here; the int total wraps past 2,147,483,647.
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

    // Three table names are required, two inputs then one output; otherwise usage is printed and
    // the process exits with status 2.
    if (args.length != 3) {
      System.err
          .println("Usage: com.aliyun.odps.mapreduce.examples.functiontest.TestMultiMapClass <in_table1> <in_table2> <out_table>");
      System.exit(2);
    }

    JobConf job = new JobConf();
    job.setReducerClass(SumReducer.class);
    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(LongWritable.class);

    // add input/output
    job.set("mapper1.input", args[0]);
    // Both keys must be set before runJob so each mapper's setup can compare them with its actual
    // input table.
    job.set("mapper2.input", args[1]);
    TableInputFormat.addInput(new TableInfo(args[0], ""), Mapper1.class, job);    
    // The second mapper is named by its nested-class binary name, with $ separating the outer and
    // inner class.
    TableInputFormat.addInput(new TableInfo(args[1], ""),
        "com.aliyun.odps.mapreduce.examples.functiontest.TestMultiMapClass$Mapper2", job);
    TableOutputFormat.addOutput(new TableInfo(args[2], ""), job);

    Counters counters = JobClient.runJob(job).getCounters();
    long m1 = counters.findCounter("mycounter", "mapper1").getValue();
    long m2 = counters.findCounter("mycounter", "mapper2").getValue();
    // For example m1 = 3 and m2 = 0 throws, since a zero counter means that mapper class never ran
    // setup.
    if (m1 <= 0 || m2 <=0) {
      throw new IOException("Counter error: m1: " + m1 + ", m2: " + m2);
    }
  }


}
