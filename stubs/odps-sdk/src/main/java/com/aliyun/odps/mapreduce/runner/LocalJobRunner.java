/*
 * Local MapReduce host of the old API (the service's MapReduce runtime runs on its own machines and
 * can't be had). A job runs in this JVM over the warehouse stand-in: one map task per input table
 * or partition (or the configured number of empty tasks when input is allowed to be missing), each
 * with setup/map/cleanup and the combiner over its output; map output is partitioned by the job's
 * partitioner, sorted by the key comparator and grouped by the grouping comparator, and each reduce
 * task calls reduce per group. Output rows are written when the job succeeds, per output label.
 */
package com.aliyun.odps.mapreduce.runner;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.aliyun.odps.Column;
import com.aliyun.odps.FieldSchema;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.Record;
import com.aliyun.odps.Warehouse;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.OutputBlobWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.VolumeInputFormat;
import com.aliyun.odps.io.Writable;
import com.aliyun.odps.io.WritableUtils;
import com.aliyun.odps.io.serializer.Deserializer;
import com.aliyun.odps.io.serializer.Serialization;
import com.aliyun.odps.io.serializer.Serializer;
import com.aliyun.odps.mapreduce.CombineContext;
import com.aliyun.odps.mapreduce.Combiner;
import com.aliyun.odps.mapreduce.Counter;
import com.aliyun.odps.mapreduce.Counters;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.OdpsConf;
import com.aliyun.odps.mapreduce.Partitioner;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;
import com.aliyun.odps.mapreduce.TaskAttemptID;
import com.aliyun.odps.volume.FileSystem;

public final class LocalJobRunner {

  /** One job output: a table or partition, its label, and the rows written to it. */
  static final class Output {
    String project;
    String table;
    String partSpec;
    PartitionSpec part;
    String label;
    boolean overwrite;
    Column[] columns;
    final List<Object[]> rows = new ArrayList<>();
  }

  /** One map output pair. */
  static final class Pair {
    final Object key;
    final Object value;

    Pair(Object key, Object value) {
      this.key = key;
      this.value = value;
    }
  }

  private static final String JOB_COUNTER = "com.alibaba.alsario.wrapper.counter.JobCounter";

  private final JobConf job;
  private final String project;
  private final Counters counters = new Counters();
  private final Map<String, Output> outputs = new LinkedHashMap<>();
  private final List<LocalTables.Split> splits = new ArrayList<>();
  /** The mapper class name of each split; empty for the job's. */
  private final List<String> splitMappers = new ArrayList<>();
  private final int numReduce;
  private NetworkRunningJob running;

  private LocalJobRunner(JobConf job) throws IOException {
    this.job = job;
    this.project = OdpsConf.getInstance().getProjName();
    this.numReduce = job.getNumReduceTasks();
    String in = job.get(JobConf.INPUT_TABLES);
    if (in != null) {
      for (String line : in.split("\n")) {
        String[] f = line.split("\t", -1);
        String[] pt = LocalTables.qualify(null, project, f[0]);
        List<LocalTables.Split> s = LocalTables.readInput(pt[0], pt[1], new PartitionSpec(f[1]),
                                                          f[2].isEmpty() ? null : f[2].split(","));
        splits.addAll(s);
        splitMappers.addAll(java.util.Collections.nCopies(s.size(), f[3]));
      }
    } else if (!job.getAllowNoInput() && job.get("odps.mapred.input.volumes") == null) {
      throw new IOException("ODPS-0720001: No input table given for the job");
    }
    String out = job.get(JobConf.OUTPUT_TABLES);
    if (out != null) {
      for (String line : out.split("\n")) {
        String[] f = line.split("\t", -1);
        Output o = new Output();
        String[] pt = LocalTables.qualify(null, project, f[0]);
        o.project = pt[0];
        o.table = pt[1];
        o.partSpec = f[1];
        o.part = new PartitionSpec(f[1]);
        o.label = f[2];
        o.overwrite = Boolean.parseBoolean(f[3]);
        LocalTables.checkOutput(o.project, o.table, o.part);
        o.columns = LocalTables.outputColumns(o.project, o.table);
        if (outputs.put(o.label, o) != null) {
          throw new IOException("ODPS-0720001: Duplicate output label: " + o.label);
        }
      }
    }
  }

  /** Checks the job, then runs it in a thread of its own. */
  public static NetworkRunningJob submit(JobConf job) throws IOException {
    LocalConsole.apply(job, JobConf.CACHE_RESOURCES);
    LocalJobRunner r = new LocalJobRunner(job);
    r.running = new NetworkRunningJob(r.counters, r::run);
    r.running.start();
    return r.running;
  }

  private String run() throws Exception {
    int numMap = splits.isEmpty() ? Math.max(job.getNumMapTasks(), 1) : splits.size();
    List<List<Pair>> partitions = new ArrayList<>();
    for (int i = 0; i < numReduce; i++) {
      partitions.add(new ArrayList<>());
    }
    Partitioner partitioner = null;
    if (job.getPartitionerClass() != null) {
      partitioner = WritableUtils.newInstance(job.getPartitionerClass());
      partitioner.configure(job);
    }
    Comparator<Object> sort = job.getOutputKeyComparator()::compare;
    long inputRecords = 0;
    for (int t = 0; t < numMap; t++) {
      LocalTables.Split split = splits.isEmpty() ? null : splits.get(t);
      Context ctx = new Context("m", t, split);
      Class<?> mc = split == null || splitMappers.get(t).isEmpty() ? job.getMapperClass()
          : Class.forName(splitMappers.get(t), true, Thread.currentThread().getContextClassLoader());
      Mapper mapper = (Mapper) WritableUtils.newInstance(mc);
      mapper.run(ctx);
      inputRecords += ctx.recordNum;
      List<Pair> mapOut = ctx.pairs;
      if (numReduce > 0 && job.getCombinerClass() != null) {
        mapOut.sort((a, b) -> sort.compare(a.key, b.key));
        Context cc = new Context("c", t, null);
        cc.groups(mapOut, sort);
        Combiner combiner = WritableUtils.newInstance(job.getCombinerClass());
        combiner.run(cc);
        mapOut = cc.pairs;
      }
      for (Pair p : mapOut) {
        int r = partitioner == null ? (p.key.hashCode() & Integer.MAX_VALUE) % numReduce
            : partitioner.getPartition(p.key, p.value, numReduce);
        if (r < 0 || r >= numReduce) {
          throw new IOException("Illegal partition " + r + " for key " + p.key);
        }
        partitions.get(r).add(p);
      }
      running.mapProgress = (t + 1f) / numMap;
    }
    Comparator<Object> group = job.getOutputValueGroupingComparator()::compare;
    Class<? extends Reducer> rc = job.getReducerClass();
    // A job without a reducer class launches no reduce task; its map output is dropped.
    int numReduceRun = rc == null ? 0 : numReduce;
    for (int r = 0; r < numReduceRun; r++) {
      List<Pair> pairs = partitions.get(r);
      pairs.sort((a, b) -> sort.compare(a.key, b.key));
      Context ctx = new Context("r", r, null);
      ctx.groups(pairs, group);
      Reducer reducer = WritableUtils.newInstance(rc);
      reducer.run(ctx);
      partitions.set(r, null);
      running.reduceProgress = (r + 1f) / numReduce;
    }
    Set<String> truncated = new HashSet<>();
    StringBuilder summary = new StringBuilder("Inputs:\n");
    for (LocalTables.Split s : splits) {
      summary.append("\t").append(s.project).append('.').append(s.table)
          .append(s.partition.isEmpty() ? "" : "/" + s.partition.toString(false, false))
          .append(": ").append(s.rows.size()).append('\n');
    }
    String volumes = job.get("odps.mapred.output.volumes");
    for (String line : volumes == null ? new String[0] : volumes.split("\n")) {
      LocalTables.volume(project, volumes, line.split("\t", -1)[2], true);
    }
    summary.append("Outputs:\n");
    for (Output o : outputs.values()) {
      String where = o.project + "." + o.table + (o.partSpec.isEmpty() ? "" : "/" + o.partSpec);
      LocalTables.write(o.project, o.table, o.part, o.overwrite && truncated.add(where), o.rows);
      summary.append('\t').append(where).append(": ").append(o.rows.size()).append('\n');
    }
    counters.findCounter("ODPS_SDK_FRAMEWORK_COUNTER_GROUP", "map_input_records")
        .setValue(inputRecords);
    counters.findCounter(JOB_COUNTER, "TOTAL_LAUNCHED_MAPS").setValue(numMap);
    counters.findCounter(JOB_COUNTER, "TOTAL_LAUNCHED_REDUCES").setValue(numReduceRun);
    return summary.append(counters).toString();
  }

  /**
   * A copy of a map output key or value, made through its bytes: a Writable's own, else those of
   * the first serialization named in odps.mapred.io.serializations that accepts its class.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private Object copy(Object o) throws IOException {
    if (o instanceof Writable) {
      return WritableUtils.clone((Writable) o, job);
    }
    String names = job.get("odps.mapred.io.serializations", "");
    for (String name : names.split(",")) {
      if (o == null || name.trim().isEmpty()) {
        continue;
      }
      Serialization s;
      try {
        s = (Serialization) WritableUtils.newInstance(Class.forName(name.trim(), true,
            Thread.currentThread().getContextClassLoader()));
      } catch (ClassNotFoundException e) {
        throw new IOException("ODPS-0720001: Serialization class not found: " + name, e);
      }
      if (s.accept(o.getClass())) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Serializer ser = s.getSerializer(o.getClass());
        ser.open(bytes);
        ser.serialize(o);
        ser.close();
        Deserializer de = s.getDeserializer(o.getClass());
        de.open(new ByteArrayInputStream(bytes.toByteArray()));
        Object copy = de.deserialize(null);
        de.close();
        return copy;
      }
    }
    throw new IOException("ODPS-0720001: Map output " + (o == null ? "null" : o.getClass().getName())
                          + " is not a Writable and no serialization accepts it");
  }

  private Output output(String label) throws IOException {
    Output o = label == null ? null : outputs.get(label);
    if (o == null) {
      throw new IOException("ODPS-0720001: No output labeled " + label);
    }
    return o;
  }

  /** The context of one map, combine or reduce task. */
  @SuppressWarnings("rawtypes")
  private final class Context implements MapContext, ReduceContext, CombineContext {
    private final String kind;
    private final TaskAttemptID id;
    private final LocalTables.Split split;
    final List<Pair> pairs = new ArrayList<>();
    long recordNum;
    private Record current;
    private List<Pair> groupInput;
    private Comparator<Object> groupCmp;
    private int pos;
    private Object currentKey;
    private List<Object> currentValues;

    Context(String kind, int task, LocalTables.Split split) {
      this.kind = kind;
      this.id = new TaskAttemptID(kind, task, 0);
      this.split = split;
    }

    void groups(List<Pair> input, Comparator<Object> cmp) {
      this.groupInput = input;
      this.groupCmp = cmp;
    }

    public JobConf getConfiguration() {
      return job;
    }

    public TaskAttemptID getTaskAttemptID() {
      return id;
    }

    public Counter getCounter(Enum<?> name) {
      return counters.findCounter(name);
    }

    public Counter getCounter(String group, String name) {
      return counters.findCounter(group, name);
    }

    /**
     * The body is empty, so a call has no effect in this stub, unlike the service's runtime, where
     * a task calls progress to report that it is still alive during long work so that it is not
     * timed out.
     */
    public void progress() {
    }

    public int getNumMapTasks() {
      return splits.isEmpty() ? Math.max(job.getNumMapTasks(), 1) : splits.size();
    }

    public int getNumReduceTasks() {
      return numReduce;
    }

    public Class<? extends Mapper> getMapperClass() {
      return job.getMapperClass();
    }

    public Record createOutputRecord() throws IOException {
      return createOutputRecord(TableOutputFormat.DEFAULT_LABEL);
    }

    public Record createOutputRecord(String label) throws IOException {
      LocalRecord r = new LocalRecord(output(label).columns);
      r.label = label;
      return r;
    }

    public OutputBlobWritable createOutputBlobWritable() {
      return new OutputBlobWritable();
    }

    public TableInfo getOutputTableInfo() throws IOException {
      return getOutputTableInfo(TableOutputFormat.DEFAULT_LABEL);
    }

    public TableInfo getOutputTableInfo(String label) throws IOException {
      Output o = output(label);
      return new TableInfo(o.project, o.table, o.partSpec);
    }

    public TableInfo getInputTableInfo() {
      return split == null ? null
          : new TableInfo(split.table, split.partition.toString(false, false).replace(',', '/'));
    }

    public FieldSchema[] getInputFields() {
      return split == null ? new FieldSchema[0] : new LocalRecord(split.columns).getFields();
    }

    public boolean nextRecord() {
      if (split == null || recordNum >= split.rows.size()) {
        return false;
      }
      current = new LocalRecord(split.columns, split.rows.get((int) recordNum++));
      return true;
    }

    public Record getCurrentRecord() {
      return current;
    }

    public LongWritable getCurrentRecordNum() {
      return new LongWritable(recordNum);
    }

    public void write(Object key, Object value) throws IOException {
      if (numReduce == 0) {
        throw new IOException("ODPS-0720001: A map-only job writes records, not key/value pairs");
      }
      pairs.add(new Pair(copy(key), copy(value)));
    }

    public void write(Record record) throws IOException {
      write(record, TableOutputFormat.DEFAULT_LABEL);
    }

    public void write(Record record, String label) throws IOException {
      Output o = output(label);
      if (record == null) {
        throw new IOException("ODPS-0730001: Null record written to output " + o.label);
      }
      if (record instanceof LocalRecord && ((LocalRecord) record).label != null
          && !((LocalRecord) record).label.equals(label)) {
        throw new IOException("ODPS-0730001: Record of output " + ((LocalRecord) record).label
                              + " written to output " + o.label);
      }
      Writable[] values = record.getAll();
      if (values.length != o.columns.length) {
        throw new IOException("ODPS-0730001: Record of " + values.length + " columns written to "
                              + o.table + " of " + o.columns.length);
      }
      Object[] row = new Object[values.length];
      for (int i = 0; i < row.length; i++) {
        row[i] = LocalRecord.toStored(values[i], o.columns[i]);
      }
      synchronized (o) {
        o.rows.add(row);
      }
    }

    public boolean nextKey() {
      if (groupInput == null || pos >= groupInput.size()) {
        return false;
      }
      currentKey = groupInput.get(pos).key;
      currentValues = new ArrayList<>();
      while (pos < groupInput.size() && groupCmp.compare(currentKey, groupInput.get(pos).key) == 0) {
        currentValues.add(groupInput.get(pos++).value);
      }
      return true;
    }

    public Object getCurrentKey() {
      return currentKey;
    }

    public Iterable getValues() {
      return currentValues;
    }

    public FileSystem getInputVolumeFileSystem() throws IOException {
      return getInputVolumeFileSystem(VolumeInputFormat.DEFAULT_LABEL);
    }

    public FileSystem getInputVolumeFileSystem(String label) throws IOException {
      return LocalTables.volume(project, job.get("odps.mapred.input.volumes"), label, false);
    }

    public FileSystem getOutputVolumeFileSystem() throws IOException {
      return getOutputVolumeFileSystem(VolumeInputFormat.DEFAULT_LABEL);
    }

    public FileSystem getOutputVolumeFileSystem(String label) throws IOException {
      return LocalTables.volume(project, job.get("odps.mapred.output.volumes"), label, true);
    }

    private Path resource(String name) throws IOException {
      if (!Arrays.asList(job.getCacheResources()).contains(name)) {
        throw new IOException("ODPS-0720001: Resource " + name + " is not a resource of the job");
      }
      try {
        return Warehouse.resourceDir(project).resolve(name);
      } catch (OdpsException e) {
        throw new IOException(e.getMessage(), e);
      }
    }

    public byte[] readCacheFile(String name) throws IOException {
      return Files.readAllBytes(resource(name));
    }

    public BufferedInputStream readCacheFileAsStream(String name) throws IOException {
      return new BufferedInputStream(Files.newInputStream(resource(name)));
    }

    public Iterable<byte[]> readCacheArchive(String name) throws IOException {
      return readCacheArchive(name, "");
    }

    public Iterable<byte[]> readCacheArchive(String name, String relativePath) throws IOException {
      return LocalArchives.read(resource(name), relativePath);
    }

    public Iterable<BufferedInputStream> readCacheArchiveAsStream(String name) throws IOException {
      return readCacheArchiveAsStream(name, "");
    }

    public Iterable<BufferedInputStream> readCacheArchiveAsStream(String name, String relativePath)
        throws IOException {
      List<BufferedInputStream> list = new ArrayList<>();
      for (byte[] b : readCacheArchive(name, relativePath)) {
        list.add(new BufferedInputStream(new ByteArrayInputStream(b)));
      }
      return list;
    }

    /** A table resource: the resource file names "[project.]table[/partition]"; without one, the name is the table. */
    public TableInfo getCacheTableInfo(String name) throws IOException {
      Path p = resource(name);
      String spec = Files.isRegularFile(p)
          ? new String(Files.readAllBytes(p), StandardCharsets.UTF_8).trim() : name;
      int slash = spec.indexOf('/');
      return slash < 0 ? new TableInfo(spec) : new TableInfo(spec.substring(0, slash),
                                                             spec.substring(slash + 1));
    }

    public Iterable<Record> readCacheTable(String name) throws IOException {
      TableInfo info = getCacheTableInfo(name);
      String[] pt = LocalTables.qualify(null, project, info.getTableName());
      List<Record> records = new ArrayList<>();
      for (LocalTables.Split s : LocalTables.readInput(pt[0], pt[1],
                                                       new PartitionSpec(info.getPartSpec()), null)) {
        for (Object[] row : s.rows) {
          records.add(new LocalRecord(s.columns, row));
        }
      }
      return records;
    }
  }
}
