/*
 * Turns a compiled execution plan, which is a tree of tasks and physical operators with an
 * optional DDL block and environment entries, into the runtime artifacts a SQL task needs.
 * genPlanConfig walks every operator and builds JSON describing scanned and written tables,
 * per-sink temp directories and a cluster capability string. genDDLPlan then reads that JSON
 * (create_table_as_tmp_dir, freeride_key, tables) together with a temp-path map and emits DDLPlan
 * records, so genPlanConfig must run first. Both sides use getTmpDirsKey so that the same operator
 * maps to the same JSON key. Other helpers pull limits, inputs and outputs, and settings from the
 * plan, and rewrite volume, OSS and tablestore URIs.
 */
package com.aliyun.odps.sqltask;

import alsario.odps.ColumnDescriptionProtos;
import alsario.odps.KeyValuePropertyProtos;
import alsario.odps.PartitionSpecProtos;
import alsario.odps.StorageDescriptorProtos;
import alsario.odps.pot.CreateTableAsProtos;
import alsario.odps.pot.DataSinkProtos;
import alsario.odps.pot.Pot;
import alsario.odps.pot.SchemaProtos;
import alsario.odps.pot.Streamlineread;
import alsario.odps.pot.Streamlinewrite;
import alsario.odps.pot.Tablescan;
import alsario.odps.pot.Tablesink;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.compiler.lot.ProtoHelper;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.util.PotTypesToHiveTypesConvertor;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.dependency.DependencyFactory;
import com.aliyun.odps.sqltask.dependency.DependencyProvider;
import com.aliyun.odps.sqltask.dependency.FlightingUtils;
import com.aliyun.odps.sqltask.dependency.GlobalDependencyFactory;
import com.aliyun.odps.sqltask.dependency.MetaDataClient;
import com.aliyun.odps.sqltask.dependency.StsTokenFetcher;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.sqltask.operation.JobPlanOperation;
import com.aliyun.odps.sqltask.operation.SqlActionExecutorContext;
import com.aliyun.odps.sqltask.pot.Table;
import com.aliyun.odps.sqltask.project.ProjectExtendedMeta;
import com.aliyun.odps.sqltask.project.ProjectMetaUtil;
import com.google.common.collect.Maps;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.SerializedName;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class PotProtoHelper {

  /**
   * Subdirectory placed under an OSS external table location and followed by the instance id;
   * genDDLPlan uses the result as the staging sourceDir.
   */
  private static final String ODPS_OUTPUT_MANAGED_DIR = ".odps";
  /**
   * Resolved once, at class load, from the global dependency factory.
   */
  private static Logger logger = DependencyProvider.getDependencyFactory().getLogger();

  /**
   * URI schemes checked in processUnstructuredPath and genDDLPlan. A volume path is resolved
   * through the metadata client, and OSS or tablestore paths get credentials.
   */
  private static final String FS_SCHEME_VOLUME = "volume";
  private static final String FS_SCHEME_OSS = "oss";
  private static final String KV_SCHEME_TABLESTORE = "tablestore";

  /**
   * Output format of a CTAS plan when findCreateTableAsSink returns no sink.
   */
  private static final String DEFAULT_CREATE_TABLE_OUTPUT_FORMAT = "cfile";

  public static final String DDLPLAN_COLUMN_STATS_SPILLED = "statsMetaFilePath";
  public static final String DDLPLAN_EXTENDEDSTATS = "extendedStats";

  /**
   * Returns the count of the limit operator that feeds the adhoc sink, or -1. Any plan carrying
   * DDL gives -1 at once. Tasks are scanned in order, and the first task whose adhoc sink has a
   * non-empty parent id decides the result: a limit whose id equals that parent gives its count,
   * otherwise -1. Example: the sink's parent is "L1" and limit "L1" has count 100, so the result
   * is 100. The count passes through an int cast, so only values within int range come back
   * unchanged.
   */
  public static long getLimitNumber(Pot.ExecutionPlan pot) {
    long ret = -1L;

    if (pot.hasDDL()) { // 包含叫 createTableAs 的ddl任务
      return ret;
    }

    // Declared outside the task loop, so a value found in one task is still set when the next task
    // is checked.
    String adhocSinkParent = null; // && dag中存在adhoc sink && parent id == limit id

    Pot.TaskTree taskTree = pot.getPot();
    for (Pot.Task task : taskTree.getTasksList()) {
      // 找到 adhoc sink的parent id
      for (Pot.PhysicalOperator operator : task.getOperatorTreeList()) {
        if (operator.hasDataSink()) {
          if (operator.getDataSink().hasAdhocSink()) {
            adhocSinkParent = operator.getDataSink().getParentId();
            // Leaves only the inner operator scan of the current task.
            break; // 一个dag中只会有一个adhoc的limit sink, 除非tablecopy转为多个insert
          }
        }
      }
      // Once a task holds an adhoc sink with a parent, that task alone decides the result and
      // later tasks are not inspected.
      if (adhocSinkParent != null && !adhocSinkParent.isEmpty()) {
        // 找到limit
        for (Pot.PhysicalOperator operator : task.getOperatorTreeList()) {
          if (operator.hasLimit()) { // && limit id == adhocSinkParent(parent id)
            if (Objects.equals(adhocSinkParent, operator.getLimit().getId())) {
              ret = (int) (operator.getLimit().getCount());
            }
          }
        }
        return ret;
      }
    }

    return ret;
  }

  /**
   * Builds the plan config: "tables" keyed by getTmpDirsKey, "pangu_tmp_dirs" holding a temp path
   * per table sink plus every selectDescTempPath entry, "map_join_tmp_dir", an optional
   * "create_table_as_tmp_dir", a "capability" string for every cluster gathered, and an optional
   * "freeride_key". It also writes into the caller's selectDescTempPath and into the location
   * field of each freeride SelectDesc.
   */
  public static JsonObject genPlanConfig(Pot.ExecutionPlan pot,
                                         Map<String, String> selectDescTempPath,
                                         Map<String, JobPlanOperation.SelectDesc> freerideSelectKey,
                                         int planId) {
    String createTableAsTmpDir = null;
    JsonObject tablesJson = new JsonObject();
    JsonObject panguTempDirsJson = new JsonObject();
    Set<String> clusters = new HashSet<>();
    // One generator per plan id. It also gathers the clusters it touches, and these are merged
    // into the capability request near the end.
    TableSinkTempPathGenerator tableSinkTempPathGenerator = new TableSinkTempPathGenerator(planId);

    Context context = Context.getInstance();

    // Add default cluster
    clusters.add(context.getClusterName());

    DependencyFactory dependencyFactory = context.getDependencyFactory();

    // Maps a table sink's data-sink id to its JSON key, so the freeride entries, which are keyed
    // by sink id, can find the sink's temp dir.
    Map<String,String> sinkId2key = Maps.newHashMap();

    for (Pot.Task task : pot.getPot().getTasksList()) {
      for (Pot.PhysicalOperator operator : task.getOperatorTreeList()) {
        // Computed for every operator. Operators that are neither scans nor table or adhoc sinks
        // get "unknown".
        String key = getTmpDirsKey(operator);
        if (operator.hasDataSource()) {
          Tablescan.TableScan tableScan = operator.getDataSource().getTableScan();

          Table table = Table.from(tableScan);
          // Managed tables always count as built-in pangu. External tables count only when their
          // parameter external.table.path.rewritten is exactly "true", and only built-in tables
          // add the cluster of their pangu location.
          boolean builtinPangu = !table.isExternal()
              || Objects.equals(getValueByKey(tableScan.getParametersList(), "external.table.path.rewritten"), "true");
          boolean inMemory = table.isMemoryTable();

          JsonObject tableJson = getTableConfJson(table, operator.getDataSource().getSchema());
          // 使用默认集群
          if (!inMemory) {
            String location = tableJson.get("location").getAsString();
            if (location.startsWith("pangu://") && builtinPangu) {
              clusters.add(dependencyFactory.getProjectInfo().getClusterNameByPath(location));
            }
          } else {
            String projectName = tableJson.get("project_name").getAsString();
            String defaultCluster = ProjectMetaUtil.getProjectBasicMeta(projectName).defaultCluster;
            clusters.add(defaultCluster);
          }

          JsonArray partitonsJson = new JsonArray();
          for (PartitionSpecProtos.PartitionSpec partitionSpec : tableScan.getPartitionsList()) {
            JsonObject partitionJson = new JsonObject();
            // An exstore partition resolves to several locations, stored in "location" as a JSON
            // array string. Each pangu entry adds its cluster whether or not the table is built-in
            // pangu.
            boolean isExstore = isExstore(partitionSpec);
            partitionJson.addProperty("is_exstore", isExstore);

            JsonArray partitionValues = new JsonArray();
            for (PartitionSpecProtos.PartitionSpec.Items item : partitionSpec.getItemsList()) {
              partitionValues.add(new JsonPrimitive(ProtoHelper.partitionConstantToString(item.getValue())));
            }
            partitionJson.add("value", partitionValues);

            String location;
            if (isExstore) {
              List<String> exstoreLocations = getExstorePartitionLocation(table.getProject(), table.getTable(), partitionSpec, true);
              for (String exstoreLocation : exstoreLocations) {
                if (exstoreLocation.startsWith("pangu://")) {
                  clusters.add(dependencyFactory.getProjectInfo().getClusterNameByPath(exstoreLocation));
                }
              }
              location = JsonHelper.create().toJson(exstoreLocations);
            } else {
              // Throws when the partition has no storage location.
              location = getPartitionLocation(partitionSpec);
              if (location.startsWith("pangu://") && builtinPangu) {
                clusters.add(dependencyFactory.getProjectInfo().getClusterNameByPath(location));
              }
            }
            partitionJson.addProperty("location", location);
            partitonsJson.add(partitionJson);
          }

          tableJson.add("partitions", partitonsJson);
          // The key includes the operator id, so two scans of one table stay as separate entries.
          tablesJson.add(key, tableJson);
        } else if (operator.hasDataSink() && operator.getDataSink().hasTableSink()) {
          Tablesink.TableSink tableSink = operator.getDataSink().getTableSink();

          Table table = Table.from(tableSink);
          // A CTAS target gets no "tables" entry, only a temp dir, since its metadata comes from
          // the DDL.
          boolean createTableAs = isCreateTableAs(pot, tableSink);

          if (!createTableAs) {
            JsonObject tableJson = getTableConfJson(table, operator.getDataSink().getSchema());

            // For Data Estimation
            if (Objects.equals(context.getProjectName(), table.getProject()) &&
              table.getParametersList().containsKey("de_stat_def")) {
              String value = table.getParametersList().get("de_stat_def");
              JsonElement parser = new JsonParser().parse(value);
              if (parser.isJsonObject()) {
                tableJson.add("statistic_counters", parser.getAsJsonObject().getAsJsonArray("defs"));
              }
            }

            tablesJson.add(key, tableJson);
          }

          // The signature (origin id, project, table, partition values) names the write target for
          // the temp path generator.
          String target = getTableSinkSignature(tableSink);
          ProjectExtendedMeta projectExtendedMeta = ProjectMetaUtil.getProjectExtendedMeta(table.getProject());
          Map<String, String> commonSettings = projectExtendedMeta.getSetting("COMMON");
          String enable_write_route = commonSettings.get("MULTI_PANGU_VOLUME_ENABLE");
          String tempPath;
          // When the project's COMMON setting MULTI_PANGU_VOLUME_ENABLE is "true" in any case, the
          // route-aware overload is used with the static partition values. A sink with a dynamic
          // partition passes an empty spec.
          if(enable_write_route != null && enable_write_route.equalsIgnoreCase("true")) {
            PartitionSpec partSpec = new PartitionSpec();
            if (tableSink.hasPartition() && !tableSink.hasDynamicPartition()){
              for (int i = 0; i < tableSink.getPartition().getItemsCount(); i++){
                // Values are read with getString here, while other places in this class use
                // partitionConstantToString.
                partSpec.set(tableSink.getPartition().getItems(i).getKey(),
                        tableSink.getPartition().getItems(i).getValue().getString());
              }
            }
            tempPath = tableSinkTempPathGenerator.getTempPath(context, table, partSpec, tableSink.getIsOverwrite(), target);
          } else {
            tempPath = tableSinkTempPathGenerator.getTempPath(table, createTableAs, target);
          }
          // The cluster of every sink temp path joins the capability request.
          clusters.add(dependencyFactory.getProjectInfo().getClusterNameByPath(tempPath));

          panguTempDirsJson.addProperty(key, tempPath);

          if (createTableAs) {
            // If several sinks match the CTAS target, the last one's temp path is kept.
            createTableAsTmpDir = tempPath;
          }
          sinkId2key.put(operator.getDataSink().getId(),key);
        }
      }
    }

    // Change free ride select stats to use temp location.
    JsonObject freeride = null;
    if (freerideSelectKey != null && !freerideSelectKey.isEmpty()) {
      freeride = new JsonObject();
      for (Map.Entry<String, JobPlanOperation.SelectDesc> item : freerideSelectKey.entrySet()) {
        // Each freeride key must be a sink id recorded in sinkId2key, and its temp dir must end in
        // "/data/". Example: ".../x/data/" becomes ".../x/stat/".
        String dataDir = panguTempDirsJson.get(sinkId2key.get(item.getKey())).getAsString();
        if (!dataDir.endsWith("/data/")) {
          throw new RuntimeException("The data location is supposed to end with the subdir '/data/'.");
        }
        String freerideDir = dataDir.substring(0, dataDir.lastIndexOf("/data/")) + "/stat/";
        item.getValue().location = freerideDir;
        // replace the freeride select key's location from config.json.
        selectDescTempPath.put(item.getValue().key, freerideDir);
        freeride.addProperty(item.getKey(), item.getValue().key);
      }
    }

    // Added after the sink entries, so a select key equal to a sink key replaces that sink's temp
    // dir.
    for (Map.Entry<String, String> item : selectDescTempPath.entrySet()) {
      panguTempDirsJson.addProperty(item.getKey(), item.getValue());
    }

    clusters.addAll(tableSinkTempPathGenerator.getClusters());
    JsonObject ret = new JsonObject();

    ret.add("tables", tablesJson);
    ret.add("pangu_tmp_dirs", panguTempDirsJson);

    JsonObject mapJoinTmpDirs = new JsonObject();
    // Base dir is the pangu URI of the current project on its default cluster, followed by the
    // context's tmp dir prefix.
    mapJoinTmpDirs.addProperty("base_dir",
        dependencyFactory.getProjectInfo().getPanguUri(context.getProjectName(), context.getClusterName())
            + context.getTmpDirPrefix());
    ret.add("map_join_tmp_dir", mapJoinTmpDirs);

    if (createTableAsTmpDir != null) {
      ret.addProperty("create_table_as_tmp_dir", createTableAsTmpDir);
    }

    GlobalDependencyFactory dependency = DependencyProvider.getDependencyFactory();
    int expireHours = OdpsCapabilityHelper.getExpreHours();

    String relativeId = OdpsCapabilityHelper.generateSqlTaskReletiveId();

    // Covers the default cluster, each pangu cluster seen on scans, partitions and sink temp
    // paths, and the generator's clusters. The expiry and relative id come from
    // OdpsCapabilityHelper.
    String capacity = dependency.getShenshuClient().getClusterHomeCapability(clusters, expireHours, relativeId);
    ret.addProperty("capability", capacity);
    if (freeride != null) {
      ret.add("freeride_key", freeride);
    }

    return ret;
  }

  /**
   * Builds "origin.project.table" with an optional "/v1,v2," part for partition values. Only the
   * first origin_id parameter is used, and partition keys are left out. Example: origin "o1",
   * table p.t, partition values a and b give "o1.p.t/a,b,". Without origin or partition the result
   * is "p.t". genDDLPlan merges sinks whose signatures are equal.
   */
  public static String getTableSinkSignature(Tablesink.TableSink tableSink) {
    StringBuilder ret = new StringBuilder();

    for (KeyValuePropertyProtos.KeyValueProperty pro : tableSink.getParametersList()) {
      if ("origin_id".equals(pro.getKey())) {
        ret.append(pro.getValue());
        ret.append(".");
        break;
      }
    }
    ret.append(tableSink.getProject());
    ret.append(".");
    ret.append(tableSink.getTable());

    if (tableSink.hasPartition()) {
      ret.append("/");
      for (PartitionSpecProtos.PartitionSpec.Items item : tableSink.getPartition().getItemsList()) {
        ret.append(ProtoHelper.partitionConstantToString(item.getValue()));
        ret.append(",");
      }
    }

    return ret.toString();
  }

  /**
   * Returns the value of the first property whose key matches exactly (case-sensitive), or null if
   * none does.
   */
  public static String getValueByKey(
      List<KeyValuePropertyProtos.KeyValueProperty> keyValueProperties,
      String key) {
    for (KeyValuePropertyProtos.KeyValueProperty keyValueProperty : keyValueProperties) {
      if (Objects.equals(keyValueProperty.getKey(), key)) {
        return keyValueProperty.getValue();
      }
    }
    return null;
  }

  /**
   * True only when some property is_exstore has exactly the value "true".
   */
  public static boolean isExstore(PartitionSpecProtos.PartitionSpec partitionSpec) {
    boolean isExstore = false;
    for (PartitionSpecProtos.PartitionSpec.Properties prop : partitionSpec.getPropertiesList()) {
      if (Objects.equals(prop.getKey(), "is_exstore") && Objects.equals(prop.getValue(), "true")) {
        isExstore = true;
        break;
      }
    }
    return isExstore;
  }

  /**
   * Throws OdpsSqlTaskException unless the partition has a storage descriptor with a location.
   */
  public static String getPartitionLocation(PartitionSpecProtos.PartitionSpec partitionSpec) {
    String location = null;
    if (partitionSpec.hasSd() && partitionSpec.getSd().hasLocation()) {
      location = partitionSpec.getSd().getLocation();
    }
    if (location == null) {
      throw new OdpsSqlTaskException("location is null for partition : "
          + partitionSpec.toString());
    }
    return location;
  }

  /**
   * Gives "k1=v1/k2=v2" for use in an error message. It expects at least one item, because the
   * last character is always deleted.
   */
  private static String getPartitionString(PartitionSpecProtos.PartitionSpec partitionSpec) {
    StringBuilder partitonStr = new StringBuilder();
    for (PartitionSpecProtos.PartitionSpec.Items items : partitionSpec.getItemsList()) {
      partitonStr.append(items.getKey());
      partitonStr.append("=");
      partitonStr.append(ProtoHelper.partitionConstantToString(items.getValue()));
      partitonStr.append("/");
    }
    partitonStr.deleteCharAt(partitonStr.length() - 1);
    return partitonStr.toString();
  }

  /**
   * Gathers the read locations of exstore partitions kept in the companion table tableName +
   * "_exst". The first partition value gives the business date; pt_start runs from that day down
   * to day 1 of its month, and pt_end runs from the next day up to 31 and then to
   * "yyyyMM_INFINITY". Every pair that exists as a partition adds a location. Example: day 3 gives
   * starts 03, 02, 01 and 29 ends each, so 87 lookups.
   */
  public static List<String> getExstorePartitionLocation(
          String project, String tableName,
          PartitionSpecProtos.PartitionSpec orgPartitionSpec, boolean includeOrgLocation) {
    Context context = Context.getInstance();
    // The companion table is looked up through the ODPS client; a null result is turned into an
    // error naming the requested partition.
    com.aliyun.odps.compiler.meta.Table table = context.getOdps().getProjects()
        .get(project).getTables().get(tableName + "_exst"); 
    if (table == null) {
      throw new OdpsSqlTaskException("ODPS-0000000: Failed to get exstore partition: "
          + project + "." + tableName + "@" + getPartitionString(orgPartitionSpec));
    }

    // Only the first partition column is read as the business date. Any further columns are copied
    // into each lookup spec.
    String partitionValue = ProtoHelper.partitionConstantToString(
            orgPartitionSpec.getItems(0).getValue());

    List<String> locations = new ArrayList<>();
    if (includeOrgLocation) {
      // When requested, the original partition location comes first in the list.
      locations.add(orgPartitionSpec.getSd().getLocation());
    }

    Date bizDate = null;
    // The format is chosen by length: 8, 10 or 14 characters. Any other length leaves bizDate
    // null.
    switch (partitionValue.length()) {
      case 8: // yyyyMMdd
        bizDate = DateUtil.tryParseDate(partitionValue, "yyyyMMdd");
        break;
      case 10: // yyyy-MM-dd
        bizDate = DateUtil.tryParseDate(partitionValue, "yyyy-MM-dd");
        break;
      case 14: // yyyyMMddHHmmss
        bizDate = DateUtil.tryParseDate(partitionValue, "yyyyMMddHHmmss");
        break;
      default:
        break;
    }

    // A value that has an unsupported length or does not parse ends here.
    if (bizDate == null) {
      throw new OdpsSqlTaskException("ODPS-0100000:System internal error - get exstore part error.");
    }

    // bizDate的月份
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(bizDate);

    SimpleDateFormat yearMonthFormat = new SimpleDateFormat("yyyyMM");
    String yearMonth = yearMonthFormat.format(calendar.getTime());

    // 循环所有的(ptStart, ptEnd)组合，精确匹配找到指定的分区
    int start = calendar.get(Calendar.DAY_OF_MONTH);
    // ptStart 指数据的起始时间，从bizDate逐天往前遍历
    while (start > 0) {
      // ptEnd 指数据的结束时间，从bizDate后一天逐天往后遍历直到31日，最后加上无穷大分区"yyyyMM_INFINITY"
      int end = calendar.get(Calendar.DAY_OF_MONTH) + 1;
      // An end value of 32 stands for the INFINITY partition, so the loop covers days from day+1
      // to 31 plus INFINITY. For day 31 only INFINITY is tried.
      while (end < 33) {
        String ptStart = yearMonth + String.format("%02d", start);
        String ptEnd = (end == 32) ? (yearMonth + "_INFINITY") : (yearMonth
            + String.format("%02d", end));
        PartitionSpec partSpec = new PartitionSpec();
        partSpec.set("pt_start", ptStart);
        partSpec.set("pt_end", ptEnd);

        for (int colIndex = 1; colIndex < orgPartitionSpec.getItemsCount(); colIndex++) {
          PartitionSpecProtos.PartitionSpec.Items item = orgPartitionSpec.getItems(colIndex);
          partSpec.set(item.getKey(), ProtoHelper.partitionConstantToString(item.getValue()));
        }

        Partition partition = table.getPartition(partSpec);
        if (partition != null) {
          locations.add(partition.getLocation4Read());
        }
        end++;
      }
      start--;
    }
    return locations;
  }


  /**
   * Builds the JSON key that links an operator across genPlanConfig, genDDLPlan and the temp-path
   * maps. Scans and table sinks give "id.project.table", for example "s1.p.t". An adhoc sink gives
   * its id, and any other operator gives "unknown".
   */
  public static String getTmpDirsKey(Pot.PhysicalOperator operator) {
    String key = "unknown";
    if (operator.hasDataSource()) {
      Tablescan.TableScan tableScan = operator.getDataSource().getTableScan();
      String project = tableScan.getProject();
      String tableName = tableScan.getTable();
      key = String.format("%s.%s.%s", operator.getDataSource().getId(), project, tableName);
    } else if (operator.hasDataSink() && operator.getDataSink().hasTableSink()) {
      Tablesink.TableSink tableSink = operator.getDataSink().getTableSink();
      key = String.format("%s.%s.%s", operator.getDataSink().getId(), tableSink.getProject(), tableSink
          .getTable());
    } else if (operator.hasDataSink() && operator.getDataSink().hasAdhocSink()) {
      key = String.format("%s", operator.getDataSink().getId());
    }
    return key;
  }

  /**
   * Builds a table's JSON: project, name, Hive-style typed cols and partition_keys, the in_memory
   * flag and a location. Persistent tables take their columns, partition keys and location from
   * the storage descriptor. In-memory tables take their columns from the operator schema, with
   * empty comments and no partition keys. Their location is the cache_files parameter, or "" when
   * that is absent.
   */
  public static JsonObject getTableConfJson(Table table, SchemaProtos.Schema schema) {
    JsonObject tableJson = new JsonObject();
    tableJson.addProperty("project_name", table.getProject());
    tableJson.addProperty("name", table.getTable());

    boolean inMemory = table.isMemoryTable();

    if (!inMemory) {
      List<MetaDataClient.Column> cols = new ArrayList<>();

      for (ColumnDescriptionProtos.ColumnDescription columnDescription : table.getSd().getColsList()) {
        MetaDataClient.Column col = new MetaDataClient.Column();
        col.name = columnDescription.getName();
        col.type = PotTypesToHiveTypesConvertor.convert(columnDescription.getTypeInfo());
        col.comment = columnDescription.getComment();
        cols.add(col);
      }
      tableJson.add("cols", JsonHelper.create().toJsonTree(cols));

      List<MetaDataClient.Column> partitionKeys = new ArrayList<>();
      for (ColumnDescriptionProtos.ColumnDescription columnDescription : table.getPartitionKeys()) {
        MetaDataClient.Column col = new MetaDataClient.Column();
        col.name = columnDescription.getName();
        col.type = PotTypesToHiveTypesConvertor.convert(columnDescription.getTypeInfo());
        // A partition key with no comment gets "", while table column comments are copied as they
        // are.
        col.comment = columnDescription.hasComment() ? columnDescription.getComment()
            : "";
        partitionKeys.add(col);
      }
      tableJson.add("partition_keys", JsonHelper.create().toJsonTree(partitionKeys));
    } else { // in-memory-table, transient table can only pass schema from client side
      List<MetaDataClient.Column> cols = new ArrayList<>();
      for (SchemaProtos.Schema.Columns column : schema.getColumnsList()) {
        MetaDataClient.Column col = new MetaDataClient.Column();
        col.name = column.getReference().getName();
        col.type = PotTypesToHiveTypesConvertor.convert(column.getTypeInfo());
        col.comment = "";
        cols.add(col);
      }
      tableJson.add("cols", JsonHelper.create().toJsonTree(cols));
      tableJson.add("partition_keys", new JsonArray());
    }

    tableJson.addProperty("in_memory", inMemory);
    if (!inMemory) {
      tableJson.addProperty("location", table.getSd().getLocation());
    } else {
      String cache_files = table.getParametersList().get("cache_files");
      if (cache_files != null) {
        tableJson.addProperty("location", cache_files);
      } else {
        tableJson.addProperty("location", "");
      }
    }

    return tableJson;
  }

  /**
   * Needs planConf from genPlanConfig. It emits the CTAS plan first when the DDL has one, and
   * throws for any other DDL. Then it adds one plan per distinct signature of managed, non-memory
   * table sinks and one per OSS external table sink. Sinks that share a signature add their ids to
   * the first plan's relatedPotOp. CTAS sinks only feed the CTAS plan.
   */
  public static List<DDLPlan> genDDLPlan(Pot.ExecutionPlan pot,
                                         JsonObject planConf,
                                         Map<String, String> tableTmpPathMap) {
    List<DDLPlan> ret = new ArrayList<>();
    DDLPlan createTableAsDDLPlan = null;

    if (pot.hasDDL()) {
      CreateTableAsProtos.DDL ddl = pot.getDDL();

      if (ddl.hasCreateTable()) {
        throw new OdpsSqlTaskException("CreateTable DDL does not support yet. " + ddl
            .getCreateTable().toString());
      }

      if (ddl.hasCreateTableAs()) {
        // genPlanConfig sets this key only when it found a sink that matches the CTAS target.
        String tempPath = planConf.get("create_table_as_tmp_dir").getAsString();

        CreateTableAsProtos.CreateTableAs createTableAs = ddl.getCreateTableAs();

        if (tempPath == null) {
          throw new OdpsSqlTaskException(
              "Can't find temp path for " + createTableAs.getTable());
        }

        createTableAsDDLPlan = createTableAsDDLPlan(createTableAs, tempPath,
            findCreateTableAsSink(pot));
        ret.add(createTableAsDDLPlan);
      }else {
        throw new OdpsSqlTaskException("this ddl does not support yet. " + ddl.toString());
      }
    }
    // Maps a sink id to its freeride select key; tableTmpPathMap resolves that key to the
    // extendedStats path.
    JsonObject freerideKey = planConf.has("freeride_key") ? planConf.get("freeride_key").getAsJsonObject() : null;

    SettingsManager settingsManager = Context.getInstance().getSettingsManager();

    Map<String, DDLPlan> processedTableSinkSignature = new HashMap<>();
    for (Pot.Task task : pot.getPot().getTasksList()) {
      for (Pot.PhysicalOperator op : task.getOperatorTreeList()) {
        // Only sinks go on. An adhoc sink still gets a DDLPlan object, but that object is never
        // added.
        if (!op.hasDataSink()) {
          continue;
        }

        String key = getTmpDirsKey(op);
        DDLPlan ddlPlan = new DDLPlan();
        DataSinkProtos.DataSink dataSink = op.getDataSink();

        if (dataSink.hasTableSink()) {
          Tablesink.TableSink tableSink = dataSink.getTableSink();

          // 1. 从 table sink 参数中提取配置
          String compressionStrategy = null;
          String logicalStat = null;

          List<KeyValuePropertyProtos.KeyValueProperty> parameters = tableSink.getParametersList();
          for (KeyValuePropertyProtos.KeyValueProperty parameter : parameters) {
            String k = parameter.getKey();
            String v = parameter.getValue();
            // If a key appears more than once, its last value wins.
            switch (k){
              case "compressionstrategy":
                compressionStrategy = v;
                break;
              case "odps.optimizer.logical.statistics":
                try {
                  logger.logInfo("Extracting logical statistics:" + v);
                  logicalStat = v;
                } catch (Exception e) {
                  logger.logWarning(e.getMessage(), e);
                }
                break;
              default:
                break;
            }
          }

          // 2. analyze
          if (isCreateTableAs(pot, tableSink)) {
            createTableAsDDLPlan.relatedPotOp.add(dataSink.getId());
            if(freerideKey != null && freerideKey.has(dataSink.getId())){
              createTableAsDDLPlan.extendedStats = tableTmpPathMap.get(freerideKey.getAsJsonPrimitive(dataSink.getId()).getAsString());
            }
            createTableAsDDLPlan.ls = logicalStat;
          } else {
            ddlPlan.outputFormat = tableSink.getSd().getOutputFormat();
            ddlPlan.compressionStrategy = compressionStrategy;
            ddlPlan.ls = logicalStat;

            // Example: two sinks writing p.t with the same partition values share a signature. The
            // second only adds its id to the first plan, and the fields already set on its own
            // ddlPlan are dropped by the continue.
            String signature = getTableSinkSignature(tableSink);
            if (processedTableSinkSignature.containsKey(signature)) {
              processedTableSinkSignature.get(signature).relatedPotOp.add(dataSink.getId());
              continue;
            } else {
              processedTableSinkSignature.put(signature, ddlPlan);
              // LinkedHashSet keeps sink ids in the order met and drops duplicate ids.
              ddlPlan.relatedPotOp = new LinkedHashSet<>();
              ddlPlan.relatedPotOp.add(dataSink.getId());
            }

            Table table = Table.from(tableSink);
            ddlPlan.dbName = tableSink.getProject();

            ddlPlan.tableName = tableSink.getTable();

            ddlPlan.replace = tableSink.getIsOverwrite();
            ddlPlan.isCTAS = false;
            // tableId stays null when the table has none.
            String tableId = table.getTableId();
            if (tableId != null) {
              ddlPlan.tableId = tableId;
            }
            // Counts as dynamic-partition only when the dynamic partition lists at least one
            // column.
            ddlPlan.isDP = tableSink.hasDynamicPartition()
                && tableSink.getDynamicPartition().getItemsCount() > 0;

            if (!table.isExternal()) {
              // The signature was registered above, so later sinks with the same signature also
              // add no plan.
              if (table.isMemoryTable()) {
                // continue since in-memory tables does not support DDL tasks
                continue;
              }

              // Found under the same key that genPlanConfig used for pangu_tmp_dirs.
              ddlPlan.sourceDir = tableTmpPathMap.get(key);

              ddlPlan.numDPCols = ddlPlan.isDP ?
                  tableSink.getDynamicPartition().getItemsCount() : 0;

              // "{}" stays for unpartitioned and purely dynamic-partition writes.
              ddlPlan.partitionSpec = "{}";

              if (tableSink.hasSd()) {
                // "none" unless the descriptor has an odps.cluster.type parameter.
                ddlPlan.odpsClusterType = getClusterTypeFromSd(tableSink.getSd());
              }

              if (tableSink.hasPartition() && tableSink.getPartition().getItemsCount() > 0) {
                ddlPlan.partitionSpec = JsonHelper.create()
                    .toJson(getPartitonSpec(tableSink.getPartition()));
                // For a non-overwrite write into a static partition with its own descriptor, the
                // partition's cluster type replaces the table's.
                if (tableSink.getPartition().hasSd() && !tableSink.getIsOverwrite()) {
                  ddlPlan.odpsClusterType = getClusterTypeFromSd(
                      tableSink.getPartition().getSd());
                }
              }

              // Dynamic-partition writes use plan version 1 unless
              // odps.sql.multi.dataversion.disable is exactly "true".
              if (ddlPlan.isDP && !Objects.equals(settingsManager.get("odps.sql.multi.dataversion.disable"), "true")) {
                ddlPlan.ddlPlanVersion = "DDL_PLAN_VERSION_1";
              }

              if (freerideKey != null && freerideKey.has(dataSink.getId())) {
                ddlPlan.extendedStats = tableTmpPathMap.get(freerideKey.getAsJsonPrimitive(dataSink.getId()).getAsString());
              }

              ret.add(ddlPlan);
            } else {
              ddlPlan.type = "INSERT_EXTERNAL_TABLE";
              ddlPlan.external = true;

              // A static partition gives the prefix "k1=v1/k2=v2". A dynamic-only write gets "",
              // and an unpartitioned write leaves the prefix null.
              if (tableSink.hasPartition() && tableSink.getPartition().getItemsCount() > 0) {
                ddlPlan.staticPartitionPrefix =
                    getPartitionPathPrefix(tableSink.getPartition().getItemsList());
              } else if (ddlPlan.isDP) {
                ddlPlan.staticPartitionPrefix = "";
              }

              if (tableSink.hasSd() && tableSink.getSd().hasLocation()) {
                try {

                  // external table get real tmp location
                  JsonObject tables = planConf.getAsJsonObject("tables");
                  // The location comes from this sink's "tables" entry in planConf, which
                  // getTableConfJson filled from the table descriptor.
                  String path = tables.get(key).getAsJsonObject().get("location").getAsString();
                  URI uri = new URI(path);
                  // Only OSS locations produce an external plan; other schemes add nothing.
                  if (uri.getScheme().equals(FS_SCHEME_OSS)) {
                    StringBuilder sourceDir = new StringBuilder();
                    StringBuilder destLocation = new StringBuilder();
                    int pos = path.indexOf('?');
                    if (pos != -1) {
                      sourceDir.append(path.substring(0, pos));
                      destLocation.append(path.substring(0, pos));
                    } else {
                      sourceDir.append(path);
                      destLocation.append(path);
                    }

                    if (sourceDir.charAt(sourceDir.length() - 1) != '/') {
                      sourceDir.append("/");
                    }
                    sourceDir.append(ODPS_OUTPUT_MANAGED_DIR);
                    sourceDir.append("/");
                    sourceDir.append(Context.getInstance().getInstanceId());

                    if (pos != -1) {
                      sourceDir.append(path.substring(pos));
                    }

                    ddlPlan.sourceDir = sourceDir.toString();
                    if (uri.getPath().endsWith("/")) {
                      ddlPlan.tableLocation = uri.getPath();
                    } else {
                      ddlPlan.tableLocation = uri.getPath() + "/";
                    }

                    // For a partitioned sink, the destination keeps the table's scheme and
                    // authority but takes the path of the partition location and ends it with '/'.
                    if (tableSink.hasPartition()) {
                      destLocation = new StringBuilder(uri.getScheme() + "://" + uri.getAuthority());
                      URI partUri = new URI(getExternalTablePartitionLocation(tableSink));
                      destLocation.append(partUri.getPath());
                      if (destLocation.charAt(destLocation.length() - 1) != '/') {
                        destLocation.append("/");
                      }
                    }

                    if (pos != -1) {
                      destLocation.append(path.substring(pos));
                    }
                    ddlPlan.location = destLocation.toString();

                    ret.add(ddlPlan);
                  }
                } catch (URISyntaxException e) {
                  throw new OdpsSqlTaskException(e);
                }
              } else {
                throw new OdpsSqlTaskException("external table does not have location.");
              }
            }
          }
        }
      }
    }
    return ret;
  }

  /**
   * Returns the first table sink, in task and operator order, that targets the CTAS table, or null
   * if there is none.
   */
  private static Tablesink.TableSink findCreateTableAsSink(Pot.ExecutionPlan pot) {
    for (Pot.Task task : pot.getPot().getTasksList()) {
      for (Pot.PhysicalOperator physicalOperator : task.getOperatorTreeList()) {
        if (physicalOperator.hasDataSink() && physicalOperator.getDataSink().hasTableSink()) {
          Tablesink.TableSink sink = physicalOperator.getDataSink().getTableSink();
          if (isCreateTableAs(pot, sink)) {
            return sink;
          }
        }
      }
    }
    return null;
  }

  /**
   * Joins static partition items as "k1=v1/k2=v2". The list must not be empty, because the last
   * character is always deleted.
   */
  static String getPartitionPathPrefix(List<PartitionSpecProtos.PartitionSpec.Items> partItems) {
    StringBuilder staticPartitionPrefix = new StringBuilder();
    for (PartitionSpecProtos.PartitionSpec.Items item : partItems) {
      staticPartitionPrefix.append(item.getKey());
      staticPartitionPrefix.append("=");
      staticPartitionPrefix.append(ProtoHelper.partitionConstantToString(item.getValue()));
      staticPartitionPrefix.append("/");
    }
    staticPartitionPrefix.deleteCharAt(staticPartitionPrefix.length() - 1);
    return staticPartitionPrefix.toString();
  }

  /**
   * Uses the partition's own descriptor location when it has one; otherwise it appends the
   * partition prefix to the table location, ending that location with '/' first.
   */
  private static String getExternalTablePartitionLocation(Tablesink.TableSink tableSink) {
    String tableLocation = tableSink.getSd().getLocation();
    if (!tableLocation.endsWith("/")) {
      tableLocation = tableLocation + "/";
    }

    if (tableSink.getPartition().hasSd()) {
      return tableSink.getPartition().getSd().getLocation();
    } else {
      return tableLocation + getPartitionPathPrefix(
          tableSink.getPartition().getItemsList());
    }
  }

  /**
   * Returns the first odps.cluster.type parameter, or "none".
   */
  private static String getClusterTypeFromSd(StorageDescriptorProtos.StorageDescriptor sd) {
    String clusterType = "none";
    for (KeyValuePropertyProtos.KeyValueProperty it : sd.getParametersList()) {
      if (Objects.equals(it.getKey(), "odps.cluster.type")) {
        clusterType = it.getValue();
        break;
      }
    }
    return clusterType;
  }

  /**
   * Maps a pangu location to its cluster name. A lookup failure is logged and gives "", and so
   * does a location that is not pangu.
   */
  private static String getClusterNameFromSd(StorageDescriptorProtos.StorageDescriptor sd) {
    String path = sd.getLocation();
    if (path.startsWith("pangu://")) {
      try {
        return Context.getInstance().getDependencyFactory().getProjectInfo().getClusterNameByPath(path);
      } catch (Exception e) {
        logger.warning("invalid cluster", path);
        return "";
      }
    }

    return "";
  }

  /**
   * Builds the CTAS plan: replace is on, there is no partition, and columns come from the DDL with
   * Hive type names. When flighting is switched on for the final settings, a sanity check runs and
   * isCTAS becomes false. genDDLPlan later fills relatedPotOp with the matching sink ids.
   */
  private static DDLPlan createTableAsDDLPlan(CreateTableAsProtos.CreateTableAs createTableAs,
                                              String tmpPath, Tablesink.TableSink sink) {
    Context context = Context.getInstance();
    FlightingUtils flightingUtils = context.getDependencyFactory().getFlightingUtils();
    boolean flightingSwitchOn = flightingUtils.isSwitchOn(context.getSettingsManager().getFinalSettings());

    if (flightingSwitchOn) {
      // 添加关于flighting的sanity检查
      flightingUtils.sanityCheck(context.getProjectName(), createTableAs.getProject());
    }

    DDLPlan ddlPlan = new DDLPlan();

    ddlPlan.dbName = createTableAs.getProject();
    ddlPlan.tableName = createTableAs.getTable();

    StringBuilder colNames = new StringBuilder();
    ddlPlan.columnTypesArray = new ArrayList<>();
    ddlPlan.compressionStrategy = "";

    for (CreateTableAsProtos.CreateTableAs.Columns col : createTableAs.getColumnsList()) {
      colNames.append(col.getName()).append(",");
      ddlPlan.columnTypesArray.add(PotTypesToHiveTypesConvertor.convert(col.getTypeInfo()));
    }
    // Drops the trailing comma, so at least one column is expected. Example: columns a, b give
    // "a,b".
    ddlPlan.columnNames = colNames.substring(0, colNames.length() - 1);
    ddlPlan.columnTypes = "";
    ddlPlan.isCTAS = !flightingSwitchOn;
    ddlPlan.isDP = false;
    ddlPlan.numDPCols = 0;
    ddlPlan.partitionSpec = "{}";

    ddlPlan.replace = true;
    ddlPlan.sourceDir = tmpPath;

    // default format, overridden by the sink's output format when present
    ddlPlan.outputFormat = DEFAULT_CREATE_TABLE_OUTPUT_FORMAT;
    if (sink != null) {
      ddlPlan.outputFormat = sink.getSd().getOutputFormat();
      ddlPlan.sd = sink.getSd();
    }

    // lifecycle stays "-1" without a lifecycle property, and comment stays null without a comment
    // property.
    String lifecycle = "-1";
    String comment = null;

    for (CreateTableAsProtos.CreateTableAs.Properties property : createTableAs.getPropertiesList()) {
      if (property.getKey().equals("lifecycle")) {
        lifecycle = property.getValue();
      } else if (property.getKey().equals("comment")) {
        comment = property.getValue();
      }
    }

    if (comment != null) {
      ddlPlan.comment = comment;
    }

    ddlPlan.lifecycle = lifecycle;
    ddlPlan.fieldDelim = "1";
    ddlPlan.relatedPotOp = new LinkedHashSet<>();
    return ddlPlan;
  }

  /**
   * Keeps the partition order through a LinkedHashMap. A repeated key keeps its first position but
   * takes the last value.
   */
  public static Map<String, String> getPartitonSpec(PartitionSpecProtos.PartitionSpec partitionSpec) {
    Map<String, String> partVals = new LinkedHashMap<>();

    for (PartitionSpecProtos.PartitionSpec.Items item : partitionSpec.getItemsList()) {
      String value = ProtoHelper.partitionConstantToString(item.getValue());
      partVals.put(item.getKey(), value);
    }
    return partVals;
  }

  /**
   * True when the plan's CTAS DDL targets the sink's project and table, compared without regard to
   * case.
   */
  public static boolean isCreateTableAs(Pot.ExecutionPlan pot, Tablesink.TableSink tableSink) {
    if (pot.hasDDL() && pot.getDDL().hasCreateTableAs()) {
      CreateTableAsProtos.CreateTableAs createTableAs = pot.getDDL().getCreateTableAs();

      if (createTableAs.getProject().equalsIgnoreCase(tableSink.getProject()) &&
          createTableAs.getTable().equalsIgnoreCase(tableSink.getTable())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Lowercased "project.table", the key format expected in the owner map used by
   * checkExternalTablesOwner.
   */
  public static String makeLookupKey(String project, String table) {
    return project.toLowerCase() + "." + table.toLowerCase();
  }

  // 内部会将volume形式等转成pangu形式, 而oss和tablestore则只是AKSK等
  public static String processUnstructuredPath(
      List<KeyValuePropertyProtos.KeyValueProperty> properties, String tableOwner,
      String readWriteMode, String path) {
    URI uri;
    try {
      uri = new URI(path);
    } catch (URISyntaxException e) {
      throw new OdpsSqlTaskException(e);
    }

    Context context = Context.getInstance();

    if (Objects.equals(uri.getScheme(), FS_SCHEME_VOLUME)) {
      // volume://project/volumename/partitionpath
      String project = uri.getHost();
      if (project == null) {
        project = context.getProjectName();
      }
      // The path must start with '/' and be at least 4 characters long, so "/ab" is rejected.
      if (uri.getPath().length() < 4 || uri.getPath().charAt(0) != '/') {
        throw new OdpsSqlTaskException("Malformed volume URI: " + path);
      }

      int pos = uri.getPath().indexOf('/', 1);
      String volumeName;
      String volumePartition;
      if (pos == -1) {
        volumeName = uri.getPath().substring(1);
        volumePartition = "";
      } else {
        volumeName = uri.getPath().substring(1, pos);
        volumePartition = uri.getPath().substring(pos + 1);
        volumePartition = StringUtils.stripEnd(volumePartition, "/");
      }

      // get pangu path for volume
      return context.getDependencyFactory().getMetaDataClient().processVolumePath(
          project, volumeName, volumePartition, context.getClusterName(), path);
    } else if (Objects.equals(uri.getScheme(), FS_SCHEME_OSS)
        || Objects.equals(uri.getScheme(), KV_SCHEME_TABLESTORE)) {
      if (uri.getUserInfo() == null) {
        // system plane oss<-->odps
        String rolearn = null;
        if (properties != null) {
          rolearn = getValueByKey(properties, "odps.properties.rolearn");
          // A missing rolearn is allowed and passed as null; only an explicitly empty one is
          // rejected.
          if (rolearn != null && rolearn.isEmpty()) {
            throw new OdpsSqlTaskException("Empty rolearn provided");
          }
        }
        // 60 * 24 * 90 = 129600, passed to the token fetcher as is.
        final int expires = 60 * 24 * 90;
        String instanceId = context.getInstanceId();
        StsTokenFetcher.StsCredentials stsCredential;
        try {
          stsCredential = context.getDependencyFactory().getStsTokenFetcher().getToken(
              instanceId, tableOwner, rolearn, expires);
        } catch (Exception e) {
          logger.logError("Failed to get sts token", OdpsSqlTaskException.debugString(e)
              + " InstanceID " + instanceId + " tableOwner ", tableOwner + " rolearn ",
              rolearn);
          throw new OdpsSqlTaskException(e);
        }
        URI uriWithCredential;
        try {
          // The multi-argument URI constructor quotes characters that are not legal in user info,
          // and getRawAuthority below keeps that encoded form.
          uriWithCredential = new URI(uri.getScheme(),
              stsCredential.TempAccessKeyId + ":" + stsCredential.TempAccessKeySecret,
              uri.getHost(), -1, uri.getPath(), null, null);
        } catch (URISyntaxException e) {
          throw new OdpsSqlTaskException(e);
        }

        // The original query is not carried over; the token is the only query parameter, and the
        // fragment is added back after it.
        path = uri.getScheme() + "://" + uriWithCredential.getRawAuthority()
            + uriWithCredential.getPath() + "?" + "security_token=" + stsCredential.Token;
        if (uri.getRawFragment() != null) {
          path = path + "#" + uri.getRawFragment();
        }
      } else if (uri.getScheme().equalsIgnoreCase(FS_SCHEME_OSS)) {
        // client plane oss<-->odps, 此时, 用户需要提供ram role或者签名等
        path = uri.getScheme() + "://" + uri.getRawAuthority()
            + uri.getPath();
        if (uri.getRawQuery() != null) {
          path = path + "?" + uri.getRawQuery();
        }
        if (uri.getRawFragment() != null) {
          path = path + "#" + uri.getRawFragment();
        }
      }
    }

    return path;
  }

  /**
   * The first environment entry with this key decides; its value is compared with "true" after
   * lowercasing.
   */
  public static boolean isAutoMapJoinApplied(List<Pot.ExecutionPlan.Environment> environments) {
    for (Pot.ExecutionPlan.Environment env : environments) {
      if (env.getKey().equals("odps.optimizer.auto.map.join.applied")) {
        return env.getValue().toLowerCase().equals("true");
      }
    }
    return false;
  }

  /**
   * Looks up the owner under makeLookupKey. A missing entry means the plan and the owner map
   * disagree, and this throws.
   */
  public static String checkExternalTablesOwner(Map<String, String> tableOwnerMap,
                                                String project, String table) {
    String key = makeLookupKey(project, table);
    String owner = tableOwnerMap.get(key);
    if (owner == null) {
      throw new OdpsSqlTaskException("ODPS-0010000:System internal error - Inconsistent plan in pot");
    }
    return owner;
  }

  /**
   * Fills inputs with task id → (scan id → "p.t/k=v" strings, or "p.t" for a scan without
   * partitions). Tasks without scans are left out. Fills outputs with task id → (sink id → table
   * name, partition spec and cluster). putIfAbsent keeps any inner map the caller already put
   * there.
   */
  public static void extractInputsOutputsFromPot(
      Map<String, Map<String, List<String>>> inputs,
      Map<String, Map<String, SqlActionExecutorContext.TablePartition>> outputs,
      Pot.ExecutionPlan executionPlan) {
    List<Pot.Task> tasks = executionPlan.getPot().getTasksList();

    for (Pot.Task task : tasks) {
      Map<String, List<String>> operator2Inputs = new LinkedHashMap<>();
      for (Pot.PhysicalOperator op : task.getOperatorTreeList()) {
        if (op.hasDataSource() && op.getDataSource().hasTableScan()) {
          List<String> operatorInput = getInputsFromTableScan(op);
          operator2Inputs.put(op.getDataSource().getId(), operatorInput);
        } else if (op.hasDataSink() && op.getDataSink().hasTableSink()) {
          Tablesink.TableSink ts = op.getDataSink().getTableSink();
          outputs.putIfAbsent(task.getId(),
              new LinkedHashMap<>());
          String table_name = ts.getProject() + "." + ts.getTable();
          SqlActionExecutorContext.TablePartition tablePartition =
              new SqlActionExecutorContext.TablePartition();
          tablePartition.tableName = table_name;
          if (ts.hasPartition()) {
            tablePartition.partitionSpec = getPartitionSpec(ts.getPartition());
            // For a partitioned sink, the cluster comes from the partition's descriptor.
            tablePartition.cluster = getClusterNameFromSd(ts.getPartition().getSd());
          } else {
            tablePartition.cluster = getClusterNameFromSd(ts.getSd());
          }
          outputs.get(task.getId()).put(op.getDataSink().getId(), tablePartition);
        }
      }
      if (!operator2Inputs.isEmpty()) {
        inputs.put(task.getId(), operator2Inputs);
      }
    }
  }


  /**
   * Example: table "p.t" with items k1=v1, k2=v2 gives "p.t/k1=v1/k2=v2".
   */
  private static String getPartitionStr(String tableName, PartitionSpecProtos.PartitionSpec pt) {
    StringBuilder partition = new StringBuilder(tableName);
    for (PartitionSpecProtos.PartitionSpec.Items item : pt.getItemsList()) {
      partition.append("/").append(item.getKey()).append("=").append(ProtoHelper.partitionConstantToString(item.getValue()));
    }
    return partition.toString();
  }

  public static PartitionSpec getPartitionSpec(PartitionSpecProtos.PartitionSpec pt) {
    PartitionSpec partition = new PartitionSpec();
    for (PartitionSpecProtos.PartitionSpec.Items item : pt.getItemsList()) {
      partition.set(item.getKey(), ProtoHelper.partitionConstantToString(item.getValue()));
    }
    return partition;
  }


  /**
   * A scan that lists no partitions gives the single entry "project.table".
   */
  private static List<String> getInputsFromTableScan(Pot.PhysicalOperator op) {
    Tablescan.TableScan ts = op.getDataSource().getTableScan();
    String table_name = ts.getProject() + "." + ts.getTable();
    List<String> partition_specs = new ArrayList<>();
    for (PartitionSpecProtos.PartitionSpec pt : ts.getPartitionsList()) {
      partition_specs.add(getPartitionStr(table_name, pt));
    }
    List<String> operatorInput = new ArrayList<>();
    if (partition_specs.size() > 0) {
      operatorInput = partition_specs;
    } else {
      operatorInput.add(table_name);
    }
    return operatorInput;
  }

  /**
   * If the plan repeats an environment key, the later value wins.
   */
  public static Map<String, String> getSettings(Pot.ExecutionPlan executionPlan) {
    Map<String, String> env = new HashMap<>(executionPlan.getEnvironmentCount());
    for (Pot.ExecutionPlan.Environment environment : executionPlan.getEnvironmentList()) {
      env.put(environment.getKey(), environment.getValue());
    }
    return env;
  }

  public static Map<String, String> getProperties(List<PartitionSpecProtos.PartitionSpec.Properties> properties) {
    Map<String, String> env = new HashMap<>(properties.size());
    for (PartitionSpecProtos.PartitionSpec.Properties p : properties) {
      env.put(p.getKey(), p.getValue());
    }
    return env;
  }

  /**
   * Pushes into settingsManager only the plan entries that are new or whose value differs from
   * originalSettings; matching entries are skipped.
   */
  public static void mergePotSettings(Map<String, String> originalSettings,
                                      Pot.ExecutionPlan pot, SettingsManager settingsManager) {
    for (Pot.ExecutionPlan.Environment e : pot.getEnvironmentList()) {
      if (originalSettings.containsKey(e.getKey()) &&
          Objects.equals(e.getValue(), originalSettings.get(e.getKey()))) {
        continue;
      }
      settingsManager.set(e.getKey(), e.getValue());
    }
  }

  /**
   * Returns the first streamline-read operator in the task, or null.
   */
  public static Streamlineread.StreamlineRead getStreamlineRead(Pot.Task task) {
    for (Pot.PhysicalOperator physicalOperator : task.getOperatorTreeList()) {
      if (physicalOperator.hasStreamlineRead()) {
        return physicalOperator.getStreamlineRead();
      }
    }
    return null;
  }

  /**
   * Returns the first streamline-write operator in the task, or null.
   */
  public static Streamlinewrite.StreamlineWrite getStreamlineWrite(Pot.Task task) {
    for (Pot.PhysicalOperator physicalOperator : task.getOperatorTreeList()) {
      if (physicalOperator.hasStreamlineWrite()) {
        return physicalOperator.getStreamlineWrite();
      }
    }
    return null;
  }

  /**
   * One DDL step produced by genDDLPlan or createTableAsDDLPlan. Fields left unset stay at their
   * Java defaults.
   */
  public static class DDLPlan {
    public String dbName;
    public String tableName;
    public String columnNames;

    @Deprecated
    public String columnTypes;

    public List<String> columnTypesArray;

    public boolean isCTAS;
    public boolean isDP;
    public int numDPCols;
    /**
     * JSON text of the ordered static partition map, or "{}" when there is none.
     */
    public String partitionSpec;

    public boolean replace;
    public String sourceDir;
    /**
     * Kept as text; a CTAS plan uses "-1" when no lifecycle property is given.
     */
    public String lifecycle;
    public String comment;
    public String fieldDelim;

    /**
     * Gson writes this field under the key "odps.cluster.type" instead of the field name.
     */
    @SerializedName("odps.cluster.type")
    public String odpsClusterType;

    @SerializedName("odps.sql.enforce.clustering")
    public Boolean odpsSqlEnforceClustering;

    public String type;
    public boolean external;
    public String tableId;
    public String staticPartitionPrefix;
    public String tableLocation;
    public String location;
    public String outputFormat;
    public StorageDescriptorProtos.StorageDescriptor sd;
    public String compressionStrategy;
    public String ddlPlanVersion;
    /**
     * Raw value of the sink's odps.optimizer.logical.statistics parameter.
     */
    public String ls;
    public String extendedStats;
    /**
     * Data-sink ids covered by this plan, in the order they were met.
     */
    public Set<String> relatedPotOp;
    public Map<String, DDLPlanStatItem> stats;
    public String volumeName;
    public String tempLocation;
  }

}
