/*
 * Submits one map-only job with no input several times, each time with a different malformed
 * odps.mapred.cache.resources value; the last run instead names a classpath resource that is
 * absent from the cache list. Each run's printed output must contain a given error text. main
 * points both standard streams at one buffer before any run, and check drains that buffer after
 * each run, so the cases must run one after another.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.openservices.ClientException;
import com.aliyun.openservices.odps.ODPSException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

public class TestCheckResourceNameNegative {
  static class MapperClass extends Mapper<Text, LongWritable> {}
  /**
   * Holds what the job client prints after System.out and System.err are redirected into it.
   */
  private static ByteArrayOutputStream captured = new ByteArrayOutputStream();
  private static PrintStream oldOut, oldErr;

  /**
   * The search runs in the catch block. If no captured line contains msg, an IOException carrying
   * the caught exception is thrown, which ends main.
   */
  private static void check(JobConf job, String msg) throws IOException, ClientException,
      ODPSException {
    try {
      JobClient.runJob(job);
      throw new IOException("check failed!");
    } catch (Exception e) {
      String line = null;
      boolean ok = false;
      // Only this case's output is read; lines are echoed to the real console.
      BufferedReader reader = new BufferedReader(new InputStreamReader(
          new ByteArrayInputStream(captured.toByteArray())));
      // Resetting right after the snapshot keeps one case's text from satisfying the next check.
      captured.reset();
      while ((line = reader.readLine()) != null) {
        oldOut.println(line);
        if (line.contains(msg)) {
          ok = true;
          break;
        }
      }
      if (!ok) {
        throw new IOException("check failed: " + e);
      }
    }
  }

  public static void main(String[] args) throws IOException, ClientException, ODPSException {
    PrintStream pipedPrintStream = new PrintStream(captured);
    oldOut = System.out;
    oldErr = System.err;
    // The old streams are kept so results can still be printed.
    System.setOut(pipedPrintStream);
    System.setErr(pipedPrintStream);

    JobConf job = new JobConf();
    job.setMapperClass(MapperClass.class);
    job.setAllowNoInput(true);
    job.setNumReduceTasks(0);
    job.setNumMapTasks(1);

    // Each set replaces the previous list. The cases cover an empty entry between commas, a
    // dot-leading name with and without a path in either position, and paths ending in a slash.
    job.set("odps.mapred.cache.resources", "a,,b");
    check(job, "ODPS-0720031: Cache resource between comma must not be empty");
    job.set("odps.mapred.cache.resources", ".abc");
    check(job, "ODPS-0720411: Invalid resource format '.abc'");
    job.set("odps.mapred.cache.resources", "x,.abc");
    check(job, "ODPS-0720411: Invalid resource format '.abc'");
    job.set("odps.mapred.cache.resources", "x,/a/b/.abc");
    check(job, "ODPS-0720411: Invalid resource format '/a/b/.abc'");

    job.set("odps.mapred.cache.resources", "/a/b/.abc,x");
    check(job, "ODPS-0720411: Invalid resource format '/a/b/.abc'");

    job.set("odps.mapred.cache.resources", "/a/b/,x");
    check(job, "ODPS-0720411: Invalid resource format '/a/b/'");

    job.set("odps.mapred.cache.resources", "/,x");
    check(job, "ODPS-0720411: Invalid resource format '/'");

    // The cache list a,b,c is well formed here; the expected text names d as missing from it.
    job.set("odps.mapred.cache.resources", "a,b,c");
    job.set("odps.mapred.classpath.resources", "d");
    check(job, "ODPS-0720431: Classpath resource 'd' not found in resource list");
    oldOut.println("check sucess!");
  }
}
