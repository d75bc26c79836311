/*
 * Gives callers one entry point to metadata services. A MetadataClient wraps a MetadataConfig and
 * builds one HiveMetastoreClient and one CatalogClient from it on first use, while getClient()
 * with no argument returns a process-wide instance built from the default config. The stats
 * methods use both services: the catalog computes statistics parameters, then a new metastore
 * client is connected to the project and fetches the table or partition with its stats. The
 * catalog parameters are merged into that object's parameter map before the metastore client is
 * closed. Overloads without forceUpdate pass false, and those without envContext pass a new empty
 * map.
 */
package com.aliyun.odps.metadata.client;

import com.aliyun.odps.metadata.common.DDLException;
import com.aliyun.odps.metadata.common.EnvContext;
import com.aliyun.odps.metadata.common.MetadataConfig;
import com.aliyun.odps.metadata.common.MetastoreServerException;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.Table;

/**
 *
 *   Holder of @HiveMetastoreClient and @CatalogClient
 *   usage:
 *   <br>
 *   HiveMetastoreClient client = MetadataClient.getClient().getMetastore();
 *   <br>
 *   CatalogClient client2 = MetadataClient.getClient().getCatalog();
 */

public class MetadataClient {
  private static final Log LOG = LogFactory.getLog(MetadataClient.class);

  private MetadataConfig config;
  /**
   * Shared instance returned by getClient() with no arguments; the overloads that take a path or a
   * config never read or set it.
   */
  private static MetadataClient client;

  /**
   * Built on the first getMetastore call and reused by later calls on this instance; the stats
   * methods build their own short-lived metastore client instead of using it.
   */
  private HiveMetastoreClient metastore;
  private CatalogClient catalog;

  private MetadataClient(String configFile) {
    // A null or empty path selects the default config; any other path is loaded as a file.
    this.config = StringUtils.isEmpty(configFile) ? MetadataConfig.defaultConfig() :
        MetadataConfig.loadConfig(configFile);
    // Only null is logged as "default", so an empty path takes the default config but is logged as
    // the empty string.
    LOG.debug("configuration loaded from " + (configFile == null ? "default" : configFile));
  }

  private MetadataClient(MetadataConfig config) {
    this.config = config;
  }

  /**
   * Each call creates a new, independent instance with its own lazily built clients, unlike
   * getClient().
   */
  public static MetadataClient getClient(String configFile) {
    return new MetadataClient(configFile);
  }

  /**
   * Rejects null here, so a missing config fails now rather than later when a client is built from
   * it.
   */
  public static MetadataClient getClient(MetadataConfig config) {
    if (config == null) {
      throw new RuntimeException("config is null");
    }
    return new MetadataClient(config);
  }

  /**
   * Double-checked locking on the class object, so concurrent first calls build only one default
   * instance.
   */
  public static MetadataClient getClient() {
    if (client == null) {
      synchronized (MetadataClient.class) {
        if (client == null) {
          client = new MetadataClient(MetadataConfig.defaultConfig());
        }
      }
    }
    return client;
  }

  public HiveMetastoreClient getMetastore() {
    if (metastore == null) {
      // The lock is the HiveMetastoreClient class object, so it is shared by every MetadataClient
      // instance even though each instance has its own field.
      synchronized (HiveMetastoreClient.class) {
        if (metastore == null) {
          metastore = new HiveMetastoreClient.Builder(config).build();
        }
      }
    }
    return metastore;
  }

  public CatalogClient getCatalog() {
    if (catalog == null) {
      // Same pattern as getMetastore, locking on the CatalogClient class object.
      synchronized (CatalogClient.class) {
        if (catalog == null) {
          catalog = new CatalogClient.Builder(config).build();
        }
      }
    }
    return catalog;
  }

  public Table getTableStats(String projectName, String tableName)
          throws DDLException, MetastoreServerException {
    return getTableStats(projectName, tableName, false, new HashMap<>());
  }

  public Table getTableStats(String projectName, String tableName,
                             Map<String, String> envContext)
          throws DDLException, MetastoreServerException {
    return getTableStats(projectName, tableName, false, envContext);
  }

  public Table getTableStats(String projectName, String tableName,
                             boolean forceUpdate,
                             Map<String, String> envContext)
          throws DDLException, MetastoreServerException {
    // A new metastore client is built on each call, and the finally block closes it, so its
    // connection never outlives this call.
    HiveMetastoreClient ms = new HiveMetastoreClient.Builder(config).build();
    try {
      CatalogClient client = getCatalog();
      // The catalog call runs before the metastore connection is opened; if either step throws,
      // the finally block still closes ms.
      Map<String, String> params = client.countTableStats(new EnvContext(),
          projectName, tableName, forceUpdate, envContext);
      ms.connectByName(projectName, null);
      Table tbl = ms.getTableWithStat(projectName, tableName);
      // Catalog values overwrite any parameter with the same key that the metastore already
      // returned.
      tbl.getParameters().putAll(params);
      return tbl;
    } finally {
      ms.close();
    }
  }

  public Partition getPartitionStats(String projectName,
                                     String tableName,
                                     String partitionName
  ) throws DDLException, MetastoreServerException {
    return getPartitionStats(projectName, tableName, partitionName, false, new HashMap<>());
  }

  public Partition getPartitionStats(String projectName,
                                     String tableName,
                                     String partitionName,
                                     Map<String, String> envContext
  ) throws DDLException, MetastoreServerException {
    return getPartitionStats(projectName, tableName, partitionName, false, envContext);
  }

  public Partition getPartitionStats(String projectName,
                                     String tableName,
                                     String partitionName,
                                     boolean forceUpdate,
                                     Map<String, String> envContext
  ) throws DDLException, MetastoreServerException {
    // Same flow as getTableStats: build a private metastore client, ask the catalog for stats,
    // connect, fetch, merge, close.
    HiveMetastoreClient ms = new HiveMetastoreClient.Builder(config).build();
    try {
      CatalogClient catalog = getCatalog();
      Map<String, String> params = catalog.countPartitionStats(new EnvContext(), projectName,
          tableName, partitionName, forceUpdate, envContext);
      ms.connectByName(projectName, null);
      Partition partition = ms.getPartitionWithStat(projectName, tableName, partitionName);
      // Catalog parameters replace any matching keys in the partition's own parameter map.
      partition.getParameters().putAll(params);
      return partition;
    } finally {
      ms.close();
    }
  }
}
