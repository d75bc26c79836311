package com.aliyun.odps.compiler.function.builtin.odps;

import com.aliyun.odps.compiler.function.FunctionExecutionContext;
import com.aliyun.odps.compiler.function.FunctionExecutionContextInsider;

import java.math.BigDecimal;
import java.util.TimeZone;

/**
 * Base of the classes holding built-in functions: the settings of the run they compute in
 * (Hive compatibility, strict mode, project time zone) and the handling of bad data, which fails
 * the call in strict mode (setting odps.sql.udf.strict.mode) and gives NULL otherwise.
 */
public class BuiltInFunctionProvider implements FunctionExecutionContextInsider {

  public static final String STRICT_MODE = "odps.sql.udf.strict.mode";

  protected FunctionExecutionContext context;
  protected boolean hiveCompatible;
  protected boolean isStrict;
  /**
   * Kept as the JVM default zone when the context gives no project time zone.
   */
  protected TimeZone tz = TimeZone.getDefault();

  @Override
  public void initialize(FunctionExecutionContext context) {
    this.context = context;
    this.hiveCompatible = context.isHiveCompatible();
    // Strict only when the property reads "true" in any case; missing properties or other text
    // leave it off.
    this.isStrict = context.getProperties() != null
                    && Boolean.parseBoolean(context.getProperties().getProperty(STRICT_MODE));
    if (context.getProjectTimeZone() != null) {
      this.tz = context.getProjectTimeZone();
    }
  }

  protected TimeZone getProjectTimeZone() {
    return tz;
  }

  /**
   * Reports a value the function can't compute: throws in strict mode; otherwise the caller goes
   * on to return NULL.
   */
  protected void handleBadData(String message) {
    if (isStrict) {
      throw new IllegalArgumentException(message);
    }
  }

  /**
   * The BIGINT bounds are those of a Java long.
   */
  protected long maxBigint() {
    return Long.MAX_VALUE;
  }

  protected long minBigint() {
    return Long.MIN_VALUE;
  }

  /**
   * Fits a decimal result to DECIMAL(precision, scale), rounding the scale; a value too large
   * for the precision is bad data.
   */
  protected BigDecimal normalizeDecimal(BigDecimal value, int precision, int scale) {
    if (value == null) {
      return null;
    }
    try {
      // An ArithmeticException from the fit is treated as bad data: a throw in strict mode, NULL
      // otherwise.
      return DecimalUtil.enforcePrecisionScale(value, precision, scale);
    } catch (ArithmeticException e) {
      handleBadData(e.getMessage());
      return null;
    }
  }

  protected BigDecimal createDecimal(BigDecimal value, int precision, int scale) {
    return normalizeDecimal(value, precision, scale);
  }
}
