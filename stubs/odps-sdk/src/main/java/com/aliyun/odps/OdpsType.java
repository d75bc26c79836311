/* Stand-in for the service SDK's column type enumeration (written from this repo's callers). */
package com.aliyun.odps;

public enum OdpsType {
  BIGINT, DOUBLE, BOOLEAN, DATETIME, STRING, DECIMAL, MAP, ARRAY, VOID, TINYINT, SMALLINT, INT, FLOAT,
  CHAR, VARCHAR, DATE, TIMESTAMP, BINARY, INTERVAL_DAY_TIME, INTERVAL_YEAR_MONTH, STRUCT
}
