/*
 * Defines named client settings, each with a description and a default stored as a string. The
 * typed accessors parse that string on every call, so a type mismatch surfaces only when the value
 * is read.
 */
package com.aliyun.odps.metadata.common;

public enum GlobalFLAG {
  odps_metadata_client_max_retry("max retry times", 10),
  /**
   * 2 * 1000 gives 2000 milliseconds, that is two seconds between calls.
   */
  odps_metadata_client_GetStatusInterval("get status rpc call interval in milliseconds", 2 * 1000),
  odps_metadata_client_GetTaskStatusRetryInterval("client get task status retry interval in milliseconds", 2 * 1000),
  odps_metadata_client_ExecuteQueryRetryInterval("client execute query retry interval in milliseconds", 2 * 1000),
  odps_metadata_client_DoDDLTaskRetryInterval("client do ddl task retry interval in milliseconds", 2 * 1000),
  odps_metadata_client_MaxConnectionRetryTimes("connection failure retry times", 10),
  ;

  private String remark;
  private String value;

  GlobalFLAG(String remark, int value) {
    this.remark = remark;
    this.value = Integer.toString(value);
  }

  GlobalFLAG(String remark, long value) {
    this.remark = remark;
    this.value = Long.toString(value);
  }

  GlobalFLAG(String remark, boolean value) {
    this.remark = remark;
    this.value = Boolean.toString(value);
  }
  GlobalFLAG(String remark, String value) {
    this.remark = remark;
    this.value = value;
  }

  /**
   * Throws NumberFormatException if the stored string is not an int. Every current flag holds an
   * int default, so intValue and longValue both succeed.
   */
  public int intValue() {
    return Integer.parseInt(value);
  }

  public long longValue() {
    return Long.parseLong(value);
  }

  /**
   * Boolean.parseBoolean returns false for any text other than "true" in any case, so on a numeric
   * flag such as "10" this yields false rather than failing.
   */
  public boolean booleanValue() {
    return Boolean.parseBoolean(value);
  }

  public String stringValue() {
    return value;
  }

  public String remark() {
    return remark;
  }

}
