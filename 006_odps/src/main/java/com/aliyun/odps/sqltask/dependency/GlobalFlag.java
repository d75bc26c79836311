/*
 * Typed lookups of named global flags, plus the key for the select merge-small-files threshold.
 */
package com.aliyun.odps.sqltask.dependency;

public interface GlobalFlag {
  public static final String ODPS_SQLTASK_SELECT_MERGE_SMALLFILES_THRESHOLD = "odps_sqltask_select_merge_smallfiles_threshold";

  public String getStringValue(String flag);

  public int getIntValue(String flag);

  public boolean getBooleanValue(String flag);

  public long getLongValue(String flag);
}
