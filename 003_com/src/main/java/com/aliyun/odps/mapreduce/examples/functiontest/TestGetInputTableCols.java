/*
 * Runs a word count over table rows, and in each map task first checks that the columns the
 * framework reports for its input table match the columns named on the command line. main reads
 * the -all, -partital and -output options. For each input, addInputToConf appends the table name
 * to the "table.names" setting and its column list to "table.cols", so position k in one lines up
 * with position k in the other. The mapper's setup finds its own table's position in
 * "table.names", uses it to pick a column list from "table.cols", and fails the task on any
 * difference. SumReducer writes each word with its total as a two-column record.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.FieldSchema;
import com.aliyun.odps.Record;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableInputFormat;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TestGetInputTableCols {

  public static class TokenSizerMapper extends Mapper<Text, LongWritable> {

    /**
     * One shared count of 1, paired with every emitted field.
     */
    private final static LongWritable one = new LongWritable(1);

    /**
     * Reused for every key; set replaces the previous content before each write.
     */
    private Text word = new Text();

    /**
     * Runs before any record is mapped, and a thrown IOException fails the task. Example:
     * table.names "a,b" and table.cols "x,y:z". A task reading table b gets index 1, so the
     * expected columns are ["z"], and getInputFields must report exactly one field named z.
     */
    @Override
    protected void setup(MapContext<Text, LongWritable> context) throws IOException,
        InterruptedException {
      Configuration conf = context.getConfiguration();
      List<String> inputTableNames = Arrays.asList(StringUtils.split(conf.get("table.names"), ","));

      TableInfo tableInfo = context.getInputTableInfo();
      // Matches the name exactly; a table missing from the setting gives -1.
      int index = inputTableNames.indexOf(tableInfo.getTableName());
      if (index == -1) {
        throw new IOException("cann't find input table: " + tableInfo.getTableName());
      }

      // A colon separates the tables' lists and a comma separates the columns within one list.
      List<String> inputTableColsList = Arrays.asList(StringUtils.split(conf.get("table.cols"), ":"));
      String cols[] = StringUtils.split(inputTableColsList.get(index), ",");
      
      FieldSchema fields[] = context.getInputFields();

      // Lengths are checked first, so the loop below cannot index past the end of fields.
      if (cols.length != fields.length) {
        throw new IOException("length of cols error, expected " + cols.length + ", but " + fields.length);
      }

      // The order matters: expected column i must equal reported field i, compared
      // case-sensitively.
      for (int i = 0; i < cols.length; ++i) {
        if (!cols[i].equals(fields[i].name)) {
          throw new IOException("name of col error, expected " + cols[i] + ", but " + fields[i].name);
        }
      }

    }

    /**
     * Every field, whatever its type, becomes one key through toString. A row ("a", 3) emits
     * ("a",1) and ("3",1).
     */
    public void map(LongWritable key, Record record, MapContext<Text, LongWritable> context)
        throws IOException, InterruptedException {
      for (int i = 0; i < record.size(); i++) {
        word.set(record.get(i).toString());
        context.write(word, one);
      }
    }
  }

  public static class SumReducer extends Reducer<Text, LongWritable> {

    /**
     * The total goes in column 1. The local int sum in reduce hides this field, so the field is
     * reached as this.sum.
     */
    private LongWritable sum = new LongWritable();

    /**
     * Created once in setup; columns 0 and 1 are overwritten on every reduce call.
     */
    private Record result = null;

    @Override
    protected void setup(ReduceContext<Text, LongWritable> context) throws IOException,
        InterruptedException {
      result = context.createOutputRecord();
    }

    @Override
    public void reduce(Text key, Iterable<LongWritable> values,
        ReduceContext<Text, LongWritable> context) throws IOException, InterruptedException {
      int sum = 0;
      for (LongWritable val : values) {
        sum += val.get();
      }
      this.sum.set(sum);
      result.set(0, key);
      result.set(1, this.sum);
      context.write(result);
    }
  }

  /**
   * args[begIdx] is the option flag, args[begIdx+1] is the table, and each following argument up
   * to the next one starting with "-" is a column. The returned index is that next option, so
   * main's loop resumes there. Example: "-all t c1 c2 -output o" with begIdx 0 reads table t and
   * columns [c1,c2], then returns 4. Another option must follow the columns, or the scan runs past
   * the array and throws.
   */
  private static int addInputToConf(String[] args, int begIdx, JobConf job, boolean isAll)
      throws IOException {
    int j = begIdx + 1;
    String tblName = args[j];

    String tableNames = job.get("table.names", "");
    // The first table is stored alone so the list never starts with a comma, which keeps setup's
    // split aligned.
    job.set("table.names", tableNames.equals("") ? tblName : tableNames + "," + tblName);
    System.out.println("table.names: " + job.get("table.names"));

    List<String> cols = new ArrayList<String>();
    while (!args[++j].startsWith("-")) {
      cols.add(args[j]);
    }
    String colStr = StringUtils.join(cols, ",");

    String tableColumns = job.get("table.cols", "");
    // Column lists are joined with colons, in the same order as table.names.
    job.set("table.cols", tableColumns.equals("") ? colStr : tableColumns + ":" + colStr);
    System.out.println("table.cols: " + job.get("table.cols"));

    // With -all the whole table is read, but setup still compares against the listed columns, so
    // every column must be listed in order. Otherwise only the listed columns are read.
    if (isAll) {
      TableInputFormat.addInput(new TableInfo(tblName), job);
    } else {
      TableInputFormat.addInput(new TableInfo(tblName), cols.toArray(new String[cols.size()]), job);
    }

    // index of the next option
    return j;
  }

  public static void main(String[] args) throws Exception {
    // "-all t c -output o" is the shortest useful command, at five arguments.
    if (args.length < 5) {
      System.err
          .println("Usage: TestGetInputTableCols -partital <table> <col> -all <table> <col> -output <table>");
      System.exit(2);
    }

    JobConf job = new JobConf();
    job.setMapperClass(TokenSizerMapper.class);
    job.setReducerClass(SumReducer.class);
    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(LongWritable.class);

    int i = 0;
    while (i < args.length) {
      if (args[i].equals("-all")) {
        i = addInputToConf(args, i, job, true);
      } else if (args[i].equals("-partital")) {
        i = addInputToConf(args, i, job, false);
      } else if (args[i].equals("-output")) {
        // The table name follows -output; the extra increment steps past it.
        TableOutputFormat.addOutput(new TableInfo(args[++i]), job);
        i++;
      } else {
        // skip unrecognized arguments
        i++;
      }
    }

    // runJob blocks until the job ends.
    JobClient.runJob(job);
  }
}
