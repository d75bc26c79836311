package com.aliyun.odps.lot.cbo.plan.splitting;

import alsario.odps.pot.DataSourceProtos;
import alsario.odps.pot.Pot;

import com.aliyun.odps.lot.cbo.plan.splitting.io.SplitWriter;
import com.google.common.collect.ImmutableMap;

import java.util.List;

/**
 * Base of the per-storage analyzers: each one keeps the plan settings, task, data source and dump
 * directory given at construction. From these it supplies the source descriptors, the client that
 * lists data, the split writer and any extra settings.
 */
public abstract class DataSourceAnalyzer {

  protected final ImmutableMap<String, String> planSettings;
  protected final Pot.Task task;
  protected final DataSourceProtos.DataSource dataSource;
  /**
   * The directory handed on to the split writers that subclasses create.
   */
  protected final String dumpDir;

  public DataSourceAnalyzer(
      ImmutableMap<String, String> planSettings,
      Pot.Task task,
      DataSourceProtos.DataSource dataSource,
      String dumpDir)
  {
    this.planSettings = planSettings;
    this.task = task;
    this.dataSource = dataSource;
    this.dumpDir = dumpDir;
  }

  public abstract List<DataSourceDesc> getDataSourceDescs();

  public abstract SplitWriter getSplitWriter();

  public abstract DataClient getDataClient();

  public abstract ImmutableMap<String, String> getSettings();

}
