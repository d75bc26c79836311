package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.FieldSchema;
import com.aliyun.odps.Record;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableInputFormat;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Writable;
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

public class TestRecord {

  public static final Log LOG = LogFactory.getLog(TestRecord.class);

  public static class TokenizerMapper extends Mapper<Text, LongWritable> {

    private final static LongWritable one = new LongWritable(1);
    private Text word = new Text();

    @Override
    protected void setup(MapContext<Text, LongWritable> context)
        throws IOException, InterruptedException {
      super.setup(context);
    }

    @Override
    public void map(LongWritable key, Record record,
        MapContext<Text, LongWritable> context) throws IOException,
        InterruptedException {
      for (int i = 0; i < record.size(); ++i) {
        word.set(record.get(i).toString());
        context.write(word, one);
      }

      if (record.size() != 2) {
        throwIOException("map fail, size not equals to 2");
      } else {
        Writable[] tmp = record.getAll();

        String a = record.get(0).toString();
        String a1 = tmp[0].toString();
        String a2 = record.get("key").toString();
        if (!a.equals(a2) || !a.equals(a2) || record.isNull(0) || record.isNull("key")) {
          throwIOException("map fail: " + a + ", " + a1 + ", " + a2);
        }

        a = record.get(1).toString();
        a1 = tmp[1].toString();
        a2 = record.get("value").toString();
        if (!a.equals(a2) || !a.equals(a1) || record.isNull(1) || record.isNull("value")) {
          throwIOException("map fail: " + a + ", " + a1 + ", " + a2);
        }

        for (int i = 0; i < 2; i++) {
          FieldSchema field = record.getField(i);
          if (!field.name.equals("key") && !field.type.equals("string")) {
            throwIOException("map fail: " + field.name + ":" + field.type);
          }
        }
      }
    }

  }

  public static class SumCombiner extends Combiner<Text, LongWritable> {

    private LongWritable result = new LongWritable();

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
    }

  }

  public static class SumReducer extends Reducer<Text, LongWritable> {

    private LongWritable sum = new LongWritable();
    private Record result = null;

    @Override
    protected void setup(ReduceContext<Text, LongWritable> context)
        throws IOException, InterruptedException {
      result = context.createOutputRecord();
    }

    @Override
    public void reduce(Text key, Iterable<LongWritable> values,
        ReduceContext<Text, LongWritable> context) throws IOException,
        InterruptedException {
      // process values
      int sum = 0;
      for (LongWritable val : values) {
        sum += val.get();
      }
      this.sum.set(sum);
      result.set(0, key);
      result.set(1, this.sum);
      context.write(result);

      // to string
      String a = result.toDelimitedString();
      if (!a.equals(key.toString() + '\u0001' + sum)) {
        throwIOException("reduce fail: " + a);
      }

      // from string
      result.fromDelimitedString(a);
      Writable tmp = result.get(0);
      if (!(tmp instanceof Text)) {
        throwIOException("reduce fail: " + tmp.toString());
      } else if (!key.toString().equals(((Text) tmp).toString())) {
        throwIOException("reduce fail: " + key.toString() + ", " + tmp.toString());
      }

      tmp = result.get(1);
      if (!(tmp instanceof LongWritable)) {
        throwIOException("reduce fail: " + tmp.toString());
      } else if (this.sum.get() != ((LongWritable) tmp).get()) {
        throwIOException("reduce fail: " + this.sum.get() + ", " + ((LongWritable) tmp).get());
      }
    }

  }

  private static void throwIOException(String str) throws IOException {
    throw new IOException(str);
  }

  public static void main(String[] args) throws Exception {
    String table = "wc_in";
    String output = "wc_out";

    if (args.length == 2) {
      table = args[0];
      output = args[1];
    }

    JobConf job = new JobConf();

    job.setMapperClass(TokenizerMapper.class);
    job.setCombinerClass(SumCombiner.class);
    job.setReducerClass(SumReducer.class);

    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(LongWritable.class);

    TableInputFormat.addInput(new TableInfo(table), job);
    TableOutputFormat.addOutput(new TableInfo(output), job);

    JobClient.runJob(job);

  }

}
