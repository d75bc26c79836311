/*
 * Implements the metadata client interface over a Thrift connection to a HiveService endpoint,
 * plus a native JNI client that only downloadResource uses. The constructor turns configuration
 * into a map of session settings; connect() resolves the address, opens a TSocket with
 * TBinaryProtocol and pushes that map to the server with batchSet, retrying up to three times.
 * Each public lookup wraps its Thrift call in a Command and hands it to executeWithRetry, which
 * opens or reopens the connection, gives the command the current client and retries only transport
 * failures. Results come back as Hive metastore API objects and are converted into the module's
 * model types, with many lookups turning a not-found exception into null or false. The transport
 * and client fields are shared by every call, and only close() is synchronized.
 */
package com.aliyun.odps.meta.client;

import com.aliyun.odps.FileUtils;
import com.aliyun.odps.PerformanceDuration;
import com.aliyun.odps.compiler.exception.DataVersionException;
import com.aliyun.odps.meta.client.jni.HiveServiceAddress;
import com.aliyun.odps.meta.client.jni.MetaClientJni;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta.model.Cache;
import com.aliyun.odps.meta.model.ClusterDesc;
import com.aliyun.odps.meta.model.ColumnMetaData;
import com.aliyun.odps.meta.model.Function;
import com.aliyun.odps.meta.model.ObjectConverter;
import com.aliyun.odps.meta.model.Partition;
import com.aliyun.odps.meta.model.PartitionSpec;
import com.aliyun.odps.meta.model.Resource;
import com.aliyun.odps.meta.model.Shard;
import com.aliyun.odps.meta.model.Table;
import com.aliyun.odps.meta.util.JsonUtils;
import com.aliyun.odps.meta.util.PartitionUtils;
import com.aliyun.odps.meta2.client.meta.MetaMarshaller;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.metastore.api.ColumnStatistics;
import org.apache.hadoop.hive.metastore.api.ColumnStatisticsDesc;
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

/**
 * MetaClient backed by a Thrift HiveService connection.
 */
public class ThriftClient implements MetaClient {

  private static final Logger LOG = LoggerFactory.getLogger(ThriftClient.class);
  /**
   * Commons-logging logger handed to each PerformanceDuration; every other message goes through
   * LOG.
   */
  private static final Log apacheLogger = LogFactory.getLog(ThriftClient.class);

  /**
   * Socket timeout in milliseconds, so 1200000 is 20 minutes; it reaches the TSocket through the
   * timeout field.
   */
  private final int THRIFT_TIMEOUT  = 1200000;
  private final int RETRY_INTERVAL = 10; // retry time(ms)
  /**
   * In connect, a limit of 3 allows the first attempt plus three retries, each preceded by a
   * RETRY_INTERVAL sleep, before the last exception is thrown.
   */
  private final int MAX_RETRY_TIMES = 3;

  /**
   * connect sets transport and client together, and close sets transport back to null; isConnected
   * looks only at transport, so client can outlive a closed connection until the next connect
   * replaces it.
   */
  private TTransport transport = null;
  private ThriftHive.Iface client = null;

  /**
   * Created on first use by getMetaClientJni and kept for the life of this object.
   */
  private MetaClientJni metaClientJni = null;

  /**
   * host and port record the address of the latest connect attempt and appear in log messages;
   * port stays -1 until connect has run once.
   */
  private String host;
  private int port = -1;
  private int timeout = THRIFT_TIMEOUT;

  private MetaConf metaConf;
  /**
   * Filled only by the constructor and sent with batchSet after every successful open, so a
   * reconnect restores the same session settings; the linked map keeps insertion order.
   */
  private Map<String, String> context = Maps.newLinkedHashMap();

  /**
   * Keys under which the constructor stores the cluster name and the file system root in context.
   */
  private static final String ALSARIO_ODPS_CLUSTER_NAME = "alsario.odps.cluster.name";
  private static final String FS_DEFAULT_NAME = "fs.default.name";
  private static final String FS_PANGU_PREFIX = "fs.pangu.prefix";

  /**
   * Creates and initialises the JNI client lazily on first use and then reuses it. If Init throws,
   * the field is cleared, so a later call runs Init again.
   */
  private
  MetaClientJni
  getMetaClientJni() throws com.aliyun.odps.meta.exception.MetaException {
    if (null == metaClientJni) {
      // The field is assigned before Init runs, which is why the catch below must reset it;
      // otherwise a later call would skip the null check and return an object whose Init failed.
      metaClientJni = new MetaClientJni();
      LOG.info("MetaClientJni init");
      // Nine settings are read; any of them may be null or empty here, and only Init decides
      // whether that is acceptable.
      String ots_host = metaConf.getVar(MetaConf.ConfVar.META_OTS_HOST);
      String ots_accessid  = metaConf.getVar(MetaConf.ConfVar.META_OTS_ACCESSID);
      String ots_accesskey = metaConf.getVar(MetaConf.ConfVar.META_OTS_ACCESSKEY);
      String ots_table = metaConf.getVar(MetaConf.ConfVar.META_OTS_TABLE);
      String shenshu_service = metaConf.getVar(MetaConf.ConfVar.META_SHENSHU_SERVICE);
      String shenshu_user = metaConf.getVar(MetaConf.ConfVar.META_SHENSHU_USER);
      String shenshu_password = metaConf.getVar(MetaConf.ConfVar.META_SHENSHU_PASSWORD);
      String kdc_address = metaConf.getVar(MetaConf.ConfVar.META_KDC_ADDRESS);
      String inilog_file = metaConf.getVar(MetaConf.ConfVar.META_JNI_LOG_CONF_FILE);

      try {
        // Init takes the user and password before the service name, which differs from the order
        // the values are read above; keep its argument order when changing this call.
        metaClientJni.Init(ots_host, ots_accessid, ots_accesskey, ots_table, shenshu_user, shenshu_password, shenshu_service, kdc_address, inilog_file);
      } catch (Exception e) {
        metaClientJni = null;
        throw new com.aliyun.odps.meta.exception.MetaException(e);
      }

      LOG.info("MetaClientJni has be created");
    }

    return metaClientJni;
  }

  /**
   * Only builds the object; no connection is opened until connect() or the first executeWithRetry
   * call.
   */
  public static ThriftClient create(MetaConf conf) {
    return new ThriftClient(conf);
  }


  /**
   * Validates the two required settings and copies them and the optional ones into context; a null
   * or empty cluster name or address fails here, before any network work.
   */
  ThriftClient(MetaConf metaConf) {
    this.metaConf = metaConf;
    String cluster = metaConf.getVar(MetaConf.ConfVar.METASERVICE_RUNNING_CLUSTER);
    if (StringUtils.isEmpty(cluster)) {
      throw new MetaException("Cluster name must be provided.");
    }
    context.put(ALSARIO_ODPS_CLUSTER_NAME, cluster);
    LOG.info(String.format("Use Cluster: %s", cluster));

    String nuwaAddr = metaConf.getVar(MetaConf.ConfVar.METASERVICE_NUWA_ADDR);
    if (StringUtils.isEmpty(nuwaAddr)) {
      throw new MetaException("NuwaAddr must be provided.");
    }
    String panguPath = "pangu://" + nuwaAddr;
    context.put(FS_DEFAULT_NAME, panguPath);
    context.put(FS_PANGU_PREFIX, panguPath);
    LOG.info("Use PanguPath: " + panguPath);

    // These three blocks do what setMetaConf does: store the value under its ConfVar name only
    // when it is non-empty, so an unset option is left out of the batchSet map instead of being
    // sent as an empty string.
    String readRoute = metaConf.getVar(MetaConf.ConfVar.ODPS_DIRECT_READ_ROUTE);
    if (!StringUtils.isEmpty(readRoute)) {
      context.put(MetaConf.ConfVar.ODPS_DIRECT_READ_ROUTE.name, readRoute);
    }

    String partIds = metaConf.getVar(MetaConf.ConfVar.ODPS_CHOOSE_CLUSTER_MAX_PARTITIONS);
    if (!StringUtils.isEmpty(partIds)) {
      context.put(MetaConf.ConfVar.ODPS_CHOOSE_CLUSTER_MAX_PARTITIONS.name, partIds);
    }

    String readRoutePara = metaConf.getVar(MetaConf.ConfVar.ODPS_READ_ROUTE_PARAMETER);
    if (!StringUtils.isEmpty(readRoutePara)) {
      context.put(MetaConf.ConfVar.ODPS_READ_ROUTE_PARAMETER.name, readRoutePara);
    }

    // Six more optional settings follow the same rule; their order here only fixes their order in
    // the linked map.
    setMetaConf(MetaConf.ConfVar.ODPS_READ_ROUTE_DEFAULT_ALGORITHM);

    setMetaConf(MetaConf.ConfVar.ODPS_REPLICATION_WAIT_TIMEOUT);

    setMetaConf(MetaConf.ConfVar.ODPS_FINISH_REPLICATION_TIME_THRESHOLD);

    setMetaConf(MetaConf.ConfVar.COM_ALIYUN_ODPS_METASTORE_HEADER_TRACE_INSTANCEID);

    setMetaConf(MetaConf.ConfVar.COM_ALIYUN_ODPS_USER_NAME);

    setMetaConf(MetaConf.ConfVar.ODPS_REPLICATION_DEFAULT_CLUSTER_REPLICATED);
  }

  /**
   * Copies one optional setting into context under key.name; StringUtils.isEmpty treats null and
   * "" alike, so both are skipped.
   */
  private void setMetaConf(MetaConf.ConfVar key) {
    String value = metaConf.getVar(key);
    if (!StringUtils.isEmpty(value)) {
      context.put(key.name, value);
    }
  }

  /**
   * Returns at once when there is no open transport. Otherwise it closes, logs a failure, checks
   * again in the finally block and closes a second time if still open, then sets transport to null
   * so isConnected is false and the next executeWithRetry reconnects.
   */
  @Override
  public synchronized void close() throws com.aliyun.odps.meta.exception.MetaException {
    if (!isConnected()) {
      return ;
    }

    try {
      if (isConnected()) {
        transport.close();
      }
    } catch (Exception e) {
      LOG.error(String.format("Failed to close the transport: %s, host: %s, port: %s",
                              e.getMessage(),
                              String.valueOf(host),
                              String.valueOf(port)), e);
    } finally {
      try {
        if (isConnected()) {
          transport.close();
        }
      } catch (Exception e) {
        LOG.error(String.format("Failed to close the transport again: %s, host: %s, port: %s",
                                e.getMessage(),
                                String.valueOf(host),
                                String.valueOf(port), e));
      }
      // Runs whether or not either close succeeded, so a failed close still leaves the object in
      // the disconnected state.
      transport = null;
    }

    LOG.info("ThriftClient has closed.");
  }

  /**
   * Not supported by this client; every call throws UnsupportedOperationException.
   */
  @Override
  public long fetchByteNumber(String location) {
    throw new UnsupportedOperationException();
  }

  /**
   * Fetches the table together with its statistics and converts it to the model Table. An unknown
   * table is logged as a warning and gives null; every other failure, a server-side Hive
   * MetaException included, is wrapped in the module's MetaException. The PerformanceDuration is
   * closed on every exit path of the try block.
   */
  @Override
  public Table getTable(final String projectName, final String tableName) throws com.aliyun.odps.meta.exception.MetaException {
    try (PerformanceDuration duration = new PerformanceDuration(
        "ThrifClient.getTable", apacheLogger)) {
      Table t = ObjectConverter.convert(
          executeWithRetry(new Command<org.apache.hadoop.hive.metastore.api.Table>("get_table_with_stat") {
            @Override
            public org.apache.hadoop.hive.metastore.api.Table run() throws Exception {
              return thriftClientIface.get_table_with_stat(projectName, tableName, "0.0.1");
            }
          })
      );
      return t;
    } catch (NoSuchObjectException e) {
      LOG.warn("Unknown table: '" + projectName + "." + tableName + "'");
    } catch (Exception e) {
      throw new com.aliyun.odps.meta.exception.MetaException(e);
    }

    return null;
  }

  /**
   * Same flow as getTable but through get_table_4_read, with one difference: a Hive MetaException
   * goes to handleMetaException, so a data version message surfaces as DataVersionException
   * instead of a plain MetaException.
   */
  @Override
  public Table getTable4Read(final String projectName, final String tableName) throws com.aliyun.odps.meta.exception.MetaException {
    try (PerformanceDuration duration = new PerformanceDuration("ThrifClient.getTable4Read", apacheLogger)) {
      Table t = ObjectConverter.convert(
          executeWithRetry(new Command<org.apache.hadoop.hive.metastore.api.Table>("get_table_4_read") {
            @Override
            public org.apache.hadoop.hive.metastore.api.Table run() throws Exception {
              return thriftClientIface.get_table_4_read(projectName, tableName, "0.0.1");
            }
          }));
      return t;
    } catch (NoSuchObjectException e) {
      LOG.warn("Unknown table: '" + projectName + "." + tableName + "'");
    } catch (org.apache.hadoop.hive.metastore.api.MetaException e) {
      handleMetaException(e);
    } catch (Exception e) {
      throw new com.aliyun.odps.meta.exception.MetaException(e);
    }

    // Reached only after NoSuchObjectException, because handleMetaException always throws.
    return null;
  }


  /**
   * Always throws. If the server message parses to a data version key it becomes a
   * DataVersionException carrying that key and the cause; otherwise it is wrapped in the module's
   * MetaException. Code after a call to it in a catch block never runs.
   */
  private void handleMetaException(org.apache.hadoop.hive.metastore.api.MetaException e) {
    DataVersionException.DataVersionKey dataVersionKey =
        DataVersionException.parseDataVersionExceptionMessage(e.getMessage());
    if (dataVersionKey != null) {
      throw new DataVersionException(dataVersionKey, e);
    }
    throw new com.aliyun.odps.meta.exception.MetaException(e);
  }

  /**
   * Returns the plan string for the key; an unknown key is logged as a warning and gives null, any
   * other failure is wrapped.
   */
  @Override
  public String getHBOPlan(final String projectName, final String hboPlanKey) throws com.aliyun.odps.meta.exception.MetaException {
    try (PerformanceDuration duration = new PerformanceDuration("ThrifClient.getHBOPlan", apacheLogger)) {
      return executeWithRetry(new Command<String>("get_hbo_plan") {
        @Override
        public String run() throws Exception {
          return thriftClientIface.get_hbo_plan(projectName, hboPlanKey);
        }
      });
    } catch (NoSuchObjectException e) {
      LOG.warn("Unknown HBOPlan Key: '" + hboPlanKey + "'");
    } catch (Exception e) {
      throw new com.aliyun.odps.meta.exception.MetaException(e);
    }

    return null;
  }

  /**
   * Returns the path the server reports for the table and optional partition spec, or null when
   * the object is unknown; partSpec is passed through as given, without the escaping the partition
   * lookups apply.
   */
  @Override
  public String getClusterMetaFilePath(final String dbName, final String tableName,
                                       final Map<String, String> partSpec) throws com.aliyun.odps.meta.exception.MetaException {
    try (PerformanceDuration duration = new PerformanceDuration("ThrifClient.getClusterMetaFilePath", apacheLogger)) {
      return executeWithRetry(new Command<String>("get_cluster_meta_file_path") {
        @Override
        public String run() throws Exception {
          return thriftClientIface.get_cluster_meta_file_path(dbName, tableName, partSpec);
        }
      });
    } catch (NoSuchObjectException e) {
      // Suppress this exception
    } catch (Exception e) {
      throw new com.aliyun.odps.meta.exception.MetaException(e);
    }

    return null;
  }

  /**
   * Rejects a null or empty project or function name before any network call, then converts the
   * server's function info; an unknown function gives null.
   */
  @Override
  public Function getFunction(final String projectName, final String name) throws com.aliyun.odps.meta.exception.MetaException {
    if (invalidString(projectName) || invalidString(name)) {
      throw new com.aliyun.odps.meta.exception.MetaException(
          "Invalid Inputs: " + projectName + ", " + name);
    }
    try {
      return ObjectConverter.convert(
          executeWithRetry(new Command<org.apache.hadoop.hive.metastore.api.Function>("get_function_info") {
            @Override
            public org.apache.hadoop.hive.metastore.api.Function run() throws Exception {
              return thriftClientIface.get_function_info(projectName, name, true);
            }
          }));
    } catch (NoSuchFunctionException e) {
      // Suppress this exception
    } catch (Exception e) {
      throw new com.aliyun.odps.meta.exception.MetaException(e);
    }

    return null;
  }

  /**
   * Same checks as getFunction; the converter also receives projectName because the server's
   * Resource is converted in the context of that project. An unknown resource gives null.
   */
  @Override
  public Resource getResource(final String projectName, final String name) throws com.aliyun.odps.meta.exception.MetaException {
    if (invalidString(projectName) || invalidString(name)) {
      throw new com.aliyun.odps.meta.exception.MetaException(
          "Invalid Inputs: " + projectName + ", " + name);
    }
    try {
      return ObjectConverter.convert(projectName,
          executeWithRetry(new Command<org.apache.hadoop.hive.metastore.api.Resource>("get_resource_info") {
            @Override
            public org.apache.hadoop.hive.metastore.api.Resource run() throws Exception {
              return thriftClientIface.get_resource_info(projectName, name);
            }
          }));
    } catch (NoSuchResourceException e) {
      // Suppress this exception
    } catch (Exception e) {
      throw new com.aliyun.odps.meta.exception.MetaException(e);
    }

    return null;
  }

  /**
   * Not supported by this client; every call throws MetaException.
   */
  @Override
  public InputStream getReasourceAsStream(String projectName, String name) throws com.aliyun.odps.meta.exception.MetaException {
    throw new com.aliyun.odps.meta.exception.MetaException("Unsupported Operation: getResourceAsStream.");
  }

  /**
   * Converts the table's shard description; an unknown shard gives null. A module MetaException
   * raised inside the try is rethrown as is, so it is not wrapped a second time.
   */
  @Override
  public Shard getShard(final String projectName, final String tableName) throws com.aliyun.odps.meta.exception.MetaException {
    try {
      return ObjectConverter.convert(
          executeWithRetry(new Command<org.apache.hadoop.hive.metastore.api.Shard>("get_shard") {
            @Override
            public org.apache.hadoop.hive.metastore.api.Shard run() throws Exception {
              return thriftClientIface.get_shard(projectName, tableName);
            }
          }));
    } catch (NoSuchShardException e) {
      return null;
    } catch (com.aliyun.odps.meta.exception.MetaException e) {
      throw e;
    } catch (Exception e) {
      throw new com.aliyun.odps.meta.exception.MetaException(e);
    }
  }

  /**
   * Only null and "" count as invalid; a string of spaces passes.
   */
  private boolean invalidString(String str) {
    return (str == null || str.isEmpty());
  }

  /**
   * Does not use the Thrift connection at all. After checking that the handler is non-null and the
   * three strings are non-empty, it creates the RESOURCES folder under tmpdir and hands the
   * download to the JNI client, which is initialised on first use.
   */
  @Override
  public String downloadResource(Long taskResourceHelperHandler,
                                 String project, String resourceName,
                                 String tmpdir) throws com.aliyun.odps.meta.exception.MetaException {
    LOG.debug("project: " + project + ", resourceName: " + resourceName + ", tmpdir: " + tmpdir);
    if (null == taskResourceHelperHandler || invalidString(project) || invalidString(resourceName)
        || invalidString(tmpdir)) {
      throw new com.aliyun.odps.meta.exception.MetaException("Invalide inputs: " + taskResourceHelperHandler
          + "," + project + "," + resourceName + ", " + tmpdir);
    }
    try {
      // For a tmpdir of /tmp/w this creates /tmp/w/RESOURCES, resolved to an absolute path, before
      // the native call runs.
      FileUtils.mkdirs(Paths.get(tmpdir, "RESOURCES").toFile().getAbsolutePath());
      // A MetaException from getMetaClientJni or the native call passes through unchanged; any
      // other exception, such as one from mkdirs, is wrapped.
      return getMetaClientJni().OnDownloadFileToSharedCache(taskResourceHelperHandler, project, resourceName, tmpdir);
    } catch (com.aliyun.odps.meta.exception.MetaException e) {
      throw e;
    } catch (Exception  e) {
      throw new com.aliyun.odps.meta.exception.MetaException(e);
    }
  }

  /**
   * Fetches every partition between the escaped bounds and converts them, dropping entries the
   * converter turns into null. The count limit is checked on the full server list before
   * conversion, and force appears only in the error message.
   */
  @Override
  public List<Partition>
  getPartitionsByRange(final String projectName, final String tableName, final String min,
                       final String max, int maxPartitionCount, boolean force) throws com.aliyun.odps.meta.exception.MetaException {
    try {
      List<Partition> partitions = new ArrayList<>();
      List<org.apache.hadoop.hive.metastore.api.Partition> metaPartitions =
          executeWithRetry(new Command<List<org.apache.hadoop.hive.metastore.api.Partition>>("get_partitions_by_range") {
            @Override
            public List<org.apache.hadoop.hive.metastore.api.Partition> run() throws Exception {
              // The -1 count follows the Hive metastore convention of asking for all matching
              // partitions, which is why the size check below is done on the client.
              return thriftClientIface.get_partitions_by_range(projectName, tableName,
                  PartitionUtils.escapePartName(min), PartitionUtils.escapePartName(max), (short) -1);
            }
          });

      // With maxPartitionCount 100, a list of 100 passes and 101 throws; the exception thrown here
      // is caught by the generic catch below and wrapped once more.
      if (metaPartitions.size() > maxPartitionCount) {
        throw new com.aliyun.odps.meta.exception.MetaException(
            "Exceed the maximum of partitions by range:" + projectName + "." + tableName
                + "(" + min + "," + max + "," + maxPartitionCount + "," + force + ")");
      }
      for (org.apache.hadoop.hive.metastore.api.Partition pt : metaPartitions) {
        Partition p = ObjectConverter.convert(pt);
        if (null != p) {
          partitions.add(p);
        }
      }

      return partitions;
    } catch (TException e) {
      throw new com.aliyun.odps.meta.exception.MetaException(e);
    } catch (Exception e) {
      throw new com.aliyun.odps.meta.exception.MetaException(e);
    }
  }

  /**
   * Fetches only the partition names, then builds each Partition from the project, the table and
   * the unescaped name, skipping nulls; a table with no partitions gives an empty list.
   */
  @Override
  public List<Partition>
  getPartitions(final String projectName, final String tableName) throws com.aliyun.odps.meta.exception.MetaException {
    try (PerformanceDuration duration = new PerformanceDuration("ThrifClient.getPartitions", apacheLogger)) {

      List<Partition> partitions = new ArrayList<Partition>();
      List<String> partNames =  executeWithRetry(new Command<List<String>>("get_partition_names") {
        @Override
        public List<String> run() throws Exception {
          return thriftClientIface.get_partition_names(projectName, tableName, (short) -1);
        }
      });

      // Names come back escaped from the server, so each is unescaped before conversion, mirroring
      // the escaping applied on the way out by the other lookups.
      for (String pt : partNames) {
        Partition p = ObjectConverter.convertPartition(projectName, tableName,
                                                       PartitionUtils.unescapePartName(pt));
        if (null != p) {
          partitions.add(p);
        }
      }

      return partitions;
    } catch (TException e) {
      throw new com.aliyun.odps.meta.exception.MetaException(e);
    } catch (Exception e) {
      throw new com.aliyun.odps.meta.exception.MetaException(e);
    }
  }

  /**
   * Escapes the given specs, fetches the matching partitions in one call and converts them,
   * skipping nulls. The result follows the server's order and can hold fewer entries than
   * requested. A null list fails on size() inside the try and is reported as a wrapped
   * MetaException.
   */
  @Override
  public List<Partition> getPartitionsByNames(final String project,
                                              final String table,
                                              final List<String> partitionSpecList) throws com.aliyun.odps.meta.exception.MetaException {
    try (PerformanceDuration duration = new PerformanceDuration("ThrifClient.getPartitionsByNames", apacheLogger)) {
      List<Partition> partitions = Lists.newArrayListWithCapacity(partitionSpecList.size());

      List<org.apache.hadoop.hive.metastore.api.Partition> metaPartitions =
            executeWithRetry(new Command<List<org.apache.hadoop.hive.metastore.api.Partition>>("get_partitions_by_names") {
              @Override
              public List<org.apache.hadoop.hive.metastore.api.Partition> run() throws Exception {
                return thriftClientIface.get_partitions_by_names(project, table, PartitionUtils.escapePartNames(partitionSpecList));
              }
            });
      for (org.apache.hadoop.hive.metastore.api.Partition pt : metaPartitions) {
        Partition p = ObjectConverter.convert(pt);
        if (null != p) {
          partitions.add(p);
        }
      }

      return partitions;
    } catch (TException e) {
      throw new com.aliyun.odps.meta.exception.MetaException(e);
    } catch (Exception e) {
      throw new com.aliyun.odps.meta.exception.MetaException(e);
    }
  }

  /**
   * Sends the Hive partitions to the server for a version check and returns nothing on success; a
   * data version mismatch reported as a Hive MetaException reaches the caller as
   * DataVersionException through handleMetaException.
   */
  @Override
  public void checkPartitionsVersion(final List<org.apache.hadoop.hive.metastore.api.Partition> partitions)
      throws com.aliyun.odps.meta.exception.MetaException {
    try (PerformanceDuration duration = new PerformanceDuration("ThrifClient.checkPartitionsVersion", apacheLogger)) {
      executeWithRetry(new Command<Object>("check_partitions_version") {
        @Override
        public Object run() throws Exception {
          thriftClientIface.check_partitions_version(partitions);
          return null;
        }
      });
    } catch (org.apache.hadoop.hive.metastore.api.MetaException e) {
      handleMetaException(e);
    } catch (TException e) {
      throw new com.aliyun.odps.meta.exception.MetaException(e);
    } catch (Exception e) {
      throw new com.aliyun.odps.meta.exception.MetaException(e);
    }
  }

  /**
   * Looks up one partition spec through the by-names call with a one-element list, so the result
   * holds whatever the server returns for that single name.
   */
  @Override
  public List<Partition>
  getPartitions(final String projectName, final String tableName, final String partSpecStr) throws com.aliyun.odps.meta.exception.MetaException {
    try (PerformanceDuration duration = new PerformanceDuration("ThrifClient.getPartitions", apacheLogger)) {
      List<Partition> partitions = new ArrayList<Partition>();
      // Escaped once here, outside the command, so each retry reuses the same name.
      final String partName = PartitionUtils.escapePartName(partSpecStr);
      List<org.apache.hadoop.hive.metastore.api.Partition> metaPartitions =
          executeWithRetry(new Command<List<org.apache.hadoop.hive.metastore.api.Partition>>("get_partitions_by_names") {
            @Override
            public List<org.apache.hadoop.hive.metastore.api.Partition> run() throws Exception {
              return thriftClientIface.get_partitions_by_names(projectName, tableName,
                                                               ImmutableList.of(partName));
            }
          });
      for (org.apache.hadoop.hive.metastore.api.Partition p : metaPartitions) {
        partitions.add(ObjectConverter.convert(p));
      }

      return partitions;
    } catch (TException e) {
      LOG.error(e.getMessage());
      throw new com.aliyun.odps.meta.exception.MetaException(e);
    } catch (Exception e) {
      LOG.error(e.getMessage());
      throw new com.aliyun.odps.meta.exception.MetaException(e);
    }
  }

  /**
   * Requests column statistics for the named columns at table level and converts each entry,
   * skipping nulls. An unknown table gives null rather than an empty list, so callers must handle
   * both.
   */
  private List<ColumnMetaData>
  getColumnMetaDatasOfTable(final String projectName, final String tableName,
                            final List<String> cols) throws com.aliyun.odps.meta.exception.MetaException {
    try (PerformanceDuration duration = new PerformanceDuration("ThrifClient.getColumnMetaDatasOfTable", apacheLogger)) {
      final TableStatsRequest req = new TableStatsRequest();
      req.setDbName(projectName);
      req.setTblName(tableName);
      req.setColNames(cols);

      TableStatsResult res = executeWithRetry(new Command<TableStatsResult>("get_table_statistics_req") {
        @Override
        public TableStatsResult run() throws Exception {
          return thriftClientIface.get_table_statistics_req(req);
        }
      });
      List<ColumnMetaData> colMetas = new ArrayList<ColumnMetaData>();
      // tableStats is read as a public Thrift field; a successful response with no columns yields
      // an empty list.
      for (ColumnStatisticsObj c : res.tableStats) {
        ColumnMetaData metaData = ObjectConverter.convert(c);
        if (null != metaData) {
          colMetas.add(metaData);
        }
      }
      return colMetas;
    } catch (NoSuchObjectException e) {
      // Unknown table: fall through and return null
    } catch (TException e) {
      LOG.error(e.getMessage());
      throw new com.aliyun.odps.meta.exception.MetaException(e);
    } catch (Exception e) {
      LOG.error(e.getMessage());
      throw new com.aliyun.odps.meta.exception.MetaException(e);
    }

    return null;
  }

  /**
   * A null spec selects table-level statistics; any non-null spec, the empty string included, goes
   * to the partition path.
   */
  @Override
  public List<ColumnMetaData>
  getColumnMetaDatas(String projectName, String tableName, String partSpecStr,
                     List<String> cols) throws com.aliyun.odps.meta.exception.MetaException {
    if (partSpecStr != null) {
      return getColumnMetaDatasOfPartition(projectName, tableName, partSpecStr, cols);
    } else {
      return getColumnMetaDatasOfTable(projectName, tableName, cols);
    }
  }

  /**
   * Requests column statistics for exactly one partition name, passed without escaping. The result
   * is null when the table or partition is unknown, empty when the server returns no partition
   * entry, and the converted columns when it returns one.
   */
  private List<ColumnMetaData>
  getColumnMetaDatasOfPartition(final String projectName,
                                final String tableName,
                                final String partSpecStr,
                                final List<String> cols) {
    try (PerformanceDuration duration = new PerformanceDuration("ThrifClient.getColumnMetaDatasOfPartition", apacheLogger)) {
      List<String> partNames = new ArrayList<String>();
      partNames.add(partSpecStr);
      final PartitionsStatsRequest req = new PartitionsStatsRequest();
      req.setDbName(projectName);
      req.setTblName(tableName);
      req.setPartNames(partNames);
      req.setColNames(cols);

      PartitionsStatsResult res = executeWithRetry(new Command<PartitionsStatsResult>("get_partitions_column_statistics_req") {
        @Override
        public PartitionsStatsResult run() throws Exception {
          return thriftClientIface.get_partitions_column_statistics_req(req);
        }
      });
      List<ColumnMetaData> ptColMetaData = null;
      // One requested name should yield at most one key; two or more keys throw, and that
      // MetaException is wrapped again by the generic catch below.
      if (res.getPartStats().size() > 1) {
        throw new com.aliyun.odps.meta.exception.MetaException("Partition is more than one, it's unexpected.");
      } else {
        // Unlike the table-level path, converted entries are added without filtering, so the list
        // mirrors the server's column objects one to one.
        ptColMetaData = Lists.newArrayList();
        for (String ps : res.getPartStats().keySet()) {
          for (ColumnStatisticsObj c : res.getPartStats().get(ps)) {
            ptColMetaData.add(ObjectConverter.convert(c));
          }
        }
      }
      return ptColMetaData;
    } catch (NoSuchObjectException e) {
      // Unknown table or partition: fall through and return null
    } catch (TException e) {
      LOG.error(e.getMessage());
      throw new com.aliyun.odps.meta.exception.MetaException(e);
    } catch (Exception e) {
      LOG.error(e.getMessage());
      throw new com.aliyun.odps.meta.exception.MetaException(e);
    }

    return null;
  }

  /**
   * Fetches one partition with its statistics by escaped name; both a null reply and
   * NoSuchObjectException give null.
   */
  @Override
  public Partition getPartition(final String projectName, final String tableName, final String partitionName) throws com.aliyun.odps.meta.exception.MetaException {
    try (PerformanceDuration duration = new PerformanceDuration("ThrifClient.getPartition", apacheLogger)) {
      org.apache.hadoop.hive.metastore.api.Partition p;
      p = executeWithRetry(new  Command<org.apache.hadoop.hive.metastore.api.Partition>("get_partition_with_stat") {
        @Override
        public org.apache.hadoop.hive.metastore.api.Partition run() throws Exception {
          return thriftClientIface.get_partition_with_stat(projectName, tableName,
                                                    PartitionUtils.escapePartName(partitionName));
        }
      });
      if (p == null) {
        return null;
      }
      return ObjectConverter.convert(p);
    } catch (NoSuchObjectException e) {
      // Unknown partition: fall through and return null
    } catch (TException e) {
      LOG.error(e.getMessage());
      throw new com.aliyun.odps.meta.exception.MetaException(e);
    } catch (Exception e) {
      LOG.error(e.getMessage());
      throw new com.aliyun.odps.meta.exception.MetaException(e);
    }

    return null;
  }

  /**
   * Unlike getPartition, this sends the list of partition values extracted from the spec rather
   * than a name, and routes a Hive MetaException through handleMetaException so a version mismatch
   * surfaces as DataVersionException.
   */
  @Override
  public Partition getPartition4Read(final String projectName, final String tableName,
                                     final String partSpecStr) throws com.aliyun.odps.meta.exception.MetaException {
    try (PerformanceDuration duration = new PerformanceDuration("ThrifClient.getPartition4Read", apacheLogger)) {
      // Parsed before the command is built, so a malformed spec fails here without any network
      // call and is wrapped by the generic catch.
      final List<String> partitionValues = PartitionSpec.getValues(partSpecStr);
      org.apache.hadoop.hive.metastore.api.Partition p =
          executeWithRetry(new  Command<org.apache.hadoop.hive.metastore.api.Partition>("get_partition_4_read") {
            @Override
            public org.apache.hadoop.hive.metastore.api.Partition run() throws Exception {
              return thriftClientIface.get_partition_4_read(projectName, tableName, partitionValues);
            }
          });
      if (p == null) {
        return null;
      }
      return ObjectConverter.convert(p);
    } catch (NoSuchObjectException e) {
      // Unknown partition: fall through and return null
    } catch (org.apache.hadoop.hive.metastore.api.MetaException e) {
      handleMetaException(e);
    } catch (TException e) {
      LOG.error(e.getMessage());
      throw new com.aliyun.odps.meta.exception.MetaException(e);
    } catch (Exception e) {
      LOG.error(e.getMessage());
      throw new com.aliyun.odps.meta.exception.MetaException(e);
    }

    return null;
  }

  /**
   * Wraps the single column and its metadata into one-element lists and reuses the table-level
   * batch update.
   */
  @Override
  public boolean
  updateColumnMetaData(String projectName, String tableName,
                       String colName,
                       com.aliyun.odps.compiler.meta.ColumnMetaData colMeta)
      throws com.aliyun.odps.meta.exception.MetaException {
    List<String> colNames = Lists.newArrayList(colName);
    List< com.aliyun.odps.compiler.meta.ColumnMetaData> colMetas =
        Lists.newArrayList(colMeta);
    return updateColumnMetaDatas(projectName, tableName, colNames, colMetas);
  }

  /**
   * Builds table-level statistics and sends them in one call; returns true on success and false
   * when the table is unknown.
   */
  @Override
  public boolean
  updateColumnMetaDatas(String projectName, String tableName,
                        List<String> colNames,
                        List<com.aliyun.odps.compiler.meta.ColumnMetaData> colMetas)
      throws com.aliyun.odps.meta.exception.MetaException {
    // Built outside the try, so a failure while building, such as a null value in the metadata,
    // reaches the caller unwrapped.
    final ColumnStatistics stats = getColumnStatistics(projectName, tableName,
                                                 null, colNames, colMetas);
    try {
      executeWithRetry(new Command<Object>("update_table_column_statistics") {
        @Override
        public Object run() throws Exception {
          thriftClientIface.update_table_column_statistics(stats);
          return null;
        }
      });
      return true;
    } catch (NoSuchObjectException e) {
      // Unknown table: report that nothing was updated
    } catch (Exception e) {
      LOG.error(e.getMessage());
      throw new com.aliyun.odps.meta.exception.MetaException(e);
    }

    return false;
  }

  /**
   * Chooses table level when the spec is null or empty and partition level otherwise, which
   * differs from getColumnMetaDatas, where only null means table level.
   */
  @Override
  public boolean
  updateColumnMetaData(String projectName, String tableName, String partSpecStr,
                       String colName, com.aliyun.odps.compiler.meta.ColumnMetaData colMeta)
      throws com.aliyun.odps.meta.exception.MetaException {
    List<String> colNames = Lists.newArrayList(colName);
    List<com.aliyun.odps.compiler.meta.ColumnMetaData> colMetas =
        Lists.newArrayList(colMeta);
    if (partSpecStr == null || partSpecStr.isEmpty()) {
      return updateColumnMetaDatas(projectName, tableName, colNames, colMetas);
    }
    return
        updateColumnMetaDatas(projectName, tableName, partSpecStr, colNames, colMetas);
  }

  /**
   * Builds partition-level statistics with the spec passed as given and sends them in one call;
   * returns true on success and false when the table or partition is unknown.
   */
  @Override
  public boolean
  updateColumnMetaDatas(String projectName, String tableName,
                        String partSpecStr, List<String> colNames,
                        List<com.aliyun.odps.compiler.meta.ColumnMetaData> colMetas)
      throws com.aliyun.odps.meta.exception.MetaException {

    final ColumnStatistics stats = getColumnStatistics(projectName, tableName, partSpecStr,
                                                 colNames, colMetas);
    try {
      executeWithRetry(new Command<Object>("update_partition_column_statistics") {
        @Override
        public Object run() throws Exception {
          return thriftClientIface.update_partition_column_statistics(stats);
        }
      });
      return true;
    } catch (NoSuchObjectException e) {
      // Unknown table or partition: report that nothing was updated
    } catch (Exception e) {
      LOG.error(e.getMessage());
      throw new com.aliyun.odps.meta.exception.MetaException(e);
    }

    return false;
  }

  /**
   * Builds the statistics request sent by both update paths: a descriptor marked table or
   * partition level and one statistics object per column. cols and colMetas are paired by index,
   * and the loop runs over colMetas, so a shorter cols list fails with an index error when
   * assertions are off.
   */
  private ColumnStatistics getColumnStatistics(String projectName, String tableName,
                                               String partSpec,
                                               List<String> cols,
                                               List<com.aliyun.odps.compiler.meta.ColumnMetaData> colMetas) {
    ColumnStatisticsDesc csd = new ColumnStatisticsDesc();
    csd.setDbName(projectName);
    csd.setTableName(tableName);
    // A null partSpec marks the statistics as table level; any other value, "" included, is stored
    // as the partition name.
    if (partSpec == null) {
      csd.setIsTblLevel(true);
    } else {
      csd.setIsTblLevel(false);
      csd.setPartName(partSpec);
    }
    List<ColumnStatisticsObj> csoList = Lists.newArrayList();
    // Checked only when the JVM runs with assertions enabled.
    assert(cols.size() == colMetas.size());
    for (int i = 0; i < colMetas.size(); ++i) {
      ColumnStatisticsObj cso = new ColumnStatisticsObj();
      // Every column is declared as "string" on the Thrift object; the real type travels inside
      // the JSON detail as colType.
      cso.setColType("string");
      cso.setColName(cols.get(i));
      com.aliyun.odps.compiler.meta.ColumnMetaData c = colMetas.get(i);
      MetaMarshaller.StatsDetail d = new MetaMarshaller.StatsDetail();
      d.avgColLen = c.getAvgLength();
      d.cntRows = c.getCntRows();
      d.colType = c.getColumnType().getName();
      d.countDistinct = c.getDistinctNum();
      d.maxColLen = c.getMaxLength();
      // These three values are converted with toString, so each must be non-null or building the
      // request throws.
      d.maxValue = c.getMaxValue().toString();
      d.minValue = c.getMinValue().toString();
      d.numFalses = c.getFalseNum();
      d.numNulls = c.getNullNum();
      d.numTrues = c.getTrueNum();
      d.topK = c.getTopK();
      d.statsTime = c.getStatTime().toString();
      d.density = c.getDensity();

      // the statistics are sent as JSON in statsData
      String json = JsonUtils.toJson(d,  new TypeToken<MetaMarshaller.StatsDetail>(){}.getType());
      // The JSON is encoded with the JVM's default charset before being wrapped into the byte
      // buffer.
      cso.setStatsData(ByteBuffer.wrap(json.getBytes()));
      csoList.add(cso);
    }
    return new ColumnStatistics(csd, csoList);
  }

  /**
   * Not supported by this client; every call throws.
   */
  @Override
  public Cache getCache(String cacheName) throws com.aliyun.odps.meta.exception.MetaException {
    throw new UnsupportedClassVersionError();
  }

  /**
   * Does nothing; there is no cache to remove in this client.
   */
  @Override
  public void removeCache(String cacheName) {
  }

  /**
   * Runs a use statement for the project, then saves the counters in a second command. That second
   * command issues the use statement again, so the save always follows a use on the same
   * connection even if executeWithRetry reconnected between the two commands or during a retry.
   */
  @Override
  public void saveNewCounters(final String project, final String counters) throws com.aliyun.odps.meta.exception.MetaException {
    // switch to the project first, then save the counters
    try {
      executeWithRetry(new Command<Object>("execute") {
        @Override
        public Object run() throws Exception {
          thriftClientIface.execute("use " + project);
          return null;
        }
      });

      executeWithRetry(new Command<Object>("saveNewCounters") {
        @Override
        public Object run() throws Exception {
          thriftClientIface.execute("use " + project);
          thriftClientIface.saveNewCounters(counters);
          return null;
        }
      });
    } catch (Exception e) {
      LOG.error(e.getMessage());
      throw new com.aliyun.odps.meta.exception.MetaException(e);
    }
  }

  /**
   * Sends the inner Hive table to the server for a version check and returns nothing on success; a
   * version mismatch reaches the caller as DataVersionException through handleMetaException.
   */
  @Override
  public void checkDataVersion(final Table table) throws com.aliyun.odps.meta.exception.MetaException {
    try {
      executeWithRetry(new Command<Object>("check_table_version") {
        @Override
        public Object run() throws Exception {
          thriftClientIface.check_table_version(table.getInnerTable());
          return null;
        }
      });
    } catch (org.apache.hadoop.hive.metastore.api.MetaException e) {
      handleMetaException(e);
    } catch (TException e) {
      LOG.error(e.getMessage());
      throw new com.aliyun.odps.meta.exception.MetaException(e);
    } catch (Exception e) {
      LOG.error(e.getMessage());
      throw new com.aliyun.odps.meta.exception.MetaException(e);
    }
  }

  /**
   * Partition counterpart of the table version check, with the same handling of a Hive
   * MetaException.
   */
  @Override
  public void checkDataVersion(final Partition partition) throws com.aliyun.odps.meta.exception.MetaException {
    try {
      executeWithRetry(new Command<Object>("check_partition_version") {
        @Override
        public Object run() throws Exception {
          thriftClientIface.check_partition_version(partition.getInnerPartition());
          return null;
        }
      });
    } catch (org.apache.hadoop.hive.metastore.api.MetaException e) {
      handleMetaException(e);
    } catch (TException e) {
      LOG.error(e.getMessage());
      throw new com.aliyun.odps.meta.exception.MetaException(e);
    } catch (Exception e) {
      LOG.error(e.getMessage());
      throw new com.aliyun.odps.meta.exception.MetaException(e);
    }
  }

  /**
   * Returns the project's value for the setting key. A TApplicationException is logged and gives
   * null, an unknown project throws MetaException naming it, and any other failure is wrapped.
   */
  @Override
  public String getProjectSqlSetting(final String project, final String settingKey) throws com.aliyun.odps.meta.exception.MetaException {
    try {
      return executeWithRetry(new Command<String>("get_project_sql_setting") {
        @Override
        public String run() throws Exception {
          return thriftClientIface.get_project_sql_setting(project, settingKey);
        }
      });
    } catch (TApplicationException e) {
      LOG.error(e.getMessage());
    } catch (NoSuchObjectException e) {
      LOG.error(e.getMessage());
      throw new com.aliyun.odps.meta.exception.MetaException("project '" + project + "' not found");
    } catch (Exception e) {
      LOG.error(e.getMessage());
      throw new com.aliyun.odps.meta.exception.MetaException(e);
    }

    // Reached only after a TApplicationException; like every Thrift error, it has already closed
    // the connection inside executeWithRetry.
    return null;
  }

  /**
   * Always returns null in this client.
   */
  @Override
  public ClusterDesc getClusterDesc(String projectName,
                                    String tableName,
                                    com.aliyun.odps.PartitionSpec partitionSpec,
                                    String location) {
    return null;
  }

  /**
   * Stores a statistic value for a table or partition. A null partName is sent as null; otherwise
   * it is escaped first. The method returns true or throws MetaException, never false.
   */
  @Override
  public boolean updateUserStat(final String project,
                                  final String table,
                                  final String partName,
                                  final String statValue) {
    try {
      final String escapedPartName = partName == null
                                     ? null
                                     : PartitionUtils.escapePartName(partName);

      executeWithRetry(new Command<String>("update_stat_value") {
        @Override
        public String run() throws Exception {
          thriftClientIface.update_stat_value(project, table,
                                              escapedPartName, statValue);
          return null;
        }
      });
      return true;
    } catch (Exception e) {
      throw new MetaException(e);
    }
  }

  /**
   * Closes an open connection and opens a new one through connect, which re-sends the session
   * settings; failures from connect propagate unchanged.
   */
  public void reconnect() throws Exception {
    if (isConnected()) {
      close();
    }
    connect();
    LOG.info("Metastore Client reopened host: " + host);
  }

  /**
   * True only when a transport exists and reports itself open; after a failed open the transport
   * is set but not open, so this is false.
   */
  public boolean isConnected() {
    return (null != transport) && transport.isOpen();
  }

  /**
   * Host and port pair returned by loadAddress; toString gives host:port, for example host-a:8000.
   */
  static class Address {
    public String host = "";
    public int port = -1;
    public Address(String host, Integer port) {
      this.host = host;
      this.port = port;
    }

    @Override
    public String toString() {
      return String.format("%s:%d", host, port);
    }
  }
  /**
   * When automatic addressing is enabled, asks the native HiveServiceAddress helper for a
   * host:port string and splits it on the colon; otherwise reads the host and port settings. It
   * runs on every connect attempt, so the automatic address can change between retries.
   */
  private Address loadAddress() {
    if (metaConf.getBooleanVar(MetaConf.ConfVar.METASERVICE_AUTO_ADDRESS_ENABLE)) {
      String address = HiveServiceAddress.OnGetAddress();
      LOG.info(String.format("Load HiveServiceAddress: %s", address));
      if (StringUtils.isEmpty(address)) {
        throw new com.aliyun.odps.meta.exception.MetaException(String.format("Invalid HiveService Address: %s", address));
      }

      // Exactly one colon is accepted: host-a:8000 splits into host-a and 8000, while a value with
      // more colons fails the check.
      String[] tmp  = address.split(":");
      if (tmp.length != 2) {
        throw new com.aliyun.odps.meta.exception.MetaException(String.format("Invalid HiveService Address: %s, require like: <host>:<port>", address));
      }

      // A non-numeric port throws NumberFormatException here, which connect does not catch, so it
      // propagates without a retry.
      return new Address(tmp[0], Integer.parseInt(tmp[1]));
    }

    return new Address(metaConf.getVar(MetaConf.ConfVar.METASERVICE_HOST),
                       metaConf.getIntVar(MetaConf.ConfVar.METASERVICE_PORT));
  }

  /**
   * Pushes the session settings to the server with one batchSet call; it does nothing when not
   * connected or when the map is empty.
   */
  private void batchSetCmd(Map<String, String> env)
      throws org.apache.hadoop.hive.metastore.api.MetaException
  {
    if (!isConnected()) {
      LOG.warn("Connection has NOT been connected");
      return ;
    }
    if (env.isEmpty()) {
      return ;
    }

    try {
      client.batchSet(env);
    } catch (HiveServerException | TException e) {
      // Converted to the Hive MetaException with a fixed message so connect can catch it as a
      // failed attempt and retry.
      throw new org.apache.hadoop.hive.metastore.api.MetaException("Failed to set init flags");
    }
  }

  /**
   * Opens the connection and sends the session settings, retrying a failed attempt up to
   * MAX_RETRY_TIMES times after a short sleep. Each attempt reloads the address, builds a new
   * socket, protocol and client, opens the transport and then sends the settings.
   */
  public void connect() throws Exception {
    // A second call on an open connection returns at once, so connect can be called more than
    // once.
    if (isConnected()) {
      return;
    }

    int retryCount = 0;
    while (true) {
      Exception caughtException;
      try {
        // host and port are updated before opening, so log messages show the address being
        // attempted even when that attempt fails.
        Address address = loadAddress();
        host = address.host;
        port = address.port;

        TSocket sock = new TSocket(address.host, address.port, timeout);
        // Keep-alive is set on the underlying socket before open so it applies to the connection
        // made by open.
        sock.getSocket().setKeepAlive(true);
        // Assigned before open, so after a failed open transport is non-null but closed and
        // isConnected stays false.
        transport = sock;

        TProtocol protocol = new TBinaryProtocol(transport);
        client = new ThriftHive.Client(protocol);

        transport.open();

        // Must follow open, because batchSetCmd skips the call when not connected; a failure here
        // counts as a failed attempt and the whole attempt is repeated.
        batchSetCmd(context);

        LOG.info(String.format("Connect HiveService with address: %s", address));

        break;
      } catch (SocketException e) {
        LOG.warn(String.format("Socket failure: %s", e.getMessage()));
        caughtException = e;
      } catch (org.apache.hadoop.hive.metastore.api.MetaException e) {
        LOG.warn(String.format("Connect runtime exception: %s", e.getMessage()));
        caughtException = e;
      } catch (TTransportException e) {
        LOG.warn(String.format("Connect transport exception: %s", e.getMessage()));
        caughtException = e;
      } catch (TException e) {
        LOG.warn(String.format("Thrift exception: %s", e.getMessage()));
        caughtException = e;
      }

      // Trace with a limit of 3: failures with the counter at 0, 1 and 2 retry; the fourth
      // failure, with the counter at 3, rethrows its exception.
      if (retryCount >= this.MAX_RETRY_TIMES) {
        throw caughtException;
      }

      ++retryCount;
      LOG.warn(String.format("Connection error. Retrying metastore command after %d ms (attempt %d of %d)",
                             RETRY_INTERVAL, retryCount, MAX_RETRY_TIMES));

      // Only RETRY_INTERVAL milliseconds pass between attempts, with no growth from one attempt to
      // the next.
      Thread.sleep(RETRY_INTERVAL);
    }
  }

  /**
   * Wraps one Thrift call so executeWithRetry can repeat it; cmdType only names the call in log
   * messages.
   */
  public abstract static class Command<T> {
    public String cmdType;
    /**
     * Set by executeWithRetry just before each run, so command bodies must use this field rather
     * than the outer client field.
     */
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
   * Runs a command against the current Thrift client and reconnects first if the transport is not
   * open. A TTransportException closes the connection and is retried. With MAX_RETRY_TIMES = 3 that
   * means at most 4 attempts, with three 10 ms sleeps between them, before the last exception is
   * rethrown unchanged. Any other TException, including service-declared ones such as
   * NoSuchObjectException, closes the connection and is rethrown at once; any other exception
   * propagates at once without closing.
   */
  public <T> T executeWithRetry(Command<T> cmd) throws Exception {
    LOG.info(String.format("execute %s", cmd.cmdType));
    int retryCount = 0;
    while (true) {
      boolean needRetry = false;
      Exception caughtException;
      try {
        // reconnect runs inside the try, so a TTransportException rethrown by connect after its
        // own four attempts is caught below and retried again; that allows up to sixteen
        // connection attempts. A SocketException from connect is not a Thrift exception and
        // propagates at once.
        if (!isConnected()) {
          reconnect();
        }

        // Set on every attempt because a reconnect replaces the client, and the command must not
        // keep the one bound to a closed transport.
        cmd.setClient(client);
        return cmd.run();
      } catch (TTransportException e) {
        LOG.error(cmd.cmdType + " transport exception " + e.getMessage());
        caughtException = e;
        needRetry = true;
        // Closing clears transport, so the next pass through the loop fails the isConnected check
        // and reconnects, which also re-sends the session settings.
        close();
      } catch (TException e) { // thrift error
        LOG.error(cmd.cmdType + " thrift exception " + e.getMessage());
        caughtException = e;
        needRetry = false;
        // The connection is closed even though no retry follows, so the next call on this object
        // starts from a new connection.
        close();
      }

      // Only a transport failure is retried: a server-declared exception is the call's answer, and
      // repeating a write would apply it again. A caller sees the original Thrift exception type,
      // which is what its own NoSuchObjectException or MetaException catch blocks rely on.
      if (!needRetry || retryCount >= MAX_RETRY_TIMES) {
        LOG.error("throw " + caughtException.getMessage());
        throw caughtException;
      }

      ++retryCount;
      LOG.error(String.format("Connection error. Retrying metastore command after %d ms (attempt %d of %d)",
                              RETRY_INTERVAL, retryCount, MAX_RETRY_TIMES));

      Thread.sleep(RETRY_INTERVAL);
    }
  }
}
