/*
 * Runs a map-only job with no input and one task. That task reads the cache table named by the
 * first argument and checks that the first column of every record, as a string, equals the second
 * argument. Both values travel through the job configuration, and the first mismatch fails the
 * task with an IOException that names the expected and found values.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;

import java.io.IOException;

public class TestBug279191 {
  public static class Mapper extends com.aliyun.odps.mapreduce.Mapper {
    public void run(MapContext context) throws IOException {
      Configuration conf = context.getConfiguration();
      String resource = conf.get("resource.name");
      String value = conf.get("resource.value");
      for (Record line : context.readCacheTable(resource)) {
        // The check compares toString of column 0, so a non-text column passes only if its string
        // form matches exactly.
        if (!line.get(0).toString().equals(value)) {
          throw new IOException("resource value, expect " + value
              + ", but " + line.get(0).toString());
        }
      }
    }
  }

  public static void main(String[] args) throws IOException {
    if (args.length != 2) {
      System.err.println("Usage: <resource name> <resource value>");
      System.exit(1);
    }
    JobConf job = new JobConf();
    job.setAllowNoInput(true);
    job.setNumMapTasks(1);
    job.setNumReduceTasks(0);
    job.setMapperClass(Mapper.class);
    job.set("resource.name", args[0]);
    job.set("resource.value", args[1]);
    JobClient.runJob(job);
  }
}
