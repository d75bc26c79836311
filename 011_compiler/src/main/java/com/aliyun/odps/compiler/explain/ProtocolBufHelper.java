package com.aliyun.odps.compiler.explain;

import alsario.odps.pot.Tablescan;

/**
 * Readable text of plan messages.
 */
public class ProtocolBufHelper {

  /**
   * The table a scan reads, as project.table.
   */
  public static String getDataSourceDesc(Tablescan.TableScan tableScan) {
    // A scan of table t in project p gives "p.t", with no quoting or escaping.
    return tableScan.getProject() + "." + tableScan.getTable();
  }
}
