/*
 * Runs a word-count job over an input table in which every pluggable piece can be made to fail on
 * request: the key and value types, partitioner, sort and grouping comparators, mapper, combiner
 * and reducer each read a boolean configuration flag named after a TookPlace constant and throw a
 * RuntimeException when it is true. Data goes from the mapper, which emits each non-null column as
 * a Key with count 1, through the partitioner and the comparators to the combiner and reducer,
 * which sum the counts per key. The reducer writes (text, total) records. Key and Value read their
 * flags from a Configuration, so setConf must be called on them before any of their hooks run.
 * main turns on at most one flag, taken from its third argument.
 */
package com.zallavel;

import com.aliyun.odps.Record;
import com.aliyun.odps.conf.Configurable;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.io.DataInputBuffer;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.RawComparator;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableInputFormat;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Writable;
import com.aliyun.odps.io.WritableComparable;
import com.aliyun.odps.mapreduce.CombineContext;
import com.aliyun.odps.mapreduce.Combiner;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.Partitioner;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;
import com.aliyun.odps.util.ReflectionUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;

/**
 * TestUserCodeThrowException. 测试Map/Reduce等用户代码抛异常时，对整个作业的影响
 *
 */
public class TestUserCodeThrowException {

  /**
   * Each constant's toString() is the configuration key checked by the matching hook, so setting
   * "MAPPER_MAP" to true makes only the mapper's map hook throw.
   */
  public enum TookPlace {
    KEY_WRITE, KEY_READFIELDS, KEY_DEFINED, //key的异常
    KEY_COMPARE, VALUE_WRITE, VALUE_READFIELDS, VALUE_DEFINED, //value的异常
    PARTITIONER_CONFIGURE, PARTITIONER_GETPARITTION, //partitioner异常
    KEYCOMPARATOR_COMPARE, VALUEGROUPINGCOMPARATOR_COMPARE, //comparator异常
    MAPPER_SETUP, MAPPER_MAP, MAPPER_CLEANUP, //mapper异常
    COMBINER_SETUP, COMBINER_COMBINE, COMBINER_CLEANUP, //combiner异常
    REDUCER_SETUP, REDUCER_REDUCE, REDUCER_CLEANUP //reducer异常
  };

  /**
   * 自定义组合key类型.
   */
  public static class Key implements WritableComparable, Configurable {
    /**
     * Every flag check in this class reads this field, so it must be set through setConf before
     * defined, write, readFields or compareTo is called.
     */
    private Configuration conf;
    public Text realKey;

    public Key() {
      realKey = new Text();
    }

    /**
     * Has no effect on the data; it exists only as a place to fail, and
     * KeyPartitioner.getPartition calls it for each record.
     */
    public void defined() {
      if (conf.getBoolean(TookPlace.KEY_DEFINED.toString(), false)) {
        throw new RuntimeException("Exception in " + TookPlace.KEY_DEFINED);
      }
    }

    @Override
    public void write(DataOutput out) throws IOException {
      // The flag is checked before anything is serialized, so a failing write puts no key bytes on
      // the output.
      if (conf.getBoolean(TookPlace.KEY_WRITE.toString(), false)) {
        throw new RuntimeException("Exception in " + TookPlace.KEY_WRITE);
      }

      this.realKey.write(out);
    }

    @Override
    public void readFields(DataInput in) throws IOException {
      if (conf.getBoolean(TookPlace.KEY_READFIELDS.toString(), false)) {
        throw new RuntimeException("Exception in " + TookPlace.KEY_READFIELDS);
      }

      // A new Text is made on each read, so a Text taken from an earlier read is replaced rather
      // than overwritten in place.
      this.realKey = new Text();
      this.realKey.readFields(in);
    }

    @Override
    public void setConf(Configuration arg0) {
      conf = arg0;
    }

    @Override
    public Configuration getConf() {
      return conf;
    }

    @Override
    public int compareTo(Object o) {

      // After the flag check, keys order by their Text; the argument is cast to Key, so comparing
      // against another type throws ClassCastException.
      if (conf.getBoolean(TookPlace.KEY_COMPARE.toString(), false)) {
        throw new RuntimeException("Exception in " + TookPlace.KEY_COMPARE);
      }

      return this.realKey.compareTo(((Key) o).realKey);
    }
  }

  /**
   * 自定义Value类型.
   */
  public static class Value implements Writable, Configurable {
    private Configuration conf;

    /**
     * Holds the count carried with a key: 1 from the mapper, and partial sums from the combiner.
     */
    public LongWritable realValue;

    public Value() {
      realValue = new LongWritable();
    }

    /**
     * Wraps the given LongWritable as is, so the caller and this Value share one object.
     */
    public Value(LongWritable realValue) {
      this.realValue = realValue;
    }

    /**
     * Like Key.defined, this only raises the VALUE_DEFINED failure and is called from
     * getPartition.
     */
    public void defined() {
      if (conf.getBoolean(TookPlace.VALUE_DEFINED.toString(), false)) {
        throw new RuntimeException("Exception in " + TookPlace.VALUE_DEFINED);
      }
    }

    @Override
    public void write(DataOutput out) throws IOException {
      if (conf.getBoolean(TookPlace.VALUE_WRITE.toString(), false)) {
        throw new RuntimeException("Exception in " + TookPlace.VALUE_WRITE);
      }

      realValue.write(out);
    }

    @Override
    public void readFields(DataInput in) throws IOException {
      if (conf.getBoolean(TookPlace.VALUE_READFIELDS.toString(), false)) {
        throw new RuntimeException("Exception in " + TookPlace.VALUE_READFIELDS);
      }

      // Reads into a new LongWritable, so an object passed to the constructor is not changed by
      // deserialization.
      realValue = new LongWritable();
      realValue.readFields(in);
    }

    @Override
    public void setConf(Configuration arg0) {
      conf = arg0;
    }

    @Override
    public Configuration getConf() {
      return conf;
    }
  }

  /**
   * 按参数key分区
   */
  public static class KeyPartitioner extends Partitioner<Key, Value> {

    /**
     * Stored only by configure, and getPartition reads it, so configure must run before any
     * partitioning.
     */
    private Configuration conf;

    @Override
    public void configure(JobConf job) {
      // The flag is checked before conf is stored, so a failing configure leaves conf null.
      if (job.getBoolean(TookPlace.PARTITIONER_CONFIGURE.toString(), false)) {
        throw new RuntimeException("Exception in " + TookPlace.PARTITIONER_CONFIGURE);
      }

      conf = job;
    }

    @Override
    public int getPartition(Key key, Value value, int numPartitions) {

      if (conf.getBoolean(TookPlace.PARTITIONER_GETPARITTION.toString(), false)) {
        throw new RuntimeException("Exception in " + TookPlace.PARTITIONER_GETPARITTION);
      }

      // These calls give the KEY_DEFINED and VALUE_DEFINED flags a place to fail during
      // partitioning.
      key.defined();
      value.defined();

      // Masking clears the sign bit so the remainder is never negative: a hash of -7 becomes
      // 2147483641, and with 4 partitions it goes to partition 1. A numPartitions of 0 throws
      // ArithmeticException.
      return (key.realKey.hashCode() & Integer.MAX_VALUE) % numPartitions;
    }
  }

  /**
   * 排序比较器, 所有的字母都按照从小到大排序
   */
  public static class KeyComparator implements RawComparator, Configurable {
    private Configuration conf;
    /**
     * The buffer and the two keys are reused on every raw compare; each key is created on the
     * first call and refilled after that.
     */
    private final DataInputBuffer buffer = new DataInputBuffer();
    private WritableComparable key1;
    private WritableComparable key2;

    /**
     * The Key is built with this comparator's configuration, which the Key's own flag checks read.
     */
    public Key newKey() {
      return ReflectionUtils.newInstance(Key.class, conf);
    }

    @Override
    public int compare(byte[] item1, int offset1, int length1,
        byte[] item2, int offset2, int length2) {
      try {
        // Each byte range is deserialized with Key.readFields, so the KEY_READFIELDS flag can fail
        // here too. IOException is wrapped because this method cannot throw checked exceptions.
        buffer.reset(item1, offset1, length1);
        if (key1 == null) {
          key1 = newKey();
        }
        key1.readFields(buffer);

        buffer.reset(item2, offset2, length2);
        if (key2 == null) {
          key2 = newKey();
        }
        key2.readFields(buffer);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }

      // Delegating here means the KEYCOMPARATOR_COMPARE flag is checked for raw byte comparisons
      // as well as object ones.
      return compare(key1, key2);
    }

    @SuppressWarnings({"unchecked"})
    public int compare(WritableComparable w1, WritableComparable w2) {

      if (conf.getBoolean(TookPlace.KEYCOMPARATOR_COMPARE.toString(), false)) {
        throw new RuntimeException("Exception in " + TookPlace.KEYCOMPARATOR_COMPARE);
      }

      // The ordering comes from Key.compareTo, so an enabled KEY_COMPARE flag also fails during
      // sorting.
      return ((Key) w1).compareTo((Key) w2);
    }

    public final int compare(Object o1, Object o2) {
      return compare((WritableComparable) o1, (WritableComparable) o2);
    }

    @Override
    public void setConf(Configuration arg0) {
      conf = arg0;
    }

    @Override
    public Configuration getConf() {
      return conf;
    }
  }

  /**
   * 分组比较器, 所有字母都按照从小到大分组
   */
  public static class ValueGroupingComparator implements RawComparator, Configurable {
    /**
     * Same structure as KeyComparator but with its own flag; because both compare realKey in the
     * same way, one reduce group holds exactly the keys with equal text.
     */
    private Configuration conf;
    private final DataInputBuffer buffer = new DataInputBuffer();
    private WritableComparable key1;
    private WritableComparable key2;

    public Key newKey() {
      return ReflectionUtils.newInstance(Key.class, conf);
    }

    @Override
    public int compare(byte[] item1, int offset1, int length1,
        byte[] item2, int offset2, int length2) {
      try {
        buffer.reset(item1, offset1, length1);
        if (key1 == null) {
          key1 = newKey();
        }
        key1.readFields(buffer);

        buffer.reset(item2, offset2, length2);
        if (key2 == null) {
          key2 = newKey();
        }
        key2.readFields(buffer);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }

      return compare(key1, key2);
    }

    @SuppressWarnings({"unchecked"})
    public int compare(WritableComparable w1, WritableComparable w2) {

      // Only this flag separates grouping failures from sort failures, since the comparison itself
      // is the same.
      if (conf.getBoolean(TookPlace.VALUEGROUPINGCOMPARATOR_COMPARE.toString(), false)) {
        throw new RuntimeException("Exception in " + TookPlace.VALUEGROUPINGCOMPARATOR_COMPARE);
      }

    return ((Key) w1).compareTo((Key) w2);
  }

  public final int compare(Object o1, Object o2) {
    return compare((WritableComparable) o1, (WritableComparable) o2);
  }

  @Override
  public void setConf(Configuration conf) {
    this.conf = conf;
  }

  @Override
  public Configuration getConf() {
    return this.conf;
  }
}

/**
 * 自定义Mapper
 */
public static class TokenizerMapper extends Mapper<Key, Value> {

  /**
   * The static field is shared by all mapper instances, and each setup call gives it the current
   * configuration.
   */
  private static final Value one = new Value(new LongWritable(1));
  /**
   * One Key is reused: its text is reset for every column before it is written.
   */
  private Key word = new Key();

  @Override
  public void setup(MapContext<Key, Value> context) {
    if (context.getConfiguration().getBoolean(TookPlace.MAPPER_SETUP.toString(), false)) {
      throw new RuntimeException("Exception in " + TookPlace.MAPPER_SETUP);
    }

    // Both objects need a configuration because their write hooks check flags when the context
    // serializes them.
    one.setConf(context.getConfiguration());
    word.setConf(context.getConfiguration());
  }

  public void map(LongWritable recordNumber, Record record, MapContext<Key, Value> context)
      throws IOException, InterruptedException {

    for (int i = 0; i < record.size(); i++) {
      // Every non-null column of the record becomes its own key with count 1. Null columns are
      // skipped.
      if (record.get(i) == null) {
        continue;
      }
      // Example: a row ("a", null, "a") sets the text to "a" twice and emits ("a", 1) twice.
      word.realKey.set(record.get(i).toString());
      context.write(word, one);
    }

    // The flag is checked only after the loop, so all records of the row are written before the
    // map fails.
    if (context.getConfiguration().getBoolean(TookPlace.MAPPER_MAP.toString(), false)) {
      throw new RuntimeException("Exception in " + TookPlace.MAPPER_MAP);
    }
  }

  @Override
  public void cleanup(MapContext<Key, Value> context) {
    if (context.getConfiguration().getBoolean(TookPlace.MAPPER_CLEANUP.toString(), false)) {
      throw new RuntimeException("Exception in " + TookPlace.MAPPER_CLEANUP);
    }
  }
}

/**
 * 自定义Combiner
 */
public static class SumCombiner extends Combiner<Key, Value> {

  /**
   * One Value is reused for every key; setup must give it a configuration before combine writes
   * it.
   */
  private Value result = new Value(new LongWritable());

  @Override
  public void setup(CombineContext<Key, Value> context) {
    if (context.getConfiguration().getBoolean(TookPlace.COMBINER_SETUP.toString(), false)) {
      throw new RuntimeException("Exception in " + TookPlace.COMBINER_SETUP);
    }

    result.setConf(context.getConfiguration());
  }

  @Override
  protected void combine(Key key, Iterable<Value> values, CombineContext<Key, Value> context)
      throws IOException, InterruptedException {

    // Adds the counts for one key: values 1, 1 and 2 give 3 groups merged into a single value of
    // 4.
    int sum = 0;
    for (Value val : values) {
      sum += val.realValue.get();
    }

    result.realValue.set(sum);

    // The partial sum is written before the flag check, so output for this key exists even when
    // combine then throws.
    context.write(key, result);

    if (context.getConfiguration().getBoolean(TookPlace.COMBINER_COMBINE.toString(), false)) {
      throw new RuntimeException("Exception in " + TookPlace.COMBINER_COMBINE);
    }
  }

  @Override
  public void cleanup(CombineContext<Key, Value> context) {
    if (context.getConfiguration().getBoolean(TookPlace.COMBINER_CLEANUP.toString(), false)) {
      throw new RuntimeException("Exception in " + TookPlace.COMBINER_CLEANUP);
    }
  }
}

/**
 * 自定义Reducer
 */
public static class SumReducer extends Reducer<Key, Value> {

  /**
   * The field holds the total written to the record; the local sum in reduce shadows it while
   * counting.
   */
  private LongWritable sum = new LongWritable();

  private Record result = null;

  @Override
  protected void setup(ReduceContext<Key, Value> context) throws IOException, InterruptedException {
    // The output record is created before the flag check and is then reused for every key.
    result = context.createOutputRecord();

    if (context.getConfiguration().getBoolean(TookPlace.REDUCER_SETUP.toString(), false)) {
      throw new RuntimeException("Exception in " + TookPlace.REDUCER_SETUP);
    }
  }

  @Override
  public void reduce(Key key, Iterable<Value> values, ReduceContext<Key, Value> context)
      throws IOException, InterruptedException {

    int sum = 0;
    for (Value val : values) {
      sum += val.realValue.get();
    }

    this.sum.set(sum);
    // Column 0 gets the key text and column 1 the total, so the output table's first two columns
    // must accept these types.
    result.set(0, key.realKey);
    result.set(1, this.sum);
    context.write(result);

    // As in the mapper and combiner, the record is written before the failure is raised.
    if (context.getConfiguration().getBoolean(TookPlace.REDUCER_REDUCE.toString(), false)) {
      throw new RuntimeException("Exception in " + TookPlace.REDUCER_REDUCE);
    }
  }

  @Override
  public void cleanup(ReduceContext<Key, Value> context) {
    if (context.getConfiguration().getBoolean(TookPlace.REDUCER_CLEANUP.toString(), false)) {
      throw new RuntimeException("Exception in " + TookPlace.REDUCER_CLEANUP);
    }
  }
}

/**
 * defined a MapReduce job
 */
public static void main(String[] args) throws Exception {

  // Only the two table names are required; the third argument is optional.
  if (args.length < 2) {
    System.err.println("Usage: x <in_table> <out_table> <class_method>");
    System.exit(1);
  }

  JobConf job = new JobConf();
  job.setMapperClass(TokenizerMapper.class);
  job.setCombinerClass(SumCombiner.class);
  job.setReducerClass(SumReducer.class);
  job.setPartitionerClass(KeyPartitioner.class);
  job.setOutputKeyComparatorClass(KeyComparator.class);
  job.setOutputValueGroupingComparator(ValueGroupingComparator.class);

  job.setMapOutputKeyClass(Key.class);
  job.setMapOutputValueClass(Value.class);

  if (args.length > 2) {
    // The argument is used as the flag name, so "REDUCER_CLEANUP" makes only the reducer's cleanup
    // throw; a name that matches no TookPlace constant triggers none of the hooks here.
    job.setBoolean(args[2], true);
  }

  // Reads from the first table and writes to the second, then submits the job with the settings
  // above.
  TableInputFormat.addInput(new TableInfo(args[0]), job);
  TableOutputFormat.addOutput(new TableInfo(args[1]), job);
  JobClient.runJob(job);
}
}
