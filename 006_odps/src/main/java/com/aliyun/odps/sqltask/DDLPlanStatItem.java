/*
 * Holds a single record count reported for a DDL plan.
 */
package com.aliyun.odps.sqltask;

public class DDLPlanStatItem {
  public long record_num;
}
