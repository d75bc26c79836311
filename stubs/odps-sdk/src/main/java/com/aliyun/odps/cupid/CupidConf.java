/* Stand-in for the service SDK's settings of a Cupid (container service) session: string keys and values. */
package com.aliyun.odps.cupid;

import java.util.LinkedHashMap;
import java.util.Map;

public class CupidConf {

  private final Map<String, String> values = new LinkedHashMap<>();

  public void set(String key, String value) {
    values.put(key, value);
  }

  public String get(String key) {
    return values.get(key);
  }

  public String get(String key, String defaultValue) {
    return values.getOrDefault(key, defaultValue);
  }
}
