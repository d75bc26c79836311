/*
 * Picks the analyzer for a data source by testing the scan against a fixed sequence of predicates
 * and returning the first match: cluster, in-memory, pangu, Hive bridge, OSS, then JDY, and
 * otherwise UnsupportedOperationException. The order matters because the tests overlap: a
 * pangu-located table marked in_memory goes to the memory analyzer. A pangu check that finds an
 * exstore partition throws before the later tests run. Only the Hive bridge and OSS tests read
 * plan settings.
 */
package com.aliyun.odps.lot.cbo.plan.splitting;

import alsario.odps.KeyValuePropertyProtos;
import alsario.odps.PartitionSpecProtos;
import alsario.odps.StorageDescriptorProtos;
import alsario.odps.pot.DataSourceProtos;
import alsario.odps.pot.Pot;
import alsario.odps.pot.Tablescan;

import com.aliyun.odps.lot.cbo.plan.splitting.impl.memory.MemoryDataSouceAnalyzer;
import com.aliyun.odps.meta2.util.MetaUtil;
import com.google.common.collect.ImmutableMap;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataSourceAnalyzerFactory {

  private static final Log LOG = LogFactory.getLog(DataSourceAnalyzerFactory.class);
  public static DataSourceAnalyzerFactory INSTANCE = new DataSourceAnalyzerFactory();

  private DataSourceAnalyzerFactory() {
  }


  public DataSourceAnalyzer getDataSourceAnalyzer(
      ImmutableMap<String, String> planSettings,
      Pot.Task task,
      DataSourceProtos.DataSource dataSource,
      String dumpDir) {
    Tablescan.TableScan tableScan = dataSource.getTableScan();
    // This test runs first, and it can throw itself when a delivered-trait scan has partitions but
    // not exactly one partition with a bucket count.
    if (isClusterTable(tableScan)) {
      return new ClusterDataSourceAnalyzer(planSettings, task, dataSource, dumpDir);
    } else if (isMemoryTable(tableScan)) {
      return new MemoryDataSouceAnalyzer(planSettings, task, dataSource, dumpDir);
    } else if (isPangu(tableScan)) {
      return new CommonDataSourceAnalyzer(planSettings, task, dataSource, dumpDir);
    } else if (applyHiveBridge(planSettings, tableScan)) {
      return new HiveBridgeDataSourceAnalyzer(planSettings, task, dataSource, dumpDir);
    }
    else if (isOss(planSettings, tableScan)) {
      return new OssDataSourceAnalyzer(planSettings, task, dataSource, dumpDir);
    }
    else if (isJdyTable(dataSource)) {
      return new JdySourceAnalyzer(planSettings, task, dataSource, dumpDir);
    }
    else {
      throw new UnsupportedOperationException("Unknown dataSource: " + dataSource.getId());
    }
  }

  private boolean isOss(ImmutableMap<String, String> planSettings, Tablescan.TableScan tableScan) {
    // Enabled by default; any setting value other than a case-insensitive "true" turns it off. The
    // prefix check lowercases the location, so a location starting with "OSS" also matches.
    if (Boolean.parseBoolean(
        planSettings.getOrDefault(Constants.SPLIT_APPLY_JAVA2_OSS, "true"))) {
      return tableScan.hasSd() &&
          tableScan.getSd().hasLocation() &&
          tableScan.getSd().getLocation().toLowerCase().startsWith("oss");
    }
    return false;
  }

  private boolean applyHiveBridge(ImmutableMap<String, String> planSettings,
                                          Tablescan.TableScan tableScan) {
    // Disabled by default; when enabled, the bridge is selected only by a table parameter
    // storage_handler whose value names the JDBC storage handler class.
    if (Boolean.parseBoolean(
        planSettings.getOrDefault(Constants.SPLIT_APPLY_HIVE_BRIDGE, "false"))) {
      List<KeyValuePropertyProtos.KeyValueProperty> tableProperties = tableScan.getParametersList();
      if (tableProperties.stream().anyMatch(kv -> kv.getKey().equals("storage_handler")
          && kv.getValue().equals("com.aliyun.odps.jdbc.JdbcStorageHandler"))) {
        return true;
      }
    }
    return false;
  }

  private boolean isPangu(Tablescan.TableScan tableScan) {
    String project = tableScan.getProject();
    String table = tableScan.getTable();
    // Unlike isOss, the "pangu" prefix test here is case-sensitive. Unpartitioned tables with
    // bucket infos are refused and fall through to the later tests.
    if (tableScan.getPartitionKeysCount() == 0) {
      if (!tableScan.getSd().getLocation().startsWith("pangu")) {
        LOG.warn(project + "." + table
            + " does NOT be supported by the " + "PanguClient.");
        return false;
      } else if (tableScan.hasBucketInfos()) {
        LOG.warn(project + "." + table
            + " does NOT be supported with " + "bucket infos.");
        return false;
      }

    } else {
      // Every partition must pass; a partitioned scan with zero partitions falls through to true.
      // An exstore partition aborts the whole selection with an exception instead of returning
      // false.
      for (int i = 0; i < tableScan.getPartitionsCount(); ++i) {
        PartitionSpecProtos.PartitionSpec part = tableScan.getPartitions(i);
        if (!part.getSd().getLocation().startsWith("pangu")) {
          LOG.warn(project + "." + table
              + " does NOT be supported by the " + "PanguClient.");
          return false;
        }
        if (part.hasBuckets()) {
          return false;
        }
        int j = 0;
        for (; j < part.getPropertiesCount(); ++j) {
          if (MetaUtil.IS_EXSTORE.equals(part.getProperties(j).getKey())
              && "true".equalsIgnoreCase(part.getProperties(j).getValue())) {
            throw new UnsupportedOperationException(project + "." + table
                + " with exstore partition does NOT be supported.");
          }
        }
      }
    }
    return true;
  }

  private boolean isMemoryTable(Tablescan.TableScan tableScan) {
    List<KeyValuePropertyProtos.KeyValueProperty> tableProperties = tableScan.getParametersList();
    // The key must match exactly, while the value is compared case-insensitively.
    if (tableProperties.stream().anyMatch(kv -> kv.getKey().equals("in_memory")
        && kv.getValue().equalsIgnoreCase("true"))) {
      return true;
    }
    return false;
  }

  private boolean isJdyTable(DataSourceProtos.DataSource dataSource) {
    if (dataSource.hasJdySource()) {
      return true;
    }
    return false;
  }

  private boolean isClusterTable(Tablescan.TableScan tableScan) {
    // There are two routes. A scan with the delivered trait and a storage descriptor counts as
    // clustered only if the storage parameters (those of the single partition when partitioned)
    // set odps.cluster.type to hash or range. Otherwise the presence of bucket file infos on the
    // table or its single partition decides. Example: a delivered scan with two partitions throws,
    // while a non-delivered scan with two partitions returns false.
    if (tableScan.hasDeliveredTrait() && tableScan.getDeliveredTrait() && tableScan.hasSd()) {
      StorageDescriptorProtos.StorageDescriptor sd = tableScan.getSd();
      if (tableScan.getPartitionsCount() > 0) {
        if (tableScan.getPartitionsCount() == 1 &&
            tableScan.getPartitions(0).hasSd() &&
            tableScan.getPartitions(0).getSd().hasNumBuckets()) {
          sd = tableScan.getPartitions(0).getSd();
        } else {
          throw new RuntimeException("Invalid partition storage descriptor.");
        }
      }

      for (KeyValuePropertyProtos.KeyValueProperty p : sd.getParametersList()) {
        if ("odps.cluster.type".equals(p.getKey())
            && ("hash".equals(p.getValue()) || "range".equals(p.getValue()))) {
          return true;
        }
      }
    } else {
      if (tableScan.getPartitionKeysCount() == 0)
        return tableScan.hasBucketInfos();
      else if (tableScan.getPartitionsCount() == 1 && tableScan.getPartitions(0).hasBuckets()){
        return true;
      }
    }

    return false;
  }
}
