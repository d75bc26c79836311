package com.aliyun.odps.sqltask.project;

/**
 * Project setting type constants.
 */
public class SettingType {

  public static final String COMMON = "COMMON";

  /**
   * Set the sql behavior of the project.
   */
  public static final String SQL_SETTING = "SQL_SETTING";

  /**
   * Set the mr behavior of the project.
   */
  public static final String MR_SETTING = "MR_SETTING";

  /**
   * Set the graph behavior of the project.
   */
  public static final String GRAPH_SETTING = "GRAPH_SETTING";

  public static final String SANDBOX_SETTING = "SANDBOX_SETTING";

  public static final String DT_SETTING = "DT_SETTING";

  public static final String ADMIN_SETTING = "ADMIN_SETTING";

  public static final String RECYCLE_SETTING = "RECYCLE_SETTING";

  public static final String COPY_SETTING = "COPY_SETTING";

  public static final String STREAM_SETTING = "STREAM_SETTING";

  public static final String ISOLATION_SETTING = "ISOLATION_SETTING";

  public static final String XLIB_SETTING = "XLIB_SETTING";

  public static final String INDEPENDENT_CELL_SPLIT = "INDEPENDENT_CELL_SPLIT";

  public static final String REPLICATION_SETTING = "REPLICATION_SETTING";

  public static final String QUOTA_SETTING = "QUOTA_SETTING";

  public static final String ALGO_SETTING = "ALGO_SETTING";

  public static final String RESERVED_SETTING = "RESERVED_SETTING";

}
