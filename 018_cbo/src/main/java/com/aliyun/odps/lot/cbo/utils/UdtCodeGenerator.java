package com.aliyun.odps.lot.cbo.utils;

import org.apache.calcite.rel.RelNode;

/**
 * UDT (Java class typed) values around a shuffle. Java class types travel as BINARY columns
 * (ConvertUtils maps them so), which needs no extra projection in this build: both hooks hand the
 * node on as it is.
 */
public class UdtCodeGenerator {

  /** Below a streamline write: columns leave the stage in their BINARY form. */
  public static RelNode flattenUdtProject(RelNode input) {
    return input;
  }

  /** Above a streamline read: columns enter the stage in their BINARY form. */
  public static RelNode unflattenUdtProject(RelNode read) {
    return read;
  }
}
