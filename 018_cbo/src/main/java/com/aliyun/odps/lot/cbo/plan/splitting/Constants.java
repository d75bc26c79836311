/*
 * Collects the configuration key names that the splitting code reads or writes, most of them
 * paired with a default held as text for callers to parse; SPLIT_GROUP_MAX is the only numeric
 * constant.
 */
package com.aliyun.odps.lot.cbo.plan.splitting;

public class Constants {
  public static final String INPUT_MIN_SPLIT_SIZE = "odps.input.min.split.size";
  public static final String INPUT_MAX_SPLIT_SIZE = "odps.input.max.split.size";
  public static final String INPUT_FILE_NUM_LIMIT = "odps.input.file.num.limit";
  public static final String SQL_MAPPER_SPLIT_SIZE = "odps.sql.mapper.split.size";

  /**
   * The page-cache switches default to the text "false".
   */
  public static final String SPLIT_CACHE_BY_PAGE =
          "odps.sql.session.split.cache.by.page";
  public static final String SPLIT_CACHE_BY_PAGE_DEFAULT_VALUE = "false";

  public static final String SPLIT_CACHE_BY_PAGE_PERGROUP =
      "odps.sql.session.split.cache.by.page.pergroup";
  public static final String SPLIT_CACHE_BY_PAGE_PERGROUP_DEFAULT_VALUE = "false";

  public static final String SPLIT_CACHE_BY_PAGE_SIZE =
      "odps.sql.session.split.cache.by.page.size";

  public static final String SPLIT_CACHE_BY_PAGE_SIZE_DEFAULT_VALUE = "5";

  public static final String SORT_CACHE_GROUP_SPLIT =
          "odps.sql.session.sort.group.split";

  public static final String SORT_CACHE_GROUP_SPLIT_DEFAULT_VALUE = "false";

  /**
   * Written by CommonDataSourceAnalyzer.getSettings with the task's ideal data size, only when
   * that size is positive.
   */
  public static final String SQL_MAPPER_IDEAL_DATA_SIZE = "odps.sql.mapper.ideal.data.size";

  public static final String DEFAULT_SPLIT_SIZE = "256";

  public static final int SPLIT_GROUP_MAX = 1000000;

  public static final String ODPS_SQL_SPLIT_GROUP_SIZE = "odps.sql.split.group.size";

  public static final String ODPS_SQL_SPLIT_GROUP_SIZE_DEFAULT_VALUE = "4";

  public static final String ODPS_SQL_SPLIT_EXPLORER_SIZE = "odps.sql.split.explorer.size";

  public static final String ODPS_SQL_SPLIT_EXPLORER_SIZE_DEFAULT_VALUE = "10";

  public static final String ODPS_SQL_SPLIT_TIMEOUT = "odps.sql.split.timeout";

  public static final String ODPS_SQL_SPLIT_TIMEOUT_DEFAULT_VALUE = "10";

  public static final String SPLIT_CLUSTER_PARALLELISM = "split.cluster.parallelism";

  /**
   * DataSourceAnalyzerFactory reads this key with its own default of "false", so the Hive bridge
   * stays off unless it is set.
   */
  public static final String SPLIT_APPLY_HIVE_BRIDGE = "odps.sql.split.hive.bridge";

  /**
   * DataSourceAnalyzerFactory reads this key with its own default of "true", so OSS routing is on
   * unless it is set to a value other than a case-insensitive "true".
   */
  public static final String SPLIT_APPLY_JAVA2_OSS = "odps.sql.split.java2.oss";

  public static final String UNSTRUCTURED_SINGLE_FILE_SPLIT = "odps.sql.unstructured.data.single.file.split.enabled";
  public static final String UNSTRUCTURED_SPLIT_SIZE = "odps.sql.unstructured.data.split.size";

}
