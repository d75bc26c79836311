/*
 * Runs a word-count job on an input table while checking how task contexts read cache resources:
 * files, archives and tables. Both the mapper and the reducer call verifyResources in setup and
 * verifyReadTimes in cleanup. In between, the mapper requires the framework to reuse one key
 * object and one Record across map calls. The mapper also copies two cached tables into labelled
 * outputs. The optional "negative" setting repeats a read outside the TestUtils.runExceptionCode
 * wrapper, so its exception ends the task.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableInputFormat;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Writable;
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

public class TestResource {

  public static final Log LOG = LogFactory.getLog(TestResource.class);

  public static void verifyResources(final TaskAttemptContext context)
      throws IOException {
    // The first three blocks each read a resource through a reader meant for another kind: a table
    // through the file and archive readers, and an archive through the table reader. Each block
    // carries a label and runs through TestUtils.runExceptionCode.
    TestUtils.runExceptionCode(new ExceptionCodeBlock(
        "read table throuth readCacheFile") {

      @Override
      public void run() throws Exception {
        context.readCacheFile("res_table");
      }
    });
    TestUtils.runExceptionCode(new ExceptionCodeBlock(
        "read table throuth readCacheArchive") {

      @Override
      public void run() throws Exception {
        context.readCacheArchive("res_table");
      }
    });
    TestUtils.runExceptionCode(new ExceptionCodeBlock(
        "read archive throuth readCacheTable") {

      @Override
      public void run() throws Exception {
        context.readCacheTable("res_archive");
      }
    });

    // With negative=read_interface, the table-through-file read is repeated with no wrapper, so
    // whatever it throws leaves verifyResources and fails the task's setup.
    if (context.getConfiguration().get("negative", "").equals(
        "read_interface")) {
      context.readCacheFile("res_table");
    }
    // The bytes are decoded with the platform default charset and trimmed, so trailing whitespace
    // or a newline in the resource still matches "hello".
    byte[] data = context.readCacheFile("res_file");
    if (!"hello".equals(new String(data).trim())) {
      throw new IOException("readCacheFile fail");
    }

    // The stream must yield "hello" as its first line and then end; any second line, even an empty
    // one, fails.
    BufferedReader reader =
        new BufferedReader(new InputStreamReader(
            context.readCacheFileAsStream("res_file")));
    if (!"hello".equals(reader.readLine().trim())) {
      throw new IOException("readCacheFileAsStream fail");
    }
    if (reader.readLine() != null) {
      throw new IOException("readCacheFileAsStream fail");
    }

    // Names one entry inside the archive; only the first element of the returned Iterable is
    // checked.
    data = context.readCacheArchive("res_archive.tar.gz", "a.txt").iterator().next();
    if (!"hello".equals(new String(data).trim())) {
      throw new IOException("readCacheArchive fail");
    }

    data = context.readCacheArchive("res_archive.tar.gz", "subdir/a.txt").iterator().next();
    if (!"hello".equals(new String(data).trim())) {
      throw new IOException("readCacheArchive fail");
    }

    // With no entry name, every element returned for the archive must read "hello".
    for (byte[] element : context.readCacheArchive("res_archive.tar.gz")){
    	if (!"hello".equals(new String(element).trim())) {
    		throw new IOException("readCacheArchive fail");
    	}
    }
    // An empty entry name gets the same every-element check as the call above.
    for (byte[] element : context.readCacheArchive("res_archive.tar.gz", "")){
    	if (!"hello".equals(new String(element).trim())) {
    		throw new IOException("readCacheArchive fail");
    	}
    }
    // The remaining blocks pass null or blank names to each reader, without a label.
    TestUtils.runExceptionCode(new ExceptionCodeBlock("") {
      @Override
      public void run() throws IOException {
        context.readCacheFile(null);
      }
    });
    TestUtils.runExceptionCode(new ExceptionCodeBlock("") {
      @Override
      public void run() throws IOException {
        context.readCacheFile(" ");
      }
    });
    TestUtils.runExceptionCode(new ExceptionCodeBlock("") {
      @Override
      public void run() throws IOException {
        context.readCacheFileAsStream(null);
      }
    });
    TestUtils.runExceptionCode(new ExceptionCodeBlock("") {
      @Override
      public void run() throws IOException {
        context.readCacheArchive(null);
      }
    });
    TestUtils.runExceptionCode(new ExceptionCodeBlock("") {
      @Override
      public void run() throws IOException {
        context.readCacheArchive("a", null);
      }
    });
    TestUtils.runExceptionCode(new ExceptionCodeBlock("") {
      @Override
      public void run() throws IOException {
        context.readCacheArchiveAsStream(null);
      }
    });
    TestUtils.runExceptionCode(new ExceptionCodeBlock("") {
      @Override
      public void run() throws IOException {
        context.readCacheArchiveAsStream("a", null);
      }
    });
    TestUtils.runExceptionCode(new ExceptionCodeBlock("") {
      @Override
      public void run() throws IOException {
        context.readCacheTable(null);
      }
    });
  }

  public static void verifyReadTimes(final TaskAttemptContext context)
      throws IOException {
    final Configuration conf = context.getConfiguration();
    // Each block calls one reader 65 times in a row on the same resource, one block each for file,
    // archive and table.
    TestUtils.runExceptionCode(new ExceptionCodeBlock(
        "read too many times, file") {
      @Override
      public void run() throws Exception {
        for (int i = 0; i < 65; i++) {
          context.readCacheFile("res_file");
        }
      }
    });
    TestUtils.runExceptionCode(new ExceptionCodeBlock(
        "read too many times, archive") {
      @Override
      public void run() throws Exception {
        for (int i = 0; i < 65; i++) {
          context.readCacheArchive("res_archive");
        }
      }
    });
    TestUtils.runExceptionCode(new ExceptionCodeBlock(
        "read too many times, table") {
      @Override
      public void run() throws Exception {
        for (int i = 0; i < 65; i++) {
          context.readCacheTable("res_table");
        }
      }
    });

    // With negative=read_times, the 65 file reads run outside the wrapper, so any exception they
    // raise escapes cleanup.
    if (conf.get("negative", "").equals("read_times")) {
      for (int i = 0; i < 65; i++) {
        context.readCacheFile("res_file");
      }
    }
  }

  /**
   * Its setup verifies resources and copies the cached tables to labelled outputs. map enforces
   * object reuse and emits each column as a word with count 1.
   */
  public static class TokenizerMapper extends Mapper<Text, LongWritable> {

    private final static LongWritable one = new LongWritable(1);
    private Text word = new Text();

    @Override
    protected void setup(MapContext<Text, LongWritable> context)
        throws IOException, InterruptedException {
      super.setup(context);
      verifyResources(context);

      // verify readCacheTable reuse correct
      Iterable<Record> iterable = context.readCacheTable("res_table");
      Record preRecord = null;
      // Each record from the cached table must be a different object from the one before it. This
      // is the opposite of the reuse that map() demands. Each record is written unchanged to the
      // output labelled "res_table", which main binds to args[2].
      for (Record record : iterable) {
        if (preRecord == null) {
          preRecord = record;
        } else if (preRecord == record) {
          throw new IOException("Read CacheTable Reuse wrong");
        } else {
          preRecord = record;
        }
        context.write(record, "res_table");
      }
      // "res_table" must resolve to the table stored under res_table.srctable, which main sets to
      // args[0], with an empty partition spec.
      TableInfo info = context.getCacheTableInfo("res_table");
      String testSrcTable = context.getConfiguration().get(
          "res_table.srctable");
      LOG.info("res_table.srctable: " + testSrcTable);
      if (!info.getTableName().equals(testSrcTable)
          || !info.getPartSpec().equals("")) {
        throw new IOException("setup fail");
      }

      // These records go to the output labelled "res_part_table", which main binds to args[3].
      for (Record record : context.readCacheTable("mr_testresource_Res_Part")) {
        context.write(record, "res_part_table");
      }
      // This resource must resolve to table mr_srcpart, partition pt=1/ds=1, or setup throws.
      info = context.getCacheTableInfo("mr_testresource_Res_Part");
      if (!info.getTableName().equals("mr_srcpart")
          || !info.getPartSpec().equals("pt=1/ds=1")) {
        throw new IOException("setup fail");
      }
    }

    /**
     * Both fields hold the first key and Record seen. Every later map call must receive those very
     * objects.
     */
    LongWritable mapKeyPre = null;
    Record preMapValue = null;
    public void map(LongWritable key, Record value,
        MapContext<Text, LongWritable> context) throws IOException,
        InterruptedException {

      // A key that is a different object from the first one throws, even when it holds the same
      // value.
      if (mapKeyPre == null) {
        mapKeyPre = key;
      } else if (key != mapKeyPre) {
        throw new IOException("Map key reuse wrong");
      }
      // For the same Record, two getAll() calls must give arrays holding the same Writable objects
      // slot by slot. A new Record object throws "Map value reuse wrong".
      if (preMapValue == null) {
        preMapValue = value;
      } else if (value == preMapValue){
        Writable[] oldWs = preMapValue.getAll();
        Writable[] newWs = value.getAll();
        for (int i = 0; i < newWs.length; i++){
          if (newWs[i] != oldWs[i]){
            throw new IOException("Map value's writable[] reuse wrong");
          }
        }
      } else{
        throw new IOException("Map value reuse wrong");
      }

      // Each column is cast to Text, so a non-Text column throws ClassCastException. Its contents
      // are copied into the shared word, which is emitted with count 1.
      for (int i = 0; i < value.size(); ++i) {
        word.set((Text) value.get(i));
        context.write(word, one);
      }
    }

    @Override
    public void cleanup(MapContext<Text, LongWritable> context)
        throws IOException {
      // The read-count checks run only after every map call has finished.
      verifyReadTimes(context);
    }
  }

  public static class SumReducer extends Reducer<Text, LongWritable> {

    private LongWritable sum = new LongWritable();
    /**
     * Created once in setup and refilled for every key, so reduce never allocates a record.
     */
    private Record result = null;

    @Override
    protected void setup(ReduceContext<Text, LongWritable> context)
        throws IOException, InterruptedException {
      result = context.createOutputRecord();
      verifyResources(context);
    }

    @Override
    public void reduce(Text key, Iterable<LongWritable> values,
        ReduceContext<Text, LongWritable> context) throws IOException,
        InterruptedException {
      int sumValue = 0;
      LongWritable preValue = null;
      // The iterable must hand back the same LongWritable each step; counts are summed into an
      // int.
      for (LongWritable value : values) {
        if (preValue == null) {
          preValue = value;
        } else if (preValue != value) {
          throw new IOException("Reduce iterable<value> reuse wrong");
        } else {
          preValue = value;
        }
        sumValue += value.get();
      }
      sum.set(sumValue);
      // Column 0 gets the word and column 1 its total; the record goes to the default output,
      // args[1].
      result.set(0, key);
      result.set(1, sum);
      context.write(result);
    }

    public void cleanup(ReduceContext<Text, LongWritable> context)
        throws IOException {
      verifyReadTimes(context);
    }
  }

  public static void main(String[] args) throws Exception {
    // Four table names are required and a fifth negative mode is optional; with fewer than four
    // the program exits with status 3.
    if (args.length < 4) {
      System.err
          .println("Usage: TestResource <in_table> <out_table> <res_table> <res_part_table> [<negative>]");
      System.exit(3);
    }
    JobConf job = new JobConf();
    job.set("res_table.srctable", args[0]);
    job.setMapperClass(TokenizerMapper.class);
    job.setReducerClass(SumReducer.class);
    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(LongWritable.class);

    TableInputFormat.addInput(new TableInfo(args[0], ""), job);
    TableOutputFormat.addOutput(new TableInfo(args[1], ""), job);
    // These labels must match the ones the mapper's setup writes to: "res_table" goes to args[2]
    // and "res_part_table" goes to args[3].
    TableOutputFormat.addOutput(new TableInfo(args[2]), "res_table", job);
    TableOutputFormat.addOutput(new TableInfo(args[3]), "res_part_table", job);
    if (args.length == 5) {
      job.set("negative", args[4]);
    }

    JobClient.runJob(job);
  }

}
