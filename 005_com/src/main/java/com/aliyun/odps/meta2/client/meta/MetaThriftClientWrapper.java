/*
 * Serves metastore reads, statistics updates and data-version checks over one Thrift ThriftHive
 * connection, and converts the results to the compiler's meta types through MetaMarshaller. Each
 * public operation wraps its remote call in an anonymous Command and hands it to executeWithRetry.
 * That method opens the connection lazily through reconnect and connect, which resolve an address,
 * open a TSocket with a binary protocol and push the context settings once with batchSet. Failures
 * that reach checkException become DataVersionException or MetaException, while each method turns
 * its own "not found" exception into a null or false result. The transport and client fields are
 * the shared connection state, and close resets it.
 */
package com.aliyun.odps.meta2.client.meta;

import com.aliyun.odps.compiler.exception.DataVersionException;
import com.aliyun.odps.compiler.meta.ColumnMetaData;
import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.meta.HboPlan;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.compiler.meta.Shard;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.meta.client.jni.HiveServiceAddress;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta.util.PartitionUtils;
import com.aliyun.odps.meta2.util.MetaDataUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.SocketException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.hadoop.hive.metastore.api.ColumnStatistics;
import org.apache.hadoop.hive.metastore.api.ColumnStatisticsObj;
import org.apache.hadoop.hive.metastore.api.NoSuchFunctionException;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.hadoop.hive.metastore.api.NoSuchResourceException;
import org.apache.hadoop.hive.metastore.api.NoSuchShardException;
import org.apache.hadoop.hive.metastore.api.PartitionsStatsRequest;
import org.apache.hadoop.hive.metastore.api.PartitionsStatsResult;
import org.apache.hadoop.hive.metastore.api.TableStatsRequest;
import org.apache.hadoop.hive.metastore.api.TableStatsResult;
import org.apache.hadoop.hive.service.HiveServerException;
import org.apache.hadoop.hive.service.ThriftHive;
import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaThriftClientWrapper implements MetaHiveClient {

  private static final Logger LOG = LoggerFactory.getLogger(MetaThriftClientWrapper.class);

  /**
   * Converts between metastore Thrift objects and compiler meta objects, and is used for every
   * result and every statistics payload.
   */
  private MetaMarshaller metaMarshaller;

  /**
   * Null or closed means not connected; executeWithRetry and reconnect use this through
   * isConnected to decide whether to open a new socket.
   */
  private TTransport transport = null;
  /**
   * Replaced with a new client on every successful socket open in connect, and handed to each
   * Command before it runs.
   */
  private ThriftHive.Iface client = null;
  /**
   * Injected at construction, but connect overwrites host and port with the address it actually
   * used, so after a connection they describe the live endpoint.
   */
  @Inject @Named("metaservice.host") private String host;
  @Inject @Named("metaservice.port") private int port;
  /**
   * Socket timeout passed to TSocket in milliseconds: 1,200,000 ms is 20 minutes.
   */
  private final int timeout = 1200000;
  /**
   * Pause in milliseconds between attempts, used by both executeWithRetry and connect.
   */
  private final int RETRY_INTERVAL = 10;
  /**
   * Retries after the first attempt, so each loop makes at most 3 + 1 = 4 attempts.
   */
  private final int MAX_RETRY_TIMES = 3;
  /**
   * Settings sent to the server after each new connection; a LinkedHashMap keeps insertion order,
   * so the JSON logged in connect lists entries in the order they were added.
   */
  private Map<String, String> context = Maps.newLinkedHashMap();

  @Inject
  @Named("metaservice.running.cluster")
  private String clusterName = "";

  @Inject
  @Named("metaservice.nuwa.addr")
  private String nuwaAddress = "";

  /**
   * Optional binding; without it the address comes from HiveServiceAddress because the default
   * here is "true".
   */
  @Inject(optional = true)
  @Named("metaservice.auto.address.enable")
  private String autoAddress = "true";

  @Inject
  @Named("metaSettings")
  private Properties metaSettings;

  @Inject
  public MetaThriftClientWrapper(MetaMarshaller metaMarshaller) {
    this.metaMarshaller = metaMarshaller;
    LOG.info("In the constructor of the MetaThriftClientWrapper");
  }

  /**
   * Builds the connection settings only while the map is empty, so later connects reuse the same
   * map. An empty nuwaAddress throws MetaException, which connect does not catch, so the connect
   * fails without a retry.
   */
  private void initContext() {
    if (context.isEmpty()) {
      context.put("alsario.odps.cluster.name", clusterName);
      LOG.info(String.format("Use Cluster: %s", clusterName));

      if (StringUtils.isEmpty(nuwaAddress)) {
        throw new MetaException("NuwaAddress must be provided.");
      }
      // The same path string is stored under both filesystem keys.
      String panguPath = "pangu://" + nuwaAddress;
      context.put("fs.default.name", panguPath);
      context.put("fs.pangu.prefix", panguPath);
      LOG.info("Use PanguPath: " + panguPath);

      // Added last, so an entry from metaSettings with the same key replaces the values put above.
      context.putAll(MetaStoreSettingUtil.filterSettings(metaSettings));
    }
  }

  /**
   * Never returns normally: every path ends in a throw, so the "return null" lines after callers'
   * catch blocks only satisfy the compiler.
   */
  private void checkException(Exception e) {
    LOG.error(ExceptionUtils.getFullStackTrace(e));
    String errorMsg = e.getMessage();
    // The message is first parsed as a list of data-version keys and then as a single key; the
    // first parse that yields a non-null result decides the DataVersionException.
    List<DataVersionException.DataVersionKey> dataVersionKeys = DataVersionException.parseDataVersionExceptionMessageArray(errorMsg);
    if (null != dataVersionKeys) {
      throw new DataVersionException(dataVersionKeys, errorMsg);
    }
    DataVersionException.DataVersionKey dataVersionKey = DataVersionException.parseDataVersionExceptionMessage(e.getMessage());
    if (null != dataVersionKey) {
      throw new DataVersionException(dataVersionKey, e);
    }
    // Rethrown unchanged, so MetaExceptions thrown inside a try block, such as the range limit in
    // getPartitionsByRange, reach the caller as they were.
    if (e instanceof MetaException) {
      throw (MetaException) e;
    }
    throw new MetaException(e);
  }

  /**
   * Closes the transport if it is open and always sets it to null in the finally block, so
   * isConnected reports false afterwards even when closing threw.
   */
  @Override
  public void close() {
    if (!isConnected()) {
      return;
    }
    try {
      if (isConnected()) {
        this.transport.close();
      }
    } catch (Exception e) {
      LOG.error(String.format("Failed to close the transport: %s, host: %s, port: %s",
          e.getMessage(), host, port), e);
    } finally {
      try {
        if (isConnected()) {
          this.transport.close();
        }
      } catch (Exception e) {
        LOG.error(String.format(
            "Failed to close the transport again: %s, host: %s, port: %s",
            e.getMessage(), host, port, e));
      }
      transport = null;
    }
    LOG.info("ThriftClient has closed.");
  }



  @Override
  public Iterable<Partition> getPartitionsByNames(final String projectName, final String tableName, final List<String> partitionSpecs) {
    try {
      List<org.apache.hadoop.hive.metastore.api.Partition> parts =
          executeWithRetry(new Command<List<org.apache.hadoop.hive.metastore.api.Partition>>("get_partitions_by_names") {
            @Override
            public List<org.apache.hadoop.hive.metastore.api.Partition> run() throws Exception {
              return this.thriftClientIface.get_partitions_by_names(projectName, tableName, PartitionUtils.escapePartNames(partitionSpecs));
            }
          });
      return metaMarshaller.marshallPartitions(parts);
    } catch (Exception e) {
      checkException(e);
    }
    return null;
  }

  /**
   * Sends the partitions for a server-side version check and discards the result; a version
   * mismatch reported in the error message reaches the caller as DataVersionException through
   * checkException.
   */
  @Override
  public void checkPartitionsVersion(final List<org.apache.hadoop.hive.metastore.api.Partition> parts) {
    try {
      executeWithRetry(new Command<Boolean>("check_partitions_version") {
        @Override
        public Boolean run() throws Exception {
          this.thriftClientIface.check_partitions_version(parts);
          return true;
        }
      });
    } catch (Exception e) {
      checkException(e);
    }
  }

  @Override
  public List<ColumnMetaData> getTableStatistics(final String projectName, final String tableName, final List<String> cols) {
    try {
      final TableStatsRequest req = new TableStatsRequest();
      req.dbName = projectName;
      req.tblName = tableName;
      req.colNames = cols;
      TableStatsResult res =
          executeWithRetry(new Command<TableStatsResult>("get_table_statistics_req") {
            @Override
            public TableStatsResult run() throws Exception {
              return this.thriftClientIface.get_table_statistics_req(req);
            }
          });
      List<ColumnMetaData> colMetas = Lists.newArrayList();
      for (ColumnStatisticsObj c : res.tableStats) {
        ColumnMetaData stat = metaMarshaller.unMarshallColumnMetaData(c);
        if (null != stat) {
          colMetas.add(stat);
        }
      }
      return colMetas;
    } catch (NoSuchObjectException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(String.format("No statistics of (%s) in the table: '%s.%s'",
            String.join(",", cols), projectName, tableName));
      }
    } catch (Exception e) {
      checkException(e);
    }
    return null;
  }

  @Override
  public Iterable<Partition> getPartitionsByRange(final String projectName, final String tableName,
                                                  final String min, final String max,
                                                  final short maxPartition,
                                                  final boolean force) {
    try {
      List<org.apache.hadoop.hive.metastore.api.Partition> parts =
          executeWithRetry(new Command<List<org.apache.hadoop.hive.metastore.api.Partition>>("get_partitions_by_range") {
            @Override
            public List<org.apache.hadoop.hive.metastore.api.Partition> run() throws Exception {
              // The server call receives -1 as its limit, not maxPartition; the count is checked
              // after the call returns.
              return this.thriftClientIface.get_partitions_by_range(projectName, tableName,
                  PartitionUtils.escapePartName(min),
                  PartitionUtils.escapePartName(max),
                  (short) -1);
            }
          });
      // The short maxPartition is widened to int for the comparison: with maxPartition 100, 150
      // partitions throw, while exactly 100 pass.
      if (parts.size() > maxPartition) {
        throw new MetaException("Exceed the maximum of partitions by range:" +
            projectName + "." + tableName + "(" + min + "," + max + ")");
      }
      return metaMarshaller.marshallPartitions(parts);
    } catch (Exception e) {
      checkException(e);
    }
    return null;
  }

  @Override
  public Map<String, List<ColumnMetaData>> getPartitionsColumnStatistics(final String projectName,
                                                                         final String tableName,
                                                                         final List<String> partNames,
                                                                         final List<String> cols) {
    Map<String, List<ColumnMetaData>> cmdMap = Maps.newHashMap();
    try {
      final PartitionsStatsRequest req = new PartitionsStatsRequest();
      req.dbName = projectName;
      req.tblName = tableName;
      req.partNames = partNames;
      req.colNames = cols;
      PartitionsStatsResult res =
          executeWithRetry(new Command<PartitionsStatsResult>("get_partitions_column_statistics_req") {
            @Override
            public PartitionsStatsResult run() throws Exception {
              return this.thriftClientIface.get_partitions_column_statistics_req(req);
            }
          });
      // More than one entry throws MetaException, which the generic catch below passes to
      // checkException and rethrows unchanged.
      if (res.getPartStats().size() > 1) {
        throw new MetaException("Partition is more than one, it's unexpected.");
      }
      List<ColumnMetaData> ptColMetaData = Lists.newArrayList();
      for (String ps : res.getPartStats().keySet()) {
        for (ColumnStatisticsObj c : res.getPartStats().get(ps)) {
          // Unlike getTableStatistics, null results from unMarshallColumnMetaData are added to the
          // list as they are.
          ptColMetaData.add(metaMarshaller.unMarshallColumnMetaData(c));
        }
        cmdMap.put(ps, ptColMetaData);
      }

    } catch (NoSuchObjectException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(String.format("No statistics of (%s) in partitions (%s)", String.join(", ", cols),
            String.join(", ", partNames)));
      }
      // Example: partNames ["ds=1", "ds=2"] give a map with both keys mapped to null.
      for (String pt : partNames) {
        cmdMap.put(pt, null);
      }
    } catch (Exception e) {
      checkException(e);
    }
    return cmdMap;
  }

  @Override
  public boolean updateTableColumnStatistics(final String projectName, final String tableName,
                                             Map<String, ColumnMetaData> colMetas) {
    final ColumnStatistics stats =
        MetaDataUtil.getColumnStatistics(projectName, tableName, null, metaMarshaller, colMetas);
    try {
      executeWithRetry(new Command<Object>("update_table_column_statistics") {
        @Override
        public Object run() throws Exception {
          this.thriftClientIface.update_table_column_statistics(stats);
          return null;
        }
      });
    } catch (NoSuchObjectException e) {
      LOG.warn(String.format("No the table '%s.%s'", projectName, tableName));
      return false;
    } catch (Exception e) {
      checkException(e);
    }
    return true;
  }


  @Override
  public boolean updatePartitionColumnStatistics(final String projectName, final String tableName,
                                                 final String partName,
                                                 Map<String, ColumnMetaData> colMetas) {
    final ColumnStatistics stats =
        MetaDataUtil.getColumnStatistics(projectName, tableName, partName, metaMarshaller,
            colMetas);
    try {
      executeWithRetry(new Command<Object>("update_partition_column_statistics") {
        @Override
        public Object run() throws Exception {
          this.thriftClientIface.update_partition_column_statistics(stats);
          return null;
        }
      });
    } catch (NoSuchObjectException e) {
      LOG.warn(String.format("No the partition '%s.%s(%s)'", projectName, tableName, partName));
      return false;
    } catch (Exception e) {
      checkException(e);
    }
    return true;
  }



  @Override
  public Function getFunction(final String projectName, final String funcName) {
    if (StringUtils.isEmpty(projectName) || StringUtils.isEmpty(funcName)) {
      throw new MetaException(
          "Invalid Inputs: " + String.valueOf(projectName) + ", " + String.valueOf(funcName));
    }
    try {
      Function func = metaMarshaller.marshallFunction(
          executeWithRetry(new Command<org.apache.hadoop.hive.metastore.api.Function>("get_function_info") {
            @Override
            public org.apache.hadoop.hive.metastore.api.Function run() throws Exception {
              return this.thriftClientIface.get_function_info(projectName, funcName, true);
            }
          }));
      return func;
    } catch (NoSuchFunctionException e) {
      LOG.warn(String.format("No the function '%s.%s'", projectName, funcName));
    } catch (Exception e) {
      checkException(e);
    }
    return null;
  }



  @Override
  public HboPlan getHBOPlan(final String projectName, final String hboPlanKey) {
    try {
      HboPlan plan = metaMarshaller.marshallHboPlan(hboPlanKey,
          executeWithRetry(new Command<String>("get_hbo_plan") {
            @Override
            public String run() throws Exception {
              return this.thriftClientIface.get_hbo_plan(projectName, hboPlanKey);
            }
          })
      );
      return plan;
    } catch (NoSuchObjectException e) {
      LOG.warn("Unknown HBOPlan Key: '" + hboPlanKey + "'");
    } catch (Exception e) {
      checkException(e);
    }
    return null;

  }

  @Override
  public Iterable<String> getPartitionNames(final String projectName, final String tableName) {
    try {
      List<String> parts =
          executeWithRetry(new Command<List<String>>("get_partition_names") {
            @Override
            public List<String> run() throws Exception {
              return this.thriftClientIface.get_partition_names(projectName, tableName, (short) -1);
            }
          });
      return PartitionUtils.unescapePartNames(parts);
    } catch (Exception e) {
      checkException(e);
    }
    return null;
  }

  @Override
  public Iterable<Partition> getPartitions(String projectName, String tableName, List<String> partNames) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Partition getPartitionWithStat(final String projectName, final String tableName, final String partName) {
    try {
      org.apache.hadoop.hive.metastore.api.Partition p = executeWithRetry(new Command<org.apache.hadoop.hive.metastore.api.Partition>("get_partition_with_stat") {
        @Override
        public org.apache.hadoop.hive.metastore.api.Partition run() throws Exception {
          return this.thriftClientIface.get_partition_with_stat(projectName, tableName,
              PartitionUtils.escapePartName(partName));
        }
      });
      // Checked only when assertions are enabled with -ea; otherwise a null result goes straight
      // to marshallPartition.
      assert p != null;
      return metaMarshaller.marshallPartition(p);
    } catch (NoSuchObjectException e) {
      LOG.warn(String.format("No the partition '%s.%s(%s)'", projectName, tableName, partName));
    } catch (Exception e) {
      checkException(e);
    }
    return null;
  }

  @Override
  public Resource getResource(final String projectName, final String name) {
    if (StringUtils.isEmpty(projectName) || StringUtils.isEmpty(name)) {
      throw new MetaException(
          "Invalid Inputs: " + String.valueOf(projectName) + ", " + String.valueOf(name));
    }
    try {
      Resource res = metaMarshaller.marshallResource(projectName,
          executeWithRetry(new Command<org.apache.hadoop.hive.metastore.api.Resource>("get_resource_info") {
            @Override
            public org.apache.hadoop.hive.metastore.api.Resource run() throws Exception {
              return this.thriftClientIface.get_resource_info(projectName, name);
            }
          }));
      return res;
    } catch (NoSuchResourceException e) {
      LOG.warn(String.format("No the resource '%s.%s'", projectName, name));
    } catch (Exception e) {
      checkException(e);
    }
    return null;
  }

  @Override
  public Shard getShard(final String projectName, final String tableName) {
    try {
      Shard shard = metaMarshaller.marshallShard(executeWithRetry(new Command<org.apache.hadoop.hive.metastore.api.Shard>("get_shard") {
        @Override
        public org.apache.hadoop.hive.metastore.api.Shard run() throws Exception {
          return this.thriftClientIface.get_shard(projectName, tableName);
        }
      }));
      return shard;
    } catch (NoSuchShardException e) {
      LOG.warn(String.format("No the shard '%s.%s'", projectName, tableName));
    } catch (Exception e) {
      checkException(e);
    }
    return null;
  }

  @Override
  public Table getTableWithStat(final String projectName, final String tableName) {
    try {
      org.apache.hadoop.hive.metastore.api.Table t =
          executeWithRetry(new Command<org.apache.hadoop.hive.metastore.api.Table>("get_table_with_stat") {
            @Override
            public org.apache.hadoop.hive.metastore.api.Table run() throws Exception {
              return this.thriftClientIface.get_table_with_stat(projectName, tableName, "0.0.1");
            }
          });
      return metaMarshaller.marshallTable(t);
    } catch (NoSuchObjectException e) {
      LOG.warn(String.format("No the table '%s.%s'", projectName, tableName));
    } catch (Exception e) {
      checkException(e);
    }
    return null;
  }

  @Override
  public String getClusterMetaFilePath(final String projectName, final String tableName,
                                       final Map<String, String> partSpec) {
    try {
      String filePath =
          executeWithRetry(new Command<String>("get_cluster_meta_file_path") {
            @Override
            public String run() throws Exception {
              return this.thriftClientIface.get_cluster_meta_file_path(projectName, tableName, partSpec);
            }
          });
      return filePath;
    } catch (NoSuchObjectException e) {
      String partSpecStr = null;
      if (null != partSpec) {
        // Only builds text for the warning: partSpec {ds=1, hr=2} becomes "/ds=1/hr=2", in the
        // map's iteration order.
        StringBuilder sb = new StringBuilder();
        for (String k : partSpec.keySet()) {
          sb.append("/").append(k).append("=").append(partSpec.get(k));
        }
        partSpecStr = sb.toString();
      }
      LOG.warn(String.format("No the cluster meta file: '%s.%s%s'", projectName, tableName,
          partSpecStr == null ? "" : partSpecStr));
    } catch (Exception e) {
      checkException(e);
    }
    return null;
  }

  @Override
  public String getProjectSqlSetting(final String project, final String settingKey) {
    try {
      String sqlSetting =
          executeWithRetry(new Command<String>("get_project_sql_setting") {
            @Override
            public String run() throws Exception {
              return this.thriftClientIface.get_project_sql_setting(project, settingKey);
            }
          });
      return sqlSetting;
    } catch (TApplicationException e) {
      LOG.warn(e.getMessage());
    } catch (NoSuchObjectException e) {
      LOG.error(e.getMessage());
      throw new MetaException("project '" + project + "' not found");
    } catch (Exception e) {
      checkException(e);
    }
    return null;
  }

  @Override
  public Table getTable4Read(final String projectName, final String tableName) {
    try {
      Table tbl =
          metaMarshaller.marshallTable(executeWithRetry(new Command<org.apache.hadoop.hive.metastore.api.Table>("get_table_4_read") {
            @Override
            public org.apache.hadoop.hive.metastore.api.Table run() throws Exception {
              return this.thriftClientIface.get_table_4_read(projectName, tableName, "0.0.1");
            }
          }));
      return tbl;
    } catch (NoSuchObjectException e) {
      LOG.warn(String.format("No the table '%s.%s'", projectName, tableName));
    } catch (Exception e) {
      checkException(e);
    }
    return null;
  }

  @Override
  public Partition getPartition4Read(final String projectName, final String tableName,
                                     String partName) {
    // Copied into a final local so the anonymous Command can capture it.
    final String pName = partName;
    try {
      Partition part =
          metaMarshaller.marshallPartition(executeWithRetry(new Command<org.apache.hadoop.hive.metastore.api.Partition>("get_partition_4_read") {
            @Override
            public org.apache.hadoop.hive.metastore.api.Partition run() throws Exception {
              // Sends the partition values taken from the name by PartitionUtils.getValues, not
              // the escaped name used by the other partition calls.
              return this.thriftClientIface.get_partition_4_read(projectName, tableName,
                  PartitionUtils.getValues(pName));
            }
          }));
      return part;
    } catch (NoSuchObjectException e) {
      LOG.warn(String.format("No the partition '%s.%s(%s)'", projectName, tableName, partName));
    } catch (Exception e) {
      checkException(e);
    }
    return null;
  }

  @Override
  public void checkTableDataVersion(final org.apache.hadoop.hive.metastore.api.Table tbl) {
    try {
      executeWithRetry(new Command<Object>("check_table_version") {
        @Override
        public Object run() throws Exception {
          this.thriftClientIface.check_table_version(tbl);
          return null;
        }
      });
    } catch (Exception e) {
      checkException(e);
    }
  }

  @Override
  public void checkPartitionDataVersion(final org.apache.hadoop.hive.metastore.api.Partition part) {
    try {
      executeWithRetry(new Command<Object>("check_partition_version") {
        @Override
        public Object run() throws Exception {
          this.thriftClientIface.check_partition_version(part);
          return null;
        }
      });
    } catch (Exception e) {
      checkException(e);
    }
  }

  @Override
  public void updateUserStatValue(final String projectName, final String tableName, final String partName,
                                  final String statValue) {
    try {
      final String escapedPartName = partName == null ? null : PartitionUtils.escapePartName(partName);
      executeWithRetry(new Command<Object>("update_stat_value") {
        @Override
        public Object run() throws Exception {
          this.thriftClientIface.update_stat_value(projectName, tableName, escapedPartName, statValue);
          return null;
        }
      });
    } catch (Exception e) {
      checkException(e);
    }
  }

  /**
   * One remote call. cmdType names the call in logs, and setClient must run before run, because
   * run reads thriftClientIface and the client can change after each reconnect.
   */
  public static abstract class Command<T> {
    public String cmdType;
    protected ThriftHive.Iface thriftClientIface;

    Command(String cmdType) {
      this.cmdType = cmdType;
    }

    public void setClient(ThriftHive.Iface client) {
      this.thriftClientIface = client;
    }

    public abstract T run() throws Exception;

  }

  /**
   * Runs one metastore call with reconnect-and-retry. The command is tried at most MAX_RETRY_TIMES
   * + 1 times, so 4 attempts with the current value of 3, with a 10 ms pause between attempts.
   * Only TTransportException triggers a retry. Any other TException, such as the service
   * exceptions declared by the Thrift interface (NoSuchObjectException...), closes the connection
   * and is rethrown at once. Any other exception leaves at once, without closing the connection.
   */
  public <T> T executeWithRetry(Command<T> cmd) throws Exception {
    // Every attempt opens the connection if needed, so the first call on a new instance also
    // performs the first connect.
    LOG.info(String.format("execute %s", cmd.cmdType));
    Exception caughtException;
    int retryCount = 0;
    while (true) {
      try {
        if (!isConnected()) {
          // A TTransportException that escapes connect's own loop is caught below and retried
          // here, so one command can cause up to 4 × 4 = 16 socket attempts. A SocketException
          // from connect is not a TException and leaves at once.
          reconnect();
        }
        // Set on every attempt, because reconnect creates a new client object.
        cmd.setClient(this.client);
        return cmd.run();
      } catch (TTransportException e) {
        LOG.error(cmd.cmdType + " transport exception " + e.getMessage());
        caughtException = e;
      } catch (TException e) {
        LOG.error(cmd.cmdType + " thrift exception " + e.getMessage());
        close();
        throw e;
      }
      // Closing after a transport failure makes isConnected false, so the next attempt builds a
      // new socket instead of reusing the broken one.
      close();
      if (retryCount >= MAX_RETRY_TIMES) {
        LOG.error("throw " + caughtException.getMessage());
        throw caughtException;
      }
      retryCount++;

      LOG.error(String.format(
          "Connection error. Retrying metastore command after %d ms (attempt %d of %d)",
          RETRY_INTERVAL,
          retryCount,
          MAX_RETRY_TIMES));
      Thread.sleep(RETRY_INTERVAL);
    }
  }

  /**
   * Closes an open connection first because connect returns at once while one is open; without the
   * close, a reconnect would keep the old socket.
   */
  public void reconnect() throws Exception {
    if (isConnected()) {
      this.close();
    }
    this.connect();
    LOG.info("Metastore Client reopened host: " + host);
  }


  public boolean isConnected() {
    return null != this.transport && this.transport.isOpen();
  }

  /**
   * Host and port pair with a "host:port" toString, used for logging in connect.
   */
  static class Address {
    public String host = "";
    public int port = -1;

    public Address(String h, Integer p) {
      this.host = h;
      this.port = p;
    }

    public String toString() {
      return String.format("%s:%d", host, port);
    }
  }

  /**
   * With autoAddress equal to "true", the address text must split on ':' into exactly two parts:
   * "h:9083" gives host h and port 9083, while "h" or "a:b:c" throws MetaException. Any other
   * autoAddress value uses the injected host and port.
   */
  private Address loadAddress() {
    if ("true".equals(autoAddress)) {
      String address = HiveServiceAddress.OnGetAddress();
      LOG.info(String.format("Load HiveServiceAddress: %s", address));
      if (StringUtils.isEmpty(address)) {
        throw new MetaException(String.format("Invalid HiveService Address: %s", address));
      }
      String[] tmp = address.split(":");
      if (tmp.length != 2) {
        throw new MetaException(String.format(
            "Invalid HiveService Address: %s, require like: <host>:<port>", address));
      }
      // A port that is not a number throws NumberFormatException, which connect does not catch, so
      // that connect fails at once.
      return new Address(tmp[0], Integer.parseInt(tmp[1]));
    }
    return new Address(host, port);
  }

  /**
   * Sends the context map to the server in one batchSet call. It does nothing when not connected
   * or when the map is empty, and wraps any failure in the metastore MetaException so that connect
   * treats it as retryable.
   */
  private void batchSetCmd(Map<String, String> env) throws org.apache.hadoop.hive.metastore.api.MetaException {
    if (!isConnected()) {
      LOG.warn("Connection has NOT been connected");
      return;
    }
    if (env.isEmpty()) {
      return;
    }
    try {
      this.client.batchSet(env);
    } catch (HiveServerException | TException e) {
      throw new org.apache.hadoop.hive.metastore.api.MetaException("Failed to set init flags");
    }
  }

  public void connect() throws Exception {
    if (isConnected()) {
      return;
    }
    // Filled before the loop, so every attempt sends the same settings.
    initContext();
    Exception caughtException;
    int retryCount = 0;
    while (true) {
      try {
        // The address is resolved again on each attempt, so a retry can reach a different endpoint
        // when addresses are loaded automatically.
        Address address = loadAddress();// Load HiveService address
        this.host = address.host;
        this.port = address.port;
        TSocket sock = new TSocket(address.host, address.port, timeout);
        // Keep-alive is set before open, on the socket that TSocket created.
        sock.getSocket().setKeepAlive(true);
        transport = sock;
        TProtocol protocol = new TBinaryProtocol(transport);
        this.client = new ThriftHive.Client(protocol);
        // The client was bound to this transport above, so it becomes usable only after this open
        // succeeds.
        transport.open();
        // Runs after open, so the connected check in batchSetCmd passes; a failure here is caught
        // below and the whole connect is retried.
        batchSetCmd(this.context);
        LOG.info(String.format("Connect HiveService with address: %s; settings: %s",
            address, new Gson().toJson(this.context)));
        return;
      } catch (SocketException e) {
        caughtException = e;
        LOG.warn(String.format("Socket failure: %s", e.getMessage()));
      } catch (org.apache.hadoop.hive.metastore.api.MetaException e) {
        caughtException = e;
        LOG.warn(String.format("Connect runtime exception: %s", e.getMessage()));
      } catch (TTransportException e) {
        caughtException = e;
        LOG.warn(String.format("Connect transport exception: %s", e.getMessage()));
      }
      // Three retries after the first attempt: the fourth failure throws the last exception
      // caught.
      if (retryCount >= MAX_RETRY_TIMES) {
        throw caughtException;
      }
      retryCount++;
      LOG.warn(String.format(
          "Connection error. Retrying metastore command after %d ms (attempt %d of %d)",
          RETRY_INTERVAL,
          retryCount,
          MAX_RETRY_TIMES));
      Thread.sleep(RETRY_INTERVAL);
    }
  }

  @Override
  public String getTableLocation4OverWrite(String runningCluster, String projectName, String tableName,
                                           Map<String, String> partSpec) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getTableLocation4Append(String runningCluster, String projectName, String tableName,
                                        Map<String, String> partSpec) {
    throw new UnsupportedOperationException();
  }
}
