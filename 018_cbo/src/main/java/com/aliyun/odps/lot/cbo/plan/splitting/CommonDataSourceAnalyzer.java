/*
 * Builds split inputs for tables on file-listed storage: each table or partition becomes a
 * DataSourceDesc carrying its location scheme, partition spec string and merged properties.
 * Listing goes through the shared PanguClient, and the split writer is chosen from the scheme of
 * the table-level location. Settings pass on the task's ideal data size only when it is positive.
 * Subclasses reuse the static descriptor logic or override parts of it.
 */
package com.aliyun.odps.lot.cbo.plan.splitting;

import alsario.odps.PartitionSpecProtos;
import alsario.odps.pot.DataSourceProtos;
import alsario.odps.pot.Pot;
import alsario.odps.pot.Tablescan;

import com.aliyun.odps.lot.cbo.plan.splitting.impl.pangu.PanguClient;
import com.aliyun.odps.lot.cbo.plan.splitting.io.SplitWriter;
import com.aliyun.odps.lot.cbo.plan.splitting.io.SplitWriterFactory;
import com.aliyun.odps.meta.util.PartitionUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.FileNotFoundException;
import java.util.List;

public class CommonDataSourceAnalyzer extends DataSourceAnalyzer {

  public CommonDataSourceAnalyzer(
      ImmutableMap<String, String> planSettings,
      Pot.Task task,
      DataSourceProtos.DataSource dataSource,
      String dumpDir) {
    super(planSettings, task, dataSource, dumpDir);
  }

  @Override
  public DataClient getDataClient() {
    return PanguClient.INSTANCE;
  }

  @Override
  public ImmutableMap<String, String> getSettings() {

    ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();

    // A zero or negative ideal size counts as absent, and no key is written.
    if (task.hasIdealDataSize() && task.getIdealDataSize() > 0) {
      builder.put(Constants.SQL_MAPPER_IDEAL_DATA_SIZE, String.valueOf(task.getIdealDataSize()));
    }

    return builder.build();
  }

  public SplitWriter getSplitWriter() {
    try {
      // The writer scheme comes from the table-level storage descriptor even for partitioned
      // scans, whose descriptors use each partition's own location.
      return SplitWriterFactory.create(this.task.getId(),
          this.dataSource.getId(),
          this.dumpDir,
          SplittingUtils.getSchemeOfLocation(dataSource.getTableScan().getSd().getLocation()));
    } catch (FileNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  public List<DataSourceDesc> getDataSourceDescs() {
    return getDataSourceDescFromDataSource(dataSource);
  }

  public static List<DataSourceDesc> getDataSourceDescFromDataSource(DataSourceProtos.DataSource dataSource) {
    Tablescan.TableScan tableScan = dataSource.getTableScan();
    ImmutableList.Builder<DataSourceDesc> dataSourceBuilder =
        ImmutableList.builder();
    // An unpartitioned scan yields one descriptor and a partitioned scan yields one per listed
    // partition, so a partitioned scan with no partitions yields an empty list.
    if (tableScan.getPartitionKeysCount() == 0) {
      dataSourceBuilder.add(analyzeTable(tableScan));
    } else {
      for (int i = 0; i < tableScan.getPartitionsCount(); ++i) {
        dataSourceBuilder.addAll(analyzePart(tableScan.getPartitions(i)));
      }
    }
    return dataSourceBuilder.build();
  }

  private static DataSourceDesc analyzeTable(Tablescan.TableScan tableScan) {
    DataSourceDesc.Scheme scheme = SplittingUtils.getSchemeOfLocation(tableScan.getSd().getLocation());
    ImmutableMap.Builder<String, String> propertyBuilder =
        ImmutableMap.builder();
    // Table parameters, storage parameters and serde parameters are merged into one map. Guava's
    // builder throws IllegalArgumentException from build() when a key repeats, so a key may appear
    // in only one of the three lists.
    tableScan.getParametersList().forEach(p -> {
      propertyBuilder.put(p.getKey(), p.getValue());});
    tableScan.getSd().getParametersList().forEach(p -> {
      propertyBuilder.put(p.getKey(), p.getValue());});
    tableScan.getSd().getSerdeInfo().getParametersList().forEach(p -> {
      propertyBuilder.put(p.getKey(), p.getValue());});
    ImmutableMap<String, String> properties = propertyBuilder.build();

    // A null group marks the unpartitioned case; partitions carry their partition spec string as
    // the group instead.
    return DataSourceDesc.create(scheme, null, tableScan.getSd().getLocation(),
            properties);
  }

  private static List<DataSourceDesc> analyzePart(PartitionSpecProtos.PartitionSpec part) {
    DataSourceDesc.Scheme scheme = SplittingUtils.getSchemeOfLocation(part.getSd().getLocation());
    ImmutableMap.Builder<String, String> propertyBuilder =
        ImmutableMap.builder();
    part.getPropertiesList().forEach(p -> {
      propertyBuilder.put(p.getKey(), p.getValue());});
    part.getSd().getParametersList().forEach(p -> {
      propertyBuilder.put(p.getKey(), p.getValue());});
    part.getSd().getSerdeInfo().getParametersList().forEach(p -> {
      propertyBuilder.put(p.getKey(), p.getValue());});
    // The descriptor is wrapped in a one-element list so that getDataSourceDescFromDataSource can
    // add it with addAll.
    return ImmutableList.of(
        DataSourceDesc.create(scheme, PartitionUtils.getPartitionSpecString(part.getItemsList()),
            part.getSd().getLocation(),
            propertyBuilder.build()));
  }
}
