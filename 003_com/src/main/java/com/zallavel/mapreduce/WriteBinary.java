/*
 * A map-only job that either writes three Text values to a table or reads that table back. The
 * first argument picks the mode and the second names the table. main passes the mode to the mapper
 * through the "read" boolean in the job configuration. Each record handled adds its field length
 * to a counter in group "mapper", named by the record's position.
 */
package com.zallavel.mapreduce;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableInputFormat;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;

import java.io.IOException;

public class WriteBinary {
  public static class MyMapper extends Mapper {
    @Override
    public void run(MapContext context) throws IOException {
      // Numbers the counters from 0, so write mode produces counters "0", "1" and "2".
      int index = 0;
      // Only main sets "read", and only in read mode; the default of false selects write mode.
      if (context.getConfiguration().getBoolean("read", false)) {
        while (context.nextRecord()) {
          Record r = context.getCurrentRecord();
          // Assumes column 0 holds a Text; a value of any other type fails the cast.
          com.aliyun.odps.io.Text field = (com.aliyun.odps.io.Text)r.get(0);
          System.out.println(field.toString());
          context.getCounter("mapper", String.valueOf(index++)).increment(field.getLength());          
        }
      } else {
        // A fixed binary payload, written unchanged, that checks arbitrary bytes survive a round
        // trip through a Text column.
        byte[] data = new byte[]{10,4,49,50,51,52,18,1,49,26,2,49,50,34,3,49,
            51,53,42,2,51,51,50,2,55,55,58,8,49,50,44,50,51,44,51,52,66,3,49,
            50,48,74,11,49,50,51,44,50,51,52,44,51,52,53,82,2,49,50,90,8,50,
            48,49,50,48,54,48,55,98,64,10,4,51,50,51,48,18,2,49,48,26,2,49,
            48,34,9,50,48,49,50,48,54,48,52,48,42,9,99,104,117,97,110,103,121,
            105,48,50,5,100,101,115,99,48,58,9,109,101,100,105,97,117,114,108,
            48,66,8,108,105,110,107,85,114,108,48,98,88,10,7,51,50,51,49,48,
            48,48,18,5,49,49,48,48,48,26,5,49,49,48,48,48,34,12,50,48,49,50,
            48,54,48,52,49,48,48,48,42,12,99,104,117,97,110,103,121,105,49,48,
            48,48,50,8,100,101,115,99,49,48,48,48,58,12,109,101,100,105,97,
            117,114,108,49,48,48,48,66,11,108,105,110,107,85,114,108,49,48,48,
            48,106,31,10,4,50,51,50,48,18,7,105,112,104,111,110,101,48,26,3,
            56,56,48,34,9,50,48,49,50,48,55,48,55,48,106,43,10,7,50,51,50,49,
            48,48,48,18,10,105,112,104,111,110,101,49,48,48,48,26,6,56,56,49,
            48,48,48,34,12,50,48,49,50,48,55,48,55,49,48,48,48,114,4,51,52,53,
            54,122,4,50,51,52,53,-126,1,2,49,48};
        // One record object is reused for all three writes, and each set replaces column 0 before
        // the write.
        Record record = context.createOutputRecord();

        Text field = new Text(data);
        record.set(0, field);
        context.write(record);
        context.getCounter("mapper", String.valueOf(index++)).increment(field.getLength());
        
        field = new Text("abc");
        record.set(0, field);
        context.write(record);
        context.getCounter("mapper", String.valueOf(index++)).increment(field.getLength());        
        
        // Non-ASCII text, which checks multi-byte characters survive the round trip.
        field = new Text("中文");
        record.set(0, field);
        context.write(record);
        context.getCounter("mapper", String.valueOf(index++)).increment(field.getLength());
      }
    }
  }

  public static void main(String[] args) throws IOException {
    JobConf conf = new JobConf();
    conf.setMapperClass(MyMapper.class);
    // Any first argument other than "read" selects write mode; with fewer than two arguments this
    // throws an array index error.
    if (args[0].equals("read")) {
      conf.setBoolean("read", true);
      TableInputFormat.addInput(new TableInfo(args[1]), conf);
    } else { //write
      // Write mode has no input table, so the job must be allowed to start with no input.
      conf.setAllowNoInput(true);
      TableOutputFormat.addOutput(new TableInfo(args[1]), conf);
    }
    // No reducers, so mapper output goes straight to the output table.
    conf.setNumReduceTasks(0);
    JobClient.runJob(conf);
  }

}
