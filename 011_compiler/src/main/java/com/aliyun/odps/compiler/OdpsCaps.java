/*
 * Holds fixed numeric and type limits as package-level constants; the private constructor prevents
 * instances.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.type.AbstractPrimitiveType;
import com.aliyun.odps.compiler.type.PrimitiveTypes;

public final class OdpsCaps {

  private OdpsCaps() {
  }

  static final int MAX_TABLE_NAME = 128;
  static final int MAX_COLUMN_NAME = 128;
  static final int MAX_COMMENT_LEN = 1024;
  static final int MAX_TABLE_COLUMN = 1200;
  static final int MAX_LIFECYCLE_DAYS = 37231;
  static final int MAX_CHAR_TYPE_LENGTH = 255;
  static final int MAX_VARCHAR_TYPE_LENGTH = 65535;
  /**
   * Each of these type lists names only primitive types: BIGINT and STRING here, then BIGINT,
   * DATETIME and DOUBLE, then BIGINT and DOUBLE.
   */
  static final AbstractPrimitiveType[] PARTITION_TYPES = {
      PrimitiveTypes.BIGINT, PrimitiveTypes.STRING
  };
  static final AbstractPrimitiveType[] COLUMN_STATISTIC_MAX_MIN_TYPES = {
      PrimitiveTypes.BIGINT, PrimitiveTypes.DATETIME, PrimitiveTypes.DOUBLE
  };
  static final AbstractPrimitiveType[] COLUMN_STATISTIC_SUM_TYPES = {
      PrimitiveTypes.BIGINT, PrimitiveTypes.DOUBLE
  };
  static final int MAX_STAT_EXP_LENGTH = 256;

  static final int MAX_PARTITION_LAYER = 6;
  static final long MAX_WINDOW_BOUNDARY = 1000000;

  static final int MULTI_INSERT_BRANCHES = 256;
  static final int MULTI_JOIN_COUNT = 128;
  static final int UNION_CNT_LIMIT = 255;
  static final int EXSTORE_PARTITION_LEVEL = 3;
  static final int MAX_LABEL_CATEGORY_LENGTH = 3;
  /**
   * 4 * 1024 equals 4096.
   */
  static final int MAX_BUCKETS = 4 * 1024;
  static final int UNION_CNT_LIMIT_MR = 1024;
  /**
   * Unlike the other limits, this one is held as a string.
   */
  static final String MAX_VARIABLE_COMPLEXITY = "10000";
  static final int MAX_RUNTIME_DECIMAL_SCALE = 18;
}
