/* Stand-in for the service SDK's key/value job configuration. */
package com.aliyun.odps.conf;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class Configuration implements Iterable<Map.Entry<String, String>> {

  private final Map<String, String> props = new LinkedHashMap<>();

  public Configuration() {
  }

  public Configuration(Configuration other) {
    props.putAll(other.props);
  }

  public String get(String name) {
    return props.get(name);
  }

  public String get(String name, String defaultValue) {
    String v = props.get(name);
    return v == null ? defaultValue : v;
  }

  public void set(String name, String value) {
    if (value == null) {
      props.remove(name);
    } else {
      props.put(name, value);
    }
  }

  public int getInt(String name, int defaultValue) {
    String v = get(name);
    return v == null ? defaultValue : Integer.parseInt(v.trim());
  }

  public void setInt(String name, int value) {
    set(name, Integer.toString(value));
  }

  public long getLong(String name, long defaultValue) {
    String v = get(name);
    return v == null ? defaultValue : Long.parseLong(v.trim());
  }

  public void setLong(String name, long value) {
    set(name, Long.toString(value));
  }

  public float getFloat(String name, float defaultValue) {
    String v = get(name);
    return v == null ? defaultValue : Float.parseFloat(v.trim());
  }

  public boolean getBoolean(String name, boolean defaultValue) {
    String v = get(name);
    return v == null ? defaultValue : Boolean.parseBoolean(v.trim());
  }

  public void setBoolean(String name, boolean value) {
    set(name, Boolean.toString(value));
  }

  public void setClass(String name, Class<?> theClass, Class<?> xface) {
    if (!xface.isAssignableFrom(theClass)) {
      throw new RuntimeException(theClass + " not " + xface.getName());
    }
    set(name, theClass.getName());
  }

  public Class<?> getClass(String name, Class<?> defaultValue) {
    String v = get(name);
    if (v == null) {
      return defaultValue;
    }
    try {
      return Class.forName(v.trim(), true, Thread.currentThread().getContextClassLoader());
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  public Iterator<Map.Entry<String, String>> iterator() {
    return props.entrySet().iterator();
  }
}
