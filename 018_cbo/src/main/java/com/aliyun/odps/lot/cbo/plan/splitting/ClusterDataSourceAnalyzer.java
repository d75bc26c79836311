/*
 * Describes a bucketed (cluster) table scan for splitting: it emits one PANGU descriptor for
 * either the table location or a single partition's location, records the enforced parallelism and
 * bucket count it finds, and passes both to a ClusterSplitWriter. getDataSourceDescs must run
 * before getSplitWriter, because it is the only method that fills those two fields. The data
 * client is built from the bucket file paths of the table or of its one partition, with the same
 * one-partition limit.
 */
package com.aliyun.odps.lot.cbo.plan.splitting;

import alsario.odps.PartitionSpecProtos;
import alsario.odps.StorageDescriptorProtos;
import alsario.odps.pot.DataSourceProtos;
import alsario.odps.pot.Pot;
import alsario.odps.pot.Tablescan;

import com.aliyun.odps.lot.cbo.plan.splitting.impl.ClusterClient;
import com.aliyun.odps.lot.cbo.plan.splitting.io.ClusterSplitWriter;
import com.aliyun.odps.lot.cbo.plan.splitting.io.SplitWriter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.List;

public class ClusterDataSourceAnalyzer extends CommonDataSourceAnalyzer {

  /**
   * Both fields stay -1 until getDataSourceDescs assigns them; -1 also means the value was not
   * present on the task or storage descriptor.
   */
  private int enforcedParallelism = -1;
  private int bucketNum = -1;

  public ClusterDataSourceAnalyzer(ImmutableMap<String, String> planSettings, Pot.Task task, DataSourceProtos.DataSource dataSource, String dumpDir) {
    super(planSettings, task, dataSource, dumpDir);
  }

  @Override
  public ImmutableMap<String, String> getSettings() {
    // This replaces the inherited settings rather than adding to them, so the ideal-data-size key
    // that CommonDataSourceAnalyzer would write is not emitted for cluster tables.
    ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
    SplittingUtils.addSequentialProcessSettings(builder);
    SplittingUtils.addAllFilesInSingleSplitSettings(builder);
    return builder.build();
  }

  public List<DataSourceDesc> getDataSourceDescs() {
    Tablescan.TableScan tableScan = dataSource.getTableScan();
    ImmutableList.Builder<DataSourceDesc> dataSourceBuilder =
        ImmutableList.builder();

    enforcedParallelism = getEnforcedParallelism(this.task);

    if (tableScan.getPartitionKeysCount() == 0) {
      dataSourceBuilder.add(
          DataSourceDesc.create(DataSourceDesc.Scheme.PANGU,
                                "",
                                tableScan.getSd().getLocation(),
                                null));
      bucketNum = getBucketNum(tableScan.getSd());

    } else {
      // The multi-partition check runs only when a parallelism is enforced; in every case only
      // partition 0 is described and supplies the bucket count.
      if (enforcedParallelism != -1 && tableScan.getPartitionsCount() > 1) {
        throw new RuntimeException("It does NOT support multi-partitions in the cluster dataSource.");
      }

      PartitionSpecProtos.PartitionSpec part = tableScan.getPartitions(0);
      dataSourceBuilder.add(
          DataSourceDesc.create(DataSourceDesc.Scheme.PANGU,
                                "",
                                part.getSd().getLocation(),
                                null));
      bucketNum = getBucketNum(part.getSd());
    }

    return dataSourceBuilder.build();
  }

  public static int getEnforcedParallelism(Pot.Task task) {
    return task.hasEnforcedParallelism() ? task.getEnforcedParallelism() : -1;
  }

  public static int getBucketNum(StorageDescriptorProtos.StorageDescriptor sd) {
    return sd.hasNumBuckets() ? sd.getNumBuckets() : -1;
  }

  public DataClient getDataClient() {
    return new ClusterClient(getValidBuckets(dataSource.getTableScan()));
  }

  public static Collection<String> getValidBuckets(Tablescan.TableScan tableScan) {
    if (tableScan.getPartitionKeysCount() == 0) {
      // Returns null when there is no bucket info, and that null is passed straight into the
      // ClusterClient constructor by getDataClient.
      return tableScan.hasBucketInfos() ? tableScan.getBucketInfos().getFilePathsList() : null;
    } else {
      if (tableScan.getPartitionsCount() > 1) {
        throw new RuntimeException("It do NOT supported multi-partitions in the cluster tableScan.");
      }

      PartitionSpecProtos.PartitionSpec part = tableScan.getPartitions(0);
      return part.hasBuckets() ? part.getBuckets().getFilePathsList() : null;
    }
  }

  public SplitWriter getSplitWriter() {
    return new ClusterSplitWriter(this.enforcedParallelism, this.bucketNum, this.task.getId(), this.dataSource.getId(), this.dumpDir);
  }
}
