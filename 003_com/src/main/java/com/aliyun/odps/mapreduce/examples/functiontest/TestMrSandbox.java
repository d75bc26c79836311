/*
 * A word count over an input table in which the map, combine and reduce stages each call
 * TestUtils.verifySandbox with the job configuration before handling data. Every field of every
 * input record is emitted with count 1. The combiner sums counts per word on the map side, and the
 * reducer sums again and writes each word with its total to the output table.
 * runExceptionCodeBlock separately checks that a block of code is refused with a security
 * exception.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableInputFormat;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.CombineContext;
import com.aliyun.odps.mapreduce.Combiner;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;

import java.io.IOException;
import java.security.AccessControlException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestMrSandbox {
   public static final Log LOG = LogFactory.getLog(TestMrSandbox.class);

   /**
    * Wraps code that is expected to be refused; desc is used only in the log line written on a
    * pass.
    */
   abstract static class ExceptionCodeBlock {
       String desc = "";
       public ExceptionCodeBlock(String desc){
           this.desc = desc;
       }
       public abstract void run() throws IOException;
   }

   /**
    * Passes only when run() throws AccessControlException or another SecurityException, and
    * returning normally becomes an IOException. Any other exception, including an IOException from
    * the block, propagates unchanged.
    */
   public static void runExceptionCodeBlock(ExceptionCodeBlock ecb) throws IOException{
       boolean isPass = false;
       try {
           ecb.run();
       }catch (AccessControlException e){
           isPass = true;
       }catch (SecurityException e){
           isPass = true;
       }

       if (!isPass){
           throw new IOException("should throw ex!");
       }
       LOG.info("sandbox verify: " + ecb.desc + " pass");
   }



  /**
   * 将每条record中每一个字段的value作为词输出，计数为1
   */
  public static class TokenizerMapper extends Mapper<Text, LongWritable> {
    private final static LongWritable one = new LongWritable(1);
    private Text word = new Text();

      /**
       * Replaces the default record loop so the sandbox check runs after setup and before the
       * first record; setup and cleanup are still called around the loop.
       */
      public void run(MapContext<Text, LongWritable> context)
              throws IOException, InterruptedException {
          setup(context);

          TestUtils.verifySandbox(context.getConfiguration());

          while (context.nextRecord()) {
              map(context.getCurrentRecordNum(), context.getCurrentRecord(), context);
          }

          cleanup(context);
      }

    public void map(LongWritable recordNum, Record record, MapContext<Text, LongWritable> context)
        throws IOException, InterruptedException {

      for (int i = 0; i < record.size(); i++) {
        // Every field is cast to Text, so a record with any other field type fails with
        // ClassCastException; word is reused for each write.
        word.set((Text)record.get(i));

        context.write(word, one);
      }
    }
  }

  /**
   * 对相同key的组的value求和
   */
  public static class SumCombiner extends Combiner<Text, LongWritable> {
    /**
     * A reused output buffer, set from an int accumulator on each combine call.
     */
    private LongWritable result = new LongWritable();
      protected void setup(CombineContext<Text, LongWritable> context)
              throws IOException, InterruptedException {
          TestUtils.verifySandbox(context.getConfiguration());
      }
      @Override
    protected void combine(Text key, Iterable<LongWritable> values, CombineContext<Text, LongWritable> context)
        throws IOException, InterruptedException {
      int sum = 0;
      for (LongWritable val : values) {
        sum += val.get();
      }
      result.set(sum);
        context.write(key, result);
    }
  }

  /**
   * 对key相同的组计数，然后输出
   */
  public static class SumReducer extends Reducer<Text, LongWritable> {
    private LongWritable sum = new LongWritable();
    private Record result = null;

      @Override
    protected void setup(ReduceContext<Text, LongWritable>context) throws IOException,
        InterruptedException {
        // The output record is created once, and its two columns are overwritten for each key.
        result = context.createOutputRecord();
          TestUtils.verifySandbox(context.getConfiguration());
        }

    @Override
    public void reduce(Text key, Iterable<LongWritable> values,
                       ReduceContext<Text, LongWritable> context)
        throws IOException, InterruptedException {

      int sum = 0;

      for (LongWritable value : values) {
        sum += value.get();
      }

      this.sum.set(sum);

      // Column 0 is the word and column 1 its total; a word seen in 3 fields across all records
      // gets 3.
      result.set(0, key);
      result.set(1, this.sum);

      context.write(result);
    }
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.err.println("Usage: TestMrSandbox <in_table> <out_table>");
      System.exit(1);
    }

    JobConf job = new JobConf();

    job.setMapperClass(TokenizerMapper.class);
    job.setCombinerClass(SumCombiner.class);
    job.setReducerClass(SumReducer.class);
    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(LongWritable.class);

    // 读input 表
    TableInputFormat.addInput(new TableInfo(args[0], ""), job);
    // 写output 表
    TableOutputFormat.addOutput(new TableInfo(args[1], ""), job);

    JobClient.runJob(job);
  }
}
