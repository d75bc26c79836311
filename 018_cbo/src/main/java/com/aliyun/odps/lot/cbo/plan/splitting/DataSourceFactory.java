package com.aliyun.odps.lot.cbo.plan.splitting;

public interface DataSourceFactory {
  DataSource get(DataSourceDesc.Scheme scheme);
}
