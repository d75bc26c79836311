/*
 * Checks that user-defined job settings reach the map task unchanged when their keys or values
 * contain XML-special characters or non-ASCII text. main stores each constant under a test.* key.
 * The single map task runs with no input and no reducers, reads every key back, and throws on the
 * first mismatch. It increments verify_ok only when all nine match.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;

import java.io.IOException;

public class TestUserDefinedConfig {

  private static final String LT = "<";
  private static final String GT = ">";
  private static final String AMP = "&";
  private static final String APOS = "\'";
  private static final String QUOT = "\"";
  private static final String XML = "<hello a=\'attr\'></hello>";
  private static final String CHINESE = "中国";

  public static class Map extends Mapper<Text, Text> {

    /**
     * Arguments are actual then expected. A key missing from the configuration yields null for
     * actual, which also fails because expect.equals(null) is false.
     */
    private void assertEquals(String actual, String expect) throws IOException {
      if (!expect.equals(actual)) {
        throw new IOException("string equals fail: " + actual + ", expect: " + expect);
      }
    }

    public void run(MapContext<Text, Text> context
    ) throws IOException, InterruptedException {
      Configuration jobConf = context.getConfiguration();

      assertEquals(jobConf.get("test.lt"), LT);
      assertEquals(jobConf.get("test.gt"), GT);
      assertEquals(jobConf.get("test.AMP"), AMP);
      assertEquals(jobConf.get("test.apos"), APOS);
      assertEquals(jobConf.get("test.quot"), QUOT);
      assertEquals(jobConf.get("test.xml"), XML);
      assertEquals(jobConf.get("test.chinese"), CHINESE);
      // These two cases put non-ASCII and markup characters in the key names, not only in the
      // values.
      assertEquals(jobConf.get("test.中文"), CHINESE);
      assertEquals(jobConf.get("test.<"), LT);
      context.getCounter("TestUserDefinedConfig", "verify_ok").increment(1L);
    }
  }

  public static void main(String[] args) throws IOException {
    JobConf job = new JobConf();

    job.setMapperClass(Map.class);
    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(Text.class);

    job.setAllowNoInput(true);
    job.setNumMapTasks(1);
    job.setNumReduceTasks(0);
    job.set("test.lt", LT);
    job.set("test.gt", GT);
    job.set("test.AMP", AMP);
    job.set("test.apos", APOS);
    job.set("test.quot", QUOT);
    job.set("test.xml", XML);
    job.set("test.chinese", CHINESE);
    job.set("test.中文", CHINESE);
    job.set("test.<", LT);

    JobClient.runJob(job);
  }
}
