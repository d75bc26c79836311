/*
 * Local graph host in place of the service's graph runtime (which runs on its own machines and
 * can't be had). A job runs in this JVM over the warehouse stand-in:
 * - load: each input table or partition is one split, loaded by a new GraphLoader on worker
 *   (split index mod worker count); the vertices added for an id go to the worker the
 *   partitioner names (or stay where loaded without runtime partitioning) and the loading
 *   resolver makes the id's vertex from them;
 * - setup: aggregators' createStartupValue (once), the worker computer's setup per worker, then
 *   Vertex.setup per vertex;
 * - supersteps: per worker each aggregator's createInitialValue, then compute for each vertex
 *   that is active or has messages (a message wakes a halted vertex); messages reach their
 *   vertex in the next superstep, folded by the combiner; messages for an id without a vertex
 *   go to the computing resolver, else are dropped; the workers' aggregated values are merged
 *   and terminate decides whether the job ends. The job ends when no vertex is active and no
 *   message is left, at the maximum iteration, or when an aggregator's terminate says so;
 * - cleanup: Vertex.cleanup per vertex, then the worker computer's cleanup; the rows written
 *   go to the output tables when the job has succeeded.
 * A failure other than an IOException (a worker's RuntimeException or Error, or a restart asked
 * through node.NodeEvent) runs the job again as its next attempt (setting odps.graph.node.attempt),
 * up to odps.graph.max.attempts (3); rows written by a failed attempt are dropped, counters stay.
 */
package com.aliyun.odps.graph;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.aliyun.odps.Column;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.Record;
import com.aliyun.odps.Warehouse;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.counter.Counter;
import com.aliyun.odps.counter.Counters;
import com.aliyun.odps.graph.node.NodeEvent;
import com.aliyun.odps.graph.partitioner.HashPartitioner;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.NullWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.Writable;
import com.aliyun.odps.io.WritableComparable;
import com.aliyun.odps.io.WritableRecord;
import com.aliyun.odps.io.WritableUtils;
import com.aliyun.odps.mapreduce.OdpsConf;
import com.aliyun.odps.mapreduce.runner.LocalArchives;
import com.aliyun.odps.mapreduce.runner.LocalConsole;
import com.aliyun.odps.mapreduce.runner.LocalRecord;
import com.aliyun.odps.mapreduce.runner.LocalTables;

@SuppressWarnings({"rawtypes", "unchecked"})
final class LocalGraphRunner {

  private final GraphJob job;
  private final String project;
  private final Counters counters = new Counters();

  LocalGraphRunner(GraphJob job) {
    this.job = job;
    this.project = OdpsConf.getInstance().getProjName();
  }

  void run() throws IOException {
    JobConf submitted = new JobConf(job);
    LocalConsole.apply(submitted, JobConf.CACHE_RESOURCES);
    int maxAttempts = submitted.getInt(JobConf.MAX_ATTEMPTS, 3);
    for (int attempt = 0; ; attempt++) {
      JobConf conf = new JobConf(submitted);
      conf.setInt(JobConf.ATTEMPT, attempt);
      Throwable failure;
      try {
        new Attempt(conf).run();
        return;
      } catch (IOException e) {
        failure = e;
      } catch (RuntimeException | Error e) {
        failure = e;
      }
      Thread.interrupted();
      boolean restart = NodeEvent.getInstance().takeTerminateRequest() != null
                        || !(failure instanceof IOException);
      if (!restart || attempt + 1 >= maxAttempts) {
        throw failure instanceof IOException ? (IOException) failure
            : new IOException("ODPS-0730001: graph job failed: " + failure, failure);
      }
      System.err.println("graph job attempt " + attempt + " failed (" + failure
                         + "), running attempt " + (attempt + 1));
    }
  }

  private static <T> T create(Class<?> c) {
    return (T) WritableUtils.newInstance(c);
  }

  /** A job output and the rows written to it. */
  private static final class Output {
    String project;
    String table;
    String partSpec;
    Column[] columns;
    final List<Object[]> rows = new ArrayList<>();
  }

  /** The mutation requests for one vertex id. */
  private static final class Changes implements VertexChanges {
    final int worker;
    final List<Vertex> vertices = new ArrayList<>();
    final List<Edge> edges = new ArrayList<>();

    Changes(int worker) {
      this.worker = worker;
    }

    public List getAddedVertexList() {
      return vertices;
    }

    public List getAddedEdgeList() {
      return edges;
    }
  }

  /** One run of the job. */
  private final class Attempt {
    final JobConf conf;
    final Map<String, Output> outputs = new LinkedHashMap<>();
    final List<LocalTables.Split> splits = new ArrayList<>();
    final int numWorkers;
    final List<TreeMap<WritableComparable, Vertex>> workers = new ArrayList<>();
    final Map<WritableComparable, Integer> owner = new HashMap<>();
    final List<Ctx> contexts = new ArrayList<>();
    final List<Aggregator> aggregators = new ArrayList<>();
    Writable[] lastAggregated;
    final Partitioner partitioner;
    final Combiner combiner;
    final VertexResolver computingResolver;
    Map<WritableComparable, List<Writable>> inbox = new HashMap<>();
    Map<WritableComparable, List<Writable>> outbox = new HashMap<>();
    long superstep;
    long totalVertices;
    long totalEdges;

    Attempt(JobConf conf) throws IOException {
      this.conf = conf;
      String in = conf.get(JobConf.INPUT_TABLES);
      if (in != null) {
        for (String line : in.split("\n")) {
          String[] f = line.split("\t", -1);
          String[] pt = LocalTables.qualify(null, project, f[0]);
          splits.addAll(LocalTables.readInput(pt[0], pt[1], new PartitionSpec(f[1]),
                                              f[2].isEmpty() ? null : f[2].split(",")));
        }
      }
      String out = conf.get(JobConf.OUTPUT_TABLES);
      if (out != null) {
        for (String line : out.split("\n")) {
          String[] f = line.split("\t", -1);
          Output o = new Output();
          String[] pt = LocalTables.qualify(null, project, f[0]);
          o.project = pt[0];
          o.table = pt[1];
          o.partSpec = f[1];
          LocalTables.checkOutput(o.project, o.table, new PartitionSpec(f[1]));
          o.columns = LocalTables.outputColumns(o.project, o.table);
          if (outputs.put(f[2], o) != null) {
            throw new IOException("ODPS-0720001: Duplicate output label: " + f[2]);
          }
        }
      }
      int n = conf.getInt(JobConf.WORKER_NUM, -1);
      numWorkers = n > 0 ? n : Math.max(1, splits.size());
      for (int w = 0; w < numWorkers; w++) {
        workers.add(new TreeMap<>());
        contexts.add(new Ctx(w));
      }
      Class<?> pc = conf.getClass(JobConf.PARTITIONER_CLASS, null);
      partitioner = pc == null ? new HashPartitioner() : create(pc);
      Class<?> cc = conf.getClass(JobConf.COMBINER_CLASS, null);
      combiner = cc == null ? null : create(cc);
      Class<?> rc = conf.getClass(JobConf.COMPUTING_VERTEX_RESOLVER_CLASS, null);
      computingResolver = rc == null ? null : create(rc);
      String aggs = conf.get(JobConf.AGGREGATOR_CLASSES, "");
      for (String a : aggs.split(",")) {
        if (!a.isEmpty()) {
          try {
            aggregators.add(create(Class.forName(a, true,
                Thread.currentThread().getContextClassLoader())));
          } catch (ClassNotFoundException e) {
            throw new IOException("ODPS-0720001: Aggregator class not found: " + a, e);
          }
        }
      }
      lastAggregated = new Writable[aggregators.size()];
    }

    int partition(WritableComparable id) throws IOException {
      int p = partitioner.getPartition(id, numWorkers);
      if (p < 0 || p >= numWorkers) {
        throw new IOException("ODPS-0730001: Partitioner gave partition " + p + " for vertex "
                              + id + ", not in [0, " + numWorkers + ")");
      }
      return p;
    }

    void run() throws IOException {
      if (conf.get(JobConf.VERTEX_CLASS) == null || conf.get(JobConf.GRAPH_LOADER_CLASS) == null) {
        throw new IOException("ODPS-0720001: Vertex class and graph loader class are required");
      }
      partitioner.configure(conf);
      if (combiner != null) {
        combiner.configure(conf);
      }
      if (computingResolver != null) {
        computingResolver.configure(conf);
      }
      load();
      count();
      Ctx master = contexts.get(0);
      for (int i = 0; i < aggregators.size(); i++) {
        lastAggregated[i] = aggregators.get(i).createStartupValue(master);
      }
      Class<?> wcc = conf.getClass(JobConf.WORKER_COMPUTER_CLASS, null);
      WorkerComputer wc = wcc == null ? null : create(wcc);
      for (Ctx ctx : contexts) {
        if (wc != null) {
          wc.setup(ctx, ctx.workerValue);
        }
        for (Vertex v : new ArrayList<>(workers.get(ctx.workerId).values())) {
          v.setup(ctx);
        }
      }
      int maxIteration = conf.getMaxIteration();
      boolean stop = false;
      while (!stop && (maxIteration <= 0 || superstep < maxIteration) && active()) {
        count();
        Writable[][] values = new Writable[numWorkers][aggregators.size()];
        for (Ctx ctx : contexts) {
          ctx.lastCopies = new Writable[aggregators.size()];
          for (int i = 0; i < aggregators.size(); i++) {
            values[ctx.workerId][i] = aggregators.get(i).createInitialValue(ctx);
          }
          ctx.aggregated = values[ctx.workerId];
          for (Vertex v : new ArrayList<>(workers.get(ctx.workerId).values())) {
            List<Writable> messages = inbox.remove(v.getId());
            if (messages != null) {
              v.wakeUp();
            }
            if (!v.isHalted()) {
              v.compute(ctx, messages == null ? Collections.emptyList() : messages);
            }
          }
        }
        for (int i = 0; i < aggregators.size(); i++) {
          Writable result = values[0][i];
          for (int w = 1; w < numWorkers; w++) {
            aggregators.get(i).merge(result, values[w][i]);
          }
          stop |= aggregators.get(i).terminate(master, result);
          lastAggregated[i] = result;
        }
        inbox = outbox;
        outbox = new HashMap<>();
        resolveMessageTargets();
        superstep++;
      }
      for (Ctx ctx : contexts) {
        ctx.lastCopies = new Writable[aggregators.size()];
        for (Vertex v : new ArrayList<>(workers.get(ctx.workerId).values())) {
          v.cleanup(ctx);
        }
        if (wc != null) {
          wc.cleanup(ctx);
        }
      }
      commit();
    }

    /** Any vertex not halted, or any message to deliver. */
    boolean active() {
      if (!inbox.isEmpty()) {
        return true;
      }
      for (TreeMap<WritableComparable, Vertex> w : workers) {
        for (Vertex v : w.values()) {
          if (!v.isHalted()) {
            return true;
          }
        }
      }
      return false;
    }

    void count() {
      totalVertices = 0;
      totalEdges = 0;
      for (Ctx ctx : contexts) {
        ctx.vertices = workers.get(ctx.workerId).size();
        ctx.edges = 0;
        for (Vertex v : workers.get(ctx.workerId).values()) {
          ctx.edges += v.getNumEdges();
        }
        totalVertices += ctx.vertices;
        totalEdges += ctx.edges;
      }
    }

    void load() throws IOException {
      Class<?> lc = conf.getClass(JobConf.GRAPH_LOADER_CLASS, null);
      Class<?> rc = conf.getClass(JobConf.LOADING_VERTEX_RESOLVER_CLASS, null);
      VertexResolver resolver = rc == null ? new DefaultLoadingVertexResolver() : create(rc);
      resolver.configure(conf);
      boolean runtimePartitioning = conf.getBoolean(JobConf.RUNTIME_PARTITIONING, true);
      TreeMap<WritableComparable, Changes> changes = new TreeMap<>();
      for (int s = 0; s < splits.size(); s++) {
        LocalTables.Split split = splits.get(s);
        int worker = s % numWorkers;
        GraphLoader loader = create(lc);
        loader.setup(conf, worker, new TableInfo(split.project, split.table,
            split.partition.toString(false, false).replace(',', '/')));
        MutationContext mctx = new MutationContext() {
          public Configuration getConfiguration() {
            return conf;
          }

          public void addVertexRequest(Vertex vertex) throws IOException {
            WritableComparable id = vertex.getId();
            if (id == null) {
              throw new IOException("ODPS-0730001: Vertex id is null");
            }
            Changes c = changes.get(id);
            if (c == null) {
              c = new Changes(runtimePartitioning ? partition(id) : worker);
              changes.put(id, c);
            }
            c.vertices.add(vertex);
          }
        };
        long n = 0;
        for (Object[] row : split.rows) {
          loader.load(new LongWritable(n++), (WritableRecord) new LocalRecord(split.columns, row),
                      mctx);
        }
      }
      for (Map.Entry<WritableComparable, Changes> e : changes.entrySet()) {
        Vertex v = resolver.resolve(e.getKey(), null, e.getValue(), false);
        if (v != null) {
          workers.get(e.getValue().worker).put(v.getId(), v);
          owner.put(v.getId(), e.getValue().worker);
        }
      }
    }

    /** Messages for ids without a vertex: the computing resolver's vertex, else dropped. */
    void resolveMessageTargets() throws IOException {
      List<WritableComparable> missing = new ArrayList<>();
      for (WritableComparable id : inbox.keySet()) {
        if (!owner.containsKey(id)) {
          missing.add(id);
        }
      }
      Collections.sort(missing);
      for (WritableComparable id : missing) {
        Vertex v = computingResolver == null ? null
            : computingResolver.resolve(id, null, new Changes(-1), true);
        if (v == null) {
          inbox.remove(id);
          counters.findCounter("ODPS_GRAPH_FRAMEWORK", "dropped_messages_to_missing_vertices")
              .increment(1);
        } else {
          int w = partition(id);
          workers.get(w).put(v.getId(), v);
          owner.put(v.getId(), w);
        }
      }
    }

    void send(WritableComparable dest, Writable msg) throws IOException {
      Writable copy = WritableUtils.clone(msg);
      List<Writable> list = outbox.get(dest);
      if (list == null) {
        list = new ArrayList<>(1);
        list.add(copy);
        outbox.put(WritableUtils.clone(dest), list);
      } else if (combiner != null) {
        combiner.combine(dest, list.get(0), copy);
      } else {
        list.add(copy);
      }
    }

    Output output(String label) throws IOException {
      Output o = outputs.get(label);
      if (o == null) {
        throw new IOException("ODPS-0720001: No output labeled " + label);
      }
      return o;
    }

    void commit() throws IOException {
      Set<String> truncated = new HashSet<>();
      StringBuilder summary = new StringBuilder("Graph job finished after " + superstep
                                                + " supersteps, " + totalVertices + " vertices, "
                                                + totalEdges + " edges\n");
      for (Output o : outputs.values()) {
        String where = o.project + "." + o.table + (o.partSpec.isEmpty() ? "" : "/" + o.partSpec);
        LocalTables.write(o.project, o.table, new PartitionSpec(o.partSpec), truncated.add(where),
                          o.rows);
        summary.append('\t').append(where).append(": ").append(o.rows.size()).append('\n');
      }
      System.err.println(summary.append(counters));
    }

    /** The context of one worker; also the compute context of its vertices. */
    final class Ctx extends ComputeContext {
      final int workerId;
      final Writable workerValue;
      long vertices;
      long edges;
      Writable[] aggregated;
      Writable[] lastCopies = new Writable[aggregators.size()];

      Ctx(int workerId) {
        this.workerId = workerId;
        this.workerValue = newWorkerValue();
      }

      private Writable newWorkerValue() {
        Class<?> c = conf.getClass(JobConf.WORKER_COMPUTER_CLASS, null);
        for (; c != null && c != WorkerComputer.class; c = c.getSuperclass()) {
          Type t = c.getGenericSuperclass();
          if (t instanceof ParameterizedType && ((ParameterizedType) t).getRawType()
                                                == WorkerComputer.class) {
            Type a = ((ParameterizedType) t).getActualTypeArguments()[0];
            if (a instanceof Class && a != Writable.class && a != NullWritable.class) {
              return create((Class<?>) a);
            }
          }
        }
        return NullWritable.get();
      }

      public Configuration getConfiguration() {
        return conf;
      }

      public int getWorkerId() {
        return workerId;
      }

      public int getNumWorkers() {
        return numWorkers;
      }

      public long getSuperstep() {
        return superstep;
      }

      public long getMaxIteration() {
        return conf.getMaxIteration();
      }

      public long getTotalNumVertices() {
        return totalVertices;
      }

      public long getTotalNumEdges() {
        return totalEdges;
      }

      public long getWorkerNumVertices() {
        return vertices;
      }

      public long getWorkerNumEdges() {
        return edges;
      }

      public Writable getWorkerValue() {
        return workerValue;
      }

      /** This worker's own copy of the value the aggregator had after the last superstep. */
      public Writable getLastAggregatedValue(int index) {
        if (lastCopies[index] == null) {
          lastCopies[index] = WritableUtils.clone(lastAggregated[index]);
        }
        return lastCopies[index];
      }

      public Counter getCounter(Enum name) {
        return counters.findCounter(name);
      }

      public Counter getCounter(String group, String name) {
        return counters.findCounter(group, name);
      }

      public void write(Writable... fieldValues) throws IOException {
        write(JobConf.DEFAULT_LABEL, fieldValues);
      }

      public void write(String label, Writable... fieldValues) throws IOException {
        Output o = output(label);
        if (fieldValues.length != o.columns.length) {
          throw new IOException("ODPS-0730001: " + fieldValues.length + " values written to "
                                + o.table + " of " + o.columns.length + " columns");
        }
        Object[] row = new Object[fieldValues.length];
        for (int i = 0; i < row.length; i++) {
          row[i] = LocalRecord.toStored(fieldValues[i], o.columns[i]);
        }
        o.rows.add(row);
      }

      public void sendMessage(WritableComparable destVertexId, Writable msg) throws IOException {
        send(destVertexId, msg);
      }

      public void sendMessageToNeighbors(Vertex vertex, Writable msg) throws IOException {
        if (vertex.hasEdges()) {
          for (Edge e : (List<Edge>) vertex.getEdges()) {
            send(e.getDestVertexId(), msg);
          }
        }
      }

      public void aggregate(Object item) throws IOException {
        aggregate(0, item);
      }

      public void aggregate(int index, Object item) throws IOException {
        aggregators.get(index).aggregate(aggregated[index], item);
      }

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

      public byte[] readCacheFile(String name) throws IOException {
        return Files.readAllBytes(resource(name));
      }

      public BufferedInputStream readCacheFileAsStream(String name) throws IOException {
        return new BufferedInputStream(Files.newInputStream(resource(name)));
      }

      public BufferedInputStream readResourceFileAsStream(String name) throws IOException {
        return readCacheFileAsStream(name);
      }

      public Iterable<byte[]> readCacheArchive(String name) throws IOException {
        return readCacheArchive(name, "");
      }

      public Iterable<byte[]> readCacheArchive(String name, String relativePath)
          throws IOException {
        return LocalArchives.read(resource(name), relativePath);
      }

      /** A table resource: its file names "[project.]table[/partition]". */
      public TableInfo getCacheTableInfo(String name) throws IOException {
        String spec = new String(readCacheFile(name), StandardCharsets.UTF_8).trim();
        int slash = spec.indexOf('/');
        return slash < 0 ? new TableInfo(spec)
            : new TableInfo(spec.substring(0, slash), spec.substring(slash + 1));
      }

      public Iterable<Record> readCacheTable(String name) throws IOException {
        return (Iterable) readResourceTable(name);
      }

      public Iterable<WritableRecord> readResourceTable(String name) throws IOException {
        TableInfo info = getCacheTableInfo(name);
        String[] pt = LocalTables.qualify(null, project, info.getTableName());
        List<WritableRecord> records = new ArrayList<>();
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
}
