// Stand-in for the Fuxi (cluster scheduler) DAG API class of the same name: only what 006 calls.
package com.aliyun.fuxi.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class Configuration {
  private final Map<String, String> values = new LinkedHashMap<>();

  public Configuration() {
  }

  public Configuration(Configuration other) {
    values.putAll(other.values);
  }

  public void set(String key, String value) {
    values.put(key, value);
  }

  public void setInt(String key, int value) {
    set(key, String.valueOf(value));
  }

  public void setBoolean(String key, boolean value) {
    set(key, String.valueOf(value));
  }

  public void setFloat(String key, float value) {
    set(key, String.valueOf(value));
  }

  public String get(String key) {
    return values.get(key);
  }

  public Map<String, String> getValues() {
    return values;
  }
}
