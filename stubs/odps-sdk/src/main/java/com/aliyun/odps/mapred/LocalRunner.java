/*
 * Local MapReduce host of the service SDK's API (the service's MapReduce runtime runs on its own
 * machines and can't be had). A job, or a pipeline of a mapper and reducers, runs in this JVM over
 * the warehouse stand-in: one map task per input table or partition, setup/map/cleanup, the
 * combiner over each map task's output; each next node's tasks get the previous node's output
 * partitioned by its partition columns (or partitioner), sorted by its sort columns and orders and
 * grouped by its grouping columns, and call reduce per group. The last node writes the job
 * outputs, per label, when the job succeeds.
 */
package com.aliyun.odps.mapred;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.aliyun.odps.Column;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.Warehouse;
import com.aliyun.odps.counter.Counter;
import com.aliyun.odps.counter.Counters;
import com.aliyun.odps.data.ArrayRecord;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.TableInfo;
import com.aliyun.odps.io.WritableUtils;
import com.aliyun.odps.mapred.conf.JobConf;
import com.aliyun.odps.mapred.conf.JobConf.SortOrder;
import com.aliyun.odps.mapred.conf.SessionState;
import com.aliyun.odps.data.VolumeInfo;
import com.aliyun.odps.mapred.utils.InputUtils;
import com.aliyun.odps.mapred.utils.OutputUtils;
import com.aliyun.odps.volume.FileSystem;
import com.aliyun.odps.mapreduce.runner.LocalTables;
import com.aliyun.odps.pipeline.Pipeline;
import com.aliyun.odps.pipeline.Pipeline.TransformNode;

final class LocalRunner {

  private static final class Output {
    String project;
    String table;
    PartitionSpec part;
    String label;
    boolean overwrite;
    Column[] columns;
    final List<Object[]> rows = new ArrayList<>();
  }

  private static final class Pair {
    final Record key;
    final Record value;

    Pair(Record key, Record value) {
      this.key = key;
      this.value = value;
    }
  }

  private final JobConf job;
  private final String project;
  private final Counters counters = new Counters();
  private final Map<String, Output> outputs = new LinkedHashMap<>();
  private final List<LocalTables.Split> splits = new ArrayList<>();
  private final List<String> splitLabels = new ArrayList<>();
  private final List<TransformNode> nodes;
  /** True when the nodes come from the job's own settings, not a pipeline. */
  private final boolean fromConf;
  private LocalRunningJob running;

  private LocalRunner(JobConf job) throws IOException {
    this.job = job;
    this.project = SessionState.get().getOdps().getDefaultProject();
    String in = job.get(JobConf.INPUT_TABLES);
    if (in != null) {
      for (String line : in.split("\n")) {
        String[] f = line.split("\t", -1);
        String[] pt = LocalTables.qualify(null, project, f[0]);
        List<LocalTables.Split> s = LocalTables.readInput(pt[0], pt[1], new PartitionSpec(f[1]),
                                                          f[2].isEmpty() ? null : f[2].split(","));
        splits.addAll(s);
        splitLabels.addAll(java.util.Collections.nCopies(s.size(), f[3]));
      }
    }
    String out = job.get(JobConf.OUTPUT_TABLES);
    if (out != null) {
      for (String line : out.split("\n")) {
        String[] f = line.split("\t", -1);
        Output o = new Output();
        String[] pt = LocalTables.qualify(null, project, f[0]);
        o.project = pt[0];
        o.table = pt[1];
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
    Pipeline pipeline = job instanceof Job ? ((Job) job).getPipeline() : null;
    fromConf = pipeline == null;
    if (pipeline == null) {
      if (job.getMapperClass() == null) {
        throw new IOException("ODPS-0720001: No mapper class set for the job");
      }
      Pipeline.Builder b = Pipeline.builder().addMapper(job.getMapperClass());
      if (job.getNumReduceTasks() > 0) {
        if (job.getMapOutputKeySchema() == null || job.getMapOutputValueSchema() == null) {
          throw new IOException("ODPS-0720001: Map output key and value schemas not set");
        }
        b.setOutputKeySchema(job.getMapOutputKeySchema())
            .setOutputValueSchema(job.getMapOutputValueSchema())
            .setPartitionColumns(job.getPartitionColumns())
            .setOutputKeySortColumns(job.getOutputKeySortColumns())
            .addReducer(job.getReducerClass() == null ? ReducerBase.class : job.getReducerClass())
            .setNumTasks(job.getNumReduceTasks());
      }
      pipeline = b.createPipeline();
    }
    nodes = pipeline.getNodes();
  }

  static RunningJob submit(JobConf job) throws OdpsException {
    LocalRunner r;
    try {
      r = new LocalRunner(job instanceof Job ? job : new JobConf(job));
    } catch (IOException e) {
      throw new OdpsException(e.getMessage(), e);
    }
    r.running = new LocalRunningJob(r.counters, r::run);
    r.running.start();
    return r.running;
  }

  private String run() throws Exception {
    List<Pair> pairs = new ArrayList<>();
    // There is one map task per input table or partition, or a single task with no input when the
    // job has none. The job's map task count and split size are not read here.
    int numMap = Math.max(splits.size(), 1);
    TransformNode first = nodes.get(0);
    for (int t = 0; t < numMap; t++) {
      LocalTables.Split split = splits.isEmpty() ? null : splits.get(t);
      Context ctx = new Context(0, new TaskId("M1", t), split, splits.isEmpty() ? null
                                                                             : splitLabels.get(t));
      Mapper mapper = (Mapper) WritableUtils.newInstance(first.getTransformClass());
      mapper.setup(ctx);
      if (split != null) {
        long n = 0;
        for (Object[] row : split.rows) {
          mapper.map(n++, new ArrayRecord(split.columns, row.clone()), ctx);
        }
      }
      mapper.cleanup(ctx);
      List<Pair> mapOut = ctx.pairs;
      if (nodes.size() > 1 && job.getCombinerClass() != null) {
        mapOut.sort(sorter(first));
        Context cc = new Context(0, ctx.id, null, null);
        reduce(WritableUtils.newInstance(job.getCombinerClass()), mapOut, grouper(first), cc);
        mapOut = cc.pairs;
      }
      pairs.addAll(mapOut);
      running.mapProgress = (t + 1f) / numMap;
    }
    for (int i = 1; i < nodes.size(); i++) {
      TransformNode prev = nodes.get(i - 1);
      TransformNode node = nodes.get(i);
      int numTasks = node.getNumTasks() >= 0 ? node.getNumTasks() : 1;
      List<List<Pair>> parts = new ArrayList<>();
      for (int r = 0; r < numTasks; r++) {
        parts.add(new ArrayList<>());
      }
      Partitioner partitioner = null;
      if (fromConf && job.getPartitionerClass() != null) {
        partitioner = WritableUtils.newInstance(job.getPartitionerClass());
        partitioner.configure(job);
      }
      String[] partCols = orKey(prev.getPartitionColumns(), prev);
      for (Pair p : pairs) {
        int r = partitioner != null ? partitioner.getPartition(p.key, p.value, numTasks)
            : (Arrays.hashCode(values(p.key, partCols)) & Integer.MAX_VALUE) % numTasks;
        if (r < 0 || r >= numTasks) {
          throw new IOException("Illegal partition " + r + " for key " + Arrays.toString(
              p.key.toArray()));
        }
        parts.get(r).add(p);
      }
      pairs = new ArrayList<>();
      for (int r = 0; r < numTasks; r++) {
        List<Pair> input = parts.get(r);
        input.sort(sorter(prev));
        Context ctx = new Context(i, new TaskId("R" + (i + 1), r), null, null);
        reduce((Reducer) WritableUtils.newInstance(node.getTransformClass()), input, grouper(prev),
               ctx);
        pairs.addAll(ctx.pairs);
        parts.set(r, null);
      }
      running.reduceProgress = (float) i / (nodes.size() - 1);
    }
    Set<String> truncated = new HashSet<>();
    StringBuilder summary = new StringBuilder("Outputs:\n");
    for (Output o : outputs.values()) {
      String where = o.project + "." + o.table + (o.part.isEmpty() ? "" : "/" + o.part);
      LocalTables.write(o.project, o.table, o.part, o.overwrite && truncated.add(where), o.rows);
      summary.append('\t').append(where).append(": ").append(o.rows.size()).append('\n');
    }
    return summary.append(counters).toString();
  }

  /** setup, reduce per group of the sorted input, cleanup. */
  private static void reduce(Reducer reducer, List<Pair> input, Comparator<Pair> group,
                             Context ctx) throws IOException {
    reducer.setup(ctx);
    int pos = 0;
    while (pos < input.size()) {
      int start = pos;
      while (pos < input.size() && group.compare(input.get(start), input.get(pos)) == 0) {
        pos++;
      }
      List<Record> values = new ArrayList<>();
      for (Pair p : input.subList(start, pos)) {
        values.add(p.value);
      }
      reducer.reduce(input.get(start).key, values.iterator(), ctx);
    }
    reducer.cleanup(ctx);
  }

  private static Object[] values(Record r, String[] cols) {
    Object[] v = new Object[cols.length];
    for (int i = 0; i < cols.length; i++) {
      v[i] = r.get(cols[i]);
    }
    return v;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Comparator<Pair> compare(String[] cols, SortOrder[] order) {
    return (a, b) -> {
      for (int i = 0; i < cols.length; i++) {
        Object x = a.key.get(cols[i]);
        Object y = b.key.get(cols[i]);
        int c = x == null || y == null ? (x == null ? (y == null ? 0 : -1) : 1)
            : x instanceof byte[] ? Arrays.compare((byte[]) x, (byte[]) y)
            : ((Comparable) x).compareTo(y);
        if (c != 0) {
          return order != null && i < order.length && order[i] == SortOrder.DESC ? -c : c;
        }
      }
      return 0;
    };
  }

  /** cols when set, else every key column of the node's output. */
  private static String[] orKey(String[] cols, TransformNode node) {
    if (cols != null) {
      return cols;
    }
    String[] names = new String[node.getOutputKeySchema().length];
    for (int i = 0; i < names.length; i++) {
      names[i] = node.getOutputKeySchema()[i].getName();
    }
    return names;
  }

  /** Sort order of a node's output: its sort columns, with the job's sort orders for a plain job. */
  private Comparator<Pair> sorter(TransformNode node) {
    return compare(orKey(node.getOutputKeySortColumns(), node),
                   fromConf ? job.getOutputKeySortOrder() : null);
  }

  /** Grouping of a node's output: the job's grouping columns for a plain job, else the sort columns. */
  private Comparator<Pair> grouper(TransformNode node) {
    return compare(fromConf ? job.getOutputGroupingColumns()
                            : orKey(node.getOutputKeySortColumns(), node), null);
  }

  private Output output(String label) throws IOException {
    Output o = label == null ? null : outputs.get(label);
    if (o == null) {
      throw new IOException("ODPS-0720001: No output labeled " + label);
    }
    return o;
  }

  /** The context of one task of a node (the combiner runs with its map task's node). */
  private final class Context implements Mapper.TaskContext, Reducer.TaskContext {
    private final int node;
    final TaskId id;
    private final LocalTables.Split split;
    private final String inputLabel;
    final List<Pair> pairs = new ArrayList<>();

    Context(int node, TaskId id, LocalTables.Split split, String inputLabel) {
      this.node = node;
      this.id = id;
      this.split = split;
      this.inputLabel = inputLabel;
    }

    private boolean last() {
      return node == nodes.size() - 1;
    }

    public JobConf getJobConf() {
      return job;
    }

    public TaskId getTaskID() {
      return id;
    }

    public Counter getCounter(Enum<?> name) {
      return counters.findCounter(name);
    }

    public Counter getCounter(String group, String name) {
      return counters.findCounter(group, name);
    }

    /**
     * This does nothing here. On the service a task calls it to show it is still alive during long
     * work, but the local runner has no task timeout to keep off.
     */
    public void progress() {
    }

    public int getNumReduceTasks() {
      return nodes.size() > 1 ? Math.max(nodes.get(1).getNumTasks(), 1) : 0;
    }

    public TableInfo getInputTableInfo() {
      if (split == null) {
        return null;
      }
      TableInfo.TableInfoBuilder b = TableInfo.builder().projectName(split.project)
          .tableName(split.table).partSpec(split.partition);
      if (inputLabel != null && !inputLabel.isEmpty()) {
        b.label(inputLabel);
      }
      return b.build();
    }

    public TableInfo[] getOutputTableInfo() {
      List<TableInfo> list = new ArrayList<>();
      for (Output o : outputs.values()) {
        list.add(TableInfo.builder().projectName(o.project).tableName(o.table).partSpec(o.part)
                     .label(o.label).build());
      }
      return list.toArray(new TableInfo[0]);
    }

    public Record createOutputRecord() throws IOException {
      return createOutputRecord(OutputUtils.DEFAULT_LABEL);
    }

    public Record createOutputRecord(String label) throws IOException {
      return new ArrayRecord(output(label).columns);
    }

    private TransformNode out() throws IOException {
      if (last()) {
        throw new IOException("ODPS-0720001: The last stage of a job has no intermediate output");
      }
      return nodes.get(node);
    }

    public Record createMapOutputKeyRecord() throws IOException {
      return new ArrayRecord(out().getOutputKeySchema());
    }

    public Record createMapOutputValueRecord() throws IOException {
      return new ArrayRecord(out().getOutputValueSchema());
    }

    public Record createOutputKeyRecord() throws IOException {
      return createMapOutputKeyRecord();
    }

    public Record createOutputValueRecord() throws IOException {
      return createMapOutputValueRecord();
    }

    public void write(Record record) throws IOException {
      write(record, OutputUtils.DEFAULT_LABEL);
    }

    public void write(Record record, String label) throws IOException {
      if (!last()) {
        throw new IOException("ODPS-0720001: Only the last stage of a job writes output records");
      }
      Output o = output(label);
      if (record == null || record.getColumnCount() != o.columns.length) {
        throw new IOException("ODPS-0730001: Record does not fit output " + o.label + " ("
                              + o.table + ")");
      }
      synchronized (o) {
        o.rows.add(record.toArray().clone());
      }
    }

    public void write(Record key, Record value) throws IOException {
      TransformNode n = out();
      pairs.add(new Pair(new ArrayRecord(n.getOutputKeySchema(), key.toArray().clone()),
                         new ArrayRecord(n.getOutputValueSchema(), value.toArray().clone())));
    }

    public FileSystem getInputVolumeFileSystem() throws IOException {
      return getInputVolumeFileSystem(VolumeInfo.DEFAULT_LABEL);
    }

    public FileSystem getInputVolumeFileSystem(String label) throws IOException {
      return LocalTables.volume(project, job.get(InputUtils.INPUT_VOLUMES), label, false);
    }

    public FileSystem getOutputVolumeFileSystem() throws IOException {
      return getOutputVolumeFileSystem(VolumeInfo.DEFAULT_LABEL);
    }

    public FileSystem getOutputVolumeFileSystem(String label) throws IOException {
      return LocalTables.volume(project, job.get(OutputUtils.OUTPUT_VOLUMES), label, true);
    }

    /**
     * Any file in the project's resource folder of the local warehouse is found here, and the
     * job's resource list set with setResources is never consulted. The service only lets a task
     * read resources that its job declares.
     */
    private Path resource(String name) throws IOException {
      try {
        Path p = Warehouse.resourceDir(project).resolve(name);
        if (!Files.exists(p)) {
          throw new IOException("ODPS-0720001: Resource not found: " + name);
        }
        return p;
      } catch (OdpsException e) {
        throw new IOException(e.getMessage(), e);
      }
    }

    public BufferedInputStream readResourceFileAsStream(String name) throws IOException {
      return new BufferedInputStream(Files.newInputStream(resource(name)));
    }

    public BufferedInputStream readCacheFileAsStream(String name) throws IOException {
      return readResourceFileAsStream(name);
    }

    public byte[] readResourceFile(String name) throws IOException {
      return Files.readAllBytes(resource(name));
    }

    /** A table resource: the resource file names "[project.]table[/partition]". */
    public Iterable<Record> readResourceTable(String name) throws IOException {
      String spec = new String(readResourceFile(name), StandardCharsets.UTF_8).trim();
      int slash = spec.indexOf('/');
      String[] pt = LocalTables.qualify(null, project, slash < 0 ? spec : spec.substring(0, slash));
      List<Record> records = new ArrayList<>();
      for (LocalTables.Split s : LocalTables.readInput(
          pt[0], pt[1], new PartitionSpec(slash < 0 ? "" : spec.substring(slash + 1)), null)) {
        for (Object[] row : s.rows) {
          records.add(new ArrayRecord(s.columns, row));
        }
      }
      return records;
    }
  }
}
