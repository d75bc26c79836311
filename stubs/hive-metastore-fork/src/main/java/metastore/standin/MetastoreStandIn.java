// Stand-in for the metastore and catalog servers that the metadata clients (019, 005's SERVER and
// LOCAL modes) talk to: serves a JSON dump of the fork's Thrift structs over ThriftHive (which
// extends ThriftHiveMetastore) and ThriftCatalog, each on its own port of 127.0.0.1.
package metastore.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.hive.metastore.api.ColumnStatistics;
import org.apache.hadoop.hive.metastore.api.ColumnStatisticsObj;
import org.apache.hadoop.hive.metastore.api.Function;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.NoSuchFunctionException;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.hadoop.hive.metastore.api.NoSuchResourceException;
import org.apache.hadoop.hive.metastore.api.NoSuchShardException;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.PartitionsStatsRequest;
import org.apache.hadoop.hive.metastore.api.PartitionsStatsResult;
import org.apache.hadoop.hive.metastore.api.Resource;
import org.apache.hadoop.hive.metastore.api.SearchMode;
import org.apache.hadoop.hive.metastore.api.Shard;
import org.apache.hadoop.hive.metastore.api.StorageLocation;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.metastore.api.TableStatsRequest;
import org.apache.hadoop.hive.metastore.api.TableStatsResult;
import org.apache.hadoop.hive.metastore.api.ThriftCatalog;
import org.apache.hadoop.hive.service.HiveServerException;
import org.apache.hadoop.hive.service.ThriftHive;
import org.apache.thrift.TProcessor;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;

public class MetastoreStandIn implements ThriftHive.Iface, ThriftCatalog.Iface {

  /** The dump: tables, partitions, column statistics by "db.table" or "db.table/partName", ... */
  public static class Dump {
    public List<Table> tables = new ArrayList<>();
    public List<Partition> partitions = new ArrayList<>();
    public Map<String, List<ColumnStatisticsObj>> columnStats = new HashMap<>();
    public List<Function> functions = new ArrayList<>();
    public List<Resource> resources = new ArrayList<>();
    public Map<String, Shard> shards = new HashMap<>();
    public Map<String, String> hboPlans = new HashMap<>();
    public Map<String, Map<String, String>> projectSettings = new HashMap<>();
  }

  private static final Gson GSON = new GsonBuilder()
      .registerTypeHierarchyAdapter(ByteBuffer.class, new TypeAdapter<ByteBuffer>() {
        @Override
        public void write(JsonWriter out, ByteBuffer value) throws IOException {
          byte[] b = new byte[value.remaining()];
          value.duplicate().get(b);
          out.value(Base64.getEncoder().encodeToString(b));
        }

        @Override
        public ByteBuffer read(JsonReader in) throws IOException {
          return ByteBuffer.wrap(Base64.getDecoder().decode(in.nextString()));
        }
      }).create();

  private final Dump dump;
  private final Map<String, String> context = new ConcurrentHashMap<>();
  private final List<TServer> servers = new ArrayList<>();
  private final List<Integer> ports = new ArrayList<>();

  public MetastoreStandIn(Dump dump) {
    this.dump = dump;
  }

  public static Dump readDump(Reader reader) {
    return GSON.fromJson(reader, Dump.class);
  }

  /** Serves the metastore on metastorePort and the catalog on catalogPort (0: any free port). */
  public void start(int metastorePort, int catalogPort) throws TTransportException {
    serve(new ThriftHive.Processor<>(this), metastorePort);
    serve(new ThriftCatalog.Processor<>(this), catalogPort);
  }

  private void serve(TProcessor processor, int port) throws TTransportException {
    TServerSocket socket = new TServerSocket(new InetSocketAddress("127.0.0.1", port));
    ports.add(socket.getServerSocket().getLocalPort());
    TServer server = new TThreadPoolServer(new TThreadPoolServer.Args(socket).processor(processor));
    servers.add(server);
    Thread t = new Thread(server::serve, "metastore-standin-" + ports.get(ports.size() - 1));
    t.setDaemon(true);
    t.start();
  }

  public int getMetastorePort() {
    return ports.get(0);
  }

  public int getCatalogPort() {
    return ports.get(1);
  }

  public Map<String, String> getContext() {
    return context;
  }

  public void stop() {
    servers.forEach(TServer::stop);
  }

  /** Arguments: dump file, metastore port, catalog port. */
  public static void main(String[] args) throws Exception {
    try (Reader reader = Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)) {
      MetastoreStandIn standIn = new MetastoreStandIn(readDump(reader));
      standIn.start(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
      System.out.println("metastore on 127.0.0.1:" + standIn.getMetastorePort()
          + ", catalog on 127.0.0.1:" + standIn.getCatalogPort());
      Thread.currentThread().join();
    }
  }

  private Table table(String db, String tbl) throws NoSuchObjectException {
    for (Table t : dump.tables) {
      if (t.getDbName().equalsIgnoreCase(db) && t.getTableName().equalsIgnoreCase(tbl)) {
        return t;
      }
    }
    throw new NoSuchObjectException("Table not found: " + db + "." + tbl);
  }

  private List<Partition> partitions(String db, String tbl) throws NoSuchObjectException {
    table(db, tbl);
    List<Partition> parts = new ArrayList<>();
    for (Partition p : dump.partitions) {
      if (p.getDbName().equalsIgnoreCase(db) && p.getTableName().equalsIgnoreCase(tbl)) {
        parts.add(p);
      }
    }
    return parts;
  }

  private Partition partition(String db, String tbl, String partName) throws NoSuchObjectException {
    for (Partition p : partitions(db, tbl)) {
      if (p.getPartitionName().equals(partName)) {
        return p;
      }
    }
    throw new NoSuchObjectException("Partition not found: " + db + "." + tbl + "/" + partName);
  }

  private List<ColumnStatisticsObj> stats(String key, List<String> colNames) {
    List<ColumnStatisticsObj> result = new ArrayList<>();
    for (ColumnStatisticsObj obj : dump.columnStats.getOrDefault(key, new ArrayList<>())) {
      String name = obj.isSetCombinedColNames() ? String.join(",", obj.getCombinedColNames()) : obj.getColName();
      if (colNames == null || colNames.contains(name)) {
        result.add(obj);
      }
    }
    return result;
  }

  @Override
  public Table get_table_with_stat(String dbName, String tblName, String version) throws NoSuchObjectException {
    return table(dbName, tblName);
  }

  @Override
  public Table get_table_4_read(String dbName, String tblName, String version) throws NoSuchObjectException {
    return table(dbName, tblName);
  }

  @Override
  public Partition get_partition_with_stat(String dbName, String tblName, String partName)
      throws NoSuchObjectException {
    return partition(dbName, tblName, partName);
  }

  @Override
  public Partition get_partition_4_read(String dbName, String tblName, List<String> partVals)
      throws NoSuchObjectException {
    for (Partition p : partitions(dbName, tblName)) {
      if (p.getValues().equals(partVals)) {
        return p;
      }
    }
    throw new NoSuchObjectException("Partition not found: " + dbName + "." + tblName + "/" + partVals);
  }

  @Override
  public List<String> get_partition_names(String dbName, String tblName, short maxParts)
      throws NoSuchObjectException {
    List<String> names = new ArrayList<>();
    for (Partition p : partitions(dbName, tblName)) {
      if (maxParts < 0 || names.size() < maxParts) {
        names.add(p.getPartitionName());
      }
    }
    return names;
  }

  @Override
  public List<Partition> get_partitions_by_names(String dbName, String tblName, List<String> names)
      throws NoSuchObjectException {
    List<Partition> parts = new ArrayList<>();
    for (Partition p : partitions(dbName, tblName)) {
      if (names.contains(p.getPartitionName())) {
        parts.add(p);
      }
    }
    return parts;
  }

  @Override
  public List<Partition> get_partitions_by_names_with_mode(String dbName, String tblName, List<String> names,
                                                           boolean withStat, SearchMode mode)
      throws NoSuchObjectException {
    return get_partitions_by_names(dbName, tblName, names);
  }

  @Override
  public List<Partition> get_partitions_by_range(String dbName, String tblName, String min, String max,
                                                 short maxParts, boolean force) throws NoSuchObjectException {
    List<Partition> parts = new ArrayList<>();
    for (Partition p : partitions(dbName, tblName)) {
      String name = p.getPartitionName();
      if ((min == null || name.compareTo(min) >= 0) && (max == null || name.compareTo(max) <= 0)) {
        parts.add(p);
      }
    }
    if (maxParts >= 0 && parts.size() > maxParts && !force) {
      throw new NoSuchObjectException("More than " + maxParts + " partitions in range");
    }
    return parts;
  }

  @Override
  public TableStatsResult get_table_statistics_req(TableStatsRequest request) throws NoSuchObjectException {
    table(request.getDbName(), request.getTblName());
    return new TableStatsResult(stats(request.getDbName() + "." + request.getTblName(), request.getColNames()));
  }

  @Override
  public PartitionsStatsResult get_partitions_column_statistics_req(PartitionsStatsRequest request)
      throws NoSuchObjectException {
    Map<String, List<ColumnStatisticsObj>> result = new LinkedHashMap<>();
    for (String partName : request.getPartNames()) {
      partition(request.getDbName(), request.getTblName(), partName);
      result.put(partName, stats(request.getDbName() + "." + request.getTblName() + "/" + partName,
          request.getColNames()));
    }
    return new PartitionsStatsResult(result);
  }

  private boolean updateStats(ColumnStatistics stats) throws NoSuchObjectException {
    String key = stats.getStatsDesc().getDbName() + "." + stats.getStatsDesc().getTableName();
    table(stats.getStatsDesc().getDbName(), stats.getStatsDesc().getTableName());
    if (!stats.getStatsDesc().isIsTblLevel()) {
      partition(stats.getStatsDesc().getDbName(), stats.getStatsDesc().getTableName(),
          stats.getStatsDesc().getPartName());
      key += "/" + stats.getStatsDesc().getPartName();
    }
    // A real metastore writes column statistics to its backing store. Here they change only the
    // in-memory dump, so they are lost on stop and never written back to the dump file.
    List<ColumnStatisticsObj> objs = dump.columnStats.computeIfAbsent(key, k -> new ArrayList<>());
    for (ColumnStatisticsObj obj : stats.getStatsObj()) {
      objs.removeIf(o -> obj.getColName() != null && obj.getColName().equals(o.getColName()));
      objs.add(obj);
    }
    return true;
  }

  @Override
  public boolean update_table_column_statistics(ColumnStatistics stats) throws NoSuchObjectException {
    return updateStats(stats);
  }

  @Override
  public boolean update_partition_column_statistics(ColumnStatistics stats) throws NoSuchObjectException {
    return updateStats(stats);
  }

  @Override
  public Function get_function_info(String dbName, String funcName, boolean withResources)
      throws NoSuchFunctionException {
    for (Function f : dump.functions) {
      if (f.getProject().equalsIgnoreCase(dbName) && f.getFAlias().equals(funcName)) {
        return f;
      }
    }
    throw new NoSuchFunctionException("Function not found: " + dbName + "." + funcName);
  }

  @Override
  public Resource get_resource_info(String dbName, String resourceName) throws NoSuchResourceException {
    for (Resource r : dump.resources) {
      if (r.getDbName().equalsIgnoreCase(dbName) && r.getName().equals(resourceName)) {
        return r;
      }
    }
    throw new NoSuchResourceException("Resource not found: " + dbName + "." + resourceName);
  }

  @Override
  public Shard get_shard(String dbName, String tblName) throws NoSuchShardException {
    Shard shard = dump.shards.get(dbName + "." + tblName);
    if (shard == null) {
      throw new NoSuchShardException("Shard not found: " + dbName + "." + tblName);
    }
    return shard;
  }

  @Override
  public String get_hbo_plan(String dbName, String planKey) throws NoSuchObjectException {
    String plan = dump.hboPlans.get(dbName + "." + planKey);
    if (plan == null) {
      throw new NoSuchObjectException("HBO plan not found: " + dbName + "." + planKey);
    }
    return plan;
  }

  @Override
  public String get_cluster_meta_file_path(String dbName, String tblName, Map<String, String> partSpec)
      throws NoSuchObjectException {
    Table t = table(dbName, tblName);
    String path = t.getSd().getParameters() == null ? null : t.getSd().getParameters().get("cluster_meta_file");
    if (path == null) {
      throw new NoSuchObjectException("No cluster meta file: " + dbName + "." + tblName);
    }
    return path;
  }

  @Override
  public String get_project_sql_setting(String dbName, String key) throws NoSuchObjectException {
    Map<String, String> settings = dump.projectSettings.get(dbName);
    if (settings == null) {
      throw new NoSuchObjectException("Project not found: " + dbName);
    }
    return settings.get(key);
  }

  @Override
  public void check_table_version(Table tbl) throws NoSuchObjectException {
    table(tbl.getDbName(), tbl.getTableName());
  }

  @Override
  public void check_partition_version(Partition part) throws NoSuchObjectException {
    partition(part.getDbName(), part.getTableName(), part.getPartitionName());
  }

  @Override
  public void check_partitions_version(List<Partition> parts) throws NoSuchObjectException {
    for (Partition p : parts) {
      check_partition_version(p);
    }
  }

  @Override
  public void update_stat_value(String dbName, String tblName, String partName, String value)
      throws NoSuchObjectException {
    Map<String, String> params = partName == null ? table(dbName, tblName).getParameters()
        : partition(dbName, tblName, partName).getParameters();
    params.put("de_stat_val", value);
    params.put("last_stat_time", String.valueOf(System.currentTimeMillis() / 1000));
  }

  @Override
  public StorageLocation get_partition_location(String cluster, String dbName, String tblName,
                                                Map<String, String> partSpec, boolean overwrite)
      throws NoSuchObjectException {
    Table t = table(dbName, tblName);
    StringBuilder location = new StringBuilder(t.getSd().getLocation());
    if (partSpec != null) {
      partSpec.forEach((k, v) -> location.append('/').append(k).append('=').append(v));
    }
    return new StorageLocation(location.toString());
  }

  /**
   * Unlike HiveServer's ThriftHive.execute, which compiles and runs the query, this stub runs
   * nothing. It only records the text under "last.query" in the context.
   */
  @Override
  public void execute(String query) {
    context.put("last.query", query);
  }

  @Override
  public void batchSet(Map<String, String> settings) {
    context.putAll(settings);
  }

  @Override
  public void saveNewCounters(String counters) {
    context.put("counters", counters);
  }

  /** Sums "size", "record_num" and "file_num" over the table's partitions, or takes the table's own. */
  private Map<String, String> count(List<Map<String, String>> parameters) {
    Map<String, String> result = new HashMap<>();
    for (String key : new String[]{"size", "record_num", "file_num"}) {
      long sum = 0;
      for (Map<String, String> p : parameters) {
        sum += Long.parseLong(p.getOrDefault(key, "0"));
      }
      result.put(key, String.valueOf(sum));
    }
    return result;
  }

  @Override
  public Map<String, String> count_table_stats(String dbName, String tblName, boolean forceUpdate,
                                               Map<String, String> context) throws NoSuchObjectException {
    List<Map<String, String>> params = new ArrayList<>();
    for (Partition p : partitions(dbName, tblName)) {
      params.add(p.getParameters());
    }
    if (params.isEmpty()) {
      params.add(table(dbName, tblName).getParameters());
    }
    return count(params);
  }

  @Override
  public Map<String, String> count_partition_stats(String dbName, String tblName, String partName,
                                                   boolean forceUpdate, Map<String, String> context)
      throws NoSuchObjectException {
    List<Map<String, String>> params = new ArrayList<>();
    params.add(partition(dbName, tblName, partName).getParameters());
    return count(params);
  }
}
