/*
 * Checks that a table's first-column text values run in non-decreasing order across every map
 * task, and that each task read a consecutive block of record numbers. Each mapper finds its
 * starting record number from a cached count table, checks that its own keys are in order, and
 * emits its task id with its partition spec and its first and last key. The single reducer walks
 * these summaries by task id. It checks that the ids strictly increase, the partition specs never
 * go down, and each task's last key is not above the next task's first key.
 */
package com.aliyun.odps.mapreduce.examples.terasort;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableInputFormat;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Tuple;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.OdpsConf;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;
import com.aliyun.odps.mapreduce.examples.utils.ClientUtils;
import com.aliyun.odps.util.OdpsConnectionFactory;
import com.aliyun.openservices.ClientException;
import com.aliyun.openservices.odps.ODPSConnection;
import com.aliyun.openservices.odps.ODPSException;
import com.aliyun.openservices.odps.Project;
import com.aliyun.openservices.odps.resources.Resource;

import java.io.IOException;

public class TeraValidate {

  static class ValidateMapper extends Mapper<LongWritable, Tuple> {

    private int instanceId;
    private String partSpec;
    private Text cur = null;
    private Text last;
    private Text first;
    /**
     * Expected number of the next record; it starts at 1 and setup moves it forward for later
     * tasks.
     */
    private long recordIndex = 1;

    public void run(MapContext<LongWritable, Tuple> context) throws IOException {
      setup(context);
      while (context.nextRecord()) {
        LongWritable num = context.getCurrentRecordNum();
        // A gap or repeat in record numbers means this split does not hold the exact consecutive
        // block this task should have.
        if (num.get() != recordIndex) {
          throw new IOException("Record Number is not same: " + num.get() + " vs " + recordIndex);
        }
        recordIndex++;
        Record record = context.getCurrentRecord();
        // The first record only sets cur and first, since there is nothing yet to compare it with.
        if (cur == null) {
          cur = new Text((Text) record.get(0));
          first = new Text(cur);
          continue;
        }
        last = new Text(cur);
        cur = new Text((Text) record.get(0));
        // Equal neighbours pass; only a strictly smaller key fails.
        if (last.compareTo(cur) > 0) {
          throw new IOException("Comapre fail, Last " + last.toString() + ": Cur " + cur.toString());
        }
      }
      cleanup(context);
    }

    @Override
    public void setup(MapContext<LongWritable, Tuple> context) throws IOException {
      instanceId = context.getTaskAttemptID().getTaskId();
      partSpec = context.getInputTableInfo().getPartSpec();
      if (instanceId != 0) {
        // Start numbering after the records handled by the preceding tasks
        for (Record r : context.readCacheTable(context.getConfiguration().get("count.table.name"))) {
          LongWritable lw = (LongWritable) r.get(0);
          if (lw.get() < instanceId) {
            recordIndex += ((LongWritable) r.get(1)).get();
          }
        }
      }
    }

    @Override
    public void cleanup(MapContext<LongWritable, Tuple> context) throws IOException {
      // If the split had no records, first and cur are both null here.
      Tuple t = new Tuple(3);
      t.set(0, new Text(partSpec));
      t.set(1, first);
      t.set(2, cur);

      context.write(new LongWritable(instanceId), t);
    }
  }

  static class ValidateReducer extends Reducer<LongWritable, Tuple> {
    private LongWritable lastKey = null;
    private Tuple lastValue = null;
    
    public void run(ReduceContext<LongWritable, Tuple> context) throws IOException {
      while (context.nextKey()) {
        LongWritable key = context.getCurrentKey();
        // Only the first value of each key is read, so one summary per task id is expected.
        Tuple value = context.getValues().iterator().next();

        if (lastKey == null) {
          lastKey = new LongWritable(key.get());
          lastValue = new Tuple(value.getAll(), false);
          continue;
        }

        // Ids must strictly increase, so a repeated task id also fails.
        if (lastKey.compareTo(key) >= 0) {
          throw new IOException("Key Compare fail, Last " + lastKey.get() + ": Cur " + key.get());
        }
        if (((Text) lastValue.get(0)).compareTo((Text) value.get(0)) > 0) {
          throw new IOException("PartSpec Compare fail, Last " + (Text) lastValue.get(0) + ": Cur " + (Text) value.get(0));
        }
        // Index 2 is the previous task's last key and index 1 is this task's first key, so this
        // checks ordering across the task boundary.
        if (((Text) lastValue.get(2)).compareTo((Text) value.get(1)) > 0) {
          throw new IOException("PartSpec Compare fail, Last " + (Text) lastValue.get(2) + ": Cur " + (Text) value.get(1));
        }
        lastKey = new LongWritable(key.get());
        lastValue = new Tuple(value.getAll(), false);
      }
    }
  }

  public static void main(String[] args) throws IOException, ClientException,
                                        ODPSException {
    if (args.length != 3) {
      System.err.println("Usage: TestSequenceSplitMode inputTable outputTable countTable");
      System.exit(1);
    }

    JobConf conf = new JobConf();
    String projectName = OdpsConf.getInstance().getProjName();

    TableInputFormat.addInput(new TableInfo(args[0]), conf);

    TableOutputFormat.addOutput(new TableInfo(args[1]), conf);

    conf.setMapOutputKeyClass(LongWritable.class);
    conf.setMapOutputValueClass(Tuple.class);

    conf.setMapperClass(ValidateMapper.class);
    conf.setReducerClass(ValidateReducer.class);

    // A single reducer sees every task's summary in one run, so each pair of neighbouring tasks is
    // compared.
    conf.setNumReduceTasks(1);

    // The mapper's record-number check assumes that each task gets a consecutive run of records in
    // task order.
    conf.setInputSplitMode(JobConf.SplitMode.SEQUENCE_SPLIT);

    ODPSConnection client = OdpsConnectionFactory.getODPSConnection();
    Project project = new Project(client, projectName);

    // The count table is registered as a cache resource under this fixed name, and its name is
    // passed through the configuration so that setup can read it.
    String countTable = "CountTable";
    Resource part = new Resource(project, countTable);
    ClientUtils.updateTableResource(part, args[2]);
    conf.addCacheResources(countTable);
    conf.set("count.table.name", countTable);

    System.out.println("Project: " + projectName);
    System.out.println("InTable: " + args[0]);
    System.out.println("OutTable: " + args[1]);
    System.out.println("CountTable: " + args[2]);

    JobClient.runJob(conf);
  }
}
