/*
 * Checks that tasks can read resources by their alias names: a cache file, entries of a tar.gz
 * archive, and a cache table whose source table must match the one given on the command line. The
 * mapper and the reducer both override run to call verifyResources only, so they process no
 * records. Any mismatch throws an IOException that fails the task. main stores the expected source
 * table in the JobConf under alias_table.srctable, and verifyResources reads it back from there.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;
import com.aliyun.odps.mapreduce.TaskAttemptContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 期望结果：稳定结果
 **/
public class TestAlias {
  public static final Log LOG = LogFactory.getLog(TestAlias.class);
  
  /**
   * The cache file must hold one line that trims to "hello", checked both as a byte array and as a
   * stream. A second line fails the stream check.
   */
  public static void verifyResources(TaskAttemptContext context) throws IOException {
    byte[] bytes = context.readCacheFile("alias_file");
    // new String(bytes) decodes with the platform default charset.
    if(!"hello".equals(new String(bytes).trim())) { throw new IOException("readCacheFile fail"); }
    BufferedReader reader = new BufferedReader(new InputStreamReader(context.readCacheFileAsStream("alias_file")));
    if(!"hello".equals(reader.readLine().trim())) { throw new IOException("readCacheFileAsStream fail"); }
    if(reader.readLine() != null) { throw new IOException("readCacheFileAsStream fail"); };
    
    // Single entries are looked up by path inside the archive, once at top level and once in a
    // subdirectory; only the first match returned is compared.
    bytes = context.readCacheArchive("alias_archive.tar.gz","a.txt").iterator().next(); 
    if(!"hello".equals(new String(bytes).trim())) { throw new IOException("readCacheArchive fail"); }
    bytes = context.readCacheArchive("alias_archive.tar.gz", "subdir/a.txt").iterator().next();
    if(!"hello".equals(new String(bytes).trim())) { throw new IOException("readCacheArchive fail"); }
    
    // Reads the archive with no path and then with an empty path; every entry either iterator
    // yields must also trim to "hello".
    Iterable<byte[]> itr = context.readCacheArchive("alias_archive.tar.gz");
    for(byte[] eachBytes : itr) {
      if(!"hello".equals(new String(eachBytes).trim())) { throw new IOException("readCacheArchive fail"); }    
    }
    itr = context.readCacheArchive("alias_archive.tar.gz", "");
    for(byte[] eachBytes : itr) {
      if(!"hello".equals(new String(eachBytes).trim())) { throw new IOException("readCacheArchive fail"); }    
    }
    
    Iterable<Record> recordIterable = context.readCacheTable("alias_table");
    // lastRecord only ever holds the first record, and each later record must be a different
    // object from it. This fails if the iterator hands back one reused Record.
    Record lastRecord = null;
    for(Record r : recordIterable) {
      if(null == lastRecord) { lastRecord = r; }
      else {
        if(lastRecord == r) {
          throw new IOException("Read CacheTable Reuse wrong");
        }
      }
    }
    TableInfo tableInfo = context.getCacheTableInfo("alias_table");
    
    // The expected name comes from the JobConf value that main set from args[0].
    String tableName = context.getConfiguration().get("alias_table.srctable");
    LOG.info("alias_table.srctable: " +tableName);
    if(!tableInfo.getTableName().equals(tableName)) { 
      throw new IOException("Source table of alias table is not right"); 
    }
  }

  public static class TokenizerMapper extends Mapper<Text, LongWritable> {
    public void run(MapContext<Text, LongWritable> context) throws IOException,
        InterruptedException { 
      verifyResources(context);
    }
  }

  public static class SumReducer extends Reducer<Text, LongWritable> {
    public void run(ReduceContext<Text, LongWritable> context) throws IOException,
        InterruptedException {
      verifyResources(context);
    }
  }

  /**
   * Exactly one argument, the source table, is required; any other count exits with status 1.
   */
  public static void main(String[] args) throws Exception {
    if (args.length != 1) {
      System.err.println("TestALias <srctable>");
      System.exit(1);
    }
    JobConf conf = new JobConf();
    conf.set("alias_table.srctable", args[0]);
    conf.setMapperClass(TokenizerMapper.class);
    conf.setReducerClass(SumReducer.class);
    // No input or output table is added; the map output classes are set, but the tasks write
    // nothing.
    conf.setMapOutputKeyClass(Text.class);
    conf.setMapOutputValueClass(LongWritable.class);

    JobClient.runJob(conf);
  }
}
