/*
 * Computes, for each bigint column of an input table, the largest topN values and writes them to
 * an output table row by row, largest first, while checking that reading a column by name gives
 * the same value as reading it by index. The mapper keeps one ascending list per column index and
 * in cleanup emits every retained value keyed by that index. With one reduce task, the reducer
 * merges each key's values into one ascending list, appended in the order reduce is called, and
 * its cleanup turns list position into output rows. Column names come from the "inputcols" and
 * "outputcols" settings, and "force" makes both sides get and set those columns by name first. A
 * non-bigint column or a listed name absent from the schema fails the task with IOException.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.FieldSchema;
import com.aliyun.odps.Record;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableInputFormat;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.Writable;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TestRecordByColName {

  private static void printUsage() {
    System.out
        .println("TestRecordByColName topnum colnum <inputtable>[|col1|col2..]  <output table>[|col1|col2..] [force]");
  }

  /**
   * Configuration key for how many per-column top lists the mapper allocates; getInt falls back to
   * 100 when it is unset.
   */
  static final String TABLE_COL_NUM = "table.col.num";
  /**
   * Configuration key for how many largest values each list keeps; both sides fall back to 100, so
   * the field initializers of 10 are always replaced in setup.
   */
  static final String TOP_N = "top.n";

  public static class TestReocrdMapper extends Mapper<LongWritable, LongWritable> {
    private String inputcols = null;
    private String forceflag = null;
    private int topN = 10;
    /**
     * One list per column index, kept in ascending order so index 0 is always the smallest
     * retained value; map fills the lists and cleanup drains them.
     */
    private ArrayList<ArrayList<LongWritable>> totalTop = new ArrayList<ArrayList<LongWritable>>();

    @Override
    protected void setup(MapContext<LongWritable, LongWritable> context) throws IOException,
        InterruptedException {
      super.setup(context);
      inputcols = context.getConfiguration().get("inputcols");
      forceflag = context.getConfiguration().get("force");
      topN = context.getConfiguration().getInt(TOP_N, 100);
      int colnum = context.getConfiguration().getInt(TABLE_COL_NUM, 100);
      // Allocates colnum empty lists; map looks them up by field position, so a table with more
      // fields than colnum fails in totalTop.get with IndexOutOfBoundsException.
      while (colnum-- > 0) {
        totalTop.add(new ArrayList<LongWritable>());
      }
    }

    public void map(LongWritable iginore, Record record,
                    MapContext<LongWritable, LongWritable> context) throws IOException,
        InterruptedException {
      FieldSchema[] fields = record.getFields();
      Writable[] cloneFields = record.getAll();

      // Names are pipe-separated and split takes a regex, so the pipe is escaped; an unset value
      // gives no names, and then every column takes the by-name path after the search loop.
      String[] cols = inputcols == null ? new String[0] : inputcols.split("\\|");
      List<String> succList = new ArrayList<String>();
      if ("force".equals(forceflag)) {
        if (cols.length == 0) cols = new String[]{"col1", "列3rd","列4rd"};
        // round-trip the named columns through get/set by name
        for (int k = 0; k < cols.length; k++) {
          LongWritable tmp = (LongWritable)record.get(cols[k]);
          record.set(cols[k], tmp);
        }
      }
      for (int i = 0; i < fields.length; i++) {
        // Every input column must be bigint because values are cast to LongWritable below.
        if (!fields[i].type.equals("bigint")) { throw new IOException(
            "map fail input column " + fields[i].name + ":" + fields[i].type); }
        ArrayList<LongWritable> top = totalTop.get(i);
        int j = 0;
        // Searches the listed names for this field; j equal to cols.length afterwards means no
        // name matched.
        for (j = 0; j < cols.length; j++) {
          if (fields[i].name.equals(cols[j])) {
            // Value by index, value by name, and the copy from getAll taken before the forced
            // round-trip must all agree.
            if (record.get(i).equals(record.get(cols[j])) == false
                || cloneFields[i].equals(record.get(cols[j])) == false) {
              throw new IOException("column value not not equal:" + fields[i].name);
            }
            succList.add(cols[j]);
            LongWritable value = (LongWritable)record.get(cols[j]);
            // Bounded top-N insert: while under topN, append a copy and re-sort; once full,
            // overwrite slot 0 only if the new value is larger. With topN 3 and [2,5,7], value 4
            // gives [4,5,7] and value 1 is dropped.
            if (top.size() < topN) {
              top.add(new LongWritable(value.get()));
              Collections.sort(top);
            } else if (top.get(0).get() < value.get()) {
              top.get(0).set(value.get());
              Collections.sort(top);
            }
            break;
          }
        }
        // Unlisted columns get the same top-N update, read by their schema name.
        if (j == cols.length) {
          LongWritable value = (LongWritable)record.get(fields[i].name);
          if (top.size() < topN) {
            top.add(new LongWritable(value.get()));
            Collections.sort(top);
          } else if (top.get(0).get() < value.get()) {
            top.get(0).set(value.get());
            Collections.sort(top);
          }
        }
      }
      // Each field adds at most one entry to succList, so a missing name or a name listed twice
      // makes the sizes differ and fails the record.
      if (succList.size() != cols.length) {
        List<String> schema = new ArrayList<String>();
        for (int i = 0; i < fields.length; i++) schema.add(fields[i].name);
        List<String> notin = new ArrayList<String>(Arrays.asList(cols));
        notin.removeAll(succList);
        throw new IOException("input columns not match table:" + notin.toString() + ",matched:"
                              + succList.toString() + ",schemas:" + schema.toString());
      }
    }

    @Override
    protected void cleanup(MapContext<LongWritable, LongWritable> context) throws IOException,
        InterruptedException {
      // One key object reused for every write; the key is the column index, so the reducer
      // receives each column's values grouped together.
      LongWritable key = new LongWritable();
      // Lists for indexes past the field count stay empty and emit nothing.
      for (int i = 0; i < totalTop.size(); i++) {
        ArrayList<LongWritable> sum = totalTop.get(i);
        key.set(i);
        for (LongWritable val : sum) {
          context.write(key, val);
        }
      }
    }
  }

  public static class TestReocrdReducer extends Reducer<LongWritable, LongWritable> {

    /**
     * One ascending list per reduce call; cleanup reads list i as the values of field i.
     */
    private List<ArrayList<LongWritable>> totalTop = new ArrayList<ArrayList<LongWritable>>();
    private String outputcols;
    private int topN = 10;
    private String forceflag;

    @Override
    protected void setup(ReduceContext<LongWritable, LongWritable> context) throws IOException,
        InterruptedException {
      outputcols = context.getConfiguration().get("outputcols");
      forceflag = context.getConfiguration().get("force");
      topN = context.getConfiguration().getInt(TOP_N, 100);
    }

    @Override
    public void reduce(LongWritable key, Iterable<LongWritable> values,
                       ReduceContext<LongWritable, LongWritable> context) throws IOException {

      // Same bounded insert as the mapper, but slot 0 is replaced with a new object instead of
      // being updated in place.
      ArrayList<LongWritable> sum = new ArrayList<LongWritable>();
      for (LongWritable data : values) {
        if (sum.size() < topN) {
          sum.add(new LongWritable(data.get()));
          Collections.sort(sum);
        } else if (sum.get(0).get() < data.get()) {
          sum.set(0, new LongWritable(data.get()));
          Collections.sort(sum);
        }
      }
      totalTop.add(sum);
    }

    public void cleanup(ReduceContext<LongWritable, LongWritable> context) throws IOException {
      // One output record is reused for every row and overwritten on each pass.
      Record record = context.createOutputRecord();
      FieldSchema[] fields = record.getFields();
      String[] cols = outputcols == null ? new String[0] : outputcols.split("\\|");
      if ("force".equals(forceflag)) {
        if (cols.length == 0) cols = new String[]{"col1", "列4rd", "列八"};
        for (int k = 0; k < cols.length; k++) {
          LongWritable tmp = (LongWritable)record.get(cols[k]);
          record.set(cols[k], tmp);
        }
      }

      // Lists are ascending, so counting down writes the largest first: [4,5,7] gives rows 7, 5,
      // 4. Every list holds the same number of values, at most topN, so that many rows are written.
      int rows = totalTop.isEmpty() ? 0 : totalTop.get(0).size();
      for (int j = rows - 1; j >= 0; j--) {
        List<String> succList = new ArrayList<String>();
        // For row j, field i takes the j-th value of list i, so list i must exist and hold at
        // least rows values.
        for (int i = 0; i < fields.length; i++) {
          if (!fields[i].type.equals("bigint")) { throw new IOException(
              "reduce fail:output table colum " + fields[i].name + ":" + fields[i].type); }
          int z;
          // Records which listed names occur in the schema and sets those columns by name.
          for (z = 0; z < cols.length; z++) {
            if (fields[i].name.equals(cols[z])) {
              succList.add(cols[z]);
              record.set(cols[z], totalTop.get(i).get(j));
            }
          }
          if (z == cols.length)
            record.set(fields[i].name, totalTop.get(i).get(j));
        }
        // Same name check as the mapper, run for each row before it is written.
        if (succList.size() != cols.length) {
          List<String> schema = new ArrayList<String>();
          for (int i = 0; i < fields.length; i++) schema.add(fields[i].name);
          List<String> notin = new ArrayList<String>(Arrays.asList(cols));
          notin.removeAll(succList);
          throw new IOException("output columns not match table:" + notin.toString() + ",matched:"
                                + succList.toString() + ",schemas:" + schema.toString());
        }
        context.write(record);
      }
    }
  }

  public static void main(String[] args) throws Exception {
    // Expects four or five arguments: column count, top N, input table spec, output table spec and
    // an optional force flag.
    if (args.length < 4 || args.length > 5) {
      printUsage();
      System.exit(1);
    }
    // A limit of 2 splits only at the first pipe: "t_in|a|b" gives table "t_in" and the column
    // string "a|b", which the tasks split again.
    String[] arg2 = args[2].split("\\|", 2);
    String[] arg3 = args[3].split("\\|", 2);
    String inputtbl = arg2[0];
    String outputtbl = arg3[0];
    // The first argument is the column count and the second is top N.
    int colnums = Integer.parseInt(args[0]);
    int topnums = Integer.parseInt(args[1]);
    System.out.println("input table: " + inputtbl);
    System.out.println("output table: " + outputtbl);

    JobConf jobconf = new JobConf();
    if (arg2.length > 1) {
      jobconf.set("inputcols", arg2[1]);
    }
    if (arg3.length > 1) {
      jobconf.set("outputcols", arg3[1]);
    }
    // Any fifth argument is passed along, but the tasks act on it only when it equals "force".
    if (args.length == 5) {
      jobconf.set("force", args[4]);
    }

    jobconf.setInt(TOP_N, topnums);
    jobconf.setInt(TABLE_COL_NUM, colnums);
    jobconf.setMapperClass(TestReocrdMapper.class);
    jobconf.setReducerClass(TestReocrdReducer.class);
    jobconf.setMapOutputKeyClass(LongWritable.class);
    jobconf.setMapOutputValueClass(LongWritable.class);
    // A single reduce task lets one reducer see every column key, so its cleanup can assemble
    // complete rows.
    jobconf.setNumReduceTasks(1);

    TableInputFormat.addInput(new TableInfo(inputtbl), jobconf);
    TableOutputFormat.addOutput(new TableInfo(outputtbl), jobconf);

    JobClient.runJob(jobconf);
  }
}
