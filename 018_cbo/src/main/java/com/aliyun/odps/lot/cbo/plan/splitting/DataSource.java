package com.aliyun.odps.lot.cbo.plan.splitting;

/**
 * Lists the DataInfo items that one data source description refers to.
 */
public interface DataSource {
  Iterable<DataInfo> getDataInfos(DataSourceDesc dataSourceDesc);
}
