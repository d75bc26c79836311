/*
 * Runs a map-only job with no input and one task. That task reads the cache table named by the
 * first argument and fails with an IOException on the first record whose column, named by the
 * second argument, is null. Both names reach the task through the configuration keys resource.name
 * and column.name.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;

import java.io.IOException;

public class TestBug275516 {
  public static class Mapper extends com.aliyun.odps.mapreduce.Mapper {
    public void run(MapContext context) throws IOException {
      Configuration conf = context.getConfiguration();
      String resource = conf.get("resource.name");
      String fieldName = conf.get("column.name");
      // An empty table yields no records, so the task then finishes without error.
      for (Record line : context.readCacheTable(resource)) {
        if (line.isNull(fieldName)) {
          throw new IOException("field name " + fieldName + " is null");
        }
      }
    }
  }

  public static void main(String[] args) throws IOException {
    if (args.length != 2) {
      System.err.println("Usage: <resource name> <column name>");
      System.exit(1);
    }
    JobConf job = new JobConf();
    job.setAllowNoInput(true);
    job.setNumMapTasks(1);
    job.setNumReduceTasks(0);
    job.setMapperClass(Mapper.class);
    job.set("resource.name", args[0]);
    job.set("column.name", args[1]);
    JobClient.runJob(job);
  }
}
