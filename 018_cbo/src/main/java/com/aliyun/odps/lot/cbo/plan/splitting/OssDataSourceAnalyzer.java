/*
 * Analyzes OSS data sources using the common analyzer logic, lists their data through an
 * OssStoreClient, and derives split settings from the plan settings.
 */
package com.aliyun.odps.lot.cbo.plan.splitting;

import alsario.odps.pot.DataSourceProtos;
import alsario.odps.pot.Pot;

import com.aliyun.odps.lot.cbo.plan.splitting.impl.OssStoreClient;
import com.google.common.collect.ImmutableMap;

public class OssDataSourceAnalyzer extends CommonDataSourceAnalyzer {

  public OssDataSourceAnalyzer(
      ImmutableMap<String, String> planSettings,
      Pot.Task task,
      DataSourceProtos.DataSource dataSource,
      String dumpDir) {
    super(planSettings, task, dataSource, dumpDir);
  }

  @Override
  public ImmutableMap<String, String> getSettings() {
    ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();

    // Unless single-file splitting is enabled, the files are processed sequentially and each one
    // goes into its own split.
    if (!Boolean.parseBoolean(
        planSettings.getOrDefault("odps.sql.unstructured.data.single.file.split.enabled", "false"))) {
      SplittingUtils.addSequentialProcessSettings(builder);
      SplittingUtils.addSingleFileInSingleSplitSettings(builder);
      return builder.build();
    }

    // The split size falls back in order: the unstructured split size, then the mapper split size,
    // then the ideal data size, then "256". For example, with only the ideal size set to "512",
    // the split size becomes "512".
    String mapperIdealSplitSize =
        planSettings.getOrDefault("odps.sql.mapper.ideal.data.size", "256");
    String mapperSplitSize =
        planSettings.getOrDefault("odps.sql.mapper.split.size", mapperIdealSplitSize);
    String splitSize =
        planSettings.getOrDefault("odps.sql.unstructured.data.split.size", mapperSplitSize);
    builder.put("odps.sql.mapper.split.size", splitSize);

    return builder.build();
  }

  @Override
  public DataClient getDataClient() {
    return new OssStoreClient();
  }
}
