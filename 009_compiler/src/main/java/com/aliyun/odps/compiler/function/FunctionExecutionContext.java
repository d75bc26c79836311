package com.aliyun.odps.compiler.function;

import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.type.TypeConversion;

import java.sql.Timestamp;
import java.util.Properties;
import java.util.TimeZone;

/**
 * What functions see of the compilation or run that uses them: type rules, settings, logger,
 * metadata and the session's time.
 */
public interface FunctionExecutionContext {

  /**
   * Built-in aggregations read their type rules here at initialize, and the default decimal type
   * at each resolve.
   */
  TypeConversion getTypeConversion();

  Odps getOdps();

  Properties getProperties();

  Logger getLogger();

  boolean isHiveCompatible();

  boolean usingLegacyTypes();

  boolean usingLegacyDecimal();

  Timestamp getQueryTimestamp();

  TimeZone getProjectTimeZone();
}
