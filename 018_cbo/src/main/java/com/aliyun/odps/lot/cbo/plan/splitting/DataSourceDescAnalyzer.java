/*
 * Turns a table scan into data source descriptions: one for an unpartitioned table, or one per
 * listed partition. Each description carries four things: the scheme read from the location
 * prefix, the partition spec string (null for a whole table), the location, and a property map
 * merged from scan, storage and serde parameters. A partitioned scan that lists no partitions
 * yields the single EMPTY description. The analyzer holds no state and is reached through
 * INSTANCE.
 */
package com.aliyun.odps.lot.cbo.plan.splitting;

import alsario.odps.PartitionSpecProtos;
import alsario.odps.pot.Tablescan;

import com.aliyun.odps.meta.util.PartitionUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;

public final class DataSourceDescAnalyzer {
  public static final DataSourceDescAnalyzer INSTANCE = new DataSourceDescAnalyzer();

  private DataSourceDescAnalyzer() {
  }

  public List<DataSourceDesc> analyze(Tablescan.TableScan tScan) {
    List<DataSourceDesc> dataSourceDescs = Lists.newArrayList();
    if (tScan.getPartitionKeysCount() == 0) {
      SplittingUtils.supportedDataSource(tScan);
      dataSourceDescs.addAll(analyzeTable(tScan));
    } else if (tScan.getPartitionsCount() == 0) {
      // The partition-key count, not the partition count, decides whether the table is
      // partitioned. Having keys but no partitions therefore means nothing to read.
      dataSourceDescs.add(DataSourceDesc.EMPTY);
    } else {
      for (int i = 0; i < tScan.getPartitionsCount(); i++) {
        PartitionSpecProtos.PartitionSpec part = tScan.getPartitions(i);
        SplittingUtils.supportedDataSource(tScan.getProject(), tScan.getTable(), part);
        dataSourceDescs.addAll(analyzePart(part));
      }
    }
    return dataSourceDescs;
  }

  private List<DataSourceDesc> analyzeTable(Tablescan.TableScan tScan) {
    DataSourceDesc.Scheme scheme = getSchemeOfLocation(tScan.getSd().getLocation());
    ImmutableMap.Builder<String, String> propertyBuilder = ImmutableMap.builder();
    // Guava's ImmutableMap.Builder.build throws IllegalArgumentException if a key appears more
    // than once across these three parameter lists.
    tScan.getParametersList().forEach(p -> propertyBuilder.put(p.getKey(), p.getValue()));
    tScan.getSd().getParametersList().forEach(p -> propertyBuilder.put(p.getKey(), p.getValue()));
    tScan.getSd().getSerdeInfo().getParametersList()
        .forEach(p -> propertyBuilder.put(p.getKey(), p.getValue()));
    ImmutableMap<String, String> properties = propertyBuilder.build();
    // Whole tables are limited to PANGU and MEMORY here. analyzePart applies no such scheme check.
    switch (scheme) {
      case PANGU:
      case MEMORY:
        return ImmutableList
            .of(DataSourceDesc.create(scheme, null, tScan.getSd().getLocation(), properties));
      default:
        throw new UnsupportedOperationException("Unsupported scheme: " + scheme);
    }
  }

  private List<DataSourceDesc>
  analyzePart(PartitionSpecProtos.PartitionSpec part) {
    DataSourceDesc.Scheme scheme = getSchemeOfLocation(part.getSd().getLocation());
    ImmutableMap.Builder propertyBuilder = ImmutableMap.builder();
    part.getPropertiesList().forEach(p -> propertyBuilder.put(p.getKey(), p.getValue()));
    part.getSd().getParametersList().forEach(p -> propertyBuilder.put(p.getKey(), p.getValue()));
    part.getSd().getSerdeInfo().getParametersList()
        .forEach(p -> propertyBuilder.put(p.getKey(), p.getValue()));
    // The partition items are rendered into a spec string that becomes the description's second
    // field.
    return ImmutableList.of(DataSourceDesc.create(scheme,
            PartitionUtils.getPartitionSpecString(part.getItemsList()),
            part.getSd().getLocation(), propertyBuilder.build()));
  }

  public static DataSourceDesc.Scheme getSchemeOfLocation(String uri) {
    return DataSourceDesc.Scheme.valueOf(uri.split(":", 2)[0].toUpperCase());
  }
}
