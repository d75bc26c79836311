/*
 * Draws a random sample of the keys in column 0 of a table and writes them to column 0 of another
 * table, the form SortPartitioner reads from its cache. Each mapper keeps a reservoir of at most
 * samples.count keys and emits it in cleanup; a single reducer then reservoir-samples the distinct
 * keys it receives down to the same size. Both seed their random source from the clock, so runs
 * differ.
 */
package com.aliyun.odps.mapreduce.examples.non_equal_join;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.NullWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableInputFormat;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;

import java.io.IOException;
import java.util.Random;

public class SortSample {
  // mapper将在本地完成采样.
  public static class SampleMap extends Mapper<Text, NullWritable> {
    private int sampleCount;
    private int count;
    private Text keys[] = null;
    private NullWritable value;
    private Random rand;

    public SampleMap() {
      count = 0;
      this.value = NullWritable.get();
      rand = new Random(System.currentTimeMillis());
    }

    @Override
    protected void setup(MapContext<Text, NullWritable> context)
        throws IOException {
      JobConf job = context.getConfiguration();
      sampleCount = SortSample.getSampleCount(job);
      keys = new Text[sampleCount];
      System.out.println("sampleCount: " + sampleCount);
    }

    @Override
    protected void map(LongWritable key, Record record, MapContext<Text, NullWritable> context)
        throws IOException {
      // Reservoir sampling: the first sampleCount keys fill the array; each later key replaces a
      // random slot with probability sampleCount / count, since pos is uniform over 1..count. With
      // sampleCount 2, the fifth key replaces a slot when pos is 1 or 2, chance 2/5.
      ++count;
      if (count <= sampleCount) {
        keys[count - 1] = new Text(((Text) record.get(0)).toString());
      } else {
        int pos = rand.nextInt(count) + 1;
        if (pos <= sampleCount) {
          keys[pos - 1] = new Text(((Text) record.get(0)).toString());
        }
      }
    }

    @Override
    protected void cleanup(MapContext<Text, NullWritable> context) throws IOException {
      System.out.println("count: " + count);
      // Writes only filled slots: count drops once per slot and the loop stops when it goes below
      // 0, so 3 rows with sampleCount 10 emit 3 keys, while any input at least sampleCount long
      // emits all slots.
      for (Text t : keys) {
        --count;
        if (count < 0) {
          break;
        }
        context.write(t, value);
      }
    }
  }

  // 对map端发送的样本再做一次采样
  public static class SampleReduce extends Reducer<Text, NullWritable> {
    private int sampleCount;
    private int count;
    private Random rand;
    private Text keys[] = null;
    private Record outputRecord = null;

    public SampleReduce() {
      count = 0;
      this.rand = new Random(System.currentTimeMillis());
      this.sampleCount = 0;
      this.keys = null;
    }

    @Override
    protected void setup(ReduceContext<Text, NullWritable> context)
        throws IOException {
      JobConf job = context.getConfiguration();
      sampleCount = SortSample.getSampleCount(job);
      keys = new Text[sampleCount];
      outputRecord = context.createOutputRecord();
    }

    @Override
    protected void reduce(Text key, Iterable<NullWritable> values, ReduceContext<Text, NullWritable> context)
        throws IOException {
      // 与map端相同的蓄水池采样
      ++count;
      // Each distinct key is one reduce call, so keys sampled by several mappers count once in
      // this second pass.
      if (count <= sampleCount) {
        keys[count - 1] = new Text(key.toString());
      } else {
        int pos = rand.nextInt(count) + 1;
        if (pos <= sampleCount) {
          keys[pos - 1] = new Text(key.toString());
        }
      }
    }

    protected void cleanup(ReduceContext<Text, NullWritable> context)
        throws IOException {
      System.out.println("count: " + count + ", sampleCount: " + sampleCount);
      for (Text t : keys) {
        --count;
        if (count < 0) {
          break;
        }
        outputRecord.set(0, t);
        context.write(outputRecord);
      }
    }
  }

  private void setSampleCount(JobConf job, int sampleCount) {
    job.setInt("samples.count", sampleCount);
  }

  private static int getSampleCount(JobConf job) {
    // Mapper and reducer both read the sample size here, defaulting to 10000 when configure did
    // not set it.
    return job.getInt("samples.count", 10000);
  }

  public JobConf configure(String inTbl, String outTbl, int sampleCount)
      throws IOException {
    JobConf job = new JobConf();
    job.setMapperClass(SampleMap.class);
    job.setReducerClass(SampleReduce.class);

    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(NullWritable.class);

    TableInputFormat.addInput(new TableInfo(inTbl), job);
    TableOutputFormat.addOutput(new TableInfo(outTbl), job);
    this.setSampleCount(job, sampleCount);

    // 只用一个reduce task汇总样本
    job.setNumReduceTasks(1);
    return job;
  }
}
