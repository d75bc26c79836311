/*
 * Starts a map-only job over one input table and registers MyType as the map output key and value
 * class. MyType has no fields or methods. The mapper itself writes each column's string as a Text
 * word with a LongWritable count of 1. No reducer or output table is configured.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableInputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;

import java.io.IOException;

public class TestSerializer {

  public static class TokenizerMapper extends Mapper<Text, LongWritable> {

    private final static LongWritable one = new LongWritable(1);
    private Text word = new Text();


    public void map(LongWritable key, Record value,
        MapContext<Text, LongWritable> context) throws IOException,
        InterruptedException {
      for (int i = 0; i < value.size(); ++i) {
        word.set(value.get(i).toString());
        context.write(word, one);
      }
    }
  }

  static class MyType{

  }
  public static void main(String[] args) throws Exception {
    if (args.length != 1) {
      System.err.println("Usage: TestSerializer <in_table>");
      System.exit(1);
    }
    JobConf job = new JobConf();
    job.setMapperClass(TokenizerMapper.class);
    // Both output classes are set to MyType, not the Text and LongWritable types the mapper
    // writes.
    job.setMapOutputKeyClass(MyType.class);
    job.setMapOutputValueClass(MyType.class);

    TableInputFormat.addInput(new TableInfo(args[0]), job);

    JobClient.runJob(job);
  }
}
