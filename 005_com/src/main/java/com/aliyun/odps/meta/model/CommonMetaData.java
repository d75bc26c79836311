/*
 * Holds four table or partition counters: records, files, bytes and total partitions. `create`
 * parses them from a string parameter map, and the setters fill them directly. A counter that is
 * absent stays null.
 */
package com.aliyun.odps.meta.model;

import java.util.Map;

public class CommonMetaData {

  private Long recordNumber;
  private Long fileNumber;
  private Long byteNumber;
  private Long partitionNumber;

  /**
   * A key that is missing or maps to an empty string leaves its counter null; for example,
   * "record_num" = "42" gives 42L. A non-numeric value throws `NumberFormatException` to the
   * caller, because nothing here catches it.
   */
  static CommonMetaData create(Map<String, String> parameters) {
    CommonMetaData cmd = new CommonMetaData();
    // get the statistics from the given parameters
    String str = parameters.get("record_num");
    if (str != null && (!str.isEmpty())) {
      cmd.recordNumber = Long.parseLong(str);
    }

    str = parameters.get("file_num");
    if (str != null && (!str.isEmpty())) {
      cmd.fileNumber = Long.parseLong(str);
    }

    str = parameters.get("size");
    if (str != null && (!str.isEmpty())) {
      cmd.byteNumber = Long.parseLong(str);
    }

    str = parameters.get("TABLE_TOTAL_PARTITIONS");
    if ((str != null) && (!str.isEmpty())) {
      cmd.partitionNumber = Long.parseLong(str);
    }

    return cmd;
  }

  public Long getRecordNumber() {
    return recordNumber;
  }

  public Long getPartitionNumber() {
    return partitionNumber;
  }

  public Long getFileNumber() {
    return fileNumber;
  }

  public Long getByteNumber() {
    return byteNumber;
  }

  public void setRecordNumber(Long recordNumber) {
    this.recordNumber = recordNumber;
  }

  public void setFileNumber(Long fileNumber) {
    this.fileNumber = fileNumber;
  }

  public void setByteNumber(Long byteNumber) {
    this.byteNumber = byteNumber;
  }

  public void setPartitionNumber(Long partitionNumber) {
    this.partitionNumber = partitionNumber;
  }

  @Override
  public String toString() {
    return "CommonMetaData{" + "recordNumber=" + recordNumber + ", fileNumber=" + fileNumber
        + ", byteNumber=" + byteNumber + ", partitionNumber=" + partitionNumber + '}';
  }
}
