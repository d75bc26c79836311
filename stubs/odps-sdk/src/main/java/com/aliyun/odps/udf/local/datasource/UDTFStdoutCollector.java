/* Stand-in for the service SDK's local UDTF collector: keeps each forwarded row in a list. */
package com.aliyun.odps.udf.local.datasource;

import java.util.List;

import com.aliyun.odps.udf.UDTFCollector;

public class UDTFStdoutCollector implements UDTFCollector {

  private final List<Object[]> rows;

  public UDTFStdoutCollector(List<Object[]> rows) {
    this.rows = rows;
  }

  @Override
  public void collect(Object[] row) {
    rows.add(row.clone());
  }
}
