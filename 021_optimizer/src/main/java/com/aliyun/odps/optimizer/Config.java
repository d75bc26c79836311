/*
 * Stores each value as it was set and converts only on read, by toString() and then parsing the
 * trimmed text. A malformed value fails only when it is read.
 */
package com.aliyun.odps.optimizer;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Key/value settings with typed reads; an unset key gives the caller's default.
 */
public class Config {

  private final Map<String, Object> values = new HashMap<>();

  public String get(String key) {
    Object v = values.get(key);
    // A key stored with a null value reads the same as an unset key.
    return v == null ? null : v.toString();
  }

  public String get(String key, String defaultValue) {
    String v = get(key);
    return v == null ? defaultValue : v;
  }

  public boolean getBool(String key, boolean defaultValue) {
    String v = get(key);
    // parseBoolean yields false for any text other than "true" in any case, so "yes" reads as
    // false.
    return v == null ? defaultValue : Boolean.parseBoolean(v.trim());
  }

  public int getInteger(String key, int defaultValue) {
    String v = get(key);
    // " 64 " reads as 64; text that is not a number throws NumberFormatException.
    return v == null ? defaultValue : Integer.parseInt(v.trim());
  }

  public long getLong(String key, long defaultValue) {
    String v = get(key);
    return v == null ? defaultValue : Long.parseLong(v.trim());
  }

  public double getDouble(String key, double defaultValue) {
    String v = get(key);
    return v == null ? defaultValue : Double.parseDouble(v.trim());
  }

  public <E extends Enum<E>> E getEnum(String key, Class<E> clazz, E defaultValue) {
    String v = get(key);
    // Upper-cased so that "aggressive" matches AGGRESSIVE; an unknown name throws
    // IllegalArgumentException.
    return v == null ? defaultValue : Enum.valueOf(clazz, v.trim().toUpperCase());
  }

  public void set(String key, Object value) {
    values.put(key, value);
  }

  /** Every setting, its value in string form. */
  public Set<Map.Entry<String, String>> entrySet() {
    // A new map, so changing the returned set leaves the settings untouched; its order is the
    // HashMap's iteration order.
    Map<String, String> entries = new LinkedHashMap<>();
    values.forEach((k, v) -> entries.put(k, v == null ? null : v.toString()));
    return entries.entrySet();
  }
}
