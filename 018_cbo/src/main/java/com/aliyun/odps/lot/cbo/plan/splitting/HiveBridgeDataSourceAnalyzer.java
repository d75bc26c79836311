/*
 * Routes tables that use the JDBC storage handler through a HiveBridgeClient. The constructor
 * merges table, storage and serde parameters once, and that same map feeds both the client and the
 * single descriptor returned for the table-level location. Partitions are not described one by
 * one. The split writer is picked from the table location's scheme, as in the parent class.
 */
package com.aliyun.odps.lot.cbo.plan.splitting;

import alsario.odps.pot.DataSourceProtos;
import alsario.odps.pot.Pot;
import alsario.odps.pot.Tablescan;

import com.aliyun.odps.lot.cbo.plan.splitting.impl.HiveBridge.HiveBridgeClient;
import com.aliyun.odps.lot.cbo.plan.splitting.io.SplitWriter;
import com.aliyun.odps.lot.cbo.plan.splitting.io.SplitWriterFactory;
import com.google.common.collect.ImmutableMap;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

public class HiveBridgeDataSourceAnalyzer extends CommonDataSourceAnalyzer {

  ImmutableMap<String, String> tableProperties;

  public HiveBridgeDataSourceAnalyzer(
      ImmutableMap<String, String> planSettings,
      Pot.Task task,
      DataSourceProtos.DataSource dataSource,
      String dumpDir) {
    super(planSettings, task, dataSource, dumpDir);
    // This is the same merge as CommonDataSourceAnalyzer.analyzeTable, so a key repeated across
    // the three lists makes build() throw and the analyzer cannot be constructed.
    Tablescan.TableScan tableScan = dataSource.getTableScan();
    ImmutableMap.Builder<String, String> propertyBuilder =
        ImmutableMap.builder();
    tableScan.getParametersList().forEach(p -> {
      propertyBuilder.put(p.getKey(), p.getValue());
    });
    tableScan.getSd().getParametersList().forEach(p -> {
      propertyBuilder.put(p.getKey(), p.getValue());
    });
    tableScan.getSd().getSerdeInfo().getParametersList().forEach(p -> {
      propertyBuilder.put(p.getKey(), p.getValue());
    });
    tableProperties = propertyBuilder.build();
  }

  @Override
  public DataClient getDataClient() {
    return new HiveBridgeClient(planSettings, tableProperties);
  }

  public SplitWriter getSplitWriter() {
    try {
      return SplitWriterFactory.create(this.task.getId(),
          this.dataSource.getId(),
          this.dumpDir,
          SplittingUtils.getSchemeOfLocation(dataSource.getTableScan().getSd().getLocation()));
    } catch (FileNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  public List<DataSourceDesc> getDataSourceDescs() {
    Tablescan.TableScan tableScan = dataSource.getTableScan();
    DataSourceDesc.Scheme scheme = SplittingUtils.getSchemeOfLocation(tableScan.getSd().getLocation());

    // The group is null, and the returned list has a fixed size, as Arrays.asList returns it.
    return Arrays.asList(DataSourceDesc.create(scheme, null, tableScan.getSd().getLocation(),
        tableProperties));
  }
}
