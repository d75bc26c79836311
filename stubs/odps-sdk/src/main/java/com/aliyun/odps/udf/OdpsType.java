/* Stand-in for the service SDK's old UDF type enumeration (IGNORE: any number of values). */
package com.aliyun.odps.udf;

public enum OdpsType {
  BIGINT, DOUBLE, BOOLEAN, DATETIME, STRING, DECIMAL, IGNORE
}
