/*
 * A graph job test that checks the "my.name" setting and the aliased resources from inside the
 * job's hooks. The resources are a cache file, a tar.gz archive and a cache table. verifySet only
 * compares the configuration value. verifySetAlias also reads alias_file as bytes and as a stream,
 * reads archive entries by path and in full, walks alias_table records, and compares the cache
 * table's name with a configuration key. Hooks that receive a WorkerContext run the full check,
 * while the loader, partitioner and combiner only receive a Configuration and so run verifySet.
 * main sets nothing on its GraphJob in code before running it.
 */
package com.aliyun.odps.graph.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.graph.Aggregator;
import com.aliyun.odps.graph.Combiner;
import com.aliyun.odps.graph.ComputeContext;
import com.aliyun.odps.graph.GraphJob;
import com.aliyun.odps.graph.GraphLoader;
import com.aliyun.odps.graph.MutationContext;
import com.aliyun.odps.graph.Partitioner;
import com.aliyun.odps.graph.Vertex;
import com.aliyun.odps.graph.WorkerComputer;
import com.aliyun.odps.graph.WorkerContext;
import com.aliyun.odps.graph.examples.utils.METHOD;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.NullWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Writable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class TestSetAlias {
  /**
   * Fails unless "my.name" is exactly "TestSetAlias", which includes the case where the key is
   * absent.
   */
  private static void verifySet(Configuration conf) throws IOException {
    String value = conf.get("my.name");
    if (!"TestSetAlias".equals(value)) {
      throw new IOException("my.name expect 'TestSetAlias', but " + conf.get("my.name"));
    }
  }
  private static void verifySetAlias(WorkerContext ctx) throws IOException {
    verifySet(ctx.getConfiguration());
    byte[] b = ctx.readCacheFile("alias_file");
    // The content is trimmed, so a trailing newline or spaces after "hello" still pass.
    if (!"hello".equals(new String(b).trim())) {
      throw new IOException("readCacheFile fail");
    }
    BufferedReader br = new BufferedReader(new InputStreamReader(ctx.readCacheFileAsStream("alias_file")));
    // The stream must hold exactly one line reading "hello", and the next readLine must return
    // null.
    if (!"hello".equals(br.readLine().trim())) {
      throw new IOException("readCacheFileAsStream fail");
    }
    if (br.readLine() != null) {
      throw new IOException("readCacheFileAsStream fail");
    }

    // Takes the first entry returned for each path, so both a.txt and subdir/a.txt must read
    // "hello".
    b = ctx.readCacheArchive("alias_archive.tar.gz", "a.txt").iterator().next();
    if (!"hello".equals(new String(b).trim())) {
      throw new IOException("readCacheArchive fail");
    }

    b = ctx.readCacheArchive("alias_archive.tar.gz", "subdir/a.txt").iterator().next();
    if (!"hello".equals(new String(b).trim())) {
      throw new IOException("readCacheArchive fail");
    }

    // Read without a path, every entry in the archive must read "hello".
    Iterable<byte[]> itbytes = ctx.readCacheArchive("alias_archive.tar.gz");
    for (byte[] bytes: itbytes) {
      if (!"hello".equals(new String(bytes).trim())) {
        throw new IOException("readCacheArchive fail");
      }
    }

    itbytes = ctx.readCacheArchive("alias_archive.tar.gz", "");
    for (byte[] bytes: itbytes) {
      if (!"hello".equals(new String(bytes).trim())) {
        throw new IOException("readCacheArchive fail");
      }
    }

    // Records in iterator should not be reused.
    Iterable<Record> itRecord = ctx.readCacheTable("alias_table");
    // Compares each later record against the first one by reference, so receiving the same object
    // twice fails the check.
    Record prev = null;
    for (Record curr: itRecord) {
      if (prev == null) {
        prev = curr;
      } else {
        if (prev == curr) {
          throw new IOException("Read CacheTable Reuse wrong");
        }
      }
    }

    // The cache table's table name must equal the value stored under "alias_table.srctable".
    TableInfo info = ctx.getCacheTableInfo("alias_table");
    String cfgInfo = "alias_table.srctable";
    String srcTable = ctx.getConfiguration().get(cfgInfo);
    if (!info.getTableName().equals(srcTable)) {
      throw new IOException("Source table of alias table is not right");
    }
  }
  public static class WorkerComputerClass extends WorkerComputer {
    @Override
    public void setup(WorkerContext ctx, Writable value) throws IOException {
      // The worker value passed to setup must be a NullWritable, or setup fails before any alias
      // check.
      if (!(value instanceof NullWritable)) {
        throw new IOException("worker value is not NullWritable");
      }
      verifySetAlias(ctx);
      ctx.getCounter(METHOD.workercomputer_setup).increment(1);
    }

    @Override
    public void cleanup(WorkerContext ctx) throws IOException {
      verifySetAlias(ctx);
      ctx.getCounter(METHOD.workercomputer_cleanup).increment(1);
    }
  }
  
  public static class VertexClass extends
      Vertex<Text, NullWritable, NullWritable, LongWritable> {
    @Override
    public void setup(WorkerContext<Text, NullWritable, NullWritable, LongWritable> wc) throws IOException {
      verifySetAlias(wc);
      wc.getCounter(METHOD.vertex_setup).increment(1);
    }

    @Override
    public void compute(
        ComputeContext<Text, NullWritable, NullWritable, LongWritable> ctx,
        Iterable<LongWritable> messages) throws IOException {
      verifySetAlias(ctx);
      // With the default count of 10, each vertex sends itself ten messages of 1, which
      // CombinerClass can sum, and it adds 1 to the aggregator.
      int count = ctx.getConfiguration().getInt("message.count", 10);
      while (count-- > 0) {
        ctx.sendMessage(this.getId(), new LongWritable(1L));
      }
      ctx.aggregate(Long.valueOf(1));
      ctx.getCounter(METHOD.vertex_compute).increment(1);
    }

    @Override
    public void cleanup(WorkerContext<Text, NullWritable, NullWritable, LongWritable> wc) throws IOException {
      verifySetAlias(wc);
      wc.getCounter(METHOD.vertex_cleanup).increment(1);
    }

  }

  public static class VertexReaderClass extends
      GraphLoader<Text, NullWritable, NullWritable, LongWritable> {
    /**
     * The configuration is saved in setup because load receives none.
     */
    private Configuration conf = null;
    public void setup(Configuration conf, int slice, TableInfo info) throws IOException {
      this.conf = conf;
      verifySet(this.conf);
    }
    @Override
    public void load(LongWritable recordNum, Record record,
        MutationContext<Text, NullWritable, NullWritable, LongWritable> context) throws IOException {
      verifySet(conf);
      VertexClass vertex = new VertexClass();
      vertex.setId(new Text(record.get(0).toString()));
      context.addVertexRequest(vertex);
    }
  }

  public static class PartitionerClass extends
      Partitioner<Text> {
    private Configuration conf = null;

    @Override
    public void configure(Configuration conf) throws IOException {
      this.conf = conf;
      verifySet(this.conf);
    }

    @Override
    public int getPartition(Text id, int numPartition) {
      // getPartition cannot throw IOException, so a failed check is rethrown as a
      // RuntimeException.
      try {
        verifySet(this.conf);
      } catch(IOException e) {
        throw new RuntimeException(e);
      }
      // The vertex id text is parsed as the partition number, so id "3" goes to partition 3 and a
      // non-numeric id throws NumberFormatException.
      return Integer.parseInt(id.toString());
    }
  }

  public static class CombinerClass extends
      Combiner<Text, LongWritable> {
    private Configuration conf = null;

    @Override
    public void configure(Configuration conf) throws IOException {
      this.conf = conf;
      verifySet(this.conf);
    }

    @Override
    public void combine(Text id, LongWritable vlong, LongWritable xlong) {
      try {
        verifySet(this.conf);
      } catch(IOException e) {
        throw new RuntimeException(e);
      }
      // Sums message values in place, so 4 and 1 give 5.
      vlong.set(vlong.get() + xlong.get());
    }
  }

  public static class AggregatorClass extends
      Aggregator<LongWritable> {
    @Override
    public LongWritable createInitialValue(WorkerContext ctx) throws IOException {
      verifySetAlias(ctx);
      ctx.getCounter(METHOD.aggregator_createInitialValue).increment(1);
      return new LongWritable(0L);
    }

    @Override
    public void aggregate(LongWritable vlong, Object _long) throws IOException {
      // The item must be a Long, as sent by VertexClass.compute, or the cast throws.
      vlong.set(vlong.get() + ((Long)_long).longValue());
    }

    @Override
    public void merge(LongWritable vlong, LongWritable _long) throws IOException {
      vlong.set(vlong.get() + _long.get());
    }

    @Override
    public boolean terminate(WorkerContext ctx, LongWritable vlong) throws IOException {
      // Verifies the aliases and counts each call before returning true.
      verifySetAlias(ctx);
      ctx.getCounter(METHOD.aggregator_terminate).increment(1);
      return true;
    }
  }

  public static void main(String[] args) throws Exception {
    GraphJob job = new GraphJob();
    job.run();
  }
}
