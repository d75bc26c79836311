/*
 * Analyzes a JDY data source. The constructor reads the source's key-value parameters once, taking
 * the master address and building the partition-listing request. Both are handed to a new
 * JdyDataClient each time getDataClient is called. The source is described by a single JDY
 * descriptor that carries the master address. The settings it returns force sequential processing
 * with one file per split, and splits are written through a writer created for this task and
 * source with the JDY scheme.
 */
package com.aliyun.odps.lot.cbo.plan.splitting;

import alsario.odps.KeyValuePropertyProtos;
import alsario.odps.jdy.proto.OdpsJdy;
import alsario.odps.pot.DataSourceProtos;
import alsario.odps.pot.Pot;

import com.aliyun.odps.lot.cbo.converter.pot.QueryableTableScanToPot;
import com.aliyun.odps.lot.cbo.plan.splitting.io.SplitWriter;
import com.aliyun.odps.lot.cbo.plan.splitting.io.SplitWriterFactory;
import com.aliyun.odps.meta.util.JsonUtils;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.FileNotFoundException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JdySourceAnalyzer extends DataSourceAnalyzer {

  private static final Log LOG = LogFactory.getLog(JdySourceAnalyzer.class);

  private String masterAddress;
  private List<DataSourceDesc> descs;
  private OdpsJdy.ListJdyPartitionsRequest request;

  public JdySourceAnalyzer(
      ImmutableMap<String, String> planSettings,
      Pot.Task task,
      DataSourceProtos.DataSource dataSource,
      String dumpDir) {
    super(planSettings, task, dataSource, dumpDir);

    // If the key appears more than once, the last value wins. If it is absent, masterAddress stays
    // null and the descriptor below carries null.
    for (KeyValuePropertyProtos.KeyValueProperty kv :
        dataSource.getJdySource().getParametersList()) {
      if (kv.getKey().equals("odps.jdy.service.address")) {
        masterAddress = kv.getValue();
      }
    }

    descs = Lists.newArrayList();
    descs.add(DataSourceDesc.create(DataSourceDesc.Scheme.JDY,
        null, masterAddress, null));

    request = constructRequest(dataSource);
  }

  /**
   * Copies the known parameter keys onto request fields and ignores unknown keys. A repeated key
   * overwrites the scalar fields, while each partitionInfos entry appends its partitions again.
   */
  private OdpsJdy.ListJdyPartitionsRequest constructRequest(DataSourceProtos.DataSource dataSource) {
    // This is checked only when assertions are enabled. Otherwise a source without a JDY part
    // yields the protobuf default, an empty parameter list, and so an empty request.
    assert dataSource.hasJdySource();

    OdpsJdy.ListJdyPartitionsRequest.Builder builder = OdpsJdy.ListJdyPartitionsRequest.newBuilder();
    for (KeyValuePropertyProtos.KeyValueProperty kv : dataSource.getJdySource().getParametersList()) {

      if (kv.getKey().equals("projectName")) {
        builder.setOdpsProject(kv.getValue());
      } else if (kv.getKey().equals("tableName")) {
        builder.setOdpsTable(kv.getValue());
      } else if (kv.getKey().equals("schema")) {
        builder.setSchema(kv.getValue());
      } else if (kv.getKey().equals("splitSize")) {
        // Long.valueOf throws NumberFormatException for a non-numeric value, which aborts
        // construction.
        builder.setSplitSize(Long.valueOf(kv.getValue()));
      } else if (kv.getKey().equals("tableVersion")) {
        builder.setOdpsTableVersion(kv.getValue());
      } else if (kv.getKey().equals("tableLocation")) {
        builder.setOdpsTableLocation(kv.getValue());
      } else if (kv.getKey().equals("partitionInfos")) {
        // The value is JSON for a PartitionInfos object. Each listed partition becomes one
        // OdpsPartition with its spec, version and location.
        QueryableTableScanToPot.PartitionInfos partitionInfos =
            (QueryableTableScanToPot.PartitionInfos) JsonUtils.fromJson(kv.getValue(),
                QueryableTableScanToPot.PartitionInfos.class);
        for (QueryableTableScanToPot.PartitionInfos.PartitionInfo info :
            partitionInfos.getPartitionInfoList()) {
          builder.addOdpsPartitions(
              OdpsJdy.OdpsPartition
                  .newBuilder()
                  .setSpec(info.spec)
                  .setVersion(info.version)
                  .setLocation(info.location)
                  .build()
          );
        }
      }
    }
    return builder.build();
  }

  @Override
  public DataClient getDataClient() {
    return new JdyDataClient(this.masterAddress, request);
  }

  @Override
  public ImmutableMap<String, String> getSettings() {
    ImmutableMap.Builder<String, String> settingBuilder = ImmutableMap.builder();
    // Together these set the group and explorer sizes to 1 and give each file its own split with
    // no byte cap.
    SplittingUtils.addSequentialProcessSettings(settingBuilder);
    SplittingUtils.addSingleFileInSingleSplitSettings(settingBuilder);
    return settingBuilder.build();
  }

  @Override
  public SplitWriter getSplitWriter() {
    try {
      return SplitWriterFactory.create(task.getId(), dataSource.getId(), dumpDir, DataSourceDesc.Scheme.JDY);
    } catch (FileNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public List<DataSourceDesc> getDataSourceDescs() {
    return descs;
  }
}
