/*
 * Returns the SQL timezone from a settings map. When the key is missing, it writes the default
 * zone into that map so later readers of the same map see it.
 */
package com.aliyun.odps.sqltask;

import java.util.Map;

public class SQLTaskTimezoneUtil {
  public static final String DEFAULT_TIMEZONE = "Asia/Shanghai";

  /**
   * 读取「odps.sql.timezone」，如果有则返回该值，没有则设置为默认时区「Asia/Shanghai」并返回该值
   */
  public static String getTimezoneOrSetDefaultValue(Map<String, String> settingsManager) {
    String timezoneName = settingsManager.get("odps.sql.timezone");
    // Only a missing key or a null value leads to the default.
    if (timezoneName == null) {
      settingsManager.put("odps.sql.timezone", DEFAULT_TIMEZONE);
      timezoneName = DEFAULT_TIMEZONE;
    }
    return timezoneName;
  }
}
