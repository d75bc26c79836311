/*
 * Implements MetaClient by sending nearly every metadata read and update to one Thrift client
 * built at construction, which is an ImpatientThriftClient so that repeated failures stop further
 * calls. Three helpers are created only on first use: a Pangu client for file lengths, a
 * cluster-meta client for reading cluster meta files, and a cache client for named caches.
 * getClusterDesc is the one method that combines sources: it asks the Thrift side for a cluster
 * meta file path, then either reads that file or falls back to the table or partition storage
 * descriptor. close releases the Thrift client and, if one was created, the Pangu client.
 */
package com.aliyun.odps.meta.client;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.StorageDescriptor;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta.model.Cache;
import com.aliyun.odps.meta.model.ClusterDesc;
import com.aliyun.odps.meta.model.ColumnMetaData;
import com.aliyun.odps.meta.model.Function;
import com.aliyun.odps.meta.model.Resource;
import com.aliyun.odps.meta.model.Shard;
import com.aliyun.odps.meta.model.Table;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ChainedClient implements MetaClient {

  private static final Log LOG = LogFactory.getLog(ChainedClient.class);

  /**
   * Set once in the constructor and never replaced. Every delegated call, plus the path and table
   * lookups in getClusterDesc, goes through it, so its failure count covers all of them.
   */
  private ThriftClient thriftClient;
  /**
   * Null until getPanguClient is first called. close checks for null, so an instance that never
   * read a length has nothing to release here.
   */
  private PanguClient panguClient;
  private JniClusterMetaClient clusterMetaClient;
  private CacheClient cacheClient;
  private static final String IS_EXSTORE = "is_exstore";

  /**
   * Private so instances come only from create. Only the Thrift client is built here; the other
   * helpers wait until they are first needed.
   */
  private ChainedClient(MetaConf conf) {
    thriftClient = ImpatientThriftClient.create(conf);
  }

  /**
   * Lazy creation under the instance lock, so concurrent first callers share one client instead of
   * each building its own. The next two getters follow the same pattern.
   */
  private synchronized PanguClient getPanguClient() {
    if (panguClient == null) {
      panguClient = new JniPanguClient();
    }
    return panguClient;
  }

  private synchronized ClusterMetaClient getClusterMetaClient() {
    if (clusterMetaClient == null) {
      clusterMetaClient = new JniClusterMetaClient();
    }
    return clusterMetaClient;
  }

  private synchronized CacheClient getCacheClient() {
    if (cacheClient == null) {
      cacheClient = CacheClient.JNI_CLIENT();
    }
    return cacheClient;
  }

  /**
   * The only way to get an instance. Each call builds a separate Thrift client with its own
   * failure count.
   */
  public static ChainedClient create(MetaConf conf) {
    return new ChainedClient(conf);
  }

  @Override
  public ClusterDesc getClusterDesc(String projectName, String tableName,
                                    PartitionSpec partitionSpec, String location) {
    // Copies the partition spec into an insertion-ordered map so key order is kept for the Thrift
    // call. A null spec leaves the map empty, and the empty map is passed as is.
    Map<String, String> partSpec = Maps.newLinkedHashMap();
    if (partitionSpec != null) {
      for (String k : partitionSpec.keys()) {
        partSpec.put(k, partitionSpec.get(k));
      }
    }

    String clusterMetaPath = thriftClient
        .getClusterMetaFilePath(projectName, tableName, partSpec);
    LOG.info("clusterMetaPath(start):" + clusterMetaPath + "");

    // table or partition with empty cluster meta path.
    if (StringUtils.isEmpty(clusterMetaPath)) {
      // With no path, the descriptor is built from metadata alone. Both a null and an empty path
      // land here, since StringUtils.isEmpty accepts either.
      Table tbl = getTable(projectName, tableName);
      if (tbl == null) {
        throw new MetaException(String.format("No table %s.%s", projectName, tableName));
      }

      StorageDescriptor sd;
      // A null spec selects the table-level storage descriptor. Otherwise the named partition must
      // exist, or the call fails with a MetaException that names the project, table and spec.
      if (partitionSpec == null) {
        sd = tbl.getStorageDescriptor();
      } else {
        Partition part = getTable(projectName, tableName).getPartition(partitionSpec);
        if (part == null) {
          throw new MetaException(String.format("No partition %s.%s/%s", String.valueOf(projectName),
              String.valueOf(tableName), String.valueOf(partitionSpec)));
        }
        sd = part.getStorageDescriptor();
      }

      LOG.info("Empty clusterMetaPath:" + projectName + "." + tableName);
      // Passes the caller's PartitionSpec unchanged, so it is null for a table-level request.
      return ClusterDesc.create(tbl, partitionSpec, sd);
    }

    LOG.info("clusterMetaPath(end):" + clusterMetaPath);
    try {
      // Reads the file at clusterMetaPath in the given location through the lazily created
      // cluster-meta client, then converts the result.
      return ClusterDesc.create(getClusterMetaClient().getClusterDesc(location, clusterMetaPath));
    } catch (MetaException e) {
      throw e;
    } catch (Exception e) {
      LOG.warn(e.getMessage(), e);
      throw new MetaException("Load Cluster Meta file fail:" +
                              projectName + "." + tableName, e);
    }
  }


  @Override
  public com.aliyun.odps.meta.model.Partition getPartition(String projectName, String tableName,
                                                           String partSpecStr)
      throws MetaException {
    return thriftClient.getPartition(projectName, tableName, partSpecStr);
  }

  @Override
  public com.aliyun.odps.meta.model.Partition getPartition4Read(String projectName, String tableName,
                                                                String partSpecStr)
      throws MetaException {
    return thriftClient.getPartition4Read(projectName, tableName, partSpecStr);
  }

  @Override
  public List<com.aliyun.odps.meta.model.Partition> getPartitionsByRange(String project, String table,
                                                                         String min, String max,
                                                                         int maxPartitionCount, boolean force)
      throws MetaException {
    return thriftClient.getPartitionsByRange(project, table, min, max, maxPartitionCount, force);
  }

  @Override
  public List<com.aliyun.odps.meta.model.Partition> getPartitions(String projectName, String tableName)
      throws MetaException {
    return thriftClient.getPartitions(projectName, tableName);
  }

  @Override
  public List<com.aliyun.odps.meta.model.Partition> getPartitionsByNames(String project, String table,
                                                                         List<String> partitionSpecList)
      throws MetaException {
    return thriftClient.getPartitionsByNames(project, table, partitionSpecList);
  }

  @Override
  public void checkPartitionsVersion(List<org.apache.hadoop.hive.metastore.api.Partition> partitions)
      throws MetaException {
    thriftClient.checkPartitionsVersion(partitions);
  }

  @Override
  public List<com.aliyun.odps.meta.model.Partition> getPartitions(String projectName, String tableName,
                                                                  String partSpecStr)
      throws MetaException {
    return thriftClient.getPartitions(projectName, tableName, partSpecStr);
  }

  @Override
  public String getHBOPlan(String dbName, String hboPlanKey) throws MetaException {
    return thriftClient.getHBOPlan(dbName, hboPlanKey);
  }

  @Override
  public String getClusterMetaFilePath(String dbName, String tableName,
                                       Map<String, String> partSpec)
      throws MetaException {
    return thriftClient.getClusterMetaFilePath(dbName, tableName, partSpec);
  }

  @Override
  public List<ColumnMetaData> getColumnMetaDatas(String projectName, String tableName,
                                                 String partSpecStr, List<String> cols)
      throws MetaException {
    return thriftClient.getColumnMetaDatas(projectName, tableName, partSpecStr, cols);
  }

  @Override
  public Table getTable(String projectName, String name) throws MetaException {
    return thriftClient.getTable(projectName, name);
  }

  @Override
  public Table getTable4Read(String projectName, String name) throws MetaException {
    return thriftClient.getTable4Read(projectName, name);
  }

  @Override
  public Function getFunction(String projectName, String name) throws MetaException {
    return thriftClient.getFunction(projectName, name);
  }

  @Override
  public Resource getResource(String projectName, String name) throws MetaException {
    return thriftClient.getResource(projectName, name);
  }

  @Override
  public InputStream getReasourceAsStream(String projectName, String name) throws MetaException {
    return thriftClient.getReasourceAsStream(projectName, name);
  }

  @Override
  public Shard getShard(String projectName, String tableName) throws MetaException {
    return thriftClient.getShard(projectName, tableName);
  }

  @Override
  public String downloadResource(Long taskResourceHelperHandler, String project, String resourceName,
                          String tmpdir) throws MetaException {
    return thriftClient.downloadResource(taskResourceHelperHandler, project, resourceName, tmpdir);
  }

  @Override
  public Cache getCache(String cacheName) throws MetaException {
    // Cache access goes to the lazily built cache client, not to the Thrift client, so the Thrift
    // failure count does not apply here.
    return getCacheClient().getCache(cacheName);
  }

  @Override
  public void removeCache(String cacheName) {
    getCacheClient().removeCache(cacheName);
  }

  @Override
  public void saveNewCounters(String project, String counters) throws MetaException {
    thriftClient.saveNewCounters(project, counters);
  }

  @Override
  public void checkDataVersion(Table table) throws MetaException {
    thriftClient.checkDataVersion(table);
  }

  @Override
  public void checkDataVersion(com.aliyun.odps.meta.model.Partition partition) throws MetaException {
    thriftClient.checkDataVersion(partition);
  }

  @Override
  public String getProjectSqlSetting(String project, String settingKey) throws MetaException {
    return thriftClient.getProjectSqlSetting(project, settingKey);
  }

  @Override
  public void close() throws MetaException {
    // The Thrift client is closed first, so if that throws, the Pangu close is never reached. An
    // IOException from Pangu becomes a MetaException with the cause's text appended to the message
    // rather than set as its cause.
    thriftClient.close();
    try {
      if (panguClient != null) {
        panguClient.close();
      }
    } catch (IOException e) {
      throw new MetaException("failed to close the PanguFileSystem : " + e);
    }
  }

  @Override
  public long fetchByteNumber(String location) {
    // -1 is returned whenever the length cannot be read. An IOException or URISyntaxException is
    // logged as a warning and swallowed, so callers must treat a negative value as unknown.
    long byteNumber = -1;
    try {
      // This is the only method that calls getPanguClient, which is why close may find the Pangu
      // client still null.
      byteNumber = getPanguClient().getLen(location);
    } catch (IOException | URISyntaxException e) {
      LOG.warn("fetch byteNumber from pangu fail: " + e.getMessage());
    }
    return byteNumber;
  }

  @Override
  public boolean updateColumnMetaData(String projectName, String tableName, String colName,
      com.aliyun.odps.compiler.meta.ColumnMetaData colMeta) throws MetaException {
    return thriftClient.updateColumnMetaData(projectName, tableName, colName, colMeta);
  }

  @Override
  public boolean updateColumnMetaDatas(String projectName, String tableName,
      List<String> colNames, List<com.aliyun.odps.compiler.meta.ColumnMetaData> colMetas) throws MetaException {
    return thriftClient.updateColumnMetaDatas(projectName, tableName, colNames, colMetas);
  }

  @Override
  public boolean updateColumnMetaData(String projectName, String tableName, String partSpecStr,
      String colName, com.aliyun.odps.compiler.meta.ColumnMetaData colMeta) throws MetaException {
    return thriftClient.updateColumnMetaData(projectName, tableName, partSpecStr, colName, colMeta);
  }

  @Override
  public boolean updateColumnMetaDatas(String projectName, String tableName, String partSpecStr,
      List<String> colNames,  List<com.aliyun.odps.compiler.meta.ColumnMetaData> colMetas) throws MetaException {
    return thriftClient.updateColumnMetaDatas(projectName, tableName, partSpecStr, colNames, colMetas);
  }

  @Override
  public boolean updateUserStat(String project, String table, String partName, String statValue) {
    // Unlike the other update methods, this one declares no MetaException and goes straight to the
    // Thrift client.
    return thriftClient.updateUserStat(project, table, partName, statValue);
  }
}
