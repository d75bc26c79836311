/*
 * Reads tables, optionally restricted to chosen columns. Each mapper checks that reading a field
 * by index and reading it by name give back the very same object. main turns each "table" or
 * "table|col|col" argument into an input, and stores the column list as a comma-joined string in
 * the job configuration under the table's name. The mapper reads that string back in setup, and
 * falls back to the record's own schema when it is empty. The job has no reduce tasks and writes
 * no output.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.FieldSchema;
import com.aliyun.odps.Record;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableInputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;

import java.io.IOException;

public class TestReadSpecifiedCols {

  public static class Map extends Mapper<Text, LongWritable> {
    /**
     * The initial 1 is always overwritten in setup, which leaves 0 to mean "no columns were given,
     * so read names from the first record".
     */
    private int colNum = 1;
    private String[] cols = null;

    @Override
    public void setup(MapContext<Text, LongWritable> context)
        throws IOException {
      TableInfo tblInfo = context.getInputTableInfo();
      String tblName = tblInfo.getTableName();

      String colsStr = context.getConfiguration().get(tblName, "");
      // The split must use the same separator that main joins with, for example "a,b" becomes
      // {"a", "b"}.
      cols = colsStr.equals("") ? null : colsStr.split("\\,");
      colNum = (cols == null ? 0 : cols.length);
    }

    public void map(LongWritable recordNum, Record record,
                    MapContext<Text, LongWritable> context)
        throws IOException {
      // Filled lazily from the first record, so every later record in this task is checked against
      // that record's field count and names.
      if (colNum == 0) {
        colNum = record.size();
        cols = new String[colNum];
        for (int i = 0; i < colNum; i++) {
          FieldSchema fieldSchema = record.getField(i);
          cols[i] = fieldSchema.name;
        }
      }

      if (record.size() != colNum) {
        throw new IOException("Num of field is not sample, expect " + colNum + ", but " + record.size());
      }

      for (int i = 0; i < colNum; i++) {
        // This compares references, so it passes only when both lookups return the identical
        // Writable instance, not merely equal values.
        if (record.get(i) != record.get(cols[i])) {
          throw new IOException("Compare fail: index " + i + ", name " + cols[i]);
        }
      }
    }
  }

  public static void main(String[] args) throws IOException {
    // With no arguments, args.length is 0, so this prints usage and exits with status 0.
    if (args.length < 1) {
      System.out.println("TestReadSpecifiedCols <input|col...>...");
      System.exit(args.length);
    }

    JobConf job = new JobConf();
    job.setMapperClass(Map.class);
    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(LongWritable.class);
    job.setNumReduceTasks(0);

    for (int i = 0; i < args.length; ++i) {
      // Trailing empty pieces are dropped by split, so "t|" counts as a whole-table input, while
      // "|" yields no pieces and reaches the error branch.
      String[] input = args[i].split("\\|");

      if (input.length == 1) {
        TableInputFormat.addInput(new TableInfo(input[0]), job);
        job.set(input[0], "");
      } else if (input.length > 1) {
        String[] cols = new String[input.length - 1];
        for (int j = 1; j < input.length; j++) {
          cols[j - 1] = input[j];
          // This builds the comma-joined list one column at a time, for example "t|a|b" stores "a"
          // and then "a,b" under key "t". Table names are the configuration keys, so they must not
          // clash with other keys in the job.
          job.set(input[0], j == 1 ? cols[j - 1] : job.get(input[0]) + "," + cols[j - 1]);
        }

        TableInputFormat.addInput(new TableInfo(input[0]), cols, job);
      } else {
        System.err.println("Format of input is invaliad: " + args[i]);
        System.exit(1);
      }
    }

    JobClient.runJob(job);
  }

}
