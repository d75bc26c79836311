package com.aliyun.odps.compiler.function;

import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.type.TypeConversion;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.TimeZone;

/**
 * The context an array constructor resolves in: that of the compilation, with the number of
 * leading arguments that give the array lengths (null or not positive when the elements are
 * listed instead).
 */
public class ArrayConstructionContext implements FunctionExecutionContext {

  /**
   * Every getter below delegates to this context, so it must not be null.
   */
  private final FunctionExecutionContext context;
  /**
   * Null or not positive when the elements are listed; otherwise the count of leading arguments
   * that are lengths, e.g. 2 when the first two arguments give lengths.
   */
  public final Integer arraySizeInParams;

  public ArrayConstructionContext(FunctionExecutionContext context, Integer arraySizeInParams) {
    this.context = context;
    this.arraySizeInParams = arraySizeInParams;
  }

  @Override
  public TypeConversion getTypeConversion() {
    return context.getTypeConversion();
  }

  @Override
  public Odps getOdps() {
    return context.getOdps();
  }

  @Override
  public Properties getProperties() {
    return context.getProperties();
  }

  @Override
  public Logger getLogger() {
    return context.getLogger();
  }

  @Override
  public boolean isHiveCompatible() {
    return context.isHiveCompatible();
  }

  @Override
  public boolean usingLegacyTypes() {
    return context.usingLegacyTypes();
  }

  @Override
  public boolean usingLegacyDecimal() {
    return context.usingLegacyDecimal();
  }

  @Override
  public Timestamp getQueryTimestamp() {
    return context.getQueryTimestamp();
  }

  @Override
  public TimeZone getProjectTimeZone() {
    return context.getProjectTimeZone();
  }
}
