/*
 * Reads a five-column table and emits a three-field key (columns 0 to 2) with a two-field value
 * (columns 3 and 4). SumReducer counts the values per key and writes the key fields plus that
 * count. On the first record a task maps, each field of type LongWritable, DoubleWritable,
 * BooleanWritable, Text or DatetimeWritable is written to a DataOutputBuffer and read back into a
 * fresh object. The copy is then compared and changed to check that compareTo, get and set agree.
 * Fields of other types pass with no check. Any mismatch goes through throwIOE and fails the task.
 * main uses the io_in and io_out tables unless two arguments name others.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.BooleanWritable;
import com.aliyun.odps.io.DataInputBuffer;
import com.aliyun.odps.io.DataOutputBuffer;
import com.aliyun.odps.io.DatetimeWritable;
import com.aliyun.odps.io.DoubleWritable;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableInputFormat;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Tuple;
import com.aliyun.odps.io.Writable;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Checks serialization round trips of the io writables on the first input
 * record and counts records grouped by their first three columns.
 */

public class TestIOWritable {

  public static final Log LOG = LogFactory.getLog(TestIOWritable.class);

  public static class TokenizerMapper extends Mapper<Tuple, Tuple> {

    /**
     * Belongs to one mapper instance and is set after the first record, so the round-trip checks
     * run once per task.
     */
    private boolean flag = false;
    /**
     * Reused across records; every field is overwritten before each write.
     */
    private Tuple k = new Tuple(3);
    private Tuple v = new Tuple(2);
    
    @Override
    protected void setup(MapContext<Tuple, Tuple> context)
        throws IOException, InterruptedException {
      
      super.setup(context);
    }
    
    @Override
    protected void cleanup(MapContext<Tuple, Tuple> context)
        throws IOException, InterruptedException {
      
      super.cleanup(context);
    }
    
    public void map(LongWritable key, Record record, MapContext<Tuple, Tuple> context)
        throws IOException, InterruptedException {

      // Exactly five columns are required: three for the key and two for the value.
      if (record.size() != 5) {
        throw new IOException("map failed");
      }
      
      k.set(0, record.get(0));
      k.set(1, record.get(1));
      k.set(2, record.get(2));
      v.set(0, record.get(3));
      v.set(1, record.get(4));
      
      // The record is written before the checks, so the first record is emitted even though its
      // checks follow.
      context.write(k, v);
      
      if (flag) {
        return;
      }
      
      flag = true;
      
      for (int i = 0; i < record.size(); ++i) {
        Writable w = record.get(i);
        // New buffers for each field, so each read-back sees only the bytes that field wrote.
        DataOutputBuffer dob = new DataOutputBuffer();
        DataInputBuffer dib = new DataInputBuffer();
        
        if (w instanceof LongWritable) {
          LongWritable lw = (LongWritable)w;
          lw.write(dob);
          LongWritable lwnew = new LongWritable();
          // The input buffer is pointed at the first getLength bytes of what was written, not the
          // whole backing array.
          dib.reset(dob.getData(), dob.getLength());
          lwnew.readFields(dib);
          if (0 != lw.compareTo(lwnew) || (lw.get() != lwnew.get())) {
            throwIOE("Map LongWritable fail");
          }
          
          // Only the copy is changed. If the field was 7, the copy becomes 8 and the original must
          // still be 7, which shows readFields filled a separate object.
          lwnew.set(lwnew.get() + 1);
          if (lw.get() + 1 != lwnew.get()) {
            throwIOE("Map LongWritable fail + 1");
          }
        } else if (w instanceof DoubleWritable) {
          DoubleWritable dw = (DoubleWritable)w;
          dw.write(dob);
          DoubleWritable dwnew = new DoubleWritable();
          dib.reset(dob.getData(), dob.getLength());
          dwnew.readFields(dib);

          if (0 != dw.compareTo(dwnew) || (dw.get() != dwnew.get())) {
            throwIOE("Map DoubleWritable fail");
          }
          
          // The same 0.1 is added to equal starting values on both sides, so exact equality is
          // expected.
          dwnew.set(dwnew.get() + 0.1);
          if (dw.get() + 0.1 != dwnew.get()) {
            throwIOE("Map DoubleWritable fail + 1");
          }
        } else if (w instanceof BooleanWritable) {
          BooleanWritable bw = (BooleanWritable)w;
          bw.write(dob);
          BooleanWritable bwnew = new BooleanWritable();
          dib.reset(dob.getData(), dob.getLength());
          bwnew.readFields(dib);
          
          if (0 != bw.compareTo(bwnew) || (bw.get() != bwnew.get())) {
            throwIOE("Map BooleanWritable fail");
          }
          
          // After negation the copy must differ from the original.
          bwnew.set(!bwnew.get());
          if (bw.get() == bwnew.get()) {
            throwIOE("Map BooleanWritable fail + 1");
          }
        } else if (w instanceof Text) {
          Text t = (Text) w;
          t.write(dob);
          Text tnew = new Text();
          dib.reset(dob.getData(), dob.getLength());
          tnew.readFields(dib);
          
          // Compares against the copy as a Text and as raw bytes, limited to getLength, the length
          // of the content.
          if (0 != t.compareTo(tnew) 
              || 0 != t.compareTo(tnew.getBytes(), 0, tnew.getLength())) {
            
            throwIOE("Map Text fail");
          }
          
          // Clears the copy and rebuilds it from the original's bytes, then repeats the same two
          // comparisons.
          tnew.clear();
          tnew.set(t.getBytes());
          
          if (0 != t.compareTo(tnew) 
              || 0 != t.compareTo(tnew.getBytes(), 0, tnew.getLength())) {
            
            throwIOE("Map Text fail + 1");
          }
          
          // In "Hello World", charAt(1) is 'e', and find("llo", 1) searches from index 1 and finds
          // the match at index 2.
          tnew.set("Hello World");
          if (tnew.charAt(1) != 'e') {
            throwIOE("Map Text fail + 2");
          }
          
          if (tnew.find("llo", 1) != 2) {
            throwIOE("Map Text fail + 3");
          }
        } else if (w instanceof DatetimeWritable) {
          DatetimeWritable dw = (DatetimeWritable)w;
          dw.write(dob);
          DatetimeWritable dwnew = new DatetimeWritable();
          dib.reset(dob.getData(), dob.getLength());
          dwnew.readFields(dib);
          
          // Here compareTo is called on the copy with the original as argument, the reverse of the
          // other branches.
          if (0 != dwnew.compareTo(dw) || (dw.get() != dwnew.get())) {
            throwIOE("Map DatetimeWritable fail");
          }
          
          dwnew.set(dwnew.get() + 1);
          if (dw.get() + 1 != dwnew.get()) {
            throwIOE("Map DatetimeWritable faile + 1");
          }
        }
        
      }
    }
  }
  
  /**
   * Counts how many values arrive for each key; their content is not read.
   */
  public static class SumReducer extends Reducer<Tuple, Tuple> {

    private Record result = null;
    private LongWritable count = new LongWritable();

    @Override
    protected void setup(ReduceContext<Tuple, Tuple> context)
        throws IOException, InterruptedException {
      super.setup(context);
      // Created once; columns 0 to 2 copy the key fields and column 3 holds the count.
      result = context.createOutputRecord();
    }
    
    @Override
    public void reduce(Tuple key, Iterable<Tuple> values, ReduceContext<Tuple, Tuple> context)
        throws IOException, InterruptedException {

      long c = 0;
      for (Tuple val : values) {
        c++;
      }
      
      count.set(c);
      result.set(0, key.get(0));
      result.set(1, key.get(1));
      result.set(2, key.get(2));
      result.set(3, count);
      context.write(result);
    }
  }
  
  /**
   * Throws an IOException carrying the given message.
   */
  private static void throwIOE(String str) throws IOException {
    throw new IOException(str);
  }

  public static void main(String[] args) throws Exception {
    String in_table = "io_in";
    String out_table = "io_out";

    // Exactly two arguments replace both table names; any other count keeps io_in and io_out.
    if(args.length == 2)
    {
      in_table = args[0];
      out_table = args[1];
    }

    JobConf job = new JobConf();
    job.setMapperClass(TokenizerMapper.class);
    job.setReducerClass(SumReducer.class);
    job.setMapOutputKeyClass(Tuple.class);
    job.setMapOutputValueClass(Tuple.class);
    TableInputFormat.addInput(new TableInfo(in_table), job);
    TableOutputFormat.addOutput(new TableInfo(out_table), job);

    JobClient.runJob(job);
  }

}
