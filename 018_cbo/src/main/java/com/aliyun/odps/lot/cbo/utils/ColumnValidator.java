package com.aliyun.odps.lot.cbo.utils;

import java.util.regex.Pattern;

/**
 * Checks column names against the naming rule of the table store that keeps column statistics:
 * a letter or underscore, then letters, digits or underscores, at most 255 characters.
 */
public class ColumnValidator {
  /**
   * The first character plus up to 254 more gives at most 255. matches() requires the whole name
   * to fit.
   */
  private static final Pattern OTS_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]{0,254}");

  private ColumnValidator() {
  }

  public static boolean isValidForOts(String name) {
    // A null name is invalid.
    return name != null && OTS_NAME.matcher(name).matches();
  }
}
