/*
 * Joins a left and a right table on left key <= right key, pairing their numbered partitions using
 * row counts from a cache table of (table name, partition index, row count) rows. Each mapper
 * finds the partition it reads and emits every row once per (left, right) partition pair that
 * partition belongs to, keyed by pair index. Each pair index goes to its own reducer, where the
 * sorter and grouper deliver the right rows first, in key order, then the left rows. The reducer
 * buffers the right rows and joins each left row with the buffered rows from the first key at or
 * above its own.
 */
package com.aliyun.odps.mapreduce.examples.non_equal_join;

import com.aliyun.odps.Record;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.io.BooleanWritable;
import com.aliyun.odps.io.DataInputBuffer;
import com.aliyun.odps.io.DataOutputBuffer;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableInputFormat;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Tuple;
import com.aliyun.odps.io.WritableComparable;
import com.aliyun.odps.io.WritableComparator;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.Partitioner;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * 非等值连接
 * <p/>
 * 分布式Cache表中, 记录了左表和右表每个分区的行数:
 * <p/>
 * 表名, 分区序号, 行数
 * <p/>行数为0的分区不参与连接, 用于剪枝.
 */
public class NonEqualJoin {

  /**
   * Uses the pair index in key field 0 as the partition number, so pair index 4 goes to reduce
   * task 4.
   */
  public static class NonEqualJoinPartitioner extends Partitioner<Tuple, Tuple> {
    @Override
    public int getPartition(Tuple key, Tuple value, int partitions) {
      return (int) ((LongWritable) (key.get(0))).get();
    }
  }

  /**
   * Sorts by the left/right flag in field 1, then by the join key text in field 2. Right rows
   * carry false, which orders before true, so each reducer sees its right rows first and in
   * ascending key order.
   */
  public static class NonEqualJoinSorter extends WritableComparator {

    static {
      define(Tuple.class, new NonEqualJoinSorter());
    }

    public NonEqualJoinSorter() {
      super(Tuple.class, true);
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public int compare(WritableComparable a, WritableComparable b) {
      int ret;
      Tuple k1 = (Tuple) a;
      Tuple k2 = (Tuple) b;

      ret = ((BooleanWritable) (k1.get(1))).compareTo((BooleanWritable) (k2.get(1)));
      if (ret != 0) {
        return ret;
      }

      // 同分组, 需要按join key来排序, reduce再判断前面是不是join key 对应的记录
      return ((Text) (k1.get(2))).compareTo((Text) (k2.get(2)));
    }
  }

  /**
   * Groups by the flag alone, so all right rows reaching a reducer arrive in one reduce call and
   * all left rows in the next.
   */
  public static class NonEqualJoinGrouper extends WritableComparator {

    public NonEqualJoinGrouper() {
      super(Tuple.class, true);
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public int compare(WritableComparable a, WritableComparable b) {
      Tuple t1 = (Tuple) a;
      Tuple t2 = (Tuple) b;
      return ((BooleanWritable) t1.get(1)).compareTo((BooleanWritable) t2.get(1));
    }
  }

  public static class NonEqualJoinMapper extends Mapper<Tuple, Tuple> {
    private Tuple outputKey;
    private Tuple outputValue;
    private int keyIndex;
    private boolean isLeft;
    private ArrayList<Integer> indexes;

    public NonEqualJoinMapper() {
      outputKey = new Tuple(3);
      outputValue = new Tuple();
      keyIndex = 0;
    }

    @Override
    public void setup(MapContext<Tuple, Tuple> context)
        throws IOException {
      Configuration conf = context.getConfiguration();

      // 表名
      String leftTableName = conf.get("join.left.table.name");
      System.out.println("left table: " + leftTableName);

      // 分布式cache信息, 用于计算 left inner 和 right inner分区, 用于剪枝
      String metaTableName = conf.get("join.meta.resource");
      System.out.println("meta resource: " + metaTableName);
      // Meta rows whose table name matches the left table, ignoring case, go to leftMeta and all
      // others to rightMeta; TreeMap keeps both ordered by partition index, which the
      // task-to-partition walks below rely on.
      Iterable<Record> metaRecords = context.readCacheTable(metaTableName);

      Map<Long, Long> leftMeta = new TreeMap<Long, Long>();
      Map<Long, Long> rightMeta = new TreeMap<Long, Long>();
      for (Record r : metaRecords) {
        if (r.get(0).toString().equalsIgnoreCase(leftTableName)) {
          leftMeta.put(((LongWritable) r.get(1)).get(), ((LongWritable) r.get(2)).get());
        } else {
          rightMeta.put(((LongWritable) r.get(1)).get(), ((LongWritable) r.get(2)).get());
        }
      }
      // Partition indexes serve directly as matrix coordinates, so both tables need the same
      // count, numbered 0 to size - 1.
      if (leftMeta.size() != rightMeta.size()) {
        throw new IOException("meta of left table and right table is inconsistent");
      }

      // index matrix for Merge
      int[][] indexMatrix = new int[leftMeta.size()][rightMeta.size()];
      // Numbers each pair (left, right) with left <= right in row order, skipping empty left
      // partitions, whose rows get -1; pairs with an empty right partition get -1. With three
      // non-empty partitions per side: (0,0)=0, (0,1)=1, (0,2)=2, (1,1)=3, (1,2)=4, (2,2)=5.
      int index = 0;
      for (Map.Entry<Long, Long> leftEntry : leftMeta.entrySet()) {
        if (leftEntry.getValue() <= 0) {
          Arrays.fill(indexMatrix[leftEntry.getKey().intValue()], -1);
          continue;
        }

        long leftIdx = leftEntry.getKey();
        for (Map.Entry<Long, Long> rightEntry : rightMeta.entrySet()) {
          long rightIdx = rightEntry.getKey();

          // 只需要上三角
          if (leftIdx <= rightIdx) {
            // 关联的
            if (rightEntry.getValue() > 0) {
              indexMatrix[(int) leftIdx][(int) rightIdx] = index++;
            } else {
              indexMatrix[(int) leftIdx][(int) rightIdx] = -1;
            }
          }
        }
      }

      // 判断左右子表
      isLeft = context.getInputTableInfo().getTableName().equals(leftTableName);

      // Tasks reading the left table are expected to hold ids 0 to n - 1, one per non-empty left
      // partition, and right-table tasks the ids after them; isLeft, taken just above from the
      // input table name, picks which walk runs.
      int instanceId = context.getTaskAttemptID().getTaskId();
      System.out.println(instanceId + ":" + isLeft);

      // 根据分区序号, 推断应该连接的分区
      indexes = new ArrayList<Integer>();
      int outerIdx = 0;
      if (isLeft) {
        keyIndex = conf.getInt("join.left.key.index", 0);
        if (true) {
          System.out.println("left key index: " + keyIndex);
        }

        // Takes the k-th non-empty left partition for task id k: with partition sizes 5, 0, 7,
        // task 1 skips partition 1 and gets partition 2.
        for (Map.Entry<Long, Long> leftEntry : leftMeta.entrySet()) {
          if (leftEntry.getValue() <= 0) {
            continue;
          }

          if (instanceId-- == 0) { // 0基
            outerIdx = leftEntry.getKey().intValue();
            break;
          }
        }

        if (true) {
          System.out.println("left instIdx: " + outerIdx);
        }

        // A left partition uses its matrix row from the diagonal rightwards; with three non-empty
        // partitions per side, left partition 1 gets pair indexes 3 and 4.
        for (int i = outerIdx; i < rightMeta.size(); i++) {
          if (indexMatrix[outerIdx][i] != -1) {
            indexes.add(indexMatrix[outerIdx][i]);
          }
        }

      } else {
        keyIndex = conf.getInt("join.right.key.index", 0);

        // 计算left域的instance
        int leftInstanceCount = 0;
        for (Map.Entry<Long, Long> entry : leftMeta.entrySet()) {
          if (entry.getValue() > 0) {
            leftInstanceCount++;
          }
        }

        // 可以得到instance序号
        instanceId -= leftInstanceCount;

        // instanceId is now the position among right-table tasks; with three non-empty left
        // partitions, task 4 becomes 1 and, with no empty right partitions, reads right partition
        // 1.
        for (Map.Entry<Long, Long> entry : rightMeta.entrySet()) {
          if (entry.getValue() <= 0) {
            continue;
          }
          if (instanceId-- == 0) { // 0基
            outerIdx = entry.getKey().intValue();
            break;
          }
        }

        if (true) {
          System.out.println("right instIdx" + outerIdx);
        }

        // A right partition uses its matrix column from the top down to the diagonal, so right
        // partition 1 gets pair indexes 1 and 3.
        for (int i = 0; i <= outerIdx; i++) {
          if (indexMatrix[i][outerIdx] != -1) {
            indexes.add(indexMatrix[i][outerIdx]);
          }
        }
      }
    }

    @Override
    public void map(LongWritable recordNum, Record record, MapContext<Tuple, Tuple> context)
        throws IOException {
      if (true) {
        System.out.println("---" + record.toString());
      }
      // Emits the full row once per pair index, so it reaches every reducer whose pair includes
      // its partition; the join key is carried as text whatever its column type.
      for (int idx : indexes) {
        outputKey.set(0, new LongWritable(idx));
        outputKey.set(1, new BooleanWritable(isLeft));
        outputKey.set(2, new Text(record.get(keyIndex).toString()));
        outputValue.set(record.getAll());
        context.write(outputKey, outputValue);
        if (true) {
          System.out.println(outputKey.toString() + ":" + outputValue.toString());
        }
      }
    }
  }

  /**
   * Buffers the right side: right holds each right row's key string, rights a copy of the row, and
   * rightIdx its position in rights, so entry i of each list describes the same row.
   */
  public static class NonEqualJoinReducer extends Reducer<Tuple, Tuple> {
    private Record outputRecord;
    private ArrayList<String> right;
    private ArrayList<Integer> rightIdx;
    private ArrayList<Tuple> rights;
    private int left_index;
    private int right_index;

    private DataOutputBuffer dob = new DataOutputBuffer();
    private DataInputBuffer dib = new DataInputBuffer();

    private int instanceId;

    public NonEqualJoinReducer() {
      this.right = new ArrayList<String>();
      this.rightIdx = new ArrayList<Integer>();
      this.rights = new ArrayList<Tuple>();
    }

    @Override
    public void setup(ReduceContext<Tuple, Tuple> context)
        throws IOException {
      outputRecord = context.createOutputRecord();

      Configuration job = context.getConfiguration();
      left_index = job.getInt("join.left.key.index", 0);
      right_index = job.getInt("join.right.key.index", 0);

      instanceId = context.getTaskAttemptID().getTaskId();
      if (true) {
        System.out.println("instance id: " + instanceId);
      }
    }

    @Override
    public void reduce(Tuple key, Iterable<Tuple> values,
                       ReduceContext<Tuple, Tuple> context) throws IOException {
      if (((BooleanWritable) key.get(1)).get() == false) {
        // right records
        for (Tuple value : values) {
          right.add(value.get(right_index).toString());
          rightIdx.add(rights.size());
          // Writing the value to dob and reading it back through dib gives a new Tuple, so the
          // buffered row is a separate object from the one the iterator hands out.
          dob.reset();
          value.write(dob);
          dib.reset(dob.getData(), dob.getLength());
          Tuple temp = new Tuple();
          temp.readFields(dib);
          rights.add(temp);
        }

        // debug
        for (int i = 0; i < rights.size(); i++) {
          System.out.println(right.get(i));
          System.out.println(rightIdx.get(i));
          System.out.println(rights.get(i));
        }

      } else {
        // left record
        for (Tuple value : values) {
          System.out.println("-----------------------------------------------");
          System.out.println(value.toString());
          // linear search in memory
          int idx = -1;
          String lk = value.get(left_index).toString();
          // Scans for the first right key at or above the left key, comparing strings: with right
          // keys "b", "d", "f", left key "c" stops at position 1 and joins with "d" and "f"; key
          // "g" finds none and the row is skipped.
          for (int i = 0; i < right.size(); i++) {
            if (right.get(i).compareTo(lk) >= 0) {
              // find the first right key which >= left key
              idx = i;
              break;
            }
          }

          if (idx == -1) {
            continue;
          }

          idx = rightIdx.get(idx); // left key in right records
          System.out.println("idx: " + idx);
          // merge two records
          for (int i = 0; i < value.size(); i++) {
            // Left columns fill the first value.size() fields; each right row below is copied
            // after them, overwriting only that tail.
            outputRecord.set(i, value.get(i));
          }

          for (int i = idx; i < rights.size(); i++) {
            Tuple temp = rights.get(i);
            System.out.println(temp.toString());
            System.out.println(value.size() + ":" + temp.size());
            for (int j = 0; j < temp.size(); j++) {
              outputRecord.set(j + value.size(), temp.get(j));
            }

            System.out.println(outputRecord.toString());
            context.write(outputRecord);
          }
        }
      }
    }
  }

  /**
   * Builds the job from the classes above, passing the left table name and the meta cache resource
   * name through the configuration. The key index settings are not set here, so mapper and reducer
   * use column 0 unless the caller sets them.
   */
  public JobConf configure(int reduceNum, String leftTbl, String rightTbl,
                           String cname, String outTbl) throws IOException {
    JobConf job = new JobConf();
    job.setMapperClass(NonEqualJoinMapper.class);
    job.setMapOutputKeyClass(Tuple.class);
    job.setMapOutputValueClass(Tuple.class);
    job.setPartitionerClass(NonEqualJoinPartitioner.class);
    job.setOutputKeyComparatorClass(NonEqualJoinSorter.class);
    job.setOutputValueGroupingComparator(NonEqualJoinGrouper.class);
    job.setReducerClass(NonEqualJoinReducer.class);
    job.addCacheResources(cname);

    job.set("join.left.table.name", leftTbl);
    job.set("join.meta.resource", cname);

    job.setNumReduceTasks(reduceNum);
    job.setInputSplitMode(JobConf.SplitMode.SEQUENCE_SPLIT);

    TableInputFormat.addInput(new TableInfo(leftTbl), job);
    TableInputFormat.addInput(new TableInfo(rightTbl), job);
    TableOutputFormat.addOutput(new TableInfo(outTbl), job);

    return job;
  }
}
